package mue;

/**
 * A movement strategy, driven once per tick by the robot.
 */
interface Movement {

	/**
	 * Called when the movement is selected after another one was active.
	 */
	public void reset();

	/**
	 * Sets the movement of this tick; returns false if the movement is not configured.
	 */
	public boolean move();

}
