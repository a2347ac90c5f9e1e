/*
 * Runs a one-on-one robot: each tick it locks the radar on the nearest living opponent, picks a
 * movement, lets the gun array aim and fire, and then executes. Enemy shots arrive as a custom
 * event from BulletFiredCondition, which spawns an EnemyWave reporting to the wave surfing
 * movement, and later bullet hits and bullet collisions are matched back to those waves. It also
 * estimates both sides' scores from bullet damage, rams and end-of-round bonuses and adds them
 * into static totals that persist between rounds. When not silent it prints a battle summary and
 * merges the movement results into files.
 */
package mue;

import java.awt.Color;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import robocode.BulletHitBulletEvent;
import robocode.BulletHitEvent;
import robocode.CustomEvent;
import robocode.DeathEvent;
import robocode.HitByBulletEvent;
import robocode.HitRobotEvent;
import robocode.HitWallEvent;
import robocode.WinEvent;

public final class Ascendant extends RobotBase {

	protected static final boolean TARGETING_CHALLENGE = false;

	protected static final boolean MOVEMENT_CHALLENGE = false;

	protected static final double MIN_CIRCLE_DISTANCE = 300;
	protected static final double MAX_CIRCLE_DISTANCE = 400;
	protected static final double EVADE_DISTANCE = 70;

	protected static final double DISTANCE_OFFSET = 20;

	protected static final float ROLLING_FACTOR = 0.02f;

	/**
	 * These statistics are static and accumulate over every round of the battle, while init resets
	 * the instance score fields each round.
	 */
	protected static double enemyDamage = 0;
	protected static double enemyEnergy = 0;
	protected static int enemyShots = 0;
	protected static int enemyHits = 0;
	protected static double battleScore = 0;
	protected static double enemyBattleScore = 0;
	protected static double energyDiff = 0;

	protected static int encounteredBullets = 0;
	protected static int undetectedEncounteredBullets = 0;
	protected static long wallHits = 0;

	protected GunArray gunArray;
	protected GuessFactorGun guessFactorGun;
	protected AntiSurfGun antiSurfGun;
	protected EvadeMovement evadeMovement;
	protected WaveSurfingMovement waveSurfingMovement;
	protected Movement currentMovement;
	protected double score;
	protected double enemyScore;

	protected void init() {
		super.init();
		setSilent(true);
		setColors(new Color(100, 100, 100), new Color(50, 50, 50), new Color(150, 150, 150));
		// The silent flag is already set, so the gun array receives its negation.
		this.gunArray = new GunArray(this, !isSilent(), TARGETING_CHALLENGE);
		this.guessFactorGun = new GuessFactorGun(this);
		this.antiSurfGun = new AntiSurfGun(this);
		// Both guns get ROLLING_FACTOR for each of their two rolling parameters.
		this.gunArray.addGun(this.guessFactorGun, 1, ROLLING_FACTOR, ROLLING_FACTOR);
		this.gunArray.addGun(this.antiSurfGun, 0, ROLLING_FACTOR, ROLLING_FACTOR);
		this.evadeMovement = new EvadeMovement(this, getKnowledge());
		this.waveSurfingMovement = new WaveSurfingMovement(this, getKnowledge());
		this.waveSurfingMovement.setMinDistance(MIN_CIRCLE_DISTANCE);
		this.waveSurfingMovement.setMaxDistance(MAX_CIRCLE_DISTANCE);
		this.currentMovement = null;
		this.score = 0;
		this.enemyScore = 0;
		// Reports enemy bullet fire as custom events, which onCustomEvent handles.
		addCustomEvent(new BulletFiredCondition(getKnowledge(), 0));
	}

	protected void action() {
		RobotData enemyData = null;
		while (true) {
			// With no opponent alive the previous choice is kept; it starts as null, so the radar
			// sweeps and no movement is chosen.
			if (getKnowledge().numberOfLivingOpponents() > 0) {
				enemyData = getKnowledge().getNearestLivingOpponent();
			}
			doRadar(enemyData);
			doMovement(enemyData);
			this.gunArray.doGun(enemyData);
			execute();
		}
	}

