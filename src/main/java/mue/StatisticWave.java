package mue;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import robocode.AdvancedRobot;
import robocode.Condition;

// virtual wave that records hits and misses of several guns against a target
final class StatisticWave extends Condition
{
	private AdvancedRobot robot;
	private Map angleMap; // map[Gun,double]

	private Gun[] guns;
	private int time; // when the wave was fired
	private RobotData target; // target to check hit or miss
	private double originX, originY; // position of bot when wave was fired
	private double sinAngles[], cosAngles[]; // for gun angles
	private double power; // power of wave
	private int distance;
	
	private StatisticWaveListener listener;
	private int lastTick;

	public StatisticWave(StatisticWaveListener listener, AdvancedRobot robot, RobotData target, double power)
	{
		super("StatisticWave");
		this.robot = robot;
		this.target = target;
		this.angleMap = new HashMap(20);
		this.listener = listener;
		this.power = power;
		
		Position p = this.target.guessPosition();
		// Distance to the guessed position at creation is the segment key reported with every hit
		// and miss.
		this.distance = (int)Math.round(Util.distance(this.robot.getX(), this.robot.getY(), p.getX(), p.getY()));
		
		sinAngles = null;
		cosAngles = null;
		guns = null;
	}

	public void fire()
	{
		// safety
		if (angleMap.isEmpty())
		{
			return;
		}

		// prepare
		sinAngles = new double[angleMap.size()];
		cosAngles = new double[angleMap.size()];
		guns = new Gun[angleMap.size()];
		Iterator it = angleMap.keySet().iterator();
		// The three arrays are filled in map iteration order and share the same index per gun.
		for (int i = 0; it.hasNext(); i++)
		{
			guns[i] = (Gun)it.next();
			double absAngle = Math.toRadians(((Double)angleMap.get(guns[i])).doubleValue());
			sinAngles[i] = Math.sin(absAngle);
			cosAngles[i] = Math.cos(absAngle);
		}

		originX = robot.getX();
		originY = robot.getY();
		time = (int)robot.getTime();
		lastTick = time;

		robot.addCustomEvent(this);
	}

	public void addGun(Gun gun, double absAngle)
	{
		angleMap.put(gun, new Double(absAngle));
	}

	public RobotData getTarget()
	{
		return target;
	}

	public double getPower()
	{
		return power;
	}

	// updates hits and misses; never triggers the custom event itself
	public boolean test()
	{
		if (!target.isAlive() && lastTick == target.getTime() + 1)
		{
			// wave has passed for dead enemy
			robot.removeCustomEvent(this);
			return false;
		}
		
		// use getTime() as the event-robot is passed now - no use to wait some cycles longer
		int currentTime = (int)target.getTime();
		// A dead target's time stops, so one tick is added to push the wave forward once. The next
		// call then meets the removal check above.
		if (!target.isAlive())
		{
			currentTime++;
		}

		// Bullet speed is 20 - 3 * power per tick. With power 2 that is 14, so after 10 ticks the
		// radius is 140.
		double radius = (currentTime - this.time) * (20.0 - 3.0 * power);
		double lastRadius = (this.lastTick - this.time) * (20.0 - 3.0 * power);
		double robotRadius = Util.distance(this.originX, this.originY, this.target.getX(), this.target.getY());
		
		// Set after both radii are computed, so the next test's segment starts where this one
		// ended.
		this.lastTick = currentTime; // update as soon as possible
		
		if (radius < robotRadius - 26.0)
		{
			// wave has not reached the target yet
			return false;
		}
		
		// The wave had already passed the target by more than 26 at the previous test, so every
		// untested gun scores a miss.
		if (lastRadius > robotRadius + 26.0)
		{
			// remove event immediately
			robot.removeCustomEvent(this);

			// wave passed by - they clearly missed :)
			for (int i = 0; i < guns.length; i++)
			{
				if (guns[i] != null)
				{
					this.listener.addMiss(this.target.getName(), guns[i], this.distance, this.power);
				}
			}
		}
		else
		{
			// check for hit: test if line intersects target
			
			int gunsNotHit = 0;
			// gunsNotHit counts guns still without a hit. At zero every gun has scored, so the wave is
			// dropped.
			for (int i = 0; i < guns.length; i++)
			{
				if (guns[i] != null)
				{
					// Each gun is checked along the segment the wave covered since the last test.
					// Sin gives x and cos gives y because the angles are headings in degrees.
					double x1 = originX + sinAngles[i] * radius;
					double y1 = originY + cosAngles[i] * radius;
					double x0 = originX + sinAngles[i] * lastRadius; // also for intersection test
					double y0 = originY + cosAngles[i] * lastRadius; // also for intersection test

					if (this.target.intersects(x0, y0, x1, y1))
					{
						this.listener.addHit(this.target.getName(), guns[i], this.distance, this.power);

						// prevent us from testing this gun/y-axis for subsequent wave-bullets
						guns[i] = null;
					}
					else
					{
						gunsNotHit++;
					}
				}
			}

			if (gunsNotHit == 0)
			{
				// remove event immediately after tests
				robot.removeCustomEvent(this);
			}
		}
		
		return false;
	}

}
