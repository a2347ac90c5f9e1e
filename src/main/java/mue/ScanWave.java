/*
 * Prepared with the target's current state; fire then stamps origin and tick and registers it as a
 * custom event. Robocode calls test each tick, and test grows a circle from the origin at bullet
 * speed. Once that circle covers the target's latest scanned position, test passes that position
 * to every added Gun and unregisters the wave.
 */
package mue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import robocode.AdvancedRobot;
import robocode.Condition;

// virtual wave that tells its listeners where the target stood when it passed
final class ScanWave extends Condition
{
	private AdvancedRobot owner;
	private RobotData target; // target the wave travels to
	private FireSnapshot snapshot; // situation when the wave was prepared and fired
	private List listeners; // list[Gun]
	private long time; // when the wave was fired
	private boolean real; // a real bullet left with the wave

	public ScanWave(AdvancedRobot owner, RobotData target, double power)
	{
		super("ScanWave");
		this.owner = owner;
		this.target = target;
		this.snapshot = new FireSnapshot(target, power);
		this.listeners = new ArrayList(5);
	}

	public void addListener(Gun gun)
	{
		listeners.add(gun);
	}

	public void fire(boolean real)
	{
		this.real = real;
		snapshot.setOrigin(owner.getX(), owner.getY());
		time = owner.getTime();
		owner.addCustomEvent(this);
	}

	// tells the listeners once the wave reaches the target's latest scanned position; never
	// triggers the custom event itself
	public boolean test()
	{
		if (target.isAlive())
		{
			// Example: power 2 fired 22 ticks ago gives 22 * 14 = 308, enough for a target 300
			// away.
			double radius = (owner.getTime() - time) * (20.0 - 3.0 * snapshot.getPower());
			if (radius < Util.distance(snapshot.getOriginX(), snapshot.getOriginY(), target.getX(), target.getY()))
			{
				// wave has not reached the target yet
				return false;
			}
			// Listeners are told only once the wave has arrived; the removal below then ends the
			// wave, so each listener hears of it at most once.
			Iterator it = listeners.iterator();
			while (it.hasNext())
			{
				((Gun) it.next()).onScanWave(target.getName(), snapshot, target.getX(), target.getY(), real);
			}
		}
		// a dead target is never reached
		owner.removeCustomEvent(this);
		return false;
	}

}
