/*
 * Starts the app as it normally starts, points the save path at a folder that does not exist yet,
 * and clicks left-toolbar button 6. The test passes once the folder appears on disk and a task
 * queued afterwards still runs on the JavaFX thread within five seconds.
 */
package lljh.view;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import lljh.FxTestSupport;
import lljh.controller.CameraController;

import org.junit.jupiter.api.Test;

/**
 * The folder button creates the save folder, then hands it to the desktop off the JavaFX thread.
 */
class FolderButtonTest {

    @Test
    void folderButtonCreatesAMissingSaveFolderAndTheWindowStillAnswers() throws Exception {
        CameraController controller = FxTestSupport.startLikeApp();
        // Two levels below a fresh temp directory, so both Videos and new must be created before
        // isDirectory turns true.
        File folder = new File(Files.createTempDirectory("home").toFile(), "Videos/new");
        controller.getVideoSettings().setSavePath(folder.getAbsolutePath());
        Platform.runLater(() -> FxTestSupport.clickLeftToolbar(controller, 6));
        FxTestSupport.waitUntil("the save folder created", 10000, folder::isDirectory);
        CompletableFuture<Boolean> answered = new CompletableFuture<>();
        Platform.runLater(() -> answered.complete(true));
        assertTrue(answered.get(5, TimeUnit.SECONDS), "the JavaFX thread answers after the desktop call");
    }
}
