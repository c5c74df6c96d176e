/*
 * Stand-in for a microphone's capture line: delivers a 440 Hz tone in the format it was opened
 * with, paced in real time from start(). Only used by the tests and stubs/run.
 */
package stubmic;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Line;
import javax.sound.sampled.TargetDataLine;

/**
 * Synthesises the tone on demand in read, blocking until the time since start has produced enough
 * frames; start back-dates its clock so a restarted line continues from the last delivered frame.
 */
public class StubTargetDataLine extends StubLine implements TargetDataLine {
    private static final double TONE_HZ = 440;
    private static final double AMPLITUDE = 0.3;

    private AudioFormat format;
    private volatile boolean open;
    private volatile boolean running;
    private long startNanos;
    private long framesDelivered;

    StubTargetDataLine(AudioFormat asked) {
        AudioFormat fallback = new AudioFormat(44100, 16, 2, true, false);
        this.format = asked == null || asked.getSampleRate() == AudioSystem.NOT_SPECIFIED ? fallback : asked;
    }

    @Override
    public void open(AudioFormat format, int bufferSize) {
        // Java Sound uses bufferSize as the requested buffer size; this stub ignores it and always
        // reports one second of frames.
        open(format);
    }

    @Override
    public void open(AudioFormat format) {
        if (!StubMixer.LINE_INFO.isFormatSupported(format) || format.getSampleRate() <= 0) {
            throw new IllegalArgumentException("unsupported format: " + format);
        }
        this.format = format;
        this.framesDelivered = 0;
        this.open = true;
    }

    @Override
    public void open() {
        open(format);
    }

    @Override
    public synchronized int read(byte[] buffer, int offset, int length) {
        int frameSize = format.getFrameSize();
        // A length that is not a whole number of frames is rounded down here, whereas Java Sound
        // throws IllegalArgumentException.
        long frames = length / frameSize;
        // wait until that many frames have "arrived" since start(), as a sound card would
        while (open && running && framesArrived() < framesDelivered + frames) {
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        if (!open) {
            return 0;
        }
        frames = Math.min(frames, Math.max(0, framesArrived() - framesDelivered));
        int sampleBytes = format.getSampleSizeInBits() / 8;
        int position = offset;
        for (long f = 0; f < frames; f++) {
            double t = (framesDelivered + f) / (double) format.getSampleRate();
            double value = AMPLITUDE * Math.sin(2 * Math.PI * TONE_HZ * t);
            for (int c = 0; c < format.getChannels(); c++) {
                if (sampleBytes == 1) {
                    buffer[position++] = (byte) Math.round(value * 127);
                } else {
                    short sample = (short) Math.round(value * 32767);
                    byte high = (byte) (sample >> 8);
                    byte low = (byte) sample;
                    buffer[position++] = format.isBigEndian() ? high : low;
                    buffer[position++] = format.isBigEndian() ? low : high;
                }
            }
        }
        framesDelivered += frames;
        return (int) frames * frameSize;
    }

    private long framesArrived() {
        return running ? (long) ((System.nanoTime() - startNanos) / 1e9 * format.getSampleRate()) : framesDelivered;
    }

    @Override
    public synchronized void start() {
        if (!running) {
            startNanos = System.nanoTime() - (long) (framesDelivered / (double) format.getSampleRate() * 1e9);
            running = true;
        }
    }

    @Override
    public void stop() {
        running = false;
    }

    @Override
    public void close() {
        running = false;
        open = false;
    }

    @Override
    public void drain() {
    }

    @Override
    public void flush() {
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public boolean isActive() {
        return running;
    }

    @Override
    public AudioFormat getFormat() {
        return format;
    }

    @Override
    public int getBufferSize() {
        return (int) format.getSampleRate() * format.getFrameSize();
    }

    @Override
    public int available() {
        return (int) Math.min(getBufferSize(), (framesArrived() - framesDelivered) * format.getFrameSize());
    }

    @Override
    public int getFramePosition() {
        return (int) framesDelivered;
    }

    @Override
    public long getLongFramePosition() {
        return framesDelivered;
    }

    @Override
    public long getMicrosecondPosition() {
        return (long) (framesDelivered / (double) format.getSampleRate() * 1e6);
    }

    @Override
    public float getLevel() {
        return AudioSystem.NOT_SPECIFIED;
    }

    @Override
    public Line.Info getLineInfo() {
        return StubMixer.LINE_INFO;
    }

    @Override
    public boolean isOpen() {
        return open;
    }
}
