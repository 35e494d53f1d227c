/*
 * Callback through which the game reports its five status counters.
 */
package pl.com.galnolix.rbb;

interface StatusListener {
	void updateStatus(int screws, int lives, int keys, int ammo, int level);
} //StatusListener
