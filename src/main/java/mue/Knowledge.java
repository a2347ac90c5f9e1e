package mue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import robocode.Bullet;
import robocode.BulletHitBulletEvent;
import robocode.BulletHitEvent;
import robocode.HitByBulletEvent;
import robocode.HitRobotEvent;
import robocode.RobotDeathEvent;
import robocode.ScannedRobotEvent;
import robocode.TeamRobot;

/**
 * Base class for gathering information about the situation at the battlefield and on board. This
 * includes data about other robots as well as data about own energy level and position. Be sure to
 * call the update methods on every turn.
 * Note that the knowledge base won't work properly if a robot using it is brought to inactivity.
 * This is because in case of inactivity no ScannedRobotEvents will occur.
 * @see robocode.AdvancedRobot
 * @see robocode.ScannedRobotEvent
 * @see robocode.HitByBulletEvent
 * @see robocode.HitRobotEvent
 * @see robocode.BulletHitEvent
 * @see robocode.BulletHitBulletEvent
 * @see robocode.RobotDeathEvent
 */
class Knowledge
 {
  /**
   * Robocode drains 0.1 energy per turn from inactive robots. Once this timer has run out, execute
   * ignores exactly that loss.
   */
  protected static final int INACTIVITY_TIME = 200;          // time to be passed for inactivity timer to expire

  private Map robots = new HashMap(20);                      // HashMap to facilitate searching for robots
  private List bullets;                                      // bullets in the air
  private BulletData lastBullet;                             // last bullet fired
  /**
   * This is the field diagonal divided by 11, the slowest bullet speed (power 3), so no bullet can
   * still be in flight after this many turns. Example: 800 x 600 gives 1000 / 11, rounded up to
   * 91.
   */
  private long maxBulletTime;                                // number of turns after which a bullet is discarded
  private TeamRobot owner;                                   // owner
  private long lastEnergyChange;                             // time of last energy change

  private double lastHeading;
  private int lastVelocity;
  private double lastX, lastY;
  private double oldHeading;
  private int oldVelocity;
  private double oldX, oldY;
  private int oldAcceleration;
  private double lastEnergy;
               
/**
 * Creates a new object of type Knowledge.<br>
 * @param owner the owning TeamRobot
 */
  public Knowledge(TeamRobot owner)
   {
    this.owner = owner;
    lastEnergyChange = 0;
    bullets = new LinkedList();
    lastBullet = null;

    // store variables to track owns status
    oldVelocity = 0;
    lastVelocity = 0;
    oldAcceleration = 0;
    lastX = this.owner.getX();
    lastY = this.owner.getY();
    lastHeading = this.owner.getHeading();
    lastVelocity = (int) Math.round(this.owner.getVelocity());
    lastEnergy = this.owner.getEnergy();

    // initialize maxBulletTime
    maxBulletTime = (long) Math.ceil(Math.sqrt(this.owner.getBattleFieldWidth() * this.owner.getBattleFieldWidth() +
                                               this.owner.getBattleFieldHeight() * this.owner.getBattleFieldHeight()) / 11.0);
   }

/**
 * Updates robot. Stores own position and status.<br>
 * Tracks energy changes.<br>
 * Be sure to call this method on every edge, as the robots current status may be neede to calculate
 * e.g. the bullet flight time.
 */
  public void execute()
   {
    // acceleration: 1 accelerating, -1 decelerating, 0 none
    if (Math.abs(oldVelocity) < Math.abs(lastVelocity)) oldAcceleration = 1;
    else if (Math.abs(oldVelocity) > Math.abs(lastVelocity)) oldAcceleration = -1;
    else oldAcceleration = 0;

    // The acceleration above compares the previous two samples before they are shifted here. It
    // therefore describes the change between the two turns before the current one.
    oldX = lastX;
    oldY = lastY;
    oldHeading = lastHeading;
    oldVelocity = lastVelocity;

    lastX = owner.getX();
    lastY = owner.getY();
    lastHeading = owner.getHeading();
    lastVelocity = (int) Math.round(owner.getVelocity());

    // an energy loss of 0.1 after the inactivity timer expired doesn't count as activity
    double energyChange = lastEnergy - owner.getEnergy();
    // Changes under 0.0001 count as rounding noise. After expiry, a loss of exactly 0.1 is the
    // inactivity drain and does not restart the timer.
    if (Math.abs(energyChange) > 0.0001 && (inactivityTimerExpired() == false || Math.abs(energyChange - 0.1) > 0.0001)) updateEnergyChange(owner.getTime());

    lastEnergy = owner.getEnergy();
   }
 
/**
 * Updates robot. If the robot described in the event.getName() field is not yet known, a new
 * RobotData is added.<br>
 * New bullets detected by data associated with the scanned robot will be stored in bullet list.<br>
 * <b>Be sure to call this method on every scan!</b>
 */
  public void update(ScannedRobotEvent event)
   {
    // Robots are keyed by name and never removed, so dead robots stay known.
    RobotData data = (RobotData) robots.get(event.getName());

    if (data == null)
     {
      // new robot discovered
      data = new RobotData(this, event.getName(), 18.0, 18.0, owner.getBattleFieldWidth() - 18.0,
                           owner.getBattleFieldHeight() - 18.0);
      robots.put(event.getName(),data);
     }

    // update robot data
    BulletData bulletData = data.update(event,owner.getX(),owner.getY(),owner.getHeading());
    // Teammate bullets are not tracked. New bullets go to the front, keeping the list newest
    // first, so getBullet returns the most recent matching detection.
    if (bulletData != null && owner.isTeammate(data.getName()) == false)
     {
      bullets.add(0,bulletData);
      lastBullet = bulletData;
     }
   }

/**
 * Detects bullets fired when a robot is destroyed.<br>
 * Simply put that call into onRobotDeathEvent() to keep bullets for detection collisions in the air.<br>
 */
  public void update(RobotDeathEvent event)
   {
    RobotData data = (RobotData) robots.get(event.getName());
    if (data != null)
     {
      BulletData bullet = data.update(event);
      if (bullet != null && owner.isTeammate(data.getName()) == false)
       {
        bullets.add(0,bullet);
        lastBullet = bullet;
       }
     }
   }

/**
 * Updates the RobotData of the robot which got hit and stores a bullet detected by it.<br>
 * <b>Be sure to call this method on onBulletHit()!</b>
 */
  public void update(BulletHitEvent event)
   {
    RobotData data = (RobotData) robots.get(event.getName());
    if (data != null)
     {
      BulletData bullet = data.update(event);
      if (bullet != null && owner.isTeammate(data.getName()) == false)
       {
        bullets.add(0,bullet);
        lastBullet = bullet;
       }
     }
   }

/**
 * Deactivates the robots bullet if registered and updates the RobotData with the event information.<br>
 * <b>Be sure to call this method on onHitByBullet()!</b>
 */
  public void update(HitByBulletEvent event)
   {
    RobotData data = (RobotData) robots.get(event.getName());
    if (data != null)
     {
      // The hit bullet is looked up before data.update may add a new bullet, so only earlier
      // detections can match.
      BulletData bullet = this.getBullet(event.getBullet(),event.getTime());
      if (bullet != null) bullet.deactivate();

      bullet = data.update(event);
      if (bullet != null && owner.isTeammate(data.getName()) == false)
       {
        bullets.add(0,bullet);
        lastBullet = bullet;
       }
     }
   }

/**
 * Deactivates the registered bullet that was hit by another bullet.
 */
  public void update(BulletHitBulletEvent event)
   {
    BulletData bullet = this.getBullet(event.getHitBullet(),event.getTime());
    if (bullet != null) bullet.deactivate();
   }

/**
 * Updates RobotData information of the rammed robot. Be sure to call this method on
 * onHitRobotEvent().
 */
  public void update(HitRobotEvent event)
   {
    RobotData data = (RobotData) robots.get(event.getName());

    if (data != null)
     {
      BulletData bullet = data.update(event);
      if (bullet != null && owner.isTeammate(data.getName()) == false)
       {
        bullets.add(0,bullet);
        lastBullet = bullet;
       }
     }
   }

/**
 * Update last energy change. Used to establish inactivity timer.
 * @param time the time (turn) when the energy change occured
 */
  public void updateEnergyChange(long time) { lastEnergyChange = time; }

/**
 * Returns true if no energy change has occurred for more than INACTIVITY_TIME turns.
 */
  public boolean inactivityTimerExpired() { return owner.getTime() - lastEnergyChange > INACTIVITY_TIME; }

//*********************************************************************************************************
//                                     information methods

/**
 * Returns names of known opponent robots.
 * @return names of robots known (no teammates)
 */
  public Set getOpponentNames()
   {
    Set result = new HashSet(robots.size() * 2);
    Iterator it = robots.keySet().iterator();
    RobotData data;

    while (it.hasNext())
     {
      data = (RobotData) robots.get(it.next());
      if (owner.isTeammate(data.getName()) == false) result.add(data.getName());
     }

    return result;
   }

/**
 * Returns the data which is stored about the specified robot.
 * @return RobotData or null if the specified robot isn't known
 */
  public RobotData getRobotData(String name) { return (RobotData) robots.get(name); }

/**
 * Returns the data of the living robot nearest to us, not including teammates.
 * @return RobotData of nearest living opponent, null if none is known
 */
  public RobotData getNearestLivingOpponent()
   {
    Iterator it = robots.keySet().iterator();
    RobotData result = null;
    RobotData data;
    double distance = 0.0;
    double temp;

    double x = owner.getX();
    double y = owner.getY();

    while (it.hasNext())
     {
      data = (RobotData) robots.get(it.next());
      if (data.isAlive() == true && owner.isTeammate(data.getName()) == false)
       {
        // Squared distance is enough for the comparison and avoids a square root. On ties the
        // first robot found wins.
        temp = Util.squareDistance(x,y,data.getX(),data.getY());
        if (result == null || temp < distance)
         {
          result = data;
          distance = temp;
         }
       }
     }

    return result;
   }

/**
 * Sums up own energy and the energy of known robots and returns the result. Friendlies are addded
 * and opponents are subtracted.<br>
 * Useful to detect a robots energy balance in order to determine if defensive strategy is better to
 * be played or if opponent is likely to play defensive.
 * @return energy balance. Own energy if there are no other robots known.
 */
  public double getEnergyBalance()
   {
    Iterator it = robots.values().iterator();
    RobotData data;
    double result = owner.getEnergy();

    while (it.hasNext())
     {
      data = (RobotData) it.next();
      result = result + (owner.isTeammate(data.getName()) == true ? data.getEnergy() : -data.getEnergy());
     }

    return result;
   }

/**
 * Returns true if no robots are known.
 * @return Returns true if no robots are known
 */
  public boolean isEmpty() { return robots.isEmpty(); }

/**
 * Returns number of robots in the current round excluding ourself.
 * @return number of robots excluding ourself
 */
  public final int getOthers() { return owner.getOthers(); }

/**
 * Returns number of robots known (including dead robots).
 * @return number of robots known
 */
  public int numberOfRobots() { return robots.size(); }

/**
 * Returns number of opponents known. Dead or teammate robots aren't counted.
 * @return number of living opponents known
 */
  public int numberOfLivingOpponents()
   {
    Iterator it = robots.keySet().iterator();
    int result = 0;
    RobotData data;

    while (it.hasNext())
     {
      data = (RobotData) robots.get(it.next());
      if (data.isAlive() == true && owner.isTeammate(data.getName()) == false) result++;
     }

    return result;
   }

/**
 * Returns last bullet fired. Doesn't care what its status is.
 */
  public BulletData lastBulletFired() { return lastBullet; }

/**
 * Returns the active bullet with the shortest remaining flight time to us. Ignores passed bullets.
 * @return the nearest bullet, null if there is none
 */
  public BulletData nearestBullet()
   {
    if (bullets.isEmpty() == true) return null;

    Iterator it = bullets.iterator();
    BulletData current;
    BulletData result = null;
    int turnsLeft;
    int flightTime = Integer.MAX_VALUE;

    while (it.hasNext() == true)
     {
      current = (BulletData) it.next();

      // Inactive bullets are skipped before the age check, so this method never removes them;
      // activeBullets and getBullet do.
      if (current.isActive() == false) continue;

      // Older than any bullet can fly across the field, so it can be dropped.
      if (owner.getTime() - current.getTime() > maxBulletTime)
       {
        it.remove();
        continue;
       }

      double distance = Util.distance(owner.getX(), owner.getY(), current.getOriginX(), current.getOriginY());

      // It has already travelled farther than the distance from its origin to us, so it has
      // passed.
      if (current.getSpeed() * (owner.getTime() - current.getTime()) > distance) continue;

      // Whole turns left until it reaches us, counting the coming turn. Example: 300 away at speed
      // 15, fired 5 turns ago, gives floor(20 - 6) = 14.
      turnsLeft = (int) Math.floor(distance / current.getSpeed() - ((owner.getTime() - current.getTime()) + 1));

      if (turnsLeft < flightTime)
       {
        flightTime = turnsLeft;
        result = current;
       }
     }

    return result;
   }

/**
 * Returns an ArrayList with all active bullets.
 * Bullets older than the maximum bullet time are removed.
 * @return list with active bullets
 */
  public List activeBullets()
   {
    List result = new ArrayList(bullets.size());
    Iterator it = bullets.iterator();
    BulletData current;

    while (it.hasNext())
     {
      current = (BulletData) it.next();

      // Expired entries are dropped whether active or not.
      if (owner.getTime() - current.getTime() > maxBulletTime)
       {
        it.remove();
        continue;
       }

      if (current.isActive() == true) result.add(current);
     }

    return result;
   }

/**
 * Return bullet detection data that could be associated with the specified Bullet object.
 * @return the BulletData object for the specified Bullet or null if no associated data could be found
 */
  public BulletData getBullet(Bullet originalBullet, long eventTime)
   {
    // Expired entries are removed from the list as a side effect of the search.
    Iterator it = bullets.iterator();
    BulletData data;

    while (it.hasNext() == true)
     {
      data = (BulletData) it.next();

      // check if bullet data is too old to be associated
      if (owner.getTime() - data.getTime() > maxBulletTime)
       {
        it.remove();
        continue;
       }

      // power must match (should differ not more than 0.1)
      if (Math.abs(data.getPower() - originalBullet.getPower()) > 0.1) continue;

      // distance travelled since firing must match the distance from the origin
      double distance = Util.distance(data.getOriginX(), data.getOriginY(), originalBullet.getX(), originalBullet.getY());
      // This is the gap between how far the detected bullet should have flown and how far the real
      // bullet is from the detected origin. The accepted window is -(speed + 1) to 2 * speed + 1;
      // at speed 14 that is -15 to 29.
      double travelled = (eventTime - data.getTime()) * data.getSpeed() - distance;
      if (travelled > -data.getSpeed() - 1.0 && travelled < 2.0 * data.getSpeed() + 1.0)
       {
        // The first match wins; with the list kept newest first, that is the most recent
        // detection.
        return data;
       }
    }

    return null;
   }

/**
 * return the robots x location of the previous turn.<br>
 * Valid only after call to execute().
 */
  public final double getOldX() { return oldX; }

/**
 * return the robots y location of the previous turn.<br>
 * Valid only after call to execute().
 */
  public final double getOldY() { return oldY; }

/**
 * return the robots heading of the previous turn.<br>
 * Valid only after call to execute().
 */
  public final double getOldHeading() { return oldHeading; }

/**
 * return the robots velocity of the previous turn.<br>
 * Valid only after call to execute().
 */ 
  public final int getOldVelocity() { return oldVelocity; }

/**
 * return the robots previous status, accelerating (1), decelerating (-1) or no acceleration (0).
 * Valid only after call to execute().
 */ 
  public final int getOldAcceleration() { return oldAcceleration; }

/**
 * return the current turn of the battle.
 */
  public final long getTime() { return owner.getTime(); }
 }   // end of Knowledge
