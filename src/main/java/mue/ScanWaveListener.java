package mue;

//---------------------------------------------------------------------------
// ScanWaveListener is told where a target stood when a scan wave reached
// it.
//---------------------------------------------------------------------------
interface ScanWaveListener {

    //-----------------------------------------------------------------------
    // Called once per wave with the snapshot taken when it was fired and the
    // target's position when the wave reached it; real is true if a bullet
    // left with the wave.
    void onScanWave(String targetName, FireSnapshot snapshot, double targetX,
            double targetY, boolean real);
}
