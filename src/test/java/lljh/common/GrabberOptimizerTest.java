package lljh.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
            assertTrue(GrabberOptimizer.hasConfiguration());
            GrabberOptimizer.saveConfiguration();
            assertEquals(MJPGVideoInputFrameGrabber.class.getName(), ConfigManager.getProperty("frameGrabber"));
        } finally {
            GrabberOptimizer.clearConfiguration();
        }
        assertEquals(null, ConfigManager.getProperty("frameGrabber"));
    }

    @Test
    @Order(2)
    void timeoutRunnerReportsSuccessTimeoutAndFailure() throws Exception {
        assertTrue(GrabberOptimizer.executeWithTimeout(() -> { }, "quick", 1000));
        assertThrows(Exception.class, () -> GrabberOptimizer.executeWithTimeout(() -> {
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }, "slow", 200));
        assertThrows(Exception.class, () -> GrabberOptimizer.executeWithTimeout(() -> {
            throw new IllegalStateException("camera gone");
        }, "failing", 1000));
    }
}
