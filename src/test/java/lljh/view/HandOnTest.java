/*
 * Two unrelated checks, each on its own started app. The first sets the audio manager's microphone
 * and waits for its name on the video panel's badge. The second opens an annotation with the space
 * key, draws a line and saves it, then checks the file's name, its camera-sized dimensions and the
 * red pixel at its centre.
 */
package lljh.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.KeyCode;
import javafx.scene.text.Text;

import lljh.FxTestSupport;
import lljh.controller.CameraController;

import org.junit.jupiter.api.Test;

class HandOnTest {

    @Test
    void videoPanelBadgeShowsTheChosenMicrophoneName() throws Exception {
        CameraController controller = FxTestSupport.startLikeApp();
        List<String> names = controller.getAudioManager().getAvailableMicrophoneNames();
        String expected = names.get(names.size() - 1);   // chosen earlier, and not the first listed
        // Exactly two names are expected, so the last one, chosen here, differs from the first
        // listed.
        assertEquals(2, names.size());
        controller.getAudioManager().setCurrentMicrophone(expected);
        FxTestSupport.onFx(() -> {
            FxTestSupport.clickLeftToolbar(controller, 3);   // the video panel
            return null;
        });
        // The badge is polled rather than read once; an exception from the JavaFX thread counts as
        // not yet, and the wait gives up after ten seconds.
        FxTestSupport.waitUntil("the microphone's name on the badge", 10000, () -> {
            try {
                return FxTestSupport.onFx(() -> controller.getCameraView().getPrimaryStage().getScene().getRoot()
                        .lookupAll("Text").stream().anyMatch(n -> expected.equals(((Text) n).getText())));
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    void annotationAfterSpaceIsSavedInTheSettingsFolderAtCameraSize() throws Exception {
        CameraController controller = FxTestSupport.startWithPicture();
        File folder = Files.createTempDirectory("annotations").toFile();
        controller.getVideoSettings().setSavePath(folder.getAbsolutePath());
        // PNG keeps the saved pixels exact, which the check for pure red relies on.
        controller.getVideoSettings().setImageFormat("png");

        AnnotationView annotation = controller.getAnnotationView();
        FxTestSupport.onFx(() -> {
            Node root = controller.getCameraView().getPrimaryStage().getScene().getRoot();
            // Space opens the annotation view over a frozen picture, which the assert after this
            // block checks.
            FxTestSupport.pressKey(root, KeyCode.SPACE, false, false);
            ((ToggleButton) annotation.getToolbar().getChildren().get(1)).fire();   // line
            double w = annotation.getAnnotationCanvas().getWidth();
            double h = annotation.getAnnotationCanvas().getHeight();
            // Draws along the middle row from 10% to 90% of the width through the midpoint, so the
            // line crosses the canvas centre.
            FxTestSupport.drag(annotation.getAnnotationCanvas(), w * 0.1, h * 0.5, w * 0.5, h * 0.5, w * 0.9, h * 0.5);
            return null;
        });
        assertTrue(controller.getCameraModel().isFrozen());
        // Queued rather than awaited, so the test thread can wait for the file and then close the
        // alert saving raises.
        Platform.runLater(() -> ((Button) annotation.getToolbar().getChildren().get(12)).fire()); // save
        FxTestSupport.waitUntil("the annotation file", 10000, () -> folder.list().length == 1);
        FxTestSupport.closeAlerts();

        File saved = folder.listFiles()[0];
        assertTrue(saved.getName().matches("annotation_\\d{14}\\.png"), saved.getName());
        BufferedImage image = ImageIO.read(saved);
        assertEquals(1920, image.getWidth());
        assertEquals(1080, image.getHeight());
        // The canvas centre lands at pixel 960,540 of the 1920x1080 file, which must be opaque
        // red.
        assertEquals(0xFFFF0000, image.getRGB(960, 540), "the red line across the middle");
    }
}
