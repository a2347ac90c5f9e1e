package mue;

import robocode.AdvancedRobot;

/**
 * Base class for guns.<br>
 * Developers of new gun classes should inherit this class.
 * @see Gun
 * @see GunArray
 */
abstract class GunBase implements Gun
 {
  /**
   * Indexed by speed: braking by 2 per turn from speed v covers this many units before standing
   * still. For example, index 8 gives 6 + 4 + 2 = 12.
   */
  protected static final double[] STOP_DISTANCE =
   {0.0,0.0,0.0,1.0,2.0,4.0,6.0,9.0,12.0,16.0};   // distance a robot travels if it sets speed to 0 without turning.

  private AdvancedRobot robot;                    // the owner (the robot who uses this)
  private String name;                            // gun name

/**
 * Creates a new gun.
 * After creating the gun, be sure to call the GunArrays addGun() method with the newly creates gun object
 * as parameter!
 * After calling addGun() the hit rate for the gun will be tracked.
 * @param robot the owner of the gun
 * @param name the name of the gun
 * @see GunArrayBase#addGun(Gun)
 * @see GunArrayBase#addGun(Gun,float,float,float)
 */
 public GunBase(AdvancedRobot robot, String name)
  {
   this.robot = robot;
   this.name = name;
  }

/**
 * Returns the absolute fire angle for the specified target, calculated from the owner's
 * estimated position in the next turn.
 * @param enemy target RobotData
 * @param power bullet power
 * @return the absolute calculated fire angle
 */
 public double getFireAngle(RobotData enemy, double power)
  {
   // This only warns. The angle is still computed, so the subclass must cope with a null or empty
   // enemy.
   if (enemy == null || enemy.isEmpty() == true)
    {
     Util.addWarning("No target data available for: ".concat(enemy == null ? "null" : enemy.getName()));
    }

   // The predicted next-turn position is used because a bullet set now leaves from where the robot
   // stands after this turn's move.
   return getFireAngle(getNextPosition(robot),enemy,power,robot.getTime());
  }

/**
 * Performs gun specific tasks when the enemy is scanned.
 * Be sure to call this method in the ScannedRobotEvent handler!
 * @param enemy RobotData object of scanned enemy.
 */
 public void onScan(RobotData enemy) { }

/**
 * Performs gun specific tasks when the scan wave finally hits someone (virtual or real).
 * @param enemy name of the robot hit
 * @param snapshot snapshot taken when the wave was fired
 * @param targetX x of the robot when the wave reached it
 * @param targetY y of the robot when the wave reached it
 * @param real true if it was a real bullet
 */
 public void onScanWave(String enemy, FireSnapshot snapshot, double targetX, double targetY, boolean real) { }

/**
 * Returns the name of the gun.
 */
 public final String getName() { return name; }

/**
 * Calculates the fire angle needed to hit a target.
 * @param robot position of the robot firing the gun
 * @param enemy target RobotData
 * @param power bullet power
 * @param time current time
 * @return the calculates fire angle to meet the target
 * @see Gun#getFireAngle
 */
 protected abstract double getFireAngle(Position robot, RobotData enemy, double power, long time);

/**
 * Returns the estimated position of the robot in the next turn.<br>
 * Rotation and acceleration are taken into account. Stop distance is included, although
 * deceleration in the next turn isn't.
 * @param robot robot which speed and estimated end point is to be calculated
 * @return estimated position in the next turn
 */
 protected final Position getNextPosition(AdvancedRobot robot)
  {
   // ** calculate point roughly
   double turn = robot.getTurnRemaining();
   double sp = 0.75 * Math.abs(robot.getVelocity());

   // Clamp to the Robocode body turn limit of 10 - 0.75 * |velocity| degrees per turn.
   if (turn > 10.0 - sp) turn = 10.0 - sp;
   if (turn < -10.0 + sp) turn = -10.0 + sp;

   double heading = turn + robot.getHeading();
   // Rounded to int to index STOP_DISTANCE. After the sign flip the indexes used stay within 0 to
   // 8 only while velocity is at most 8.
   int velocity = (int) Math.round(robot.getVelocity());
   int distance = (int) Math.round(robot.getDistanceRemaining());

   // When moving backwards, heading and distance are flipped so the speed rules below only deal
   // with forward motion.
   if (velocity < 0)
    {
     heading += 180.0;
     distance = -distance;
     velocity = -velocity;
    }

   // Brake by 2 if even after that the remaining distance is below the stop distance, else brake
   // by 1 if that suffices. Example: speed 8 with 10 left gives 10 - 7 = 3 < 9, so speed becomes
   // 6.
   if (velocity > 1 && distance - (velocity - 1) < STOP_DISTANCE[velocity - 1]) velocity -=2;
   else if (velocity > 0 && distance - velocity < STOP_DISTANCE[velocity]) velocity -= 1;
   // increase speed if the remaining distance after accelerating still covers the stop distance
   else if (velocity < 8 && distance - (velocity + 1) >= STOP_DISTANCE[velocity + 1]) velocity += 1;

   // Robocode headings start at north and run clockwise, so sin gives x and cos gives y.
   double x = robot.getX() + Math.sin(Math.toRadians(heading)) * velocity;
   double y = robot.getY() + Math.cos(Math.toRadians(heading)) * velocity;

   return new Position(x,y);
  }

/**
 * Returns true if the point specified by (x,y) is inside the battlefield. Be sure to call this
 * method for checking the bullet trajectory to avoid shooting into walls.
 * @param x x-coordinate of the point to check
 * @param y y-coordinate of the point to check
 * @return true if (x,y) is inside battlefield, false otherwise
 */
 protected final boolean isInsideField(double x, double y)
  {
   // 18 is half a robot's width; a robot's center can never get closer to a wall than that.
   return x >= 18.0 && x <= (robot.getBattleFieldWidth() - 18.0) && y >= 18.0 && y <= (robot.getBattleFieldHeight() - 18.0);
  }

/**
 * Returns the width of the arena characterized by the x axis.
 */
 protected final double getBattleFieldWidth() { return robot.getBattleFieldWidth(); }

/**
 * Returns the height of the arena characterized by the y axis.
 */
 protected final double getBattleFieldHeight() { return robot.getBattleFieldHeight(); }
 } // end of GunBase
