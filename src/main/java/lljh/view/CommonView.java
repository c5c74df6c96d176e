/*
 * Builds image-only buttons from PNG files under /images on the classpath, looked up by the icon
 * name without its extension. The two-argument form delegates to the sized form at 36 by 36. The
 * sized form with a tip adds a hover highlight and a popup label; the form without a tip gives a
 * plain transparent icon button. Every form falls back to a text button showing the icon name when
 * the resource is missing or loading throws.
 */
package lljh.view;

import java.io.InputStream;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.stage.Popup;

/**
 * 公共的视图
 */
public class CommonView {

    /**
     * Default size, e.g. createIconButton("folder", tip) yields a 36 by 36 icon.
     */
    public Button createIconButton(String iconName, String tip){
        return createIconButton(iconName, tip, 36, 36);
    }

    /**
     * width and height are unboxed by setFitWidth and setFitHeight, so a null size throws inside
     * the try and ends in the text fallback.
     */
    public Button createIconButton(String iconName, String tip, Integer width, Integer height) {
        // 从Resources加载PNG图标（流在图片读完后关闭）
        try (InputStream iconStream = getClass().getResourceAsStream("/images/" + iconName + ".png")) {

            if (iconStream == null) {
                System.err.println("无法加载图标: " + iconName + ".svg");
                return new Button(iconName); // 回退到文字按钮
            }

            // 转换为图标视图
            ImageView iconView = new ImageView(new javafx.scene.image.Image(iconStream));
            iconView.setFitWidth(width);
            iconView.setFitHeight(height);


            // 创建按钮 - 移除默认样式
            Button button = new Button();
            button.setGraphic(iconView);
            button.setStyle("-fx-background-color: transparent; " ); // 透明按钮样式

            Label tooltipLabel = new Label(tip);
            tooltipLabel.setStyle("-fx-background-color: rgba(50,50,50,0.85); -fx-text-fill: white; -fx-padding: 5px; -fx-background-radius: 4px; -fx-font-size: 12px;");

            // 创建自定义提示框
            Popup popup = new Popup();
            popup.getContent().add(tooltipLabel);
            // Auto-hide also closes the popup when focus moves elsewhere, in addition to the
            // explicit hide on mouse exit.
            popup.setAutoHide(true);

            // 鼠标悬停事件
            button.setOnMouseEntered(e -> {
                // 按钮悬停样式
                button.setStyle("-fx-background-color: rgba(255,255,255,0.1);");

                // 计算提示框位置 (鼠标位置下方)
                double x = e.getScreenX();
                // Places the popup 10 pixels below the pointer in screen coordinates, e.g. a
                // pointer at (400, 300) shows it at (400, 310), so it does not sit under the
                // cursor.
                double y = e.getScreenY() + 10;

                // 显示提示框
                popup.show(button, x, y);
            });

            // 鼠标移出事件
            button.setOnMouseExited(e -> {
                // 恢复按钮原始样式
                button.setStyle("-fx-background-color: transparent;");

                // 隐藏提示框
                popup.hide();
            });

            return button;
        } catch (Exception e) {
            System.err.println("加载图标错误: " + e.getMessage());
            return new Button(iconName);
        }
    }

    /**
     * Same loading and fallback as the tip variant, but with no popup and no hover style change,
     * so the button stays transparent.
     */
    public Button createIconButton(String iconName, Integer width, Integer height) {
        // 从Resources加载PNG图标（流在图片读完后关闭）
        try (InputStream iconStream = getClass().getResourceAsStream("/images/" + iconName + ".png")) {

            if (iconStream == null) {
                System.err.println("无法加载图标: " + iconName + ".svg");
                return new Button(iconName); // 回退到文字按钮
            }

            // 转换为图标视图
            ImageView iconView = new ImageView(new javafx.scene.image.Image(iconStream));
            // 按传入的尺寸设置图标大小
            iconView.setFitWidth(width);
            iconView.setFitHeight(height);

            // 创建按钮 - 移除默认样式
            Button button = new Button();
            button.setGraphic(iconView);
            button.setStyle("-fx-background-color: transparent; " ); // 透明按钮样式

            return button;
        } catch (Exception e) {
            System.err.println("加载图标错误: " + e.getMessage());
            return new Button(iconName);
        }
    }
}
