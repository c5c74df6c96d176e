package lljh.service;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

import stubmic.StubMixer;

/**
 * Two more microphones beside the stand-in one: one whose name marks it as a virtual capture
 * driver, and a USB camera microphone that a test can unplug.
 */
public class VirtualMicrophoneProvider extends MixerProvider {
    static final Mixer.Info VIRTUAL = new Mixer.Info("虚拟音频驱动", "test", "virtual capture driver", "1.0") { };
    static final Mixer.Info USB = new Mixer.Info("USB2.0 Camera Audio", "test", "camera microphone", "1.0") { };
    static volatile boolean usbPlugged = true;
    private static final Mixer MIXER = mixer(VIRTUAL);
    private static final Mixer USB_MIXER = mixer(USB);

    private static Mixer mixer(Mixer.Info info) {
        return new StubMixer() {
            @Override
            public Mixer.Info getMixerInfo() {
                return info;
            }
        };
    }

    @Override
    public Mixer.Info[] getMixerInfo() {
        return usbPlugged ? new Mixer.Info[] {VIRTUAL, USB} : new Mixer.Info[] {VIRTUAL};
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (VIRTUAL.equals(info)) {
            return MIXER;
        }
        if (usbPlugged && USB.equals(info)) {
            return USB_MIXER;
        }
        throw new IllegalArgumentException("not this provider's mixer: " + info);
    }
}
