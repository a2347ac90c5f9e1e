package mue;

//---------------------------------------------------------------------------
// Gun is the interface for all guns.
//---------------------------------------------------------------------------
interface Gun extends ScanWaveListener {

    //-----------------------------------------------------------------------
    // Returns the angle to fire to.
    double getFireAngle(RobotData target, double firePower);

    //-----------------------------------------------------------------------
    // Collects position information about the enemy to perform the gun data
    // analysis.
    void onScan(RobotData target);

    //-----------------------------------------------------------------------
    // Returns the unique name of the gun.
    String getName();
}
