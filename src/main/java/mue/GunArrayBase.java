package mue;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import robocode.AdvancedRobot;
import robocode.Bullet;

/**
 * Base class for maintaining a set of (virtual) guns and managing their firing.
 */
abstract class GunArrayBase implements StatisticWaveListener
 {
  /**
   * Being static, this map is shared by every instance and outlives the array when it is
   * re-created in a later round of the same battle, so statistics keep accumulating per target
   * name.
   */
  private static Map targetData;   // map target robot names to target specific data.

  private Map guns;                // map gun names to gun objects.
  private Map bullets;             // map fired bullets to their bullet fire data.

  private AdvancedRobot owner;     // the owning robot
  private int[] distanceBuckets;   // distance bucket limits used for statistic creation

/**
 * Creates a new GunArray<br>
 * @param owner the owner (who owns this array)
 * @param distanceBuckets the distance bucket limits to use when creating new hit statistics
 */
 public GunArrayBase(AdvancedRobot owner, int[] distanceBuckets)
  {
   this.owner = owner;
   this.distanceBuckets = distanceBuckets;

   // The map is created only once; later instances reuse the existing map and its data rather than
   // resetting them.
   if (targetData == null) targetData = new HashMap(20);

   guns = new HashMap(10);
   bullets = new HashMap(300);
  }

/**
 * Adds a new gun. The owner has to create the gun.
 * No gun data is stored for this gun, so no virtual hit statistic will be tracked for it.
 * @param gun the gun object to be added
 * @see #addGun(Gun,float,float,float)
 */
 public void addGun(Gun gun)
  {
   // A gun with the same name replaces the earlier gun, both here and in the static gun data map.
   guns.put(gun.getName(),gun);
   // Registering the name with null gun data makes getVirtualStatistic return null for this gun,
   // so prepareStatisticWave leaves it out of every wave.
   TargetData.addGunData(gun.getName());
  }

/**
 * Adds a new gun. The owner has to create the gun.
 * The parameters initialValue, hitRollingFactor and missRollingFactor affect the statistic used to
 * track the hit rate of the gun.
 * initialValue specifieds the hirrate to assume for previously unobserved distance buckets
 * (unprecise, shouldn't be used). hitRollingFactor and missRollingFactor define the quickness of
 * adaptation to a changing hitrate. To unify adaptation, the sum should be 1.<br>
 * Higher values mean faster adaptation.
 * @param gun the gun object to be added
 * @param initialValue the initial value to use for first access or if no information exists
 * @param hitRollingFactor the factor that will affect adaptation to a hitrate increase
 * @param missRollingFactor the factor that will affect adaptation to a hitrate decrease
 */
 public void addGun(Gun gun, float initialValue, float hitRollingFactor, float missRollingFactor)
  {
   guns.put(gun.getName(),gun);
   // Gun data is static and keyed by name. Virtual statistics already created for this name under
   // some target keep their old parameters.
   TargetData.addGunData(gun.getName(),initialValue,hitRollingFactor,missRollingFactor);
  }

/**
 * Returns the TargetData for a specified target
 * @param targetName the target
 * @return the TargetData related to the specified target
 */
 private final TargetData getTargetData(String targetName)
  {
   // Entries are created on first request and never removed. Any name asked for, even through
   // evaluate(String), gets an empty TargetData.
   TargetData tmp = (TargetData) targetData.get(targetName);
   if (tmp == null)   // no TargetData exists for this target,
    {                 // so create a new one.
     // The bucket limits come from whichever instance first asks for this target; a later instance
     // with different limits reuses these.
     tmp = new TargetData(distanceBuckets);
     targetData.put(targetName,tmp);
    }
   return tmp;
  }

/**
 * Returns the virtual hit statistic for a specified target and gun.
 * @param targetName name of target robot
 * @param gunName name of appropriate gun
 * @return the virtual hit statistic for targetName and gunName
 */
 protected final VirtualHitStatistic getVirtualStatistic(String targetName, String gunName)
  {
   return getTargetData(targetName).getVirtualStatistic(gunName);
  }

/**
 * Returns the total number of real shots fired by all guns at all known targets.
 * @return total number of shots fired
 */
 protected final int getTotalNumberOfShots()
  {
   // This covers every target stored since the static map was created, including earlier rounds.
   Iterator it = targetData.values().iterator();
   TargetData data;
   int result = 0;

   while (it.hasNext())
   {
    data = (TargetData) it.next();
    result += data.getRealStatistic().shots();
   }

   return result;
  }

/**
 * Returns the names of all guns added so far. <br>
 * Useful to get all guns. Be sure to cast the objects to String!
 * @return names of all guns added so far
 */
 protected final Set getGunNames()
  {
   // This is the map's live key view, not a copy. Guns added later show up in it, and removing a
   // name through it removes the gun.
   return guns.keySet();
  }

/**
 * Returns the gun having the specified name.
 * @return gun with the specified name, null if no gun with the specified name exists
 */
 protected final Gun getGun(String gunName)
  {
   return (Gun) guns.get(gunName);
  }

/**
 * Informs all guns of the specified scan.<br>
 * Be sure to call this in a ScannedRobotEvent handler.<br>
 * Be sure to call this <u>after</u> the knowledge base update.
 * @param enemy the RobotData object for the scanned robot
 */
 public void onScan(RobotData enemy)
  {
   // HashMap order, so guns are notified in no fixed order.
   Iterator it = guns.values().iterator();
   Gun gun;
   
   while (it.hasNext())
    {
     gun = (Gun) it.next();
     gun.onScan(enemy);
    }
  }

/**
 * Inform array of bullet hit.
 * @param bullet the hitting bullet
 * @param targetName the hit robots name
 */
 public void onBulletHit(Bullet bullet, String targetName)
  {
   // The lookup needs the Bullet object that setFireBullet returned in setFire. A bullet not fired
   // through setFire only produces a warning here.
   BulletFireData data = (BulletFireData) bullets.get(bullet);
   if (data == null)
    {
     Util.addWarning("GunArrayBase.onBulletHit: No bullet data found for specified bullet.");
     return;
    }

   TargetData tmp = getTargetData(targetName);
   // The hit is booked under the distance at firing time, not at impact, so it lands in the same
   // bucket as the shot counted in setFire.
   tmp.getRealStatistic(data.getGun()).addHit(data.getDistance(),bullet.getPower());
   tmp.getRealStatistic().addHit(data.getDistance(),bullet.getPower());
  }

/**
 * Inform array of virtual bullet hit.
 * @param targetName name of robot
 * @param gun gun virtually fired
 * @param distance distance from gun to target
 * @param power power of virtual bullet
 */
 public void addHit(String targetName, Gun gun, int distance, double power)
  {
   // This is null for guns added without gun data, so their virtual hits and misses are dropped
   // silently.
   VirtualHitStatistic tmp = getTargetData(targetName).getVirtualStatistic(gun.getName());
   if (tmp != null) tmp.addHit(distance,power);
  }

/**
 * Inform array of virtual bullet miss.
 * @param targetName name of robot
 * @param gun gun virtually fired
 * @param distance distance from gun to target
 * @param power power of virtual bullet
 */
 public void addMiss(String targetName, Gun gun, int distance, double power)
  {
   VirtualHitStatistic tmp = getTargetData(targetName).getVirtualStatistic(gun.getName());
   if (tmp != null) tmp.addMiss(distance,power);
  }

/**
 * Prepares a new StatisticWave. The returned StatisticWave will create hit/miss events for
 * the specified robot, reported to this array.<br>
 * Only guns with a virtual hit statistic for the target are added to the wave.
 * @param enemy RobotData of scanned robot
 * @param power the selected power
 * @return the newly created StatisticWave
 */
 protected StatisticWave prepareStatisticWave(RobotData enemy, double power)
  {
   StatisticWave wave = new StatisticWave(this,owner,enemy,power);
   TargetData enemyData = getTargetData(enemy.getName());
   Iterator it = guns.values().iterator();
   Gun gun;

   while (it.hasNext())
    {
     gun = (Gun) it.next();
     // Only track virtual statistic for guns that have gun data assigned.
     if (enemyData.getVirtualStatistic(gun.getName()) != null)
      {
       // Each gun's angle is fixed here, when the wave is created, not when it is resolved.
       wave.addGun(gun,gun.getFireAngle(enemy,power));
      }
    }

   return wave;
  }

/**
 * Prepares a new ScanWave with all guns as listeners.
 * @param enemy RobotData of scanned robot
 * @param power bullet power
 * @return the new ScanWave
 */
 protected ScanWave prepareScanWave(RobotData enemy, double power)
  {
   ScanWave wave = new ScanWave(owner,enemy,power);
   Iterator it = guns.values().iterator();
   Gun gun;

   while (it.hasNext())
    {
     gun = (Gun) it.next();
     wave.addListener(gun);
    }

   return wave;
  }

/**
 * Sets the gun turn to an absolute bearing.
 * Turns the gun to meet the heading angle. No further calculation will be done.
 * @param angle desired gun angle
 * @return angle which indicates the potential hit area
 */
 protected double setTurnGun(double angle)
  {
   double gunTurn = Util.relativeAngle(owner.getGunHeading(),angle);
   owner.setTurnGunRight(gunTurn);

   // The body turn is capped at 10 - 0.75 * |velocity| degrees per turn, the Robocode body limit.
   // With the gun carried by the body, that turn adds to or subtracts from the gun's own 20
   // degrees.
   double turn = owner.getTurnRemaining();
   double speed = Math.abs(owner.getVelocity());
   if (turn > 10.0 - 0.75 * speed) turn = 10.0 - 0.75 * speed;
   if (turn < -10.0 + 0.75 * speed) turn = -10.0 + 0.75 * speed;

   double potential;
   // Example: with gunTurn 35 and the body at rest turning 10 the same way, potential is 30 and
   // the result is 5. Turning the other way gives potential 10 and a result of 25.
   if (gunTurn * turn < 0.0) potential = 20.0 - Math.abs(turn);
   else potential = 20.0 + Math.abs(turn);

   // The result is the number of degrees still missing after this turn; 0 means the angle is
   // reachable within one turn.
   if (Math.abs(gunTurn) > potential) return Math.abs(gunTurn) - potential;
   else return 0.0;
  }

/**
 * Fires a bullet if possible. Also tracks the bullet hit rate.
 * @param power bullet power
 * @param enemy RobotData of scanned robot
 * @param gun gun fired
 * @param wave current StatisticWave, may be null
 * @return fired bullet or null if no bullet was fired
 */
 protected Bullet setFire(double power, RobotData enemy, Gun gun, StatisticWave wave)
  {
   // Robocode returns null when it refuses the shot, for example while the gun is still hot. In
   // that case nothing is recorded and the wave is not fired.
   Bullet bullet = owner.setFireBullet(power);

   if (bullet != null)
    {
     TargetData tmp = getTargetData(enemy.getName());
     // The distance is rounded to int for the distance buckets. The same value is stored so a
     // later hit is booked in the same bucket.
     int distance = (int) Math.round(enemy.getDistance());
     // bullet.getPower() is used rather than the requested power, so the statistics record the
     // power Robocode actually fired.
     tmp.getRealStatistic().addShot(distance,bullet.getPower());
     tmp.getRealStatistic(gun.getName()).addShot(distance,bullet.getPower());
     // The wave is marked fired only when a real bullet left the gun.
     if (wave != null) wave.fire();

     bullets.put(bullet,new BulletFireData(distance,gun.getName()));
    }
   return bullet;
  }

//********************************************************************************************************
// helper functions

/**
 * Returns the current time, starting with each round with 0.
 * @return time
 */
 protected final long getTime() { return owner.getTime(); }

/**
 * Returns the round of a battle (starting with 0) in which the owner is currently involved.
 * @return round number
 */
 protected final int getRound() { return owner.getRoundNum(); }

/**
 * Returns the owners energy.
 * @return owners energy
 */
 protected final double getEnergy() { return owner.getEnergy(); }

/**
 * Returns a suitable bullet power to do damage points.
 * @param damage the desired damage
 */
 protected final double getPowerForDamage(double damage)
  {
   // This inverts Robocode bullet damage: 4 * power up to power 1, 6 * power - 2 above. Example:
   // damage 4 gives 1.0, 10 gives 2.0, 16 gives 3.0. No clamping to the legal power range is done.
   double power = damage / 4.0;
   if (power > 1.0) power = (damage + 2.0) / 6.0;
   return power;
  }

/**
 * Returns the estimated number of turns to be passed, until the gun is ready to fire (cooling time).
 * @return estimated number of turns to be passec, until gun will be ready to fire
 */
 protected final int getCoolingTime()
  {
   // Example: heat 1.6 at cooling rate 0.1 gives 16 turns. A fractional result rounds up.
   return (int) Math.round(Math.ceil(owner.getGunHeat() / owner.getGunCoolingRate()));
  }

//********************************************************************************************************
// methods overridden by descendend classes

/**
 * Control method used for gun administration.<br>
 * This method should at least call setFire().<br>
 * Be sure to call this on every turn.
 */
 public abstract void doGun(RobotData enemy);

//********************************************************************************************************
// statistic, accuracy and miscellaneous methods

/**
 * Evaluates the hit rate per gun for every known target.
 * @return HitStatistic values for every gun and every known target robot
 */
 public String evaluate()
  {
   StringBuffer result = new StringBuffer(2000);

   // HashMap order, so targets are listed in no fixed order.
   Iterator it = targetData.keySet().iterator();
   String target;

   while (it.hasNext())
   {
    target = (String) it.next();
    result.append("vs. ").append(target).append("\n");
    result.append(evaluate(target)).append("\n");
   }

   return result.toString();
  }

/**
 * Evaluates the virtual and real hit rate per gun for the specified target.
 * @param name the target
 * @return HitStatistic values for every gun and the specified target robot
 */
 public String evaluate(String name)
  {
   // Asking for an unknown name creates and stores an empty TargetData for it.
   return getTargetData(name).evaluate();
  }

//********************************************************************************************************
//                                   HELPER CLASSES
// GunData, TargetData, BulletFireData
//********************************************************************************************************

/**
 * Stores the gun specific parameters used to create VirtualHitStatistic objects.
 * @see TargetData
 */
 private final static class GunData
 {
  private float initialValue;
  private float hitRollingFactor;
  private float missRollingFactor;

 /**
  * Creates a new object of type GunData.<br>
  * Values are used to initialize the VirtualHitStatistic objects.<br>
  * @param initialValue value used to initialize distance buckets
  * @param hitRollingFactor factor to adapt hits
  * @param missRollingFactor factor to adapt misses
  */
   public GunData(float initialValue, float hitRollingFactor, float missRollingFactor)
    {
     this.initialValue = initialValue;
     this.hitRollingFactor = hitRollingFactor;
     this.missRollingFactor = missRollingFactor;
    }

/**
 * Returns initial value used to initialize distance buckets.<br>
 * The initial value tends to be inaccurate, don't rely too much on it!
 */
  public float getInitialValue() { return initialValue; }

/**
 * Returns factor to adapt hits.
 */
  public float getHitRollingFactor() { return hitRollingFactor; }

/**
 * Returns factor to adapt misses.
 */
  public float getMissRollingFactor() { return missRollingFactor; }
 }   // end of class GunData


/**
 * TargetData stores specific information for each target, depending on the used gun,
 * like the total number of shots (type HitStatistic).<br>
 * In addition for each gun TargetData stores a gun specific instance of VirtualHitStatistic.
 * The values are taken from GunData using the guns name as reference.
 * @see Gun, GunData, HitStatistic, VirtualHitStatistic
 */
 private final static class TargetData
  {
   /**
    * This map is shared by all TargetData objects and stays null until the first addGun call.
    */
   private static Map gunData = null;

   private HitStatistic realStatistic;                    // total data
   private Map gunRealStatistic;                          // guns specific data, real
   private Map gunVirtualStatistic;                       // guns specific data, virtual
   private int[] distanceBuckets;                         // distance bucket limits

/**
 * Creates a new object of type TargetData.<br>
 * @param distanceBuckets array of distance limits to be used for creating distance buckets.
 * @see #distanceBuckets
 */
   public TargetData(int[] distanceBuckets)
    {
     this.distanceBuckets = distanceBuckets;
     realStatistic = new HitStatistic(this.distanceBuckets);
     gunRealStatistic = new HashMap(10);
     gunVirtualStatistic = new HashMap(10);
    }
   
/**
 * Adds an entry without gun data to the gun data map.<br>
 * No VirtualHitStatistic will be created for this gun.
 * @param gunName name of the gun for wich data will be added
 */
   public static void addGunData(String gunName)
    {
     if (gunData == null) gunData = new HashMap(10);
     // The null value still records the name; getVirtualStatistic then returns null for it.
     gunData.put(gunName,null);
    }
   
/**
 * Adds gun specific data to the gun data map.<br>
 * If the method is called <u>after</u> VirtualHitStatistic obiects have been initialized, the created
 * objects will have no effect.
 * @param gunName name of the gun for wich data will be added
 * @param initialValue the initial value used by the VirtualHitStatistic
 * @param hitRollingFactor factor to adapt hits in the VirtualHitStatistic
 * @param missRollingFactor factor to adapt misses in the VirtualHitStatistic
 */
   public static void addGunData(String gunName, float initialValue, float hitRollingFactor, float missRollingFactor)
    {
     if (gunData == null) gunData = new HashMap(10);
     gunData.put(gunName,new GunData(initialValue,hitRollingFactor,missRollingFactor));
    }
   
/**
 * Returns the total real hit statistic.
 */
   public HitStatistic getRealStatistic() { return realStatistic; }
   
/**
 * Returns the real hit statistic for gun specified with it's name.
 */
   public HitStatistic getRealStatistic(String gunName)
    {
     // Any name gets a statistic on first request, whether or not a gun of that name was added.
     HitStatistic result = (HitStatistic) gunRealStatistic.get(gunName);
     if (result == null)
      {
       result = new HitStatistic(distanceBuckets);
       gunRealStatistic.put(gunName,result);
      }
     return result;
    }

/**
 * Returns the virtual hit statistic for gun specified with it's name.
 */
   public VirtualHitStatistic getVirtualStatistic(String gunName)
    {
     // The statistic is created lazily on first request per target and then cached, so later
     // changes to this name's gun data do not reach it.
     VirtualHitStatistic result = (VirtualHitStatistic) gunVirtualStatistic.get(gunName);
     if (result == null)
      {
       GunData gunData = (GunData) TargetData.gunData.get(gunName);
       if (gunData != null)
        {
         result = new VirtualHitStatistic(distanceBuckets,gunData.getInitialValue(),gunData.getHitRollingFactor(),gunData.getMissRollingFactor());
         gunVirtualStatistic.put(gunName,result);
        }
      }
     return result;
    }

/**
 * Returns a String containing the real and virtual HitStatistic for each gun.
 */
   public String evaluate()
    {
     StringBuffer result = new StringBuffer("overall hit statistic:\n");

     result.append(realStatistic.evaluate());

     result.append("\nreal hit statistics: \n");

     // HashMap order, so guns are listed in no fixed order.
     Iterator it = gunRealStatistic.keySet().iterator();
     String gunName;
     HitStatistic stat;

     while (it.hasNext())
      {
       gunName = (String) it.next();
       stat = (HitStatistic) gunRealStatistic.get(gunName);
       result.append(gunName).append(": \n").append(stat.evaluate());
      }
     
     result.append("\nvirtual hit statistics:\n");
     
     it = gunVirtualStatistic.keySet().iterator();
     VirtualHitStatistic virtual;

     while (it.hasNext())
      {
       gunName = (String) it.next();
       virtual = (VirtualHitStatistic) gunVirtualStatistic.get(gunName);
       result.append(gunName).append(": \n").append(virtual.evaluate());
      }
     
     return result.toString();
    }
  }   // end of TargetData


/**
 * Helper class to store additional information for fired bullets.<br>
 * Remembers the original firing distance and the name of the firing gun, so the hit statistics
 * can be updated when the bullet hits.
 * @see Gun
 */
 protected final static class BulletFireData
  {
   private int distance;
   private String gun;

/**
 * Creates a new object of type BulletFireData.
 * @param distance fire distance from fired bullet to target
 * @param gun the gun that fired the bullet
 */
   public BulletFireData(int distance, String gun)
    {
     this.distance = distance;
     this.gun = gun;
    }

/**
 * Returns the name of the gun that fired the bullet.
 */
   public String getGun() { return gun; }

/**
 * Returns the distance to the target at the time the bullet was fired.
 */
   public int getDistance() { return distance; }
  }   // end of class BulletFireData
 }   // end of class GunArray
