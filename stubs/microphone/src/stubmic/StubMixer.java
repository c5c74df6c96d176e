/*
 * Stand-in for a sound card's capture mixer: one microphone whose target line delivers a 440 Hz
 * tone (see StubTargetDataLine). Only used by the tests and stubs/run.
 */
package stubmic;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

public class StubMixer extends StubLine implements Mixer {
    static final Mixer.Info INFO = new Mixer.Info("Stub Microphone", "lljh stubs", "Stand-in microphone", "1.0") { };

    /** PCM signed, any sample rate, 8 or 16 bits, mono or stereo, either byte order. */
    static final DataLine.Info LINE_INFO = new DataLine.Info(TargetDataLine.class, supportedFormats(),
            AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);

    private static AudioFormat[] supportedFormats() {
        AudioFormat[] formats = new AudioFormat[8];
        int i = 0;
        for (int bits : new int[] {16, 8}) {
            for (int channels : new int[] {2, 1}) {
                for (boolean bigEndian : new boolean[] {false, true}) {
                    formats[i++] = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, bits,
                            channels, channels * bits / 8, AudioSystem.NOT_SPECIFIED, bigEndian);
                }
            }
        }
        return formats;
    }

    @Override
    public Mixer.Info getMixerInfo() {
        return INFO;
    }

    @Override
    public Line.Info[] getSourceLineInfo() {
        return new Line.Info[0];
    }

    @Override
    public Line.Info[] getTargetLineInfo() {
        return new Line.Info[] {LINE_INFO};
    }

    @Override
    public Line.Info[] getSourceLineInfo(Line.Info info) {
        return new Line.Info[0];
    }

    @Override
    public Line.Info[] getTargetLineInfo(Line.Info info) {
        return isLineSupported(info) ? new Line.Info[] {LINE_INFO} : new Line.Info[0];
    }

    @Override
    public boolean isLineSupported(Line.Info info) {
        return info.matches(LINE_INFO);
    }

    @Override
    public Line getLine(Line.Info info) throws LineUnavailableException {
        if (!isLineSupported(info)) {
            throw new IllegalArgumentException("unsupported line: " + info);
        }
        AudioFormat asked = info instanceof DataLine.Info && ((DataLine.Info) info).getFormats().length > 0
                ? ((DataLine.Info) info).getFormats()[0] : null;
        return new StubTargetDataLine(asked);
    }

    @Override
    public int getMaxLines(Line.Info info) {
        return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
    }

    @Override
    public Line[] getSourceLines() {
        return new Line[0];
    }

    @Override
    public Line[] getTargetLines() {
        // Always empty, even while a line from getLine is open, whereas a Java Sound mixer's
        // getTargetLines lists its open target lines.
        return new Line[0];
    }

    @Override
    public void synchronize(Line[] lines, boolean maintainSync) {
        throw new IllegalArgumentException("synchronization is not supported");
    }

    @Override
    public void unsynchronize(Line[] lines) {
        throw new IllegalArgumentException("synchronization is not supported");
    }

    @Override
    public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
        return false;
    }

    @Override
    public Line.Info getLineInfo() {
        return new Line.Info(Mixer.class);
    }

    @Override
    public void open() {
    }

    @Override
    public void close() {
    }

    @Override
    public boolean isOpen() {
        // Always true, and open and close do nothing, unlike a Java Sound mixer, which reports
        // closed until it is opened and again after close.
        return true;
    }
}
