/*
 * Tests the undecorated window's drag-to-move, corner resizing, window buttons and click-to-hide
 * toolbars on one started app shared by all tests. The fields are filled once before the tests,
 * and each test works on that same stage, with a half-second pause before each. Mouse events are
 * built by mouse so that their screen coordinates follow the stage's current position.
 */
package lljh.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.event.Event;
import javafx.event.EventType;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ToolBar;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Screen;
import javafx.stage.Stage;

import lljh.FxTestSupport;
import lljh.controller.CameraController;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The undecorated window's own controls.
 */
class WindowTest {
    private static CameraController controller;
    private static Stage stage;
    private static StackPane root;
    private static ToolBar topToolbar;

    @BeforeAll
    static void showWindow() throws Exception {
        controller = FxTestSupport.startWithPicture();   // the camera's start centres the window once more
        stage = controller.getCameraView().getPrimaryStage();
        root = (StackPane) stage.getScene().getRoot();
        topToolbar = (ToolBar) root.lookup(".top-toolbar");
        // The tests start only once the window has been placed at a positive x.
        FxTestSupport.waitUntil("the window placed", 10000, () -> stage.getX() > 0);
    }

    @BeforeEach
    void letTheWindowSettle() throws Exception {
        Thread.sleep(500);   // the window system's answers to the last test's moves arrive first
    }

    /**
     * x and y are scene coordinates, and the screen position is the stage's position plus them, so
     * handlers that track screen movement see the same offsets. The primary button counts as held
     * for every type but MOUSE_MOVED.
     */
    private static void mouse(Node node, EventType<MouseEvent> type, double x, double y) {
        Event.fireEvent(node, new MouseEvent(type, x, y, stage.getX() + x, stage.getY() + y, MouseButton.PRIMARY, 1,
                false, false, false, false, type != MouseEvent.MOUSE_MOVED, false, false, false, false, true, null));
    }

    /**
     * Item 2 of the top toolbar is an HBox of window buttons; the tests use index 2 to minimize
     * and index 3 to maximize or restore.
     */
    private static Button windowButton(int index) {
        return (Button) ((HBox) topToolbar.getItems().get(2)).getChildren().get(index);
    }

    @Test
    void dragMovesResizeStopsAtTheMinimumAndTheButtonsMinimizeMaximizeAndRestore() throws Exception {
        // Pressing at 200,15 on the top toolbar and dragging to 300,65 must move the stage by the
        // same 100 and 50, within one pixel.
        double[] moved = FxTestSupport.onFx(() -> {
            double x = stage.getX();
            double y = stage.getY();
            mouse(topToolbar, MouseEvent.MOUSE_PRESSED, 200, 15);
            mouse(topToolbar, MouseEvent.MOUSE_DRAGGED, 300, 65);
            return new double[] {stage.getX() - x, stage.getY() - y};
        });
        assertEquals(100, moved[0], 1);
        assertEquals(50, moved[1], 1);

        StackPane picture = controller.getCameraView().getCameraContainer();
        double[] place = FxTestSupport.onFx(() -> {
            double w = root.getWidth();
            double h = root.getHeight();
            double[] before = {stage.getX(), stage.getY()};
            // The pointer passes over the corner before the press, as a real one would. Dragging
            // 1000 left and 700 up asks for far less than 640x480, so the window must stop at that
            // minimum without moving.
            mouse(root, MouseEvent.MOUSE_MOVED, w - 2, h - 2);   // the bottom right corner, over the picture
            mouse(picture, MouseEvent.MOUSE_PRESSED, w - 2, h - 2);
            mouse(picture, MouseEvent.MOUSE_DRAGGED, w - 1002, h - 702);
            mouse(picture, MouseEvent.MOUSE_RELEASED, w - 1002, h - 702);
            return new double[] {stage.getX() - before[0], stage.getY() - before[1]};
        });
        FxTestSupport.waitUntil("the window at its minimum 640x480", 5000,
                () -> Math.abs(stage.getWidth() - 640) < 1 && Math.abs(stage.getHeight() - 480) < 1);
        assertEquals(0, place[0], 1e-9, "resizing does not move the window");
        assertEquals(0, place[1], 1e-9);

        FxTestSupport.onFx(() -> {
            windowButton(3).fire();
            return null;
        });
        // Maximized means as wide as the primary screen's visual bounds; firing the same button
        // again must bring back 640.
        FxTestSupport.waitUntil("the window maximized", 5000,
                () -> Math.abs(stage.getWidth() - Screen.getPrimary().getVisualBounds().getWidth()) < 1);
        FxTestSupport.onFx(() -> {
            windowButton(3).fire();
            return null;
        });
        FxTestSupport.waitUntil("the window restored", 5000, () -> Math.abs(stage.getWidth() - 640) < 1);
        ImageView video = controller.getCameraView().getCameraView();
        // Restored to 640x480, the picture's fit height becomes 480, so a 16:9 picture is about
        // 853 wide. Its centre at scene x 320 shows that it overflows the window equally on both
        // sides.
        FxTestSupport.waitUntil("the picture covering 640x480", 5000, () -> Math.abs(video.getFitHeight() - 480) < 1);
        assertEquals(320, FxTestSupport.onFx(() -> video.localToScene(video.getBoundsInLocal()).getCenterX()), 1,
                "the 4:3 window shows the middle of the 16:9 picture");

        FxTestSupport.onFx(() -> {
            windowButton(2).fire();
            return null;
        });
        // Minimizing is checked through isIconified, then undone so the other tests act on a
        // visible window.
        FxTestSupport.waitUntil("the window minimized", 5000, stage::isIconified);
        FxTestSupport.onFx(() -> {
            stage.setIconified(false);
            return null;
        });
    }

