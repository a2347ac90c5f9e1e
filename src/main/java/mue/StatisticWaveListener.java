/*
 * Implementors count one virtual hit or miss for one gun against a named target.
 */
package mue;

/**
 * Receives the virtual hits and misses a StatisticWave finds for each gun.
 */
interface StatisticWaveListener {

	public void addHit(String targetName, Gun gun, int distance, double power);

	public void addMiss(String targetName, Gun gun, int distance, double power);

}
