/*
 * Tracks one enemy bullet as a circle growing from its firing point. fire sets the speed from the
 * power and registers the wave as a custom event condition. test, polled each tick, reports to the
 * listener once the wave reaches the robot and then unregisters itself.
 */
package mue;

import robocode.AdvancedRobot;
import robocode.Condition;

class EnemyWave extends Condition {

	private AdvancedRobot target;
	private EnemyWaveListener listener;
	private double originX;
	private double originY;
	private double targetX;
	private double targetY;
	private double targetHeading;
	private int targetVelocity;
	private int targetAcceleration;
	private double power;
	private long time;
	private double speed;
	boolean real;

	public EnemyWave(EnemyWaveListener listener, AdvancedRobot target, Knowledge knowledge, double originX,
			double originY) {
		super("EnemyWave");
		this.listener = listener;
		this.target = target;
		// Dates the wave one tick before the current time and records the robot's state as stored
		// from the previous tick.
		this.time = this.target.getTime() - 1;
		this.originX = originX;
		this.originY = originY;
		this.targetX = knowledge.getOldX();
		this.targetY = knowledge.getOldY();
		this.targetHeading = knowledge.getOldHeading();
		this.targetVelocity = knowledge.getOldVelocity();
		this.targetAcceleration = knowledge.getOldAcceleration();
	}

	public void fire(double power, boolean real) {
		this.power = power;
		this.real = real;
		this.speed = 20 - 3 * this.power;
		this.target.addCustomEvent(this);
	}

	public boolean test() {
		double distance = Util.distance(this.originX, this.originY, this.target.getX(), this.target.getY());
		// The wave counts as arrived once its travel reaches the distance to the robot's centre
		// minus 18; e.g. speed 14 over 3 ticks covers 42, enough for a robot 58 away.
		if ((this.target.getTime() - this.time) * this.speed < distance - 18.0) {
			return false;
		}
		this.listener.onEnemyWave(this.time, this.originX, this.originY, this.targetX, this.targetY, this.targetHeading,
				this.targetVelocity, this.targetAcceleration, this.power, this.real);
		this.target.removeCustomEvent(this);
		// Returning false means the condition never raises a CustomEvent itself; its whole effect
		// is the listener call.
		return false;
	}

}