    @Test
    void dragOnTheTopLeftCornerKeepsTheOppositeEdges() throws Exception {
        StackPane picture = controller.getCameraView().getCameraContainer();
        // At 400,200 and 1000x700 the right edge is at 1400 and the bottom edge at 900.
        FxTestSupport.onFx(() -> {
            stage.setX(400);
            stage.setY(200);
            stage.setWidth(1000);
            stage.setHeight(700);
            return null;
        });
        FxTestSupport.waitUntil("the window at 1000x700", 5000, () -> stage.getX() == 400 && stage.getWidth() == 1000 && stage.getHeight() == 700);
        FxTestSupport.onFx(() -> {
            mouse(root, MouseEvent.MOUSE_MOVED, 2, 2);
            mouse(picture, MouseEvent.MOUSE_PRESSED, 2, 2);
            for (int step = 1; step <= 2; step++) {   // the pointer 50 left and 30 up each time
                // x is rebased on the stage's current position because the stage moves between
                // events. Screen positions go 402,202 to 352,172 to 302,142, a total of 100 left
                // and 60 up, so the window must grow to 1100x760 at 300,140.
                mouse(picture, MouseEvent.MOUSE_DRAGGED, 402 - 50 * step - stage.getX(), 202 - 30 * step - stage.getY());
            }
            mouse(picture, MouseEvent.MOUSE_RELEASED, 302 - stage.getX(), 142 - stage.getY());
            return null;
        });
        FxTestSupport.waitUntil("the window 100 wider and 60 taller, its right and bottom edges where they were", 5000,
                () -> Math.abs(stage.getWidth() - 1100) < 1 && Math.abs(stage.getHeight() - 760) < 1
                        && Math.abs(stage.getX() + stage.getWidth() - 1400) < 1 && Math.abs(stage.getY() + stage.getHeight() - 900) < 1);
    }

    @Test
    void clickOnThePictureHidesAndShowsTheToolbars() throws Exception {
        StackPane picture = controller.getCameraView().getCameraContainer();
        VBox left = (VBox) root.lookup(".floating-toolbar");
        FxTestSupport.onFx(() -> {
            // A click on the picture makes both toolbars mouse transparent; a second click at the
            // same spot must make them take input again.
            mouse(picture, MouseEvent.MOUSE_CLICKED, 600, 400);
            return null;
        });
        assertTrue(topToolbar.isMouseTransparent());
        assertTrue(left.isMouseTransparent());
        FxTestSupport.onFx(() -> {
            mouse(picture, MouseEvent.MOUSE_CLICKED, 600, 400);
            return null;
        });
        assertFalse(topToolbar.isMouseTransparent());
        assertFalse(left.isMouseTransparent());
    }
}
