/*
 * Tests three parts of GrabberOptimizer: the saved grabber setting, the timeout runner, and the
 * parsing of ffmpeg's DirectShow device listing. The tests run in @Order order because the first
 * must store the old setting before GrabberOptimizer is first used. The listing test replaces
 * ffmpeg with a shell script that prints a prepared listing to stderr and exits with status 1.
 */
package lljh.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GrabberOptimizerTest {

    @Test
    @Order(1)
    void theOldVideoInputGrabberSettingMovesToTheMjpgGrabber() {
        // stored before GrabberOptimizer first loads (each test class has a JVM of its own)
        ConfigManager.setProperty("frameGrabber", "org.bytedeco.javacv.VideoInputFrameGrabber");
        try {
            // hasConfiguration must see the stored value, and saveConfiguration must rewrite the
            // VideoInputFrameGrabber class name to MJPGVideoInputFrameGrabber.
            assertTrue(GrabberOptimizer.hasConfiguration());
            GrabberOptimizer.saveConfiguration();
            assertEquals(MJPGVideoInputFrameGrabber.class.getName(), ConfigManager.getProperty("frameGrabber"));
        } finally {
            // clearConfiguration runs in finally, so frameGrabber is removed even if an assertion
            // fails; the check after it confirms that the key is gone.
            GrabberOptimizer.clearConfiguration();
        }
        assertEquals(null, ConfigManager.getProperty("frameGrabber"));
    }

    @Test
    @Order(2)
    void timeoutRunnerReportsSuccessTimeoutAndFailure() throws Exception {
        // A task that finishes within the 1000 ms limit yields true.
        assertTrue(GrabberOptimizer.executeWithTimeout(() -> { }, "quick", 1000));
        // A 5000 ms sleep against a 200 ms limit must end in an exception, not a false return. If
        // the runner interrupts the sleeping task, the task sets its interrupt flag again.
        assertThrows(Exception.class, () -> GrabberOptimizer.executeWithTimeout(() -> {
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }, "slow", 200));
        // An exception thrown inside the task must also come out of the runner as an exception.
        assertThrows(Exception.class, () -> GrabberOptimizer.executeWithTimeout(() -> {
            throw new IllegalStateException("camera gone");
        }, "failing", 1000));
    }

    @Test
    @Order(3)
    void directShowListingGivesTheVideoDeviceNamesInBothOutputForms() throws Exception {
        // First listing form: each device line ends in (video) or (audio). Only the video name may
        // be returned, and the Alternative name line must be skipped.
        String tagged = "[dshow @ 01] \"HD Webcam\" (video)\n"
                + "[dshow @ 01]   Alternative name \"@device_pnp_usb#vid_0c45\"\n"
                + "[dshow @ 01] \"Microphone (Realtek)\" (audio)\n";
        // Second listing form: the devices are grouped under video and audio headers with no tags,
        // so only the names under the video header count.
        String sections = "[dshow @ 01] DirectShow video devices (some may be both video and audio devices)\n"
                + "[dshow @ 01]  \"USB Camera\"\n"
                + "[dshow @ 01]     Alternative name \"@device_pnp_usb#vid_046d\"\n"
                + "[dshow @ 01] DirectShow audio devices\n"
                + "[dshow @ 01]  \"Microphone (Realtek)\"\n";
        assertEquals(List.of("HD Webcam"), GrabberOptimizer.getDirectShowDevices(ffmpegListing(tagged)));
        assertEquals(List.of("USB Camera"), GrabberOptimizer.getDirectShowDevices(ffmpegListing(sections)));
    }

    /** An ffmpeg stand-in that prints the listing on stderr, as ffmpeg does, and exits. */
    private static String ffmpegListing(String listing) throws Exception {
        Path text = Files.createTempFile("dshow", ".txt");
        Files.writeString(text, listing);
        Path script = Files.createTempFile("ffmpeg", ".sh");
        // The script ignores its arguments. Its non-zero exit means the parser has to read the
        // output whatever the exit status. The returned path is used where the ffmpeg executable
        // is expected.
        Files.writeString(script, "#!/bin/sh\ncat '" + text + "' >&2\nexit 1\n");
        script.toFile().setExecutable(true);
        return script.toString();
    }
}
