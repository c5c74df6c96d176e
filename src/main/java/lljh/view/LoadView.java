/*
 * Builds a dimmed full-window overlay with a centred spinner and toggles its visibility from any
 * thread. createLoadingOverlay must run first, because show and hide act on the pane it stores.
 */
package lljh.view;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.StackPane;

/**
 * 加载视图
 * 覆盖整个窗口的半透明遮罩，中间显示进度指示器，可在任意线程中显示或隐藏
 */
public class LoadView {
    private StackPane loadingOverlay;

    /**
     * 创建加载遮罩层，初始为隐藏状态
     */
    public StackPane createLoadingOverlay() {
        ProgressIndicator progressIndicator = new ProgressIndicator();
        progressIndicator.setMaxSize(80, 80);

        loadingOverlay = new StackPane(progressIndicator);
        loadingOverlay.setAlignment(Pos.CENTER);
        loadingOverlay.setStyle("-fx-background-color: rgba(0, 0, 0, 0.4);");
        // An unbounded maximum size lets a parent StackPane stretch the overlay over the whole
        // window.
        loadingOverlay.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        loadingOverlay.setVisible(false);
        return loadingOverlay;
    }

    public StackPane getLoadingOverlay() {
        return loadingOverlay;
    }

    /**
     * 显示加载遮罩
     */
    public void showLoadingOverlay() {
        runOnFxThread(() -> loadingOverlay.setVisible(true));
    }

    /**
     * 隐藏加载遮罩
     */
    public void hideLoadingOverlay() {
        runOnFxThread(() -> loadingOverlay.setVisible(false));
    }

    private void runOnFxThread(Runnable action) {
        if (Platform.isFxApplicationThread()) {
            action.run();
        } else {
            // Off the FX thread the change is only queued, so the overlay appears or hides some
            // time after this returns.
            Platform.runLater(action);
        }
    }
}
