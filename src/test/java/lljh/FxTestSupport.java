package lljh;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import java.nio.file.Files;
import java.nio.file.Path;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ComboBox;
import javafx.scene.text.Text;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import lljh.controller.CameraController;
import lljh.model.CameraModel;
import lljh.view.CameraView;

/**
 * Starts the JavaFX toolkit once per test JVM and runs code on its thread.
 */
public final class FxTestSupport {
    private FxTestSupport() {
    }

    public static synchronized void startFx() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // started by an earlier test in this JVM
        }
        Platform.setImplicitExit(false);
    }

    /**
     * Joins model, view and controller on a shown stage as App.start does; the controller's
     * detection then starts the first camera.
     */
    public static CameraController startLikeApp() throws Exception {
        startFx();
        return onFx(() -> {
            Stage stage = new Stage();
            CameraModel model = new CameraModel();
            CameraView view = new CameraView(stage);
            CameraController controller = new CameraController(model, view);
            view.setController(controller);
            stage.show();
            return controller;
        });
    }

    /**
     * As startLikeApp, once the first camera's picture is in the preview.
     */
    public static CameraController startWithPicture() throws Exception {
        CameraController controller = startLikeApp();
        waitUntil("a frame in the preview", 30000, () -> controller.getCameraView().getCameraView().getImage() != null);
        return controller;
    }

    /**
     * Clicks the left toolbar's button at index (0 zoom, 1 flip, 2 resolution, 3 video, 4 photo,
     * 5 annotation, 6 folder); call on the FX thread.
     */
    public static void clickLeftToolbar(CameraController controller, int index) {
        Node toolbar = controller.getCameraView().getPrimaryStage().getScene().getRoot().lookup(".floating-toolbar");
        ((ButtonBase) ((javafx.scene.layout.Pane) toolbar).getChildren().get(index)).fire();
    }

    /**
     * Plugs in the stand-in cameras listed (none when empty); see stubs/camera/stubcam.c.
     */
    public static void plugInCameras(String numbers) throws Exception {
        Files.writeString(Path.of(System.getenv("STUBCAM_PRESENT")), numbers);
    }

    /**
     * Both stand-in cameras present again.
     */
    public static void plugInAllCameras() throws Exception {
        Files.deleteIfExists(Path.of(System.getenv("STUBCAM_PRESENT")));
    }

    public interface FxAction<T> {
        T run() throws Exception;
    }

    public static <T> T onFx(FxAction<T> action) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(action.run());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        return result.get(30, TimeUnit.SECONDS);
    }

    public static void waitUntil(String what, long timeoutMs, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(100);
        }
    }

    /**
     * Whether an open alert's text starts with this.
     */
    public static boolean alertSays(String text) throws Exception {
        return onFx(() -> {
            for (Window window : Window.getWindows()) {
                if (window.isShowing() && window.getScene() != null && window.getScene().getRoot() instanceof DialogPane
                        && ((DialogPane) window.getScene().getRoot()).getContentText().startsWith(text)) {
                    return true;
                }
            }
            return false;
        });
    }

    /**
     * The combo box, in any open window, that offers the given item.
     */
    @SuppressWarnings("unchecked")
    public static ComboBox<String> comboBoxOffering(String item) throws Exception {
        return onFx(() -> {
            for (Window window : Window.getWindows()) {
                if (window.isShowing() && window.getScene() != null) {
                    for (Node node : window.getScene().getRoot().lookupAll(".combo-box")) {
                        if (((ComboBox<?>) node).getItems().contains(item)) {
                            return (ComboBox<String>) node;
                        }
                    }
                }
            }
            throw new AssertionError("no combo box offers " + item);
        });
    }

    /**
     * Waits for an alert with this text and closes it.
     */
    public static void closeAlertSaying(String text) throws Exception {
        waitUntil("the alert: " + text, 30000, () -> {
            try {
                return alertSays(text);
            } catch (Exception e) {
                return false;
            }
        });
        closeAlerts();
    }

    /**
     * The button under root whose graphic or text carries this label; call on the FX thread.
     */
    public static ButtonBase buttonLabelled(Node root, String label) {
        java.util.List<Node> buttons = new java.util.ArrayList<>(root.lookupAll(".button"));
        buttons.addAll(root.lookupAll(".toggle-button"));
        for (Node node : buttons) {
            ButtonBase button = (ButtonBase) node;
            boolean inGraphic = button.getGraphic() != null && button.getGraphic().lookupAll("Text").stream()
                    .anyMatch(t -> label.equals(((Text) t).getText()));
            if (inGraphic || label.equals(button.getText())) {
                return button;
            }
        }
        throw new AssertionError("no button labelled " + label);
    }

    /**
     * The newest file in the folder whose name starts with prefix, once one is there.
     */
    public static java.io.File newestFile(java.io.File folder, String prefix) throws InterruptedException {
        waitUntil("a file " + prefix + "* in " + folder, 10000, () -> {
            java.io.File[] files = folder.listFiles((d, n) -> n.startsWith(prefix));
            return files != null && files.length > 0;
        });
        java.io.File newest = null;
        for (java.io.File f : folder.listFiles((d, n) -> n.startsWith(prefix))) {
            if (newest == null || f.lastModified() >= newest.lastModified()) {
                newest = f;
            }
        }
        return newest;
    }

    /**
     * Releases the primary button over the node, as at the end of a click; call on the FX thread.
     */
    public static void release(Node node) {
        Event.fireEvent(node, new MouseEvent(MouseEvent.MOUSE_RELEASED, 1, 1, 1, 1, MouseButton.PRIMARY, 1,
                false, false, false, false, false, false, false, false, false, true, null));
    }

    /**
     * The items of the open context menu; call on the FX thread.
     */
    public static java.util.List<String> openMenuItems() {
        return openMenu().getItems().stream().map(javafx.scene.control.MenuItem::getText).toList();
    }

    /**
     * Chooses an item of the open context menu; call on the FX thread.
     */
    public static void chooseMenuItem(String text) {
        openMenu().getItems().stream().filter(i -> text.equals(i.getText())).findFirst().orElseThrow().fire();
    }

    private static javafx.scene.control.ContextMenu openMenu() {
        return (javafx.scene.control.ContextMenu) Window.getWindows().stream()
                .filter(w -> w instanceof javafx.scene.control.ContextMenu && w.isShowing()).findFirst().orElseThrow();
    }

    /**
     * Presses a key on the node as a user would with the window focused; call on the FX thread.
     */
    public static void pressKey(Node node, KeyCode code, boolean control, boolean shift) {
        Event.fireEvent(node, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, shift, control, false, false));
    }

    /**
     * Drags the primary button across the node from the first point to the last; call on the FX
     * thread.
     */
    public static void drag(Node node, double... points) {
        for (int i = 0; i < points.length; i += 2) {
            var type = i == 0 ? MouseEvent.MOUSE_PRESSED
                    : i == points.length - 2 ? MouseEvent.MOUSE_RELEASED : MouseEvent.MOUSE_DRAGGED;
            Event.fireEvent(node, new MouseEvent(type, points[i], points[i + 1], points[i], points[i + 1],
                    MouseButton.PRIMARY, 1, false, false, false, false, type != MouseEvent.MOUSE_RELEASED,
                    false, false, false, false, true, null));
        }
    }

    /**
     * Closes every open alert.
     */
    public static void closeAlerts() throws Exception {
        onFx(() -> {
            for (Window window : Window.getWindows().toArray(new Window[0])) {
                if (window.getScene() != null && window.getScene().getRoot() instanceof DialogPane) {
                    ((Stage) window).close();
                }
            }
            return null;
        });
    }
}
