package lljh.view;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javafx.application.Platform;

import lljh.FxTestSupport;
import lljh.controller.CameraController;

import org.junit.jupiter.api.Test;

/**
 * In a JVM of its own: the desktop call that follows can hold up the toolkit here.
 */
class FolderButtonTest {

    @Test
    void folderButtonCreatesAMissingSaveFolder() throws Exception {
        CameraController controller = FxTestSupport.startLikeApp();
        File folder = new File(Files.createTempDirectory("home").toFile(), "Videos/new");
        controller.getVideoSettings().setSavePath(folder.getAbsolutePath());
        Platform.runLater(() -> FxTestSupport.clickLeftToolbar(controller, 6));
        FxTestSupport.waitUntil("the save folder created", 10000, folder::isDirectory);
    }
}
