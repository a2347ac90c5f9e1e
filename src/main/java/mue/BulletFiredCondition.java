/*
 * On each poll, test asks the knowledge for its latest shot and returns true only when that object
 * differs by identity from the one it kept, which it then stores. getBulletData gives the kept
 * shot, or null before the first.
 */
package mue;

import robocode.Condition;

/**
 * Custom event condition that is met once for each new enemy shot the knowledge detects.
 */
class BulletFiredCondition extends Condition {

	private Knowledge knowledge;
	private BulletData bulletData;

	public BulletFiredCondition(Knowledge knowledge, int priority) {
		super("BulletFiredCondition", priority);
		this.knowledge = knowledge;
		this.bulletData = null;
	}

	public boolean test() {
		BulletData lastBullet = this.knowledge.lastBulletFired();
		// The last shot reported is kept, so each shot is reported once.
		if (lastBullet == null || lastBullet == this.bulletData) {
			return false;
		}
		this.bulletData = lastBullet;
		return true;
	}

	public BulletData getBulletData() {
		return this.bulletData;
	}

}
