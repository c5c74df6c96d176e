/*
 * Starts App inside the test JVM on a fresh stage with an empty camera list. It checks the
 * undecorated 1280x720 window, both toolbars, the stored language, the instance lock on port 11009
 * and the error alert that ends the camera retries. Afterwards all cameras are plugged back in for
 * later tests.
 */
package lljh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;

import javafx.scene.control.ToolBar;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import lljh.common.ConfigManager;
import lljh.model.ResourceModel;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

class AppStartTest {

    @AfterAll
    static void plugCamerasBackIn() throws Exception {
        FxTestSupport.plugInAllCameras();
    }

    @Test
    void startShowsWindowStoresLanguageAndReportsMissingCamera() throws Exception {
        // An empty list means no camera is present during this start.
        FxTestSupport.plugInCameras("");
        FxTestSupport.startFx();
        Stage stage = FxTestSupport.onFx(() -> {
            Stage s = new Stage();
            new App().start(s);
            return s;
        });

        assertTrue(stage.isShowing());
        assertEquals(StageStyle.UNDECORATED, stage.getStyle());
        assertEquals(1280, stage.getWidth(), 1);
        assertEquals(720, stage.getHeight(), 1);
        StackPane root = (StackPane) stage.getScene().getRoot();
        assertTrue(root.getChildren().stream().anyMatch(n -> n instanceof ToolBar), "top toolbar");
        assertTrue(root.getChildren().stream().anyMatch(n -> n instanceof VBox), "left toolbar");

        // the language was detected and stored on this first start
        assertNotNull(ConfigManager.getProperty("language"));
        // the instance lock is held
        assertTrue(portInUse(11009));

        // with no camera the start retries end at the select-camera error
        FxTestSupport.closeAlertSaying(ResourceModel.getResourceString("error.select.camera"));
    }

    /**
     * Tries to bind the port, and success means it was free. try-with-resources closes the probe
     * at once so the check does not hold the port, and any bind failure counts as in use.
     */
    private static boolean portInUse(int port) {
        try (ServerSocket ignored = new ServerSocket(port)) {
            return false;
        } catch (IOException e) {
            return true;
        }
    }
}
