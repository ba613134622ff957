package adapter;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import game.AdpcmEncoder;

/**
 * Plays one sound fed from a WavStream. The payload is the 4-bit ADPCM that game.AdpcmEncoder
 * writes: a little-endian 16-bit first sample, then one byte per two samples, the earlier sample
 * in the high nibble. A feeder thread decodes it to 16-bit mono PCM and writes it to an AudioTrack,
 * keeping at most one track buffer ahead of the playing position.
 */
public class AdaMusic implements Runnable {
    /**
     * Source of one sound: the sample rate, then the payload byte by byte.
     */
    public interface WavStream {
        void close();

        /** The next payload byte (0..255); -1 or 0 at the end. */
        int nextData();

        /** The sample rate from the header. */
        int playRate();

        /** Payload bytes left. */
        int remain();

        /** Rewinds to the first payload byte. */
        void reset();
    }

    private static final int STOPPED = 0;
    private static final int PLAYING = 1;
    private static final int PAUSED = 2;

    private final WavStream stream;
    private final boolean loop;
    private final int sampleRate;
    private final int bufferFrames;
    private final AudioTrack track;
    private Thread feeder;
    private int state = STOPPED;
    /** Sample to continue from after a seek, or -1. */
    private int seekFrame = -1;

    // decoder state
    private int predictor;
    private int stepIndex;
    private int lowNibble = -1;

    // pacing: frames written since playStart, and the wall clock of frame 0 in nanoseconds
    private long framesWritten;
    private long playStart;
    private long pausedAt;

    private AdaMusic(WavStream stream, boolean loop) {
        this.stream = stream;
        this.loop = loop;
        this.sampleRate = stream.playRate();
        int minSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        // Bytes for a tenth of a second of 16-bit mono at least.
        int size = Math.max(minSize, sampleRate / 10 * 2);
        this.bufferFrames = size / 2;
        this.track = new AudioTrack(
                new AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_MUSIC).build(),
                new AudioFormat.Builder().setSampleRate(sampleRate)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build(),
                size, AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE);
    }

    public static AdaMusic createMusicPlayer(WavStream stream, boolean loop) {
        return new AdaMusic(stream, loop);
    }

    /**
     * Stops the player, frees its track and closes its stream.
     */
    public static void removeMusicPlayer(AdaMusic player) {
        player.stop();
        player.track.release();
        player.stream.close();
    }

    /**
     * Continues a paused sound; starts a stopped or finished one from the beginning.
     */
    public void play() {
        synchronized (this) {
            if (state == PAUSED) {
                state = PLAYING;
                playStart += System.nanoTime() - pausedAt;
                track.play();
                notifyAll();
                return;
            }
            if (state == PLAYING && feeder != null && feeder.isAlive()) {
                return;
            }
        }
        join();
        synchronized (this) {
            rewind();
            framesWritten = 0;
            playStart = System.nanoTime();
            state = PLAYING;
            track.play();
            feeder = new Thread(this, "AdaMusic");
            feeder.start();
        }
    }

    public synchronized void pause() {
        if (state == PLAYING) {
            state = PAUSED;
            pausedAt = System.nanoTime();
            track.pause();
        }
    }

    public void stop() {
        synchronized (this) {
            state = STOPPED;
            seekFrame = -1;
            notifyAll();
            track.pause();
            track.flush();
            track.stop();
        }
        join();
    }

    /**
     * True from play until stop or the end of a sound that does not loop, paused or not.
     */
    public synchronized boolean isPlaying() {
        return state != STOPPED;
    }

    public synchronized void setVolume(int volume) {
        track.setVolume(volume / 100f);
    }

    /**
     * Moves the playing position to the given time in milliseconds; a stopped player starts there
     * on its next play.
     */
    public synchronized void seek(int millis) {
        seekFrame = (int) ((long) millis * sampleRate / 1000);
        notifyAll();
    }

    private void join() {
        Thread t;
        synchronized (this) {
            t = feeder;
        }
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void rewind() {
        stream.reset();
        // The first sample seeds the predictor; it is encoded again in the first nibble.
        int lo = stream.nextData() & 0xFF;
        int hi = stream.nextData() & 0xFF;
        predictor = (short) (lo | hi << 8);
        stepIndex = 0;
        lowNibble = -1;
    }

    private int decodeNibble(int code) {
        int step = AdpcmEncoder.stepSizes[stepIndex];
        int diff = step >> 3;
        if ((code & 4) != 0) diff += step;
        if ((code & 2) != 0) diff += step >> 1;
        if ((code & 1) != 0) diff += step >> 2;
        predictor += (code & 8) != 0 ? -diff : diff;
        if (predictor < -32768) predictor = -32768;
        if (predictor > 32767) predictor = 32767;
        stepIndex += AdpcmEncoder.indexAdjust[code];
        if (stepIndex < 0) stepIndex = 0;
        if (stepIndex > 88) stepIndex = 88;
        return predictor;
    }

    /**
     * Decodes the next sample, or returns Integer.MIN_VALUE at the end of the payload.
     */
    private int nextSample() {
        if (lowNibble >= 0) {
            int code = lowNibble;
            lowNibble = -1;
            return decodeNibble(code);
        }
        if (stream.remain() <= 0) {
            return Integer.MIN_VALUE;
        }
        int b = stream.nextData();
        if (b < 0) {
            return Integer.MIN_VALUE;
        }
        lowNibble = b & 0x0F;
        return decodeNibble((b >> 4) & 0x0F);
    }

    /**
     * Fills buf with little-endian PCM and returns the byte count; 0 at the end of the payload.
     */
    private int decode(byte[] buf) {
        int n = 0;
        while (n < buf.length) {
            int s = nextSample();
            if (s == Integer.MIN_VALUE) {
                break;
            }
            buf[n++] = (byte) s;
            buf[n++] = (byte) (s >> 8);
        }
        return n;
    }

    /**
     * Waits while playback is paused or more than limit frames behind what was written. Returns
     * false once the player is stopped or replaced.
     */
    private synchronized boolean await(long limit) {
        while (true) {
            if (state == STOPPED || feeder != Thread.currentThread()) {
                return false;
            }
            if (state == PAUSED) {
                waitFor(0);
                continue;
            }
            long played = (System.nanoTime() - playStart) * sampleRate / 1000000000L;
            long ahead = framesWritten - played;
            if (ahead <= limit || seekFrame >= 0) {
                return true;
            }
            waitFor(Math.max(1, (ahead - limit) * 1000 / sampleRate));
        }
    }

    private void waitFor(long millis) {
        try {
            wait(millis);
        } catch (InterruptedException e) {
            state = STOPPED;
        }
    }

    @Override
    public void run() {
        byte[] buf = new byte[Math.max(256, bufferFrames / 4 * 2)];
        while (await(bufferFrames)) {
            int n;
            synchronized (this) {
                if (seekFrame >= 0) {
                    rewind();
                    for (int i = 0; i < seekFrame && nextSample() != Integer.MIN_VALUE; i++) {
                    }
                    seekFrame = -1;
                }
                n = decode(buf);
                if (n == 0 && loop) {
                    rewind();
                    n = decode(buf);
                }
            }
            if (n == 0) {
                // Lets the written tail play out before the sound counts as finished.
                if (await(0)) {
                    synchronized (this) {
                        state = STOPPED;
                        track.stop();
                    }
                }
                return;
            }
            track.write(buf, 0, n);
            synchronized (this) {
                framesWritten += n / 2;
            }
        }
    }
}