	protected void doRadar(RobotData enemyData) {
		if (enemyData != null && enemyData.isAlive()) {
			double enemyDirection = Util.direction(getX(), getY(), enemyData.getX(), enemyData.getY());
			double radarTurn = Util.relativeAngle(getRadarHeading(), enemyDirection);
			// Overshoots by 10° in the direction of the turn so the radar passes the enemy and
			// keeps it in the scan arc.
			if (radarTurn > 0) {
				setTurnRadarRight(radarTurn + 10);
			} else {
				setTurnRadarRight(radarTurn - 10);
			}
		} else {
			// Without a living target the radar sweeps left 75° per call.
			setTurnRadarLeft(75);
		}
	}

	protected void doMovement(RobotData enemyData) {
		Movement lastMovement = this.currentMovement;
		this.currentMovement = null;
		if (enemyData == null) {
			return;
		}
		double distance = enemyData.getDistance();
		// Switches to evasion below 70 units and keeps it until 90, so the two movements don't
		// flip back and forth near the boundary.
		if (distance < EVADE_DISTANCE
				|| (lastMovement == this.evadeMovement && distance < EVADE_DISTANCE + DISTANCE_OFFSET)) {
			this.evadeMovement.setOpponent(enemyData.getName());
			this.currentMovement = this.evadeMovement;
		} else {
			this.waveSurfingMovement.setOpponent(enemyData.getName());
			this.currentMovement = this.waveSurfingMovement;
		}
		// Resets only on a switch, so a movement keeps its state while it stays selected.
		if (lastMovement != this.currentMovement) {
			this.currentMovement.reset();
		}
		// A false result means the movement had no usable opponent, so no movement is recorded for
		// this tick.
		if (!this.currentMovement.move()) {
			Util.addWarning("selected movement not configured correctly!");
			this.currentMovement = null;
		}
	}

	public void onHitByBullet(HitByBulletEvent event) {
		super.onHitByBullet(event);
		encounteredBullets++;
		// A false result from adapt means no known wave matched the bullet, and the bullet is
		// counted as undetected.
		if (!waveSurfingMovement.adapt(event.getBullet(), event.getTime(), true)) {
			undetectedEncounteredBullets++;
		}
		// Bullet damage is 4 × power, plus 2 × (power − 1) above power 1; e.g. power 3 gives 12 +
		// 4 = 16, and power 0.5 gives 2.
		double damage = event.getPower() * 4;
		if (event.getPower() > 1) {
			damage += (event.getPower() - 1) * 2;
		}
		this.enemyScore += damage;
		this.enemyDamage += damage;
		this.enemyHits++;
	}

	public void onBulletHitBullet(BulletHitBulletEvent event) {
		super.onBulletHitBullet(event);
		encounteredBullets++;
		if (!waveSurfingMovement.adapt(event.getHitBullet(), event.getTime(), false)) {
			undetectedEncounteredBullets++;
		}
	}

	public void onBulletHit(BulletHitEvent event) {
		super.onBulletHit(event);
		double damage = event.getBullet().getPower() * 4;
		if (event.getBullet().getPower() > 1) {
			damage += (event.getBullet().getPower() - 1) * 2;
		}
		this.score += damage;
		this.gunArray.onBulletHit(event.getBullet(), event.getName());
	}

	public void onHitRobot(HitRobotEvent event) {
		super.onHitRobot(event);
		// Each ram credits 1.2 points to the robot at fault.
		if (event.isMyFault()) {
			this.score += 1.2;
		} else {
			this.enemyScore += 1.2;
		}
	}

	public void onHitWall(HitWallEvent event) {
		super.onHitWall(event);
		wallHits++;
	}

	public void onCustomEvent(CustomEvent event) {
		// Each detected enemy shot adds its power to the energy fired, counts one shot and starts
		// a real wave from the reported origin.
		if (event.getCondition() instanceof BulletFiredCondition) {
			BulletData bulletData = ((BulletFiredCondition) event.getCondition()).getBulletData();
			this.enemyEnergy += bulletData.getPower();
			this.enemyShots++;
			EnemyWave wave = new EnemyWave(this.waveSurfingMovement, this, getKnowledge(), bulletData.getOriginX(),
					bulletData.getOriginY());
			wave.fire(bulletData.getPower(), true);
		}
	}

	public void onWin(WinEvent event) {
		RobotData enemyData = getKnowledge().getNearestLivingOpponent();
		if (enemyData != null) {
			// the opponent's remaining energy counts towards the score
			this.score += enemyData.getEnergy();
		}
		// E.g. 80 damage points with 10 energy left on the enemy give (80 + 10) × 1.2 + 60 = 168.
		this.score = this.score * 1.2 + 60.0;
		super.onWin(event);
	}

