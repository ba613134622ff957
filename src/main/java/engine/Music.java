/*
 * Plays music and sound effects from resources, caching each track in a MemoryBudget created by
 * init, which must run before any call touches the cache. Kind 1 marks music and kind 2 sound; one
 * current music and one current sound are tracked, and each is kept from eviction while current.
 * Stored volumes apply per kind, and muting forces 0 while keeping the stored values. Resources of
 * 262144 bytes or more are streamed and charged at that cap; smaller ones are read into memory.
 */
package engine;

import adapter.AdaMusic;
import adapter.AdaResource;

import common.BlendState;
import common.LinkedDeque;

import engine.detail.MemoryBudget;
import engine.detail.RenderSurfaceState;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

public class Music implements RenderSurfaceState {
	private static MemoryBudget cache;
	private static Music currentMusic;
	private static Music currentSound;
	/**
	 * Frame of the last playSound that got through, used for its same-frame repeat check.
	 */
	private static int lastFrame;
	private static int musicVolume = 100;
	private static int soundVolume = 100;
	private static boolean muted;

	private int byteSize;
	private String path;

	private AdaMusic player;
	private int kind;

	private Music(String name, boolean loop, int sndKind) {
		try {
			InputStream is = AdaResource.getResourceContent(name);
			// The stream is opened only to size the resource. A 300000-byte file is streamed and
			// charged 262144; a 100000-byte file is held in memory and charged 100000.
			byteSize = is.available();
			is.close();

			// Large tracks are streamed from the resource instead of held in memory
			if (byteSize >= 262144) {
				player = AdaMusic.createMusicPlayer(new StreamingWavStream(name), loop);
				byteSize = 262144;
			} else {
				player = AdaMusic.createMusicPlayer(new InMemoryWavStream(name), loop);
			}

			path = name;
			kind = sndKind;

			// Charged only after the player exists, so a failure before this point charges
			// nothing.
			MemoryManager.allocate(byteSize);
		} catch (Exception e) {
			e.printStackTrace(System.out);
			throw new RuntimeException("Don't load " + name);
		}
	}

	public static String getWavName(int number) {
		return BlendState.formatName(number, ".wav");
	}

	public static void unload(String name) {
		Music track = (Music) cache.find(name);
		if (track != null) {
			cache.getEntries().remove(name);
			// A released track leaves the current slot, so nothing later plays or stops it.
			if (track == currentMusic) {
				currentMusic = null;
			}
			if (track == currentSound) {
				currentSound = null;
			}
			cache.release(track);
		}
	}

	public static void preload(String name, boolean loop) {
		Music track = (Music) cache.find(name);
		if (track == null) {
			try {
				// Looping tracks load as music and the others as sound; load failures are ignored
				// and leave the track unloaded.
				track = new Music(name, loop, loop ? 1 : 2);
				cache.add(track);
			} catch (Exception e) { }
		}
	}

	public static void setMuted(boolean mute) {
		muted = mute;
		// Reapplies both stored volumes so the mute state reaches every cached track.
		setMusicVolume(musicVolume);
		setSoundVolume(soundVolume);
	}

	public static void setMusicVolume(int volume) {
		// The requested volume is stored before muting zeroes it, so unmuting restores it.
		musicVolume = volume;
		if (muted) {
			volume = 0;
		}

		LinkedDeque tracks = cache.getEntries();
		for (int i = 0; i < tracks.size(); i++) {
			Music track = (Music) tracks.get(i);
			if (track.kind == 1) {
				track.player.setVolume(volume);
			}
		}
	}

	public static void playSound(String name) {
		int frame = GameEngine.getFrameCount();
		// A second request for the current sound in the same frame is skipped: two calls in frame
		// 10 play once, and a call in frame 11 plays again.
		if (lastFrame == frame && currentSound != null && currentSound.path.equals(name)) {
			return;
		}

		lastFrame = frame;
		playEffect(name, false);
	}

	public static void play(String name, boolean loop) {
		// A cached track keeps the kind and loop it was created with, whichever method finds it.
		Music track = (Music) cache.find(name);
		if (track == null) {
			try {
				track = new Music(name, loop, 1);
				cache.add(track);
			} catch (Exception e) {
				return;
			}
		}

		// Asking for the current music again neither stops nor restarts it; only the volume is
		// reapplied below.
		if (track != currentMusic) {
			if (currentMusic != null) {
				currentMusic.player.stop();
			}
			currentMusic = track;
			currentMusic.player.play();
		}

		track.player.setVolume(muted ? 0 : musicVolume);
	}

	/**
	 * Plays a sound effect beside the music, looping when asked.
	 */
	public static void playEffect(String name, boolean loop) {
		Music track = (Music) cache.find(name);
		if (track == null) {
			try {
				track = new Music(name, loop, 2);
				cache.add(track);
			} catch (Exception e) {
				return;
			}
		}

		// Earlier effects are not stopped; the new one just becomes the current sound.
		currentSound = track;
		track.player.play();
		track.player.setVolume(muted ? 0 : soundVolume);
	}

	/**
	 * Sets the music and the sound volume together.
	 */
	public static void setVolume(int volume) {
		setMusicVolume(volume);
		setSoundVolume(volume);
	}

	/**
	 * Moves the current music to the given time in milliseconds.
	 */
	public static void seek(int millis) {
		if (currentMusic != null) {
			currentMusic.player.seek(millis);
		}
	}

