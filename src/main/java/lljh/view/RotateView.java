/*
 * Builds a hidden row of three mutually exclusive toggle buttons in the given root StackPane that
 * drive the camera model's flip mode. Horizontal sets 1, vertical 2 and both 3, and deselecting a
 * button writes 0. Each button's selection listener both restyles the button and writes the model
 * property, so selections from clicks and from setRotation reach the camera the same way. show,
 * hide and toggle fade the row in over 300 ms and out instantly.
 */
package lljh.view;

import javafx.animation.FadeTransition;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.util.Duration;

import lljh.controller.CameraController;
import lljh.model.ResourceModel;

public class RotateView extends MyCommonView{
    private ToggleGroup toggleGroup;
    private ToggleButton flipHorizontalBtn;
    private ToggleButton flipVerticalBtn;
    private ToggleButton flipBothBtn;
    private HBox buttonContainer;
    /**
     * Set at once by show and hide, while the node's visible flag only turns false when the hide
     * fade finishes.
     */
    private boolean isVisible = false;
    
    private CameraController controller;
    /**
     * Toolbar button whose graphic setToolIcon replaces; when null, setToolIcon does nothing.
     */
    Button rotateBtn;

    /**
     * Buttons are built and attached hidden, and none is selected, so no flip mode is written
     * until a selection happens.
     */
    public RotateView(CameraController controller, StackPane rootContainer, Button rotateBtn) {
        this.controller = controller;
        this.rotateBtn = rotateBtn;
        initializeUI(rootContainer);
    }
    
    private void initializeUI(StackPane rootContainer) {
        buttonContainer = new HBox(20);
        buttonContainer.setAlignment(Pos.CENTER);
        buttonContainer.setPickOnBounds(false); // 允许容器本身不阻挡底层交互
        
        // 创建切换组
        toggleGroup = new ToggleGroup();
        
        // 创建切换按钮
        flipHorizontalBtn = createRotationButton(ResourceModel.getResourceString("flip.mode.horizontal"), "line_arrowtriangle_2_inward", 1);
        flipVerticalBtn = createRotationButton(ResourceModel.getResourceString("flip.mode.vertical"), "line_arrowtriangle_1_inward", 2);
        flipBothBtn = createRotationButton(ResourceModel.getResourceString("flip.mode.both"), "crop_rotate", 3);
        
        // 将按钮添加到容器
        buttonContainer.getChildren().addAll(flipHorizontalBtn, flipVerticalBtn, flipBothBtn);

        // 将按钮容器添加到根容器
        rootContainer.getChildren().addAll(buttonContainer);
        
        // 初始设置为不可见
        buttonContainer.setVisible(false);
        isVisible = false;
    }
    
