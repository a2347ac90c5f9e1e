/*
 * Moves the robot away from a close opponent. Every ten calls it picks a heading 110° off the line
 * to the opponent, on the side with more wall room, or alternating sides when both are open. It
 * drives 21 units per call, forwards or backwards, whichever needs less turning, and between
 * choices it reverses whenever the robot did not move since the previous call.
 */
package mue;

import java.util.Random;

import robocode.AdvancedRobot;

class EvadeMovement extends MovementBase {

	private String opponent;

	private Random random;

	private int ticks;

	private boolean ahead;

	private Position oldPosition;

	private boolean directionChoice;

	public EvadeMovement(AdvancedRobot robot, Knowledge knowledge) {
		super(robot, knowledge);
		this.opponent = null;
		this.random = new Random();
		this.ticks = 0;
		this.ahead = true;
		this.oldPosition = null;
		this.directionChoice = this.random.nextBoolean();
	}

	public void setOpponent(String opponent) {
		// Resets on any change of opponent, including a change to or from null; repeating the same
		// name keeps the state.
		if ((this.opponent != null && !this.opponent.equals(opponent)) || (this.opponent == null && opponent != null)) {
			reset();
		}
		this.opponent = opponent;
	}

	public String getOpponent() {
		return this.opponent;
	}

	public void reset() {
		this.ticks = 0;
		this.ahead = true;
		this.oldPosition = null;
		this.directionChoice = this.random.nextBoolean();
	}

	public boolean move() {
		if (this.opponent == null) {
			return false;
		}
		RobotData opponentData = getKnowledge().getRobotData(this.opponent);
		if (opponentData == null) {
			this.opponent = null;
			return false;
		}
		// Less than 0.5 units of motion since the last call counts as stuck; the first call after
		// a reset counts as moved.
		boolean evaded = this.oldPosition == null || distanceTo(this.oldPosition.getX(), this.oldPosition.getY()) >= 0.5;
		if (this.ticks == 0) {
			double directionToOpponent = directionTo(opponentData);
			double distanceLeft = distanceToWall(directionToOpponent + 110);
			double distanceRight = distanceToWall(directionToOpponent - 110);
			// With both sides more than 170 units from a wall it alternates sides; otherwise it
			// takes the side with more room.
			if (distanceLeft > 170 && distanceRight > 170) {
				this.directionChoice = !this.directionChoice;
			} else if (distanceLeft > distanceRight) {
				this.directionChoice = true;
			} else {
				this.directionChoice = false;
			}
			double nextDirection;
			if (this.directionChoice) {
				nextDirection = directionToOpponent + 110;
			} else {
				nextDirection = directionToOpponent - 110;
			}
			double toNextDirection = Util.relativeAngle(getHeading(), nextDirection);
			double toReverseDirection = Util.relativeAngle(getHeading(), nextDirection + 180);
			// Drives backwards when the reverse heading is closer, so the turn never exceeds 90°.
			if (Math.abs(toNextDirection) < Math.abs(toReverseDirection)) {
				this.ahead = true;
				setTurn(nextDirection);
			} else {
				this.ahead = false;
				setTurn(nextDirection + 180);
			}
			// Keeps the chosen heading for ten calls before choosing again.
			this.ticks = 10;
		}
		// reverse when the robot has not moved since the last tick
		if (!evaded) {
			this.ahead = !this.ahead;
		}
		if (this.ahead) {
			setAhead(21.0);
		} else {
			setBack(21.0);
		}
		this.oldPosition = new Position(getX(), getY());
		this.ticks--;
		return true;
	}

}
