/*
 * Drives the running program through camera plug and unplug events and checks that the preview
 * follows them without clicks. Both tests share the controller and model kept in static fields, so
 * the order annotations matter: the second test reuses the controller that the first starts with
 * startLikeApp. FxTestSupport.plugInCameras sets which camera indices are present, and waitUntil
 * polls a condition until a timeout. runningIndex turns the model's state into the index of the
 * camera in use. After all tests every camera is plugged back in.
 */
package lljh.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import lljh.FxTestSupport;
import lljh.controller.CameraController;
import lljh.model.CameraModel;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Plugging the stand-in cameras in and out while the program runs (the device monitor polls
 * every 3 s).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HotPlugTest {
    /**
     * Set by the first test and reused by the second, so the second must run after it.
     */
    private static CameraController controller;
    private static CameraModel model;

    @AfterAll
    static void plugCamerasBackIn() throws Exception {
        // Restores the cameras that these tests removed, before other test classes use them.
        FxTestSupport.plugInAllCameras();
    }

    private static Integer runningIndex() {
        // Looks up the selected camera's name in the model's index map, or gives null while
        // nothing runs; callers therefore compare with Integer.valueOf(n).equals(...) instead of
        // unboxing.
        return model.isRunning() ? model.getCameraIndexMap().get(model.selectedCameraProperty().get()) : null;
    }

    @Test
    @Order(1)
    void cameraFollowsPluggingInAndOut() throws Exception {
        FxTestSupport.plugInCameras("");
        controller = FxTestSupport.startLikeApp();
        model = controller.getCameraModel();
        // Waits through one full 3 s monitor poll with no camera present before asserting that
        // nothing has started.
        Thread.sleep(3000);
        assertFalse(model.isRunning());

        FxTestSupport.plugInCameras("1");
        // No click is simulated: once the monitor sees camera 1, it is expected to start by
        // itself.
        FxTestSupport.waitUntil("camera 1 started without a click", 30000, () -> Integer.valueOf(1).equals(runningIndex()));

        FxTestSupport.plugInCameras("0 1");
        FxTestSupport.waitUntil("both cameras listed", 20000, () -> model.availableCamerasProperty().size() == 2);
        // Unplugs camera 0 while camera 1 runs; the 8 s sleep spans more than two polls.
        FxTestSupport.plugInCameras("1");   // the camera not in use goes
        Thread.sleep(8000);
        assertEquals(1, runningIndex(), "the running camera is left alone");

        // Removes the running camera; the test expects the preview to move to camera 0, the one
        // left.
        FxTestSupport.plugInCameras("0");   // the running one goes
        FxTestSupport.waitUntil("the preview moved to camera 0", 30000, () -> Integer.valueOf(0).equals(runningIndex()));
    }

    @Test
    @Order(2)
    void aStartThatFailsStepsDownThroughSmallerSizes() throws Exception {
        FxTestSupport.onFx(() -> {
            // Stops the preview left running by the first test, on the FX thread.
            controller.stopCamera();
            return null;
        });
        // With no camera plugged in, the start is expected to fail at each size; startCamera(true)
        // still returns true, and the test waits until the width has stepped down to 640, with a
        // height of 480.
        FxTestSupport.plugInCameras("");
        controller.getVideoSettings().setWidth(1920);
        controller.getVideoSettings().setHeight(1080);
        assertTrue(FxTestSupport.onFx(() -> controller.getCameraManager().startCamera(true)));
        FxTestSupport.waitUntil("the last size tried", 45000, () -> controller.getVideoSettings().getWidth() == 640);
        assertEquals(480, controller.getVideoSettings().getHeight());
    }
}
