/*
 * Plays ADPCM-encoded sine data through AdaMusic and captures the PCM that Robolectric's shadow
 * AudioTrack receives. A listener appends every written buffer to one byte stream, which the test
 * polls until enough output has arrived. The test plays a whole clip, then a seeked clip, and
 * checks that both give the same bytes from the seek point on.
 */
package adapter;

import static org.junit.Assert.assertArrayEquals;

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
    private final ShadowAudioTrack.OnAudioDataWrittenListener listener =
            (track, data, format) -> written.write(data, 0, data.length);

    /** The encoder's output after its 8000 Hz header, as Music's in-memory stream hands it out. */
    static class Bytes implements AdaMusic.WavStream {
        final byte[] data;
        /**
         * Starts past the four header bytes, and reset returns to the same offset, so a replay
         * begins at the first data byte.
         */
        int pos = 4;

        Bytes(int samples) {
            data = new AdpcmEncoder().encode(TestAssets.sine(samples), 8000, 1f);
        }

        public void close() { }

        public int nextData() {
            // Masking keeps a 0xFF data byte at 255, so only the end of data gives -1.
            return pos < data.length ? data[pos++] & 0xFF : -1;
        }

        public int playRate() {
            return 8000;
        }

        public int remain() {
            return data.length - pos;
        }

        public void reset() {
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

    /**
     * Polls for at most 200 times 10 ms, about two seconds, and returns what has arrived even if
     * it is short, which leaves the later range copies or comparison to fail.
     */
    private byte[] written(int bytes) throws InterruptedException {
        for (int i = 0; i < 200 && written.size() < bytes; i++) {
            Thread.sleep(10);
        }
        return written.toByteArray();
    }

    @Test
    public void seekContinuesFromTheGivenTime() throws Exception {
        AdaMusic whole = AdaMusic.createMusicPlayer(new Bytes(16000), false);
        whole.play();
        // Waits for 6000 bytes so that the 4000 to 6000 slice used below exists; 16000 samples at
        // 8000 Hz is two seconds of sound, 32000 bytes of 16-bit output.
        byte[] all = written(4000 + 2000);
        AdaMusic.removeMusicPlayer(whole);
        // Clears the capture so the seeked player's output starts at offset 0.
        written.reset();
        AdaMusic player = AdaMusic.createMusicPlayer(new Bytes(16000), false);
        // A quarter second is 2000 samples, 4000 bytes.
        player.seek(250);
        player.play();
        byte[] fromQuarter = written(2000);
        AdaMusic.removeMusicPlayer(player);
        // The first 2000 bytes after a 250 ms seek must equal bytes 4000 to 5999 of the unseeked
        // play.
        assertArrayEquals(Arrays.copyOfRange(all, 4000, 6000), Arrays.copyOfRange(fromQuarter, 0, 2000));
    }
}
