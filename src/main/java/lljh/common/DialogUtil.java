/*
 * Shows JavaFX error and information alerts from any thread. The public methods take a default
 * title from the resource bundle when none is given, and the error variants also log the text. All
 * of them hand off to one private method that moves itself onto the FX thread before it builds the
 * alert.
 */
package lljh.common;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.stage.Window;

import lljh.model.ResourceModel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 对话框工具类
 * 可在任意线程调用，对话框总是在 JavaFX 线程中显示
 */
public class DialogUtil {
    private static final Logger logger = LogManager.getLogger(DialogUtil.class);

    /**
     * 显示错误对话框（标题取自资源包）
     */
    public static void showErrorDialog(String content) {
        showErrorDialog(null, null, content, null);
    }

    /**
     * 显示带标题的错误对话框（标题取自资源包）
     */
    public static void showError(String header, String content) {
        showErrorDialog(null, header, content, null);
    }

    /**
     * 显示错误对话框
     *
     * @param title 标题，为 null 时使用资源包中的标题
     * @param header 头部文字，可为 null
     * @param content 内容
     * @param owner 所属窗口，可为 null
     */
    public static void showErrorDialog(String title, String header, String content, Window owner) {
        // Logged on the caller's thread at once, before the alert is queued; a null header logs as
        // an empty string.
        logger.error("{} {}", header == null ? "" : header, content);
        showAlert(Alert.AlertType.ERROR, title != null ? title : ResourceModel.getResourceString("dialog.error"),
                header, content, owner);
    }

    /**
     * 显示信息对话框
     */
    public static void showInfoDialog(String title, String header, String content, Window owner) {
        showAlert(Alert.AlertType.INFORMATION, title != null ? title : ResourceModel.getResourceString("dialog.information"),
                header, content, owner);
    }

    private static void showAlert(Alert.AlertType type, String title, String header, String content, Window owner) {
        if (!Platform.isFxApplicationThread()) {
            // Re-posts the same call to the FX thread and returns at once, so a caller off that
            // thread never waits for the dialog to close.
            Platform.runLater(() -> showAlert(type, title, header, content, owner));
            return;
        }
        Alert alert = new Alert(type);
        if (owner != null) {
            alert.initOwner(owner);
        }
        alert.setTitle(title);
        alert.setHeaderText(header);
        alert.setContentText(content);
        try {
            // Blocks in a nested event loop until the user closes the alert.
            alert.showAndWait();
        } catch (IllegalStateException e) {
            // 动画或布局处理中不能阻塞等待，改为非阻塞显示
            alert.show();
        }
    }
}
