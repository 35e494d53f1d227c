/*
 * Keeps the game's settings (difficulty, a level per difficulty, and a sound flag) as integers in
 * the private SharedPreferences file "rb", through one lazily created shared instance.
 * Construction fills in any missing keys with defaults. Every read goes through getIntOrInit,
 * which writes the default back when a key is absent. The level key is built from the current
 * difficulty, so setDifficulty changes which level getLevel and setLevel address.
 */
package pl.com.galnolix.rbb;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

@SuppressLint("DefaultLocale")
class GameSettings {
	static private GameSettings instance;
	static GameSettings getInstance(Context ctx) {
		if (instance == null) {
			instance = new GameSettings(ctx);
		}
		return instance;
	}
		
	private final SharedPreferences prefs;
	private final Context context;

	
	private GameSettings(Context ctx) {
		context = ctx;
		prefs = ctx.getSharedPreferences("rb", Context.MODE_PRIVATE);
		initDefaults();
	}
	
	/**
	 * Reads can write: an absent key is first stored as def, then def is returned.
	 */
	private int getIntOrInit(String name, int def) {
		if (!prefs.contains(name)) {
			putInt(name, def);
			return def;
		}
		return prefs.getInt(name, def);
	}
	
	private void initDefaults() {
		getIntOrInit("Level_d0", 1);
		getIntOrInit("Level_d1", 1);
		getIntOrInit("Difficulty", 0);
		getIntOrInit("Sound", 1);
	}
	
	private void putInt(String name, int value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(name, value);
		// commit writes synchronously before returning, so the next read sees the value.
		editor.commit();
	}
	
	int getDifficulty() {
		return getIntOrInit("Difficulty", 0);
	}
	
	int getLevel() {
		// Example: with difficulty 1 the key is "Level_d1", so each difficulty keeps its own
		// level.
		return getIntOrInit(String.format("Level_d%d", getDifficulty()), 1);
	}
	
	boolean isSoundOn() {
		return getIntOrInit("Sound", 0) != 0;
	}

	void setDifficulty(int difficulty) {
		putInt("Difficulty", difficulty);
	}
	
	void setLevel(int level) {
		putInt(String.format("Level_d%d", getDifficulty()), level);
	}
	
	void setSound(boolean on) {
		putInt("Sound", on ? 1 : 0);
	}

}
