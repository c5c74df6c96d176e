/*
 * Stand-in for a sound card: a Java Sound mixer provider with one microphone, for machines that
 * have none. It is not part of the program; it is only on the classpath of the tests and of
 * stubs/run.
 */
package stubmic;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

public class StubMixerProvider extends MixerProvider {
    private static final StubMixer MIXER = new StubMixer();

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {StubMixer.INFO};
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (info == null || info.equals(StubMixer.INFO)) {
            return MIXER;
        }
        throw new IllegalArgumentException("not this provider's mixer: " + info);
    }
}
