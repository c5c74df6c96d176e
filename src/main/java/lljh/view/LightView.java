/*
 * Shows a row of four toggle buttons over the root container for picking a light level, from off
 * to level three. The row is added to the container once at construction and starts hidden; show
 * fades it in, hide removes it, and toggle picks between them from the container's current
 * visibility. The buttons share one ToggleGroup, so at most one is selected, and a selection
 * listener swaps each button between a blue highlight and the dark default. setToolIcon replaces
 * the graphic of the toolbar button that opens this panel.
 */
package lljh.view;

import javafx.animation.FadeTransition;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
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

/**
 * 光照的视图
 */
public class LightView extends MyCommonView {
    private ToggleGroup toggleGroup;
    private ToggleButton light1Btn;
    private ToggleButton light2Btn;
    private ToggleButton light3Btn;
    private ToggleButton light4Btn;
    private HBox buttonContainer;
    /**
     * Set at once by show and hide, so it reflects the last request even while the container's own
     * visibility is still being updated by the fade.
     */
    private boolean isVisible = false;
    private CameraController controller;
    Button lightBtn;

    public LightView(CameraController controller, StackPane rootContainer, Button lightBtn) {
        this.controller = controller;
        this.lightBtn = lightBtn;
        initializeUI(rootContainer);
    }

    /**
     * Runs once per instance; the row is appended to rootContainer's children, so a second call
     * would add a second row.
     */
    private void initializeUI(StackPane rootContainer) {
        // 初始化按钮容器
        buttonContainer = new HBox(20);
        buttonContainer.setAlignment(Pos.CENTER);
        // Lets clicks on the empty space around the buttons reach the nodes beneath in the
        // StackPane.
        buttonContainer.setPickOnBounds(false);

        // 创建切换组
        toggleGroup = new ToggleGroup();

        // 创建光照档位按钮
        light1Btn = createRotationButton(ResourceModel.getResourceString("light.close"), "power", 0, 40, 40);
        // The "circle" icon is drawn at 25 by 25 while the other three use 40 by 40.
        light2Btn = createRotationButton(ResourceModel.getResourceString("light.level1"), "circle", 1, 25, 25);
        light3Btn = createRotationButton(ResourceModel.getResourceString("light.level2"), "sun_min", 2, 40, 40);
        light4Btn = createRotationButton(ResourceModel.getResourceString("light.level3"), "sun_max", 3, 40, 40);

        buttonContainer.getChildren().addAll(light1Btn, light2Btn, light3Btn, light4Btn);

        // 添加到根容器
        rootContainer.getChildren().addAll(buttonContainer);

        // 初始隐藏
        buttonContainer.setVisible(false);
        isVisible = false;
    }

    /**
     * Builds one level button; rotation is stored as user data, 0 for off through 3 for level
     * three. If loading the icon throws, the button shows the text alone.
     */
    private ToggleButton createRotationButton(String text, String iconName, int rotation, int width, int height) {
        ToggleButton button = new ToggleButton();
        button.setToggleGroup(toggleGroup);
        button.setUserData(rotation);
        button.setStyle("-fx-background-color: rgba(0, 0, 0, 0.7);" +
                "-fx-border-radius: 5;");

        // 设置按钮大小
        button.setPrefSize(120, 80);
        // 添加透明度设置
        button.setOpacity(0.6); // 设置60%的不透明度

        try {
            // 从Resources加载PNG图标
            ImageView icon = new ImageView(
                    new javafx.scene.image.Image(
                            getClass().getResourceAsStream("/images/" + iconName + ".png")
                    )
            );
            icon.setFitWidth(width);
            icon.setFitHeight(height);

            // 创建文本标签
            Text label = new Text(text);
            label.setFill(Color.WHITE);
            label.setFont(Font.font("System", FontWeight.NORMAL, 16));

            // 创建叠放布局，图标与标签叠在一起
            StackPane content = new StackPane(icon, label);
            // The 25-pixel bottom margin keeps the icon clear of the label drawn at the bottom.
            StackPane.setMargin(icon, new Insets(0, 0, 25, 0)); // 图标上移，为底部标签留出空间

            // 设置标签在底部
            StackPane.setAlignment(label, Pos.BOTTOM_CENTER);
            StackPane.setMargin(label, new Insets(0, 0, 0, 0));

            button.setGraphic(content);
        } catch (Exception e) {
            // 如果图标加载失败，仅显示文本
            button.setText(text);
            System.err.println("无法加载旋转图标: " + e.getMessage());
        }

        // 添加选中状态样式
        button.selectedProperty().addListener((obs, wasSelected, isSelected) -> {
            if (isSelected) {
                button.setStyle("-fx-background-color: rgba(52, 152, 219, 0.3); " +
                        "-fx-border-color: #3498db; " +
                        "-fx-border-width: 1; " +
                        "-fx-border-radius: 5;");
            } else {
                button.setStyle("-fx-background-color: rgba(0, 0, 0, 0.7);" +
                        "-fx-border-radius: 5;");
            }
        });

        return button;
    }

    @Override
    public void show() {
        buttonContainer.setVisible(true);
        // The fade starts from the current opacity, which is 0 after a hide, so later shows fade
        // in over 300 ms while the first show starts already at full opacity.
        FadeTransition fadeIn = new FadeTransition(Duration.millis(300), buttonContainer);
        fadeIn.setToValue(1.0);
        fadeIn.play();
        isVisible = true;
    }

    @Override
    public void hide() {
        FadeTransition fadeOut = new FadeTransition(Duration.millis(0), buttonContainer);
        fadeOut.setToValue(0);
        // With a zero duration the fade is immediate, and the container is made invisible only in
        // the finished handler, once opacity has reached 0.
        fadeOut.setOnFinished(e -> buttonContainer.setVisible(false));
        fadeOut.play();
        isVisible = false;
    }

    @Override
    public void toggle() {
        // Decides from the container's visibility rather than from the isVisible flag.
        if (buttonContainer.isVisible()) {
            hide();
        } else {
            show();
        }
    }

    /**
     * Loads the named PNG at the toolbar icon size and sets it as the toolbar button graphic;
     * skipped when no button was given.
     */
    @Override
    public void setToolIcon(String iconName) {
        if(lightBtn != null){
            ImageView icon = new ImageView(
                    new javafx.scene.image.Image(
                            getClass().getResourceAsStream("/images/" + iconName + ".png")
                    )
            );
            icon.setFitWidth(LeftToolBarView.LEFT_TOOLBAR_ICON_WIDTH);
            icon.setFitHeight(LeftToolBarView.LEFT_TOOLBAR_ICON_HEIGHT);

            lightBtn.setGraphic(icon);
        }
    }

    // 设置当前光照档位
    public void setRotation(int rotation) {
        // Maps level numbers 1 to 4 onto the four buttons in order, e.g. 1 selects the off button
        // and 3 the light.level2 button; any other value leaves the selection unchanged.
        switch (rotation) {
            case 1:
                toggleGroup.selectToggle(light1Btn);
                break;
            case 2:
                toggleGroup.selectToggle(light2Btn);
                break;
            case 3:
                toggleGroup.selectToggle(light3Btn);
                break;
            case 4:
                toggleGroup.selectToggle(light4Btn);
                break;
        }
    }

    public boolean isVisible() {
        return isVisible;
    }
}
