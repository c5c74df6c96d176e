/*
 * Exercises annotation over the camera frame: drawing with each tool, entering and editing text,
 * undo, redo and clear, saving the annotated frame as PNG and JPG, and freezing and thawing the
 * live picture with keys and buttons. Every test shares one controller with the camera started.
 * After each test, annotation mode is left and every drawing is cleared, so the next test starts
 * empty. Tools are chosen by their position in the annotation toolbar. Drags go through
 * FxTestSupport.drag, with points given as fractions of the canvas. Most assertions read the
 * model's list of annotations.
 */
package lljh.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

import lljh.FxTestSupport;
import lljh.controller.CameraController;
import lljh.model.AnnotationItem;
import lljh.model.AnnotationModel;
import lljh.model.AnnotationType;
import lljh.model.ResourceModel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Annotation on stand-in camera 0 (1920x1080), entered from the left toolbar or with Space and B.
 */
class AnnotationTest {
    /**
     * Child positions in the annotation toolbar; positions 6 to 8 are not pressed here, and any
     * change to the toolbar's order must be mirrored in these values.
     */
    private static final int PEN = 0, LINE = 1, RECT = 2, ELLIPSE = 3, ARROW = 4, TEXT = 5,
            UNDO = 9, REDO = 10, CLEAR = 11, SAVE = 12, EXIT = 13;
    private static CameraController controller;
    private static AnnotationView annotation;
    private static AnnotationModel model;
    private static Node root;
    private static File folder;

    @BeforeAll
    static void startCamera() throws Exception {
        controller = FxTestSupport.startWithPicture();
        annotation = controller.getAnnotationView();
        model = annotation.getModel();
        folder = Files.createTempDirectory("annotations").toFile();
        controller.getVideoSettings().setSavePath(folder.getAbsolutePath());
        root = controller.getCameraView().getPrimaryStage().getScene().getRoot();
    }

    @AfterEach
    void leaveAnnotation() throws Exception {
        FxTestSupport.onFx(() -> {
            // Toggles only when annotation mode is on, since toggling while it is off would enter
            // it.
            if (model.isAnnotationMode()) {
                controller.toggleAnnotationMode();
            }
            // Empties the annotation list so that drawn() starts at zero in the next test.
            annotation.getService().clearAll();
            return null;
        });
    }

    /**
     * Fires the toolbar child at that position; it must run on the FX thread, so callers wrap it
     * in onFx or runLater.
     */
    private static void tool(int index) {
        ((ButtonBase) annotation.getToolbar().getChildren().get(index)).fire();
    }

    /** Drags across the canvas between points given as fractions of its size. */
    private static void drawFractions(double... fractions) {
        Canvas canvas = annotation.getAnnotationCanvas();
        double[] points = new double[fractions.length];
        for (int i = 0; i < fractions.length; i++) {
            // Even positions are x values scaled by the canvas width and odd positions are y
            // values scaled by the height; on an 800x450 canvas, (0.1, 0.2) becomes (80, 90).
            points[i] = fractions[i] * (i % 2 == 0 ? canvas.getWidth() : canvas.getHeight());
        }
        FxTestSupport.drag(canvas, points);
    }

    private static List<AnnotationType> drawn() throws Exception {
        // Read on the FX thread, where the annotation list is changed.
        return FxTestSupport.onFx(() -> model.getAnnotations().stream().map(AnnotationItem::getType).toList());
    }

    private static TextField textField() {
        // Finds the text field the text tool shows, by its CSS class inside the annotation
        // container.
        return (TextField) annotation.getContainer().lookup(".text-field");
    }

