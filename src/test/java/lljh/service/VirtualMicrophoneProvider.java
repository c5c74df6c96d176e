package lljh.service;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

import stubmic.StubMixer;

/**
 * A second microphone whose name marks it as a virtual capture driver, beside the stand-in one.
 */
public class VirtualMicrophoneProvider extends MixerProvider {
    static final Mixer.Info VIRTUAL = new Mixer.Info("虚拟音频驱动", "test", "virtual capture driver", "1.0") { };
    private static final Mixer MIXER = new StubMixer() {
        @Override
        public Mixer.Info getMixerInfo() {
            return VIRTUAL;
        }
    };

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {VIRTUAL};
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (VIRTUAL.equals(info)) {
            return MIXER;
        }
        throw new IllegalArgumentException("not this provider's mixer: " + info);
    }
}
