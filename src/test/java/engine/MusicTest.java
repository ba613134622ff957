/*
 * Runs Music against Robolectric's shadow audio tracks and counts the bytes written at each sample
 * rate, which keeps music and effects apart. setUp sets a small memory budget before Music.init
 * and writes three WAV assets. tearDown unmutes, stops everything and removes the listener, so the
 * next test starts clean. Playback runs off the test thread, so checks poll with waitFor or sleep
 * a fixed time before comparing counts.
 */
package engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MusicTest {
    /** Bytes written to the tracks, by sample rate: music is 8000 Hz, effects 11025 Hz. */
    private final Map<Integer, Integer> written = new HashMap<>();
    /**
     * Called from the audio side, so the map is guarded by its own lock, which written() also
     * takes.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
        synchronized (written) {
            written.merge(format.getSampleRate(), data.length, Integer::sum);
        }
    };

    @Before
    public void setUp() throws Exception {
        TableFiles.init();
        // A 2 KiB budget: it keeps 1 KiB and holds two of these 810-byte sounds.
        Settings.putInt("MusicMemory", 2);
        // The budget is put in place before init.
        Music.init();
        TestAssets.wav("m.wav", 1600, 8000);
        TestAssets.wav("a.wav", 1600, 11025);
        TestAssets.wav("b.wav", 1600, 11025);
        ShadowAudioTrack.addAudioDataListener(listener);
    }

    @After
    public void tearDown() {
        Music.setMuted(false);
        Music.stopAll();
        ShadowAudioTrack.removeAudioDataListener(listener);
    }

    /**
     * Returns 0 for a rate with nothing written yet.
     */
    private int written(int rate) {
        synchronized (written) {
            return written.getOrDefault(rate, 0);
        }
    }

    /**
     * Polls every 10 ms for at most 300 tries, about three seconds, and returns quietly on
     * timeout; the assertion after it decides.
     */
    private void waitFor(int rate, int bytes) throws InterruptedException {
        for (int i = 0; i < 300 && written(rate) < bytes; i++) {
            Thread.sleep(10);
        }
    }

    @Test
    public void musicLoopsPausesResumesAndStopsWithEffectsBesideIt() throws Exception {
        Music.play("m.wav", true);
        assertEquals("m.wav", Music.getMusicPath());
        Music.playEffect("a.wav", false);
        // 1600 samples are 3200 bytes a pass.
        waitFor(8000, 3200 * 2);
        // More than one 3200-byte pass at 8000 Hz shows the looping music wrapped.
        assertTrue(written(8000) > 3200);
        assertTrue(written(11025) > 0);

        Music.pause();
        // While paused, the count must not move over 100 ms; after resume, a couple more bytes
        // show playback picked up.
        int paused = written(8000);
        Thread.sleep(100);
        assertEquals(paused, written(8000));
        Music.resume();
        waitFor(8000, paused + 2);
        assertTrue(written(8000) > paused);

        Music.stopMusic();
        int stopped = written(8000);
        Thread.sleep(100);
        assertEquals(stopped, written(8000));
        // The effect played once beside the music.
        waitFor(11025, 3200 + 2);
        // The non-looping effect stops at exactly one pass of 3200 bytes.
        assertEquals(3200, written(11025));
    }

    @Test
    public void budgetEvictsSoundsNotPlayingAndUnloadGivesItsShareBack() {
        int free = MemoryManager.getFreeBytes();
        Music.play("m.wav", true);
        // The music's cost is the drop in free bytes: 1600 / 2 + 6 + 4 = 810.
        int size = free - MemoryManager.getFreeBytes();
        assertEquals(1600 / 2 + 6 + 4, size);

        Music.preload("a.wav", false);
        // Unloading gives the share back and reloading takes it again, so two sounds' worth is in
        // use, not three.
        Music.unload("a.wav");
        Music.preload("a.wav", false);
        assertEquals(free - 2 * size, MemoryManager.getFreeBytes());
        // Over the limit: a.wav, loaded but not playing, goes; the playing music stays.
        Music.preload("b.wav", false);
        // b.wav takes a.wav's place, so free bytes end where they were.
        assertEquals(free - 2 * size, MemoryManager.getFreeBytes());
        assertEquals("m.wav", Music.getMusicPath());
    }

    /** The volume the current music or sound's track was last given. */
    private static float volume(String current) {
        // Reads Music's static field by name, then its player's track, and returns the left volume
        // stored on that track.
        Object player = ReflectionHelpers.getField(ReflectionHelpers.getStaticField(Music.class, current), "player");
        return ReflectionHelpers.getField(ReflectionHelpers.getField(player, "track"), "mLeftVolume");
    }

    @Test
    public void tracksStartedWhileMutedStaySilentAndUnloadedOnesAreNoLongerCurrent() {
        Music.setMuted(true);
        Music.play("m.wav", true);
        Music.playEffect("a.wav", false);
        assertEquals(0f, volume("currentMusic"), 0f);
        assertEquals(0f, volume("currentSound"), 0f);

        // After unloading, the music path is null, and pause, resume and stopMusic still run
        // without a current track.
        Music.unload("m.wav");
        Music.unload("a.wav");
        assertNull(Music.getMusicPath());
        Music.pause();
        Music.resume();
        Music.stopMusic();
    }
}
