/*
 * Drives the running application to test the resolution panel, the accepted resolution format and
 * switching between cameras. The tests share one controller started in @BeforeAll and run in
 * @Order order because each leaves state that the next one relies on. The first ends back at
 * 1920x1080 with the panel closed, the second checks those values, and the third switches to
 * camera 1 and back to camera 0. UI actions run on the FX thread through FxTestSupport.onFx, while
 * the waits poll from the test thread.
 */
package lljh.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.imageio.ImageIO;

import javafx.scene.Node;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;

import lljh.FxTestSupport;
import lljh.controller.CameraController;
import lljh.model.CameraModel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Resolution and camera switching on the two stand-in cameras: camera 0 offers 1920x1080,
 * 1280x720 and 640x480, camera 1 1280x720 and 640x480.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CameraDevicesTest {
    /**
     * Shared by the ordered tests and set once in startCamera.
     */
    private static CameraController controller;
    private static CameraModel model;
    private static Node root;

    @BeforeAll
    static void startCamera() throws Exception {
        controller = FxTestSupport.startWithPicture();
        model = controller.getCameraModel();
        root = controller.getCameraView().getPrimaryStage().getScene().getRoot();
    }

    /**
     * Polls for up to 20 s until the model is running, the grabber reports the given width, and
     * the preview shows an image of that width. This proves that both the device and the displayed
     * frames have switched.
     */
    private static void waitForCameraAt(int width) throws InterruptedException {
        FxTestSupport.waitUntil("the camera running at width " + width, 20000, () -> model.isRunning()
                && model.getGrabber() != null && model.getGrabber().getImageWidth() == width
                && controller.getCameraView().getCameraView().getImage() != null
                && controller.getCameraView().getCameraView().getImage().getWidth() == width);
    }

    @Test
    @Order(1)
    void resolutionPanelOffersThe16by9SizesAndRestartsAtTheChosenOne() throws Exception {
        // Only camera 0's 16:9 sizes are offered; 640*480 is 4:3 and is left out. The lookup below
        // confirms this: it fails, and onFx passes that failure on as an ExecutionException.
        assertEquals(List.of("1920*1080", "1280*720"), controller.getSupportedResolutions());
        FxTestSupport.onFx(() -> {
            // Toolbar button 2 opens the resolution panel; the same click at the end of the test
            // closes it.
            FxTestSupport.clickLeftToolbar(controller, 2);
            return null;
        });
        ToggleButton small = FxTestSupport.onFx(() -> (ToggleButton) FxTestSupport.buttonLabelled(root, "1280*720"));
        ToggleButton large = FxTestSupport.onFx(() -> (ToggleButton) FxTestSupport.buttonLabelled(root, "1920*1080"));
        assertThrows(ExecutionException.class, () -> FxTestSupport.onFx(() -> FxTestSupport.buttonLabelled(root, "640*480")));
        assertTrue(large.isSelected());

        File folder = Files.createTempDirectory("snapshots").toFile();
        // Snapshots go to a fresh temporary folder, so the newest snapshot_ file there belongs to
        // this test.
        controller.getVideoSettings().setSavePath(folder.getAbsolutePath());
        FxTestSupport.onFx(() -> {
            small.fire();
            return null;
        });
        waitForCameraAt(1280);
        // After the wait, a short pause gives frames at the new size time to arrive before the
        // snapshot is taken.
        Thread.sleep(500);
        FxTestSupport.onFx(() -> {
            controller.takeSnapshot();
            return null;
        });
        BufferedImage snapshot = ImageIO.read(FxTestSupport.newestFile(folder, "snapshot_"));
        assertEquals(1280, snapshot.getWidth());
        assertEquals(720, snapshot.getHeight());

        FxTestSupport.onFx(() -> {
            large.fire();
            return null;
        });
        waitForCameraAt(1920);
        FxTestSupport.onFx(() -> {
            FxTestSupport.clickLeftToolbar(controller, 2);
            return null;
        });
    }

    @Test
    @Order(2)
    void widthTimesHeightIsTheOnlyAcceptedForm() {
        // None of these strings is exactly two numbers joined by one asterisk: one uses x, one has
        // three parts, one has non-numbers and one has a single number. Each must return false and
        // leave the 1920x1080 set at the end of the first test.
        for (String wrong : new String[] {"1280x720", "1280*720*1", "wide*high", "1280"}) {
            assertFalse(controller.setResolution(wrong), wrong);
        }
        assertEquals(1920, controller.getVideoSettings().getWidth());
        assertEquals(1080, controller.getVideoSettings().getHeight());
    }

    @Test
    @Order(3)
    void switchingShowsTheOtherCameraAndItsSizes() throws Exception {
        // Copied so that the list stays fixed while switching updates the property.
        List<String> cameras = List.copyOf(model.availableCamerasProperty().get());
        FxTestSupport.onFx(() -> {
            controller.switchCamera(cameras.get(1));
            return null;
        });
        waitForCameraAt(1280);
        assertEquals(cameras.get(1), model.selectedCameraProperty().get());
        // Camera 1 offers 1280x720 and 640x480, so the only 16:9 entry is 1280*720.
        assertEquals(List.of("1280*720"), controller.getSupportedResolutions());
        assertEquals(0x00FFFF, colourAfterWhite(), "camera 1's bars: cyan follows white");

        FxTestSupport.onFx(() -> {
            controller.switchCamera(cameras.get(0));
            return null;
        });
        // This wait checks the running state and the selected name rather than a width. The
        // one-second sleep afterwards lets a frame from camera 0 replace camera 1's in the preview
        // before sampling.
        FxTestSupport.waitUntil("camera 0 back", 20000, () -> model.isRunning() && cameras.get(0).equals(model.selectedCameraProperty().get()));
        Thread.sleep(1000);
        assertEquals(0xFFFF00, colourAfterWhite(), "camera 0's bars: yellow follows white");
    }

    /** The colour of the bar to the right of the white bar in the preview. */
    private static int colourAfterWhite() throws Exception {
        // Scans the middle row from left to right for the first pixel that is not white directly
        // after a white one, ignoring alpha. It returns -1 when no such edge is found.
        return FxTestSupport.onFx(() -> {
            Image image = controller.getCameraView().getCameraView().getImage();
            int y = (int) image.getHeight() / 2;
            var reader = image.getPixelReader();
            for (int x = 1; x < image.getWidth(); x++) {
                if ((reader.getArgb(x - 1, y) & 0xFFFFFF) == 0xFFFFFF && (reader.getArgb(x, y) & 0xFFFFFF) != 0xFFFFFF) {
                    return reader.getArgb(x, y) & 0xFFFFFF;
                }
            }
            return -1;
        });
    }
}
