/*
 * Uses no learned data. getFireAngle asks the enemy's RobotData for its position at the given tick
 * and returns the absolute heading from our position to it, in degrees 0..360.
 */
package mue;

import robocode.AdvancedRobot;

/**
 * Fallback gun: aims straight at the enemy's guessed position.
 */
class DirectGun extends GunBase
 {
/**
 * Creates a new DirectGun.
 * @param robot the owner of the gun
 */
 public DirectGun(AdvancedRobot robot)
  {
   super(robot,"DirectGun");
  }

/**
 * Returns the direction from the robot to the enemy's position guessed for the given time.
 */
 protected double getFireAngle(Position robot, RobotData enemy, double power, long time)
  {
   Position target = enemy.guessPosition(time);
   return Util.direction(robot.getX(),robot.getY(),target.getX(),target.getY());
  }
 } // end of DirectGun
