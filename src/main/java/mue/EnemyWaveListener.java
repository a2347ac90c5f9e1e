/*
 * Callback that receives one wave's firing data when the wave reaches the robot.
 */
package mue;

interface EnemyWaveListener {

	public void onEnemyWave(long time, double originX, double originY, double targetX, double targetY,
			double targetHeading, int targetVelocity, int targetAcceleration, double power, boolean real);

}