	public void onDeath(DeathEvent event) {
		// replay the pending bullet events so they are counted
		Vector hbEvents = getHitByBulletEvents();
		for (Iterator it = hbEvents.iterator(); it.hasNext();) {
			onHitByBullet((HitByBulletEvent) it.next());
		}
		Vector bhEvents = getBulletHitEvents();
		for (Iterator it = bhEvents.iterator(); it.hasNext();) {
			onBulletHit((BulletHitEvent) it.next());
		}
		Vector bhbEvents = getBulletHitBulletEvents();
		for (Iterator it = bhbEvents.iterator(); it.hasNext();) {
			onBulletHitBullet((BulletHitBulletEvent) it.next());
		}
		// Applies the same bonus arithmetic to the enemy; the 60 is only added while opponents
		// remain.
		this.enemyScore *= 1.2;
		if (getOthers() > 0) {
			this.enemyScore += 60.0;
		}

		super.onDeath(event);
	}

	protected void onEndOfRound() {
		super.onEndOfRound();
		this.enemyBattleScore += this.enemyScore;
		this.battleScore += this.score;
		// The energy balance is summed over the rounds for the performance figure.
		energyDiff += getKnowledge().getEnergyBalance();
	}

	protected void onEndOfBattle() {
		if ( !isSilent() )
		{
			Set opponentNames = getKnowledge().getOpponentNames();
			// Movement result files are only updated against a single opponent: each file is read,
			// merged by the surfing movement and written back, first per opponent and then
			// overall.
			if (opponentNames.size() == 1) {
				// summarize movement performance for current enemy
				String opponentName = (String) opponentNames.iterator().next();
				try {
					List summary = readFile(opponentName + ".mov");
					summary = waveSurfingMovement.applyResults(summary);
					writeFile(opponentName + ".mov", summary);
					summary = readFile("overall.mov");
					summary = waveSurfingMovement.applyResults(summary);
					writeFile("overall.mov", summary);
				} catch (Exception e) {
					Util.addWarning("exception while writing movement performance files: " + e.getMessage());
				}
			}
			double performance = 0;
			if (getNumRounds() > 0) {
				// Averages energyDiff per round against 175 as a percentage with two decimals;
				// e.g. 350 over 10 rounds gives 350 × 10000 / 1750 = 2000, divided by 100 = 20.0.
				performance = Math.round(energyDiff * 10000 / (getNumRounds() * 175)) / 100d;
			}
			println("performance: " + performance);
	
			double damageRatio = 0;
			if (this.enemyEnergy > 0) {
				damageRatio = this.enemyDamage / this.enemyEnergy;
			}
			println("enemy damage ratio: " + damageRatio + " (" + Math.round(this.enemyDamage) + " / "
					+ Math.round(this.enemyEnergy) + ")");
	
			double hitRatio = 0;
			if (this.enemyShots > 0) {
				hitRatio = this.enemyHits / (double) this.enemyShots;
			}
			println("enemy hit ratio: " + hitRatio + " (" + this.enemyHits + " / " + this.enemyShots + ")");
	
			double averageFirePower = 0;
			if (this.enemyShots > 0) {
				averageFirePower = this.enemyEnergy / this.enemyShots;
			}
			println("enemy average fire power: " + averageFirePower + " (using " + this.enemyShots + " shots)");
	
			println("");
	
			println(this.waveSurfingMovement.evaluation());
			println(this.gunArray.evaluate());
	
			double scorePercent = 0;
			if (this.enemyBattleScore + this.battleScore > 0) {
				// Share of the total score with four decimals, floored; e.g. 600 against 400 gives
				// 60.0.
				scorePercent = Math.floor(this.battleScore * 1000000 / (this.enemyBattleScore + this.battleScore)) / 10000d;
			}
			println("score: " + scorePercent + "% (" + Math.round(this.battleScore) + " / "
					+ Math.round(this.enemyBattleScore) + ")");
	
			println("");
	
			// Fraction of encountered bullets that matched no wave.
			double undetectedRatio = 0;
			if (encounteredBullets > 0) {
				undetectedRatio = undetectedEncounteredBullets / (double) encounteredBullets;
			}
			println("undetected bullets encountered: " + undetectedRatio + " (" + undetectedEncounteredBullets + " / "
					+ encounteredBullets + ")");
	
			println("wallHits: " + wallHits);
		}

		super.onEndOfBattle();
	}

}
