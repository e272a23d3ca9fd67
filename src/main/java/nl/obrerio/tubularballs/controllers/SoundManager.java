/*
 * Plays the game's sound effects through libGDX, keeping the loaded Sound objects in an LRUCache
 * keyed by TubularSound. The constructor loads every sound up front, play reloads one that is no
 * longer cached, and the manager disposes any Sound the cache hands to its removal callback. mute
 * and unmute toggle a flag and volume that play checks, and dispose frees all cached sounds and
 * clears the shared instance.
 */
package nl.obrerio.tubularballs.controllers;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Disposable;

import nl.obrerio.tubularballs.TubularBalls;
import nl.obrerio.tubularballs.util.LRUCache;

public class SoundManager implements LRUCache.CacheEntryRemovedListener<SoundManager.TubularSound, Sound>, Disposable {
	private float volume = 1.0f;
	private boolean enabled = true;
	private final LRUCache<TubularSound, Sound> soundCache = new LRUCache<TubularSound, Sound>(20);
	private static SoundManager m_instance = null;

	public SoundManager() {
		// The listener is registered before the first add, so a Sound dropped at any point is
		// disposed.
		soundCache.setEntryRemovedListener(this);
		for (TubularSound sound : TubularSound.values()) {
			FileHandle soundFile = Gdx.files.internal(sound.getFileName());
			Sound soundToPlay = Gdx.audio.newSound(soundFile);
			soundCache.add(sound, soundToPlay);
		}
	}

	public static SoundManager getInstance() {
		if (m_instance == null) {
			m_instance = new SoundManager();
		}
		return m_instance;
	}

	public void play(TubularSound sound) {
		// When disabled, nothing is loaded or played.
		if (enabled) {
			Sound soundToPlay = soundCache.get(sound);
			if (soundToPlay == null) {
				// the cache holds at most 20 sounds, so a sound may have been evicted
				// if that happens, reload from disk
				FileHandle soundFile = Gdx.files.internal(sound.getFileName());
				soundToPlay = Gdx.audio.newSound(soundFile);
				soundCache.add(sound, soundToPlay);
			}
			Gdx.app.log(TubularBalls.LOG, "Playing sound: " + sound.name());
			soundToPlay.play(volume);
		}
	}

	public void mute() {
		Gdx.app.log(TubularBalls.LOG, "Muting sounds");
		// Clearing enabled alone stops playback, since play checks it first.
		volume = 0.0f;
		enabled = false;
	}

	public void unmute() {
		Gdx.app.log(TubularBalls.LOG, "Unmuting sounds");
		volume = 1.0f;
		enabled = true;
	}

	public void setEnabled(boolean enabled) {
		if (enabled) {
			unmute();
		}
		else {
			mute();
		}
	}

	@Override
	public void notifyEntryRemoved(TubularSound key, Sound value) {
		Gdx.app.log(TubularBalls.LOG, "Disposing sound: " + key.name());
		value.dispose();
	}

	@Override
	public void dispose() {
		Gdx.app.log(TubularBalls.LOG, "Disposing sound manager");
		for (Sound sound : soundCache.retrieveAll()) {
			sound.stop();
			sound.dispose();
		}
		// A later start in the same process builds a new manager instead of playing freed sounds.
		m_instance = null;
	}
	
	/**
	 * Each constant names an internal asset path loaded with Gdx.files.internal; adding a constant
	 * makes the constructor load it too.
	 */
	public enum TubularSound {
		BALL_DROP("sound/ball drop.ogg"),
		BALl_DROP_2("sound/ball drop 2.ogg"),
		BALL_HIT("sound/ball hit.ogg"),
		BALL_HIT_SHORT("sound/ball hit short.ogg"),
		DROPROW("sound/droprow.ogg"),
		EXTRA_LIFE("sound/extra life.ogg"),
		EXTRA_SKIP("sound/extra skip.ogg"),
		FLUSH_GRID("sound/flush grid.ogg"),
		FLUSH_TUBE("sound/flush tube.ogg"),
		GAME_OVER("sound/game over.ogg"),
		HISCORE("sound/hiscore.ogg"),
		LIFE_GONE("sound/life gone.ogg"),
		SKIP("sound/skip.ogg"),
		SPLASH("sound/splash.ogg"),
		TRANSFER("sound/transfer.ogg"),
		TRANSFER_2("sound/transfer2.ogg"),
		UNAVAILABLE("sound/unavailable.ogg"),
		WIN("sound/win.ogg"),
		WRONG("sound/wrong.ogg");
		
		private final String fileName;
		
		TubularSound(String fileName) {
			this.fileName = fileName;
		}
		
		public String getFileName() {
			return fileName;
		}
	}
}