    private static boolean pictureMoves() throws Exception {
        // Samples the live image's pixel at (960, 400), then checks every 200 ms for up to 5 s; a
        // change means frames are still arriving, and no change in that time is taken as a frozen
        // picture.
        int before = FxTestSupport.onFx(() -> controller.getCameraView().getCameraView().getImage().getPixelReader().getArgb(960, 400));
        long deadline = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
            if (before != FxTestSupport.onFx(() -> controller.getCameraView().getCameraView().getImage().getPixelReader().getArgb(960, 400))) {
                return true;
            }
        }
        return false;
    }

    @Test
    void toolbarAnnotationDrawsEveryToolOverTheFrameAndSavesIt() throws Exception {
        FxTestSupport.onFx(() -> {
            // Index 5 of the left toolbar enters annotation mode.
            FxTestSupport.clickLeftToolbar(controller, 5);
            return null;
        });
        assertTrue(model.isAnnotationMode());
        // The frame behind the drawing is shown at the camera's full width of 1920.
        assertEquals(1920, FxTestSupport.onFx(() -> ((ImageView) annotation.getContainer().lookup("ImageView")).getImage().getWidth()));

        FxTestSupport.onFx(() -> {
            tool(PEN);
            // A pen stroke through three points becomes one freehand item.
            drawFractions(0.1, 0.1, 0.2, 0.12, 0.3, 0.1);
            tool(LINE);
            // A line from x 0.1 to 0.9 at a height of 0.3, passing through a middle point.
            drawFractions(0.1, 0.3, 0.5, 0.3, 0.9, 0.3);
            tool(RECT);
            drawFractions(0.1, 0.4, 0.3, 0.5);
            tool(ELLIPSE);
            drawFractions(0.4, 0.4, 0.6, 0.5);
            // Colour and width change just before the arrow, so the items drawn earlier keep the
            // defaults.
            model.setCurrentColor("#00FF00");
            model.setCurrentStrokeWidth(6);
            tool(ARROW);
            drawFractions(0.7, 0.4, 0.9, 0.5);
            return null;
        });
        assertEquals(List.of(AnnotationType.FREEHAND, AnnotationType.LINE, AnnotationType.RECTANGLE,
                AnnotationType.ELLIPSE, AnnotationType.ARROW), drawn());
        AnnotationItem line = model.getAnnotations().get(1);
        AnnotationItem arrow = model.getAnnotations().get(4);
        // The line keeps the default red and width 3, since the change came after it.
        assertEquals("#FF0000", line.getColor());
        assertEquals(3, line.getStrokeWidth());
        assertEquals("#00FF00", arrow.getColor(), "colour applies to what is drawn next");
        assertEquals(6, arrow.getStrokeWidth());
        // Positions are stored as fractions of the canvas, so the line's y equals the 0.3 it was
        // drawn at.
        assertEquals(0.3, line.getY(), 1e-6);

        // text: Enter commits, Esc cancels, a click on a text edits it
        FxTestSupport.onFx(() -> {
            tool(TEXT);
            // A click with the text tool opens the text field there; the ActionEvent is what Enter
            // fires, and it commits the text.
            drawFractions(0.2, 0.7);
            textField().setText("note");
            textField().fireEvent(new javafx.event.ActionEvent());
            // A second text is started at another spot and then cancelled with Esc.
            drawFractions(0.6, 0.8);
            textField().setText("gone");
            FxTestSupport.pressKey(textField(), KeyCode.ESCAPE, false, false);
            return null;
        });
        AnnotationItem note = model.getAnnotations().get(5);
        assertEquals("note", note.getText());
        assertEquals(6, model.getAnnotations().size(), "Esc left nothing");
        FxTestSupport.onFx(() -> {
            Canvas canvas = annotation.getAnnotationCanvas();
            // A click just to the right of and above the stored anchor hits the existing text and
            // reopens it with its text, rather than starting a new item.
            FxTestSupport.drag(canvas, note.getX() * canvas.getWidth() + 5, note.getY() * canvas.getHeight() - 5);
            assertEquals("note", textField().getText());
            textField().setText("edited");
            textField().fireEvent(new javafx.event.ActionEvent());
            return null;
        });
        // Editing replaces the text instead of adding a second text item.
        assertEquals(List.of("edited"), model.getAnnotations().stream().filter(i -> i.getType() == AnnotationType.TEXT)
                .map(AnnotationItem::getText).toList());

        // Saving shows an alert, so the button is fired with runLater, and the alerts are closed
        // once the file exists.
        Platform.runLater(() -> tool(SAVE));
        File saved = FxTestSupport.newestFile(folder, "annotation_");
        FxTestSupport.closeAlerts();
        assertTrue(saved.getName().matches("annotation_\\d{14}\\.png"), saved.getName());
        BufferedImage image = ImageIO.read(saved);
        assertEquals(1920, image.getWidth());
        assertEquals(1080, image.getHeight());
        // The line at a height of 0.3 on a 1080-high frame lies on row 324 (0.3 × 1080), so the
        // centre pixel there is pure red.
        assertEquals(0xFF0000, image.getRGB(960, 324) & 0xFFFFFF, "the line over the frame");
        // A white pixel near the corner comes from the camera frame, which shows that the drawing
        // was composed over the frame.
        assertEquals(0xFFFFFF, image.getRGB(20, 20) & 0xFFFFFF, "the frame's white marker");

        controller.getVideoSettings().setImageFormat("jpg");
        Platform.runLater(() -> tool(SAVE));
        FxTestSupport.waitUntil("a jpg annotation", 10000, () -> folder.list((d, n) -> n.endsWith(".jpg")).length > 0);
        FxTestSupport.closeAlerts();
        // Set back to png right away, so later saves in shared settings use PNG again.
        controller.getVideoSettings().setImageFormat("png");
        File jpg = folder.listFiles((d, n) -> n.endsWith(".jpg"))[0];
        assertTrue(jpg.getName().matches("annotation_\\d{14}\\.jpg"), jpg.getName());
        // Checks from the file's bytes that it really is JPEG, not PNG data with a jpg name.
        assertEquals("JPEG", ImageIO.getImageReaders(ImageIO.createImageInputStream(jpg)).next().getFormatName());
        image = ImageIO.read(jpg);
        assertEquals(1920, image.getWidth());
        assertEquals(1080, image.getHeight());
        int red = image.getRGB(960, 324);
        // JPEG compression shifts colours, so red is checked with tolerances: red above 200, green
        // and blue below 60.
        assertTrue((red >> 16 & 0xFF) > 200 && (red >> 8 & 0xFF) < 60 && (red & 0xFF) < 60, "the line over the frame");

        FxTestSupport.onFx(() -> {
            // Esc on the scene root leaves annotation mode and hides the container.
            FxTestSupport.pressKey(root, KeyCode.ESCAPE, false, false);
            return null;
        });
        assertFalse(model.isAnnotationMode());
        assertFalse(annotation.getContainer().isVisible());
    }

    @Test
    void undoRedoAndClearByButtonsAndKeys() throws Exception {
        FxTestSupport.onFx(() -> {
            // Space on the root enters annotation mode.
            FxTestSupport.pressKey(root, KeyCode.SPACE, false, false);
            tool(LINE);
            drawFractions(0.1, 0.2, 0.9, 0.2);
            drawFractions(0.1, 0.4, 0.9, 0.4);
            // Z with the first modifier flag set undoes the second line, leaving one.
            FxTestSupport.pressKey(root, KeyCode.Z, true, false);
            return null;
        });
        assertEquals(1, drawn().size());
        FxTestSupport.onFx(() -> {
            tool(UNDO);
            return null;
        });
        assertEquals(0, drawn().size());
        FxTestSupport.onFx(() -> {
            tool(REDO);
            // Redo by button and by Y with the modifier brings both lines back.
            FxTestSupport.pressKey(root, KeyCode.Y, true, false);
            return null;
        });
        assertEquals(2, drawn().size());
        // The second item's y of 0.4 shows that redo restores the lines in the order they were
        // drawn.
        assertEquals(0.4, model.getAnnotations().get(1).getY(), 1e-6, "redo restores in order");
        FxTestSupport.onFx(() -> {
            // C with both modifier flags set clears at once, without the confirmation that the
            // toolbar button asks for.
            FxTestSupport.pressKey(root, KeyCode.C, true, true);
            return null;
        });
        assertEquals(0, drawn().size());

        FxTestSupport.onFx(() -> {
            drawFractions(0.1, 0.2, 0.9, 0.2);
            return null;
        });
        // The clear button asks in a dialog that blocks until answered, so it is fired with
        // runLater and the test polls until the question shows.
        Platform.runLater(() -> tool(CLEAR));
        String question = ResourceModel.getResourceString("annotation.clear.confirm.msg");
        FxTestSupport.waitUntil("the clear confirmation", 10000, () -> {
            try {
                return FxTestSupport.alertSays(question);
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals(1, drawn().size(), "nothing cleared before the answer");
        FxTestSupport.onFx(() -> {
            // The window list is copied because pressing OK closes the dialog's window during the
            // loop.
            for (Window w : List.copyOf(Window.getWindows())) {
                if (w.getScene() != null && w.getScene().getRoot() instanceof DialogPane pane && question.equals(pane.getContentText())) {
                    ((Button) pane.lookupButton(ButtonType.OK)).fire();
                }
            }
            return null;
        });
        assertEquals(0, drawn().size());
    }

    @Test
    void spaceAndBFreezeTheLivePictureAndEveryExitThawsIt() throws Exception {
        FxTestSupport.onFx(() -> {
            // Set to LINE first, so that the later check for FREEHAND shows that B resets the
            // tool.
            model.setCurrentTool(AnnotationType.LINE);
            // B enters annotation and freezes the live picture.
            FxTestSupport.pressKey(root, KeyCode.B, false, false);
            return null;
        });
        assertTrue(controller.getCameraModel().isFrozen());
        assertEquals(AnnotationType.FREEHAND, model.getCurrentTool());
        // Not one sampled pixel changes within 5 s while frozen.
        assertFalse(pictureMoves());
        FxTestSupport.onFx(() -> {
            tool(EXIT);
            return null;
        });
        assertFalse(model.isAnnotationMode());
        assertFalse(controller.getCameraModel().isFrozen(), "the exit button thaws the picture");
        assertTrue(pictureMoves());

        // Space reaches the shortcut even while a button has the keyboard focus
        Node focusedButton = ((VBox) root.lookup(".floating-toolbar")).getChildren().get(0);
        // Each round enters annotation with Space on the button, then leaves with Space or Esc on
        // the root.
        for (KeyCode exit : new KeyCode[] {KeyCode.SPACE, KeyCode.ESCAPE}) {
            FxTestSupport.onFx(() -> {
                FxTestSupport.pressKey(focusedButton, KeyCode.SPACE, false, false);
                return null;
            });
            assertTrue(controller.getCameraModel().isFrozen());
            FxTestSupport.onFx(() -> {
                FxTestSupport.pressKey(root, exit, false, false);
                return null;
            });
            assertFalse(controller.getCameraModel().isFrozen(), exit + " thaws the picture");
        }
        assertTrue(pictureMoves());
    }
}
