package lljh;

import java.io.PrintStream;
import java.util.List;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Runs the program in a JVM of its own, for tests of what only a whole process shows (the
 * instance lock, the close button ending the process, a restart). It launches App as the program
 * does and reports on the real standard output: "UP" once the main window shows, "ALERT text" for
 * each alert it dismisses. Modes: stay (keep running), close (then press the close button),
 * settings (then print the settings dialog's values and exit).
 */
public final class AppProcess {
    private AppProcess() {
    }

    public static void main(String[] args) throws Exception {
        PrintStream out = System.out;   // App sends System.out to the log when the console is off
        String mode = args.length > 0 ? args[0] : "stay";
        Thread launcher = new Thread(() -> Application.launch(App.class));
        launcher.start();

        Stage main = null;
        while (main == null) {
            Thread.sleep(200);
            if (!launcher.isAlive()) {
                return;   // the program ended before its window showed
            }
            try {
                main = FxTestSupport.onFx(() -> {
                    for (Window w : List.copyOf(Window.getWindows())) {
                        if (w.isShowing() && w.getScene().getRoot() instanceof DialogPane pane) {
                            out.println("ALERT " + pane.getHeaderText() + " " + pane.getContentText());
                            out.flush();
                            ((Stage) w).close();
                        } else if (w.isShowing() && w.getScene().getRoot().lookup(".top-toolbar") != null) {
                            return (Stage) w;
                        }
                    }
                    return null;
                });
            } catch (IllegalStateException | java.util.concurrent.ExecutionException
                    | java.util.concurrent.TimeoutException notRunning) {
                // the toolkit is not up yet, or already gone
            }
        }
        out.println("UP " + main.getTitle());
        out.flush();
        Stage stage = main;
        HBox windowButtons = FxTestSupport.onFx(() -> (HBox) ((ToolBar) stage.getScene().getRoot().lookup(".top-toolbar")).getItems().get(2));
        if ("close".equals(mode)) {
            Thread.sleep(3000);
            Platform.runLater(() -> ((Button) windowButtons.getChildren().get(4)).fire());
        } else if ("settings".equals(mode)) {
            FxTestSupport.onFx(() -> {
                ((Button) windowButtons.getChildren().get(1)).fire();
                for (Window w : Window.getWindows()) {
                    for (Node n : w.getScene().getRoot().lookupAll(".combo-box")) {
                        out.println("COMBO " + ((ComboBox<?>) n).getValue());
                    }
                    for (Node n : w.getScene().getRoot().lookupAll(".text-field")) {
                        out.println("PATH " + ((TextField) n).getText());
                    }
                }
                return null;
            });
            out.flush();
            System.exit(0);
        }
    }
}
