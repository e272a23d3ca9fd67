/*
 * Persists the game's settings and progress in one libGDX Preferences store, reached through a
 * lazily created shared instance. Every setter writes its key and flushes at once, and every
 * getter reads the key back, usually with a default, so values outlive the process. Simple values
 * sit under fixed keys, the local highscore list is stored as JSON, and game state and licence
 * values go under keys the caller supplies.
 */
package nl.obrerio.tubularballs.controllers;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.utils.Json;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import nl.obrerio.tubularballs.model.Highscore;

public class PreferencesManager {
	/**
	 * Renaming any of these keys makes the getters miss values saved under the old name and fall
	 * back to their defaults.
	 */
	private static final String PREF_HIGHSCORE = "score.highscore";
	private static final String PREF_LASTPLAYED = "lastplayed";
	private static final String PREF_FIRSTPLAYED = "firstplayed";
	private static final String PREF_CURRENTSCORE = "score.currentscore";
	private static final String PREF_TUTORIALSEEN = "tutorialseen";
	private static final String PREF_GAMEAMOUNT = "gameamount";
	private static final String PREF_GAMEAMOUNT_TODAY = "gameamount.today";
	private static final String PREF_GAMEAMOUNT_UNLIMITED = "gameamount.unlimited";
	private static final String PREFS_NAME = "tubularballs";
	private static final String PREF_LOCALSCORES = "score.highscorelist";
	private static final String PREF_ENABLED = "sound.enabled";
	private static final String PREF_GAMESTATE = "gamestate";
	private static final String PREF_SIGNEDIN = "signedinGoogle";

	private Preferences preferences;

	public static final SimpleDateFormat dateFormat = new SimpleDateFormat(
			"dd-MM-yyy|hh:mm:ss");

	private static PreferencesManager m_instance;

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static PreferencesManager getInstance() {
		if (m_instance == null) {
			m_instance = new PreferencesManager();
		}
		return m_instance;
	}

	/**
	 * Defers opening the store until first access and caches it in preferences, so all calls share
	 * one Preferences object.
	 */
	protected Preferences getPrefs() {
		if (preferences == null)
			preferences = Gdx.app.getPreferences(PREFS_NAME);

		return preferences;
	}

	public boolean isSoundEnabled() {
		// Sound counts as enabled until a value has been saved.
		return getPrefs().getBoolean(PREF_ENABLED, true);
	}

	public void setSoundMuted() {
		getPrefs().putBoolean(PREF_ENABLED, false);
		// flush writes the change to storage at once; every setter in this class does the same, so
		// no write waits on a later one.
		getPrefs().flush();
	}

	public void setSoundEnabled(boolean enabled) {
		getPrefs().putBoolean(PREF_ENABLED, enabled);
		getPrefs().flush();
	}

	public void setSoundUnmuted() {
		getPrefs().putBoolean(PREF_ENABLED, true);
		getPrefs().flush();
	}

	public void setGameAmount(int amount) {
		getPrefs().putInteger(PREF_GAMEAMOUNT, amount);
		getPrefs().flush();
	}

	public int getGameAmount() {
		return getPrefs().getInteger(PREF_GAMEAMOUNT, 0);
	}

	public void setUnlimited() {
		getPrefs().putBoolean(PREF_GAMEAMOUNT_UNLIMITED, true);
		getPrefs().flush();
	}

	public boolean isUnlimited() {
		return getPrefs().getBoolean(PREF_GAMEAMOUNT_UNLIMITED, false);
	}

	public long getCurrentScore() {
		return getPrefs().getLong(PREF_CURRENTSCORE, 0);
	}

	public void setCurrentScore(long toSet) {
		getPrefs().putLong(PREF_CURRENTSCORE, toSet);
		getPrefs().flush();
	}

	public void updateLastPlayed() {
		getPrefs().putLong(PREF_LASTPLAYED, System.currentTimeMillis());
		getPrefs().flush();
	}

	public long getLastPlayed() {
		return getPrefs().getLong(PREF_LASTPLAYED, 0);
	}

	public void setFirstPlayDate() {
		getPrefs().putLong(PREF_FIRSTPLAYED, System.currentTimeMillis());
		getPrefs().flush();
	}

	public Long getFirstPlayedString() {
		// Unlike most getters this passes no default, so libGDX returns 0 when no first-play time
		// has been saved.
		return getPrefs().getLong(PREF_FIRSTPLAYED);
	}

	public void setGamesPlayedToday(int toSet) {
		getPrefs().putInteger(PREF_GAMEAMOUNT_TODAY, toSet);
		getPrefs().flush();
	}

	public int getGamesPlayedToday() {
		return getPrefs().getInteger(PREF_GAMEAMOUNT_TODAY, 0);
	}

	public long getHighScore() {
		return getPrefs().getLong(PREF_HIGHSCORE, 0);
	}

	public void setHighScore(long newHighscore) {
		getPrefs().putLong(PREF_HIGHSCORE, newHighscore);
		getPrefs().flush();
	}

	public boolean isTutorialSeen() {
		return getPrefs().getBoolean(PREF_TUTORIALSEEN, false);
	}

	public void setTutorialSeen(boolean isSeen) {
		getPrefs().putBoolean(PREF_TUTORIALSEEN, isSeen);
		getPrefs().flush();
	}

	/**
	 * Replaces the whole stored list with the JSON form of highscores.
	 */
	public void saveHighscores(ArrayList<Highscore> highscores) {
		Json json = new Json();
		String jsonString = json.toJson(highscores);
		getPrefs().putString(PREF_LOCALSCORES, jsonString);
		getPrefs().flush();
	}

	@SuppressWarnings("unchecked")
	public ArrayList<Highscore> loadHighscores() {
		Json json = new Json();
		String jsonString = getPrefs().getString(PREF_LOCALSCORES);
		// The element class tells the JSON reader to build Highscore objects for the list items.
		ArrayList<Highscore> scores = json.fromJson(ArrayList.class,
				Highscore.class, jsonString);
		// A null parse result becomes an empty list, so callers never receive null.
		if (scores == null)
			scores = new ArrayList<Highscore>();
		return scores;
	}

	/**
	 * Any key may be used, so state keys must stay apart from the fixed keys above or they
	 * overwrite them.
	 */
	public void saveState(String key, String jsonString) {
		getPrefs().putString(key, jsonString);
		getPrefs().flush();
	}

	public String loadState(String key) {
		return getPrefs().getString(key);
	}

	/**
	 * Returns 0 for a key that unlockPro has never written.
	 */
	public int getLicence(String key) {
		return getPrefs().getInteger(key, 0);
	}

	public void unlockPro(String key, int value) {
		getPrefs().putInteger(key, value);
		getPrefs().flush();
	}

	/**
	 * Read, add one, write back: a stored 2 becomes 3 and is flushed by setGamesPlayedToday.
	 */
	public void incrementGamesPlayedToday() {
		int current = getGamesPlayedToday();
		current++;
		setGamesPlayedToday(current);
	}

	public void signinGoogle(boolean b) {
		getPrefs().putBoolean(PREF_SIGNEDIN, b);
		getPrefs().flush();
	}

	public boolean isSignedinGoogle() {
		// No default is given, so this reads false until signinGoogle has stored a value.
		return getPrefs().getBoolean(PREF_SIGNEDIN);
	}

}
