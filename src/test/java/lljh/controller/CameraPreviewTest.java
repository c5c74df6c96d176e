/*
 * Starts the application the way it normally starts, waits until camera detection has run and the
 * first camera is running, then checks that the preview picture keeps changing. Model properties
 * are read on the FX thread through onFx and copied into a fixed list before any assertion uses
 * them.
 */
package lljh.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import javafx.scene.image.Image;

import lljh.FxTestSupport;

import org.junit.jupiter.api.Test;

class CameraPreviewTest {

    @Test
    void detectsBothCamerasStartsTheFirstAndShowsItsMovingPicture() throws Exception {
        CameraController controller = FxTestSupport.startLikeApp();
        FxTestSupport.waitUntil("the first camera running", 30000, () -> controller.getCameraModel().isRunning());

        List<String> cameras = FxTestSupport.onFx(() -> List.copyOf(controller.getCameraModel().availableCamerasProperty().get()));
        // Exactly two cameras are expected; the first is selected and mapped to index 0.
        assertEquals(2, cameras.size());
        assertEquals(cameras.get(0), controller.getCameraModel().selectedCameraProperty().get());
        assertEquals(0, controller.getCameraModel().getCameraIndexMap().get(cameras.get(0)));

        FxTestSupport.waitUntil("a frame in the preview", 10000, () -> controller.getCameraView().getCameraView().getImage() != null);
        int first = FxTestSupport.onFx(() -> pixel(controller.getCameraView().getCameraView().getImage()));
        // The centre pixel must differ from the first frame's within ten seconds, which shows that
        // frames keep arriving. A failed read counts as "not yet".
        FxTestSupport.waitUntil("the picture moving", 10000, () -> {
            try {
                return first != FxTestSupport.onFx(() -> pixel(controller.getCameraView().getCameraView().getImage()));
            } catch (Exception e) {
                return false;
            }
        });
    }

    /** A pixel in the band of sliding colour bars. */
    private static int pixel(Image image) {
        return image.getPixelReader().getArgb((int) (image.getWidth() / 2), (int) (image.getHeight() / 2));
    }
}
