/*
 * Builds a hidden zoom panel that is overlaid on the given root StackPane. The panel holds a
 * multiplier label above a row with a minus button, a 1.0–3.0 slider and a plus button. Slider
 * releases, settled slider changes, the two buttons and setZoomLevel each round or clamp the value
 * and push it to the controller's camera model. The slider is the displayed zoom state, and
 * getZoomLevel reads it back. Visibility is tracked by a flag so that toggle can switch between a
 * 300 ms fade-in and an instant fade-out.
 */
package lljh.view;

import java.math.BigDecimal;
import java.math.RoundingMode;

import javafx.animation.FadeTransition;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Slider;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.util.Duration;

import lljh.controller.CameraController;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ZoomView extends MyCommonView {
    private static final Logger logger = LogManager.getLogger(ZoomView.class);
    private HBox buttonContainer;
    private VBox sliderContainer;
    /**
     * Logical visibility, updated as soon as show or hide is called rather than when the fade
     * ends, so toggle never waits on an animation.
     */
    private boolean isVisible = false;
    private CameraController controller;
    private Button zoomOutBtn;
    private Slider zoomSlider;
    private Button zoomInBtn;
    private Text zoomLevelText;

    // 缩放范围常量
    private static final double MIN_ZOOM = 1.0;
    private static final double MAX_ZOOM = 3.0;
    private static final double DEFAULT_ZOOM = 1.0;  // 默认缩放倍数

    /**
     * Toolbar button whose graphic setToolIcon replaces; it may be null, and then setToolIcon does
     * nothing.
     */
    private Button zoomBtn;  // 缩放按钮的引用

    /**
     * Builds the panel, adds it to rootContainer hidden, and registers itself with the controller.
     */
    public ZoomView(CameraController controller, StackPane rootContainer, Button zoomBtn) {
        this.controller = controller;
        this.zoomBtn = zoomBtn;
        initializeUI(rootContainer);
    }

    private void initializeUI(StackPane rootContainer) {
        controller.setZoomView(this);

        // 创建垂直容器来放置缩放倍数文本和按钮区域
        sliderContainer = new VBox(10);
        sliderContainer.setAlignment(Pos.CENTER);
        // 设置容器属性
        sliderContainer.setPickOnBounds(false);  // 只有子节点可以交互

        sliderContainer.setStyle("-fx-background-color: rgba(80, 80, 80, 0.7); " +
                "-fx-padding: 15; " +
                "-fx-background-radius: 10;");
        // The first show fades from this 0.6 up to 1.0.
        sliderContainer.setOpacity(0.6);
        // 设置容器大小
        sliderContainer.setPrefSize(480, 160);
        sliderContainer.setMaxSize(480, 160);
        sliderContainer.setMinSize(480, 160);

        // 创建缩放倍数显示文本
        zoomLevelText = new Text(DEFAULT_ZOOM + " x");
        zoomLevelText.setFill(Color.WHITE);
        zoomLevelText.setFont(Font.font("System", FontWeight.BOLD, 16));

        // 创建水平容器放置按钮和滑块
        buttonContainer = new HBox(15);
        buttonContainer.setAlignment(Pos.CENTER);

        // 使用图标创建缩小按钮
        zoomOutBtn = createZoomButton("-", "minus_circle", 30, 30);
        zoomOutBtn.setOnAction(e -> zoomOut());
        // A negative top margin shifts the button 24 px upward from its centred spot in the row.
        HBox.setMargin(zoomOutBtn, new Insets(-24, 0, 0, 0));

        zoomSlider = createZoomSlider();

        zoomInBtn = createZoomButton("+", "plus_square", 30, 30);
        zoomInBtn.setOnAction(e -> zoomIn());
        HBox.setMargin(zoomInBtn, new Insets(-24, 0, 0, 0));

        // 将控件添加到按钮容器
        buttonContainer.getChildren().addAll(
                zoomOutBtn,
                zoomSlider,
                zoomInBtn
        );

        // 将数字显示和按钮容器添加到滑块容器
        sliderContainer.getChildren().addAll(
                zoomLevelText,
                buttonContainer
        );

        // 添加到根容器
        rootContainer.getChildren().add(sliderContainer);
        sliderContainer.setVisible(false);
        isVisible = false;
    }

    /**
     * Returns a 40×40 button showing the classpath icon /images/<iconName>.png scaled to
     * width×height, or the text label if loading throws.
     */
    private Button createZoomButton(String text, String iconName, int width, int height) {
        Button button = new Button();
        button.setStyle(
                "-fx-background-color: rgba(255, 255, 255, 0.1); " +
                        "-fx-border-color: #999999; " +
                        "-fx-border-width: 1; " +
                        "-fx-border-radius: 5; " +
                        "-fx-text-fill: white;"
        );
        button.setPrefSize(40, 40);

        // A missing resource gives a null stream, and the Image constructor rejects it with an
        // exception, so the catch also covers absent icons.
        try {
            // 创建图标
            ImageView icon = new ImageView(new Image(
                    getClass().getResourceAsStream("/images/" + iconName + ".png")
            ));
            icon.setFitWidth(width);
            icon.setFitHeight(height);
            button.setGraphic(icon);
        } catch (Exception e) {
            // 如果图标加载失败，使用文字
            button.setText(text);
            System.err.println("无法加载图标: " + e.getMessage());
        }

        // 鼠标悬停效果
        button.setOnMouseEntered(e -> {
            button.setStyle(
                    "-fx-background-color: rgba(250,250,250,0.2); " +
                            "-fx-border-color: #999999; " +
                            "-fx-border-width: 1; " +
                            "-fx-border-radius: 5; " +
                            "-fx-text-fill: white;"
            );
        });
        button.setOnMouseExited(e -> {
            button.setStyle(
                    "-fx-background-color: rgba(255, 255, 255, 0.1); " +
                            "-fx-border-color: #999999; " +
                            "-fx-border-width: 1; " +
                            "-fx-border-radius: 5; " +
                            "-fx-text-fill: white;"
            );
        });

        return button;
    }

    private Slider createZoomSlider() {
        Slider slider = new Slider(MIN_ZOOM, MAX_ZOOM, DEFAULT_ZOOM);
        slider.setPrefWidth(300);
        slider.setShowTickLabels(true);     // 显示刻度标签
        slider.setShowTickMarks(true);      // 显示刻度线
        slider.setMajorTickUnit(1.0);       // 主刻度单位
        // Four minor ticks per unit of 1.0 put a tick every 0.2.
        slider.setMinorTickCount(4);        // 次刻度数量
        slider.setSnapToTicks(false);       // 允许在两个刻度之间拖动，这样滑块不会吸附到刻度

        // 添加值变化监听器
        slider.valueProperty().addListener((obs, oldVal, newVal) -> {
            logger.info("Slider value oldValue: " + oldVal + "   Slider value newValue: " + newVal
                    + "  slider.isValueChanging()=" + slider.isValueChanging());
            // While the thumb is dragged, isValueChanging is true and nothing is applied; the
            // mouse-released handler applies the final value.
            if (!slider.isValueChanging()) {  // 只在最终值确定时触发
                // Rounds half-up to one decimal from the exact binary value, so 2.04 becomes 2.0
                // and 1.25 becomes 1.3.
                double zoomValue = new BigDecimal(newVal.doubleValue())
                        .setScale(1, RoundingMode.HALF_UP)
                        .doubleValue();

                // 如果值接近1.0且不完全等于1.0，将其设置为1.0
                if (Math.abs(zoomValue - 1.0) < 0.001 && Math.abs(newVal.doubleValue() - 1.0) >= 0.001) {
                    slider.setValue(1.0);  // 这会再次触发本监听器
                    return;  // 避免重复处理
                }

                updateZoomLevelText(zoomValue);

                // 实际应用缩放效果
                if (controller != null) {
                    controller.getCameraModel().setZoomLevel(zoomValue);
                }
            }
        });

        // Applies the rounded slider value on release, which covers drags that the listener
        // skipped because the value was still changing.
        slider.setOnMouseReleased(event -> {
            double zoomValue = new BigDecimal(slider.getValue())
                    .setScale(1, RoundingMode.HALF_UP)
                    .doubleValue();
            updateZoomLevelText(zoomValue);
            if (controller != null) {
                controller.getCameraModel().setZoomLevel(zoomValue);
            }
        });

        return slider;
    }

    // 更新显示文本
    private void updateZoomLevelText(double zoomValue) {
        zoomLevelText.setText(zoomValue + " x");
    }

    // 处理减小缩放
    private void zoomOut() {
        // Steps down by 0.1 and floors at MIN_ZOOM. From 1.05 this gives max(1.0, 0.95) = 1.0.
        double current = zoomSlider.getValue();
        double newValue = new BigDecimal(Math.max(MIN_ZOOM, current - 0.1))
                .setScale(1, RoundingMode.HALF_UP)
                .doubleValue();
        // If this changes the slider value, the listener also applies it, because no drag is
        // active.
        zoomSlider.setValue(newValue);

        // 应用缩放
        if (controller != null) {
            controller.getCameraModel().setZoomLevel(newValue);
        }
    }

    // 处理增加缩放
    private void zoomIn() {
        // Steps up by 0.1 and caps at MAX_ZOOM. From 2.95 this gives min(3.0, 3.05) = 3.0.
        double current = zoomSlider.getValue();
        double newValue = new BigDecimal(Math.min(MAX_ZOOM, current + 0.1))
                .setScale(1, RoundingMode.HALF_UP)
                .doubleValue();
        zoomSlider.setValue(newValue);

        // 应用缩放
        if (controller != null) {
            controller.getCameraModel().setZoomLevel(newValue);
        }
    }

    // 显示/隐藏方法
    public void show() {
        // The panel is made visible before the fade so that, after a hide has left its opacity at
        // 0, it fades in from 0 to 1.0.
        sliderContainer.setVisible(true);
        // 添加淡入效果
        FadeTransition fadeIn = new FadeTransition(Duration.millis(300), sliderContainer);
        fadeIn.setToValue(1.0);
        fadeIn.play();
        isVisible = true;
    }

    public void hide() {
        // 添加淡出效果
        FadeTransition fadeOut = new FadeTransition(Duration.millis(0), sliderContainer);
        fadeOut.setToValue(0.0);
        fadeOut.setOnFinished(e -> sliderContainer.setVisible(false));
        fadeOut.play();
        isVisible = false;
    }

    public void toggle() {
        if (isVisible) {
            hide();
        } else {
            show();
        }
    }

    // 设置按钮图标
    public void setToolIcon(String iconName) {
        if (zoomBtn != null) {
            // 可以在这里设置选中状态的图标
            // Loaded by its classpath path, so the image opens and closes its own stream.
            ImageView icon = new ImageView(new Image("/images/" + iconName + ".png"));
            icon.setFitWidth(LeftToolBarView.LEFT_TOOLBAR_ICON_WIDTH);
            icon.setFitHeight(LeftToolBarView.LEFT_TOOLBAR_ICON_HEIGHT);
            zoomBtn.setGraphic(icon);
        }
    }

    /**
     * Clears the model's zoom cache, then clamps to 1.0–3.0 (5.0 becomes 3.0, 0.5 becomes 1.0)
     * before updating the model and the slider.
     */
    public void setZoomLevel(double zoomLevel) {
        controller.getCameraModel().getZoomCache().clear();
        zoomLevel = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoomLevel));
        controller.getCameraModel().setZoomLevel(zoomLevel);
        // When this changes the slider value, the listener stores the one-decimal rounding in the
        // model, so 2.37 ends as 2.4 there while the slider keeps 2.37.
        zoomSlider.setValue(zoomLevel);
    }

    public double getZoomLevel() {
        // Returns the raw slider value, which may carry more than one decimal.
        return zoomSlider.getValue();
    }

    public boolean isVisible() {
        return isVisible;
    }

}