	public static void setSoundVolume(int volume) {
		soundVolume = volume;
		if (muted) {
			volume = 0;
		}

		LinkedDeque tracks = cache.getEntries();
		for (int i = 0; i < tracks.size(); i++) {
			Music track = (Music) tracks.get(i);
			if (track.kind == 2) {
				track.player.setVolume(volume);
			}
		}
	}

	public static void init() {
		int memory = Settings.getInt("MusicMemory");
		// 0 falls back to 1024, so after scaling by 1024 the default budget is
		// MemoryBudget(524288, 1048576).
		if (memory == 0) {
			memory = 1024;
		}
		memory *= 1024;

		cache = new MemoryBudget(memory / 2, memory);
		MemoryManager.register(cache);
	}

	public static void stopAll() {
		if (currentMusic != null) {
			currentMusic.player.stop();
			currentMusic = null;
		}
		if (currentSound != null) {
			currentSound.player.stop();
			currentSound = null;
		}

		cache.clear();
	}

	public static String getMusicPath() {
		return currentMusic != null ? currentMusic.path : null;
	}

	public static void stopMusic() {
		if (currentMusic != null) {
			currentMusic.player.stop();
			currentMusic = null;
		}
	}

	public static void stopSounds() {
		LinkedDeque tracks = cache.getEntries();
		for (int i = 0; i < tracks.size(); i++) {
			Music track = (Music) tracks.get(i);
			if (track.kind == 2) {
				track.player.stop();
			}
		}
	}

	public static void pause() {
		if (currentMusic != null && currentMusic.player.isPlaying()) {
			currentMusic.player.pause();
		}

		if (currentSound != null && currentSound.player.isPlaying()) {
			currentSound.player.pause();
		}
	}

	public static void resume() {
		if (currentMusic != null && currentMusic.player.isPlaying()) {
			currentMusic.player.play();
		}
		if (currentSound != null && currentSound.player.isPlaying()) {
			currentSound.player.play();
		}
	}

	@Override
	public boolean isEvictable() {
		// Only the current track of the same kind is kept; a music track is evictable unless it is
		// currentMusic.
		return kind == 1 ? currentMusic != this : currentSound != this;
	}

	@Override
	public int getCount() {
		return byteSize;
	}

	@Override
	public void release() {
		if (player != null) {
			AdaMusic.removeMusicPlayer(player);
			player = null;
		}

		// byteSize drops to 0 after freeing, so a repeat release frees nothing more.
		MemoryManager.free(byteSize);
		byteSize = 0;
	}

	@Override
	public boolean equals(Object name) {
		return path.equals(name);
	}

	private static class InMemoryWavStream implements AdaMusic.WavStream {
		private ByteArrayInputStream bytes;
		private int sampleRate;
		private boolean ended;

		public InMemoryWavStream(String trackName) throws Exception {
			DataInputStream is = new DataInputStream(AdaResource.getResourceContent(trackName));
			// Evicts ahead for the payload plus 2048 without charging; the Music constructor makes
			// the charge.
			MemoryManager.tryAllocate(is.available() + 2048);

			sampleRate = is.readInt();

			// Takes all but the last four available bytes after the sample rate.
			byte[] payload = new byte[is.available() - 4];
			is.readFully(payload);

			bytes = new ByteArrayInputStream(payload);
			// Marks position 0 so reset rewinds to the first sample.
			bytes.mark(0);
			is.close();
		}

		@Override
		public void close() { }

		@Override
		public int nextData() {
			try {
				// At the end of the data read returns -1; 0 comes only after an error or when
				// there are no bytes.
				return bytes == null || ended ? 0 : bytes.read();
			} catch (Exception e) {
				ended = true;
				return 0;
			}
		}

		@Override
		public int playRate() {
			return sampleRate;
		}

		@Override
		public int remain() {
			try {
				return bytes == null || ended ? 0 : bytes.available();
			} catch (Exception e) {
				ended = true;
				return 0;
			}
		}

		@Override
		public void reset() {
			bytes.reset();
		}
	}

	private static class StreamingWavStream implements AdaMusic.WavStream {
		private DataInputStream stream;
		private int sampleRate;
		private String path;
		private boolean ended;

		public StreamingWavStream(String trackName) throws Exception {
			path = trackName;
			open();
		}

		private void open() throws Exception {
			if (stream != null) {
				stream.close();
			}

			stream = new DataInputStream(new BufferedInputStream(AdaResource.getResourceContent(path)));
			sampleRate = stream.readInt();
		}

		@Override
		public void close() {
			try {
				if (stream != null) {
					stream.close();
					stream = null;
				}
			} catch (Exception ignored) {
			}
		}

		@Override
		public int nextData() {
			try {
				return stream == null || ended ? 0 : stream.read();
			} catch (Exception e) {
				ended = true;
				return 0;
			}
		}

		@Override
		public int playRate() {
			return sampleRate;
		}

		@Override
		public int remain() {
			try {
				return stream == null || ended ? 0 : stream.available();
			} catch (Exception e) {
				ended = true;
				return 0;
			}
		}

		@Override
		public void reset() {
			try {
				open();
			} catch (Exception ignored) {
				// A failed reopen marks the stream ended, so nextData and remain then return 0.
				ended = true;
			}
		}
	}
}