    /**
     * Builds one 120x80 button with a 40x40 icon over its label, joined to the shared toggle
     * group. Its listener writes flipMode when selected and 0 when deselected, including when the
     * selected button is clicked again.
     */
    private ToggleButton createRotationButton(String text, String iconName, final int flipMode) {
        ToggleButton button = new ToggleButton();

        // 添加到ToggleGroup确保互斥选择
        button.setToggleGroup(toggleGroup);

        // 设置用户数据为翻转模式
        button.setUserData(flipMode);

        // 设置按钮样式
        button.setStyle("-fx-background-color: rgba(0, 0, 0, 0.7); -fx-border-radius: 5;");
        button.setPrefSize(120, 80);
        button.setOpacity(0.6);

        try {
            // 添加图标
            ImageView icon = new ImageView(new Image(getClass().getResourceAsStream("/images/" + iconName + ".png")));
            icon.setFitWidth(40);
            icon.setFitHeight(40);

            // 创建文本标签
            Text label = new Text(text);
            label.setFill(Color.WHITE);
            label.setFont(Font.font("System", FontWeight.NORMAL, 16));

            // 使用StackPane将图标和文字垂直排列
            StackPane content = new StackPane(icon, label);
            // The 25-pixel bottom margin lifts the icon above the label pinned to the bottom edge,
            // stacking icon over text.
            StackPane.setMargin(icon, new Insets(0, 0, 25, 0));
            StackPane.setAlignment(label, Pos.BOTTOM_CENTER);
            StackPane.setMargin(label, new Insets(0, 0, 0, 0));

            button.setGraphic(content);
        } catch (Exception e) {
            // 如果无法加载图标，则只显示文字
            button.setText(text);
            System.err.println("\u65e0\u6cd5\u52a0\u8f7d\u65cb\u8f6c\u56fe\u6807: " + e.getMessage());
        }

        // 设置选中状态监听器
        button.selectedProperty().addListener((obs, wasSelected, isSelected) -> {
            // The model write happens inside the listener, so any selection change, whether from a
            // click or from toggleGroup.selectToggle, updates the camera's flip mode.
            if (isSelected) {
                button.setStyle("-fx-background-color: rgba(52, 152, 219, 0.3); -fx-border-color: #3498db; -fx-border-width: 1; -fx-border-radius: 5;");
                // 应用翻转模式
                controller.getCameraModel().flipModeProperty().set(flipMode);
            } else {
                button.setStyle("-fx-background-color: rgba(0, 0, 0, 0.7);  -fx-border-radius: 5;");
                // 恢复原始状态
                controller.getCameraModel().flipModeProperty().set(0);
            }
        });

        return button;
    }
    
    /**
     * 显示旋转按钮
     */
    public void show() {
        // Visibility is switched on before the fade starts. With no start value the fade runs from
        // the current opacity, which is 0 after a hide.
        buttonContainer.setVisible(true);
        FadeTransition fadeIn = new FadeTransition(Duration.millis(300), buttonContainer);
        fadeIn.setToValue(1.0);
        fadeIn.play();
        isVisible = true;
    }
    
    /**
     * 隐藏旋转按钮
     */
    public void hide() {
        // A zero-length fade sets opacity to 0 and hides the node in its finish handler, so the
        // next show fades up from 0.
        FadeTransition fadeOut = new FadeTransition(Duration.millis(0), buttonContainer);
        fadeOut.setToValue(0.0);
        fadeOut.setOnFinished(event -> buttonContainer.setVisible(false));
        fadeOut.play();
        isVisible = false;
    }
    
    /**
     * 切换旋转按钮的显示状态
     */
    public void toggle() {
        // Decides from the node's visible flag rather than from the isVisible field.
        if (buttonContainer.isVisible()) {
            hide();
        } else {
            show();
        }
    }

    /**
     * 设置工具栏图标
     *
     * @param iconName 图标名称
     */
    public void setToolIcon(String iconName) {
        if (rotateBtn != null) {
            // No catch here, so a failure to load the image propagates to the caller.
            ImageView icon = new ImageView(new Image(getClass().getResourceAsStream("/images/" + iconName + ".png")));
            icon.setFitWidth(LeftToolBarView.LEFT_TOOLBAR_ICON_WIDTH);
            icon.setFitHeight(LeftToolBarView.LEFT_TOOLBAR_ICON_HEIGHT);
            rotateBtn.setGraphic(icon);
        }
    }
    /**
     * 设置旋转角度并更新UI
     * @param rotation 旋转角度
     */
    public void setRotation(int rotation) {
        // 根据旋转角度选中对应的按钮
        switch (rotation) {
            // 0 selects the horizontal button, 90 vertical, and 180 both; any other value leaves
            // the selection unchanged. Selecting through the group fires that button's listener,
            // so the model's flip mode changes as well.
            case 0:
                toggleGroup.selectToggle(flipHorizontalBtn);
                break;
            case 90:
                toggleGroup.selectToggle(flipVerticalBtn);
                break;
            case 180:
                toggleGroup.selectToggle(flipBothBtn);
                break;
        }
    }
    
    /**
     * 检查旋转按钮是否可见
     */
    public boolean isVisible() {
        // Reports the field, which hide clears immediately even though the node stays visible
        // until its fade finishes.
        return isVisible;
    }
}
