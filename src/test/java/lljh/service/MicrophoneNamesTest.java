/*
 * Checks how raw microphone names are shortened for display and which microphones AudioService
 * offers. The first test passes names straight through EncodingUtil.fixMicrophoneName. The second
 * uses the microphones from VirtualMicrophoneProvider and the test microphone. It flips that
 * provider's static usbPlugged flag to simulate unplugging the USB camera microphone.
 */
package lljh.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Set;

import lljh.common.EncodingUtil;
import lljh.model.CameraModel;

import org.junit.jupiter.api.Test;

class MicrophoneNamesTest {

    @Test
    void encodingUtilNamesMicrophonesByTheFirstKnownWord() {
        // Null and empty input share one fallback label.
        assertEquals("未知麦克风", EncodingUtil.fixMicrophoneName(null));
        assertEquals("未知麦克风", EncodingUtil.fixMicrophoneName(""));
        assertEquals("USB Camera", EncodingUtil.fixMicrophoneName("USB2.0 Camera Audio"));
        assertEquals("Conexant", EncodingUtil.fixMicrophoneName("Conexant SmartAudio HD"));
        assertEquals("Realtek", EncodingUtil.fixMicrophoneName("Realtek(R) Audio Mic"));
        assertEquals("麦克风设备", EncodingUtil.fixMicrophoneName("Stub Microphone"));
        assertEquals("音频设备", EncodingUtil.fixMicrophoneName("Line In (High Definition Audio)"));
        // A name that matches no known word and is not plain text gets its own label, distinct
        // from the null and empty fallback.
        assertEquals("无法识别麦克风", EncodingUtil.fixMicrophoneName("Ã¦Â\u0080Â"));
    }

    @Test
    void virtualCaptureDriversAreLeftOutAndAnUnpluggedChoiceIsNotKept() {
        CameraModel model = new CameraModel();
        model.setSelectedCamera("Camera 0 (USB)");
        AudioService audio = new AudioService(model, null);
        audio.detectMicrophones();
        // The virtual capture driver is missing from the list, so it is filtered out; Set.copyOf
        // makes the comparison ignore order.
        assertEquals(Set.of("麦克风设备", "USB Camera"), Set.copyOf(audio.getAvailableMicrophoneNames()));
        // The selected camera's name contains USB, so the USB microphone is expected to be chosen
        // as current.
        assertEquals("USB2.0 Camera Audio", audio.getCurrentMicrophoneName(), "a USB camera takes the USB microphone");

        VirtualMicrophoneProvider.usbPlugged = false;
        try {
            audio.detectMicrophones();
            // After a fresh detection the unplugged USB microphone is no longer listed, and the
            // earlier choice moves to the remaining microphone.
            assertEquals(List.of("麦克风设备"), audio.getAvailableMicrophoneNames());
            assertEquals("Stub Microphone", audio.getCurrentMicrophoneName());
        } finally {
            // Restored in finally because the flag is static and seen by every later test in the
            // JVM.
            VirtualMicrophoneProvider.usbPlugged = true;
        }
    }
}
