package adapter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;

import engine.TestAssets;

import game.AdpcmEncoder;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class AdaMusicTest {
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
        synchronized (written) {
            written.write(data, 0, data.length);
        }
    };

    /** The payload after the rate header, the way Music's in-memory stream hands it out. */
    static class Bytes implements AdaMusic.WavStream {
        final byte[] data;
        int pos = 4;
        int resets;

        Bytes(byte[] data) {
            this.data = data;
        }

        public void close() { }

        public int nextData() {
            return pos < data.length ? data[pos++] & 0xFF : -1;
        }

        public int playRate() {
            return (data[0] & 0xFF) << 24 | (data[1] & 0xFF) << 16 | (data[2] & 0xFF) << 8 | data[3] & 0xFF;
        }

        public int remain() {
            return data.length - pos;
        }

        public void reset() {
            resets++;
            pos = 4;
        }
    }

    @Before
    public void listen() {
        ShadowAudioTrack.addAudioDataListener(listener);
    }

    @After
    public void unlisten() {
        ShadowAudioTrack.removeAudioDataListener(listener);
    }

    private int writtenSize() {
        synchronized (written) {
            return written.size();
        }
    }

    private void waitFor(int bytes) throws InterruptedException {
        for (int i = 0; i < 200 && writtenSize() < bytes; i++) {
            Thread.sleep(10);
        }
    }

    @Test
    public void decodesTheEncoderOutputToPcmAtItsRateAndEnds() throws Exception {
        byte[] pcm = TestAssets.sine(1600);
        AdaMusic player = AdaMusic.createMusicPlayer(new Bytes(new AdpcmEncoder().encode(pcm, 8000, 1f)), false);
        long start = System.nanoTime();
        player.play();
        assertTrue(player.isPlaying());
        for (int i = 0; i < 300 && player.isPlaying(); i++) {
            Thread.sleep(10);
        }
        assertFalse(player.isPlaying());
        // 1600 samples at 8000 Hz play for 200 ms.
        assertTrue(System.nanoTime() - start >= 190000000L);
        byte[] out = written.toByteArray();
        assertEquals(pcm.length, out.length);
        for (int i = 64; i < 1600; i++) {
            int expected = (short) (pcm[i * 2] & 0xFF | pcm[i * 2 + 1] << 8);
            int actual = (short) (out[i * 2] & 0xFF | out[i * 2 + 1] << 8);
            assertEquals("sample " + i, expected, actual, 800);
        }
        AdaMusic.removeMusicPlayer(player);
    }

    @Test
    public void loopsFromTheStartUntilStopped() throws Exception {
        Bytes stream = new Bytes(new AdpcmEncoder().encode(TestAssets.sine(160), 8000, 1f));
        AdaMusic player = AdaMusic.createMusicPlayer(stream, true);
        player.play();
        waitFor(320 * 3);
        assertTrue(player.isPlaying());
        player.stop();
        assertFalse(player.isPlaying());
        byte[] out = written.toByteArray();
        assertTrue(stream.resets >= 3);
        // Every pass decodes from a fresh predictor, so each repeats the first.
        assertArrayEquals(Arrays.copyOfRange(out, 0, 320), Arrays.copyOfRange(out, 320, 640));
        Thread.sleep(50);
        assertEquals(out.length, writtenSize());
        AdaMusic.removeMusicPlayer(player);
    }

    @Test
    public void pauseHoldsThePositionAndPlayContinues() throws Exception {
        Bytes stream = new Bytes(new AdpcmEncoder().encode(TestAssets.sine(16000), 8000, 1f));
        AdaMusic player = AdaMusic.createMusicPlayer(stream, false);
        player.play();
        waitFor(2);
        player.pause();
        assertTrue(player.isPlaying());
        int paused = writtenSize();
        int position = stream.pos;
        Thread.sleep(100);
        assertEquals(paused, writtenSize());
        player.play();
        waitFor(paused + 2);
        assertTrue(writtenSize() > paused);
        assertTrue(stream.pos > position);
        assertEquals(1, stream.resets);
        player.stop();
        AdaMusic.removeMusicPlayer(player);
    }

    @Test
    public void seekContinuesFromTheGivenTime() throws Exception {
        byte[] file = new AdpcmEncoder().encode(TestAssets.sine(16000), 8000, 1f);
        AdaMusic player = AdaMusic.createMusicPlayer(new Bytes(file), false);
        player.seek(250);
        player.play();
        waitFor(2000);
        player.stop();
        AdaMusic.removeMusicPlayer(player);
        byte[] fromQuarter = written.toByteArray();

        written.reset();
        AdaMusic whole = AdaMusic.createMusicPlayer(new Bytes(file), false);
        whole.play();
        waitFor(4000 + 2000);
        whole.stop();
        AdaMusic.removeMusicPlayer(whole);
        byte[] all = written.toByteArray();
        assertArrayEquals(Arrays.copyOfRange(all, 4000, 6000), Arrays.copyOfRange(fromQuarter, 0, 2000));
    }
}
