/*
 * Builds a row of toggle buttons in the given root StackPane, one per camera resolution, and
 * switches the camera to the one the user picks. The list comes from the controller at
 * construction or on refresh. When that yields nothing or throws, three fixed entries are used
 * instead. Each rebuild clears and recreates the buttons and selects the one matching the
 * controller's current resolution. Picking another button shows a loading overlay and calls
 * setResolution on a new thread. Back on the FX thread it shows an error dialog and restores the
 * earlier selection if the switch failed or the camera is not running afterwards.
 */
package lljh.view;

import java.util.ArrayList;
import java.util.List;

import javafx.animation.FadeTransition;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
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

import lljh.common.DialogUtil;
import lljh.controller.CameraController;
import lljh.model.ResourceModel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ResolutionView extends MyCommonView{
    private static final Logger logger = LogManager.getLogger(ResolutionView.class);
    private ToggleGroup toggleGroup;
    private HBox buttonContainer;
    /**
     * Set at once by show and hide, while the node's own visible flag only turns false when the
     * hide fade finishes.
     */
    private boolean isVisible = false;
    /**
     * Position in resolutionList of the resolution treated as active. The selection listener
     * compares against it to ignore re-clicks and saves it as the rollback target before a switch.
     */
    private int currentResolutionIndex = 0;
    
    // 分辨率列表（从摄像头获取）
    private List<String> resolutionList = new ArrayList<>();
    
    private CameraController controller;
    /**
     * Toolbar button whose graphic setToolIcon replaces; when null, setToolIcon does nothing.
     */
    private Button resolutionBtn;
    
    /**
     * The controller must already answer getSupportedResolutions and getCurrentResolution, because
     * building the UI queries both immediately.
     */
    public ResolutionView(CameraController controller, StackPane rootContainer, Button resolutionBtn) {
        this.controller = controller;
        this.resolutionBtn = resolutionBtn;
        
        // 初始化UI组件
        initializeUI(rootContainer);
    }
    
    private void initializeUI(StackPane rootContainer) {
        // 创建水平按钮容器
        buttonContainer = new HBox(20);
        buttonContainer.setAlignment(Pos.CENTER);
        buttonContainer.setPickOnBounds(false); // 允许容器本身不阻挡底层交互
        
        // 创建切换组
        toggleGroup = new ToggleGroup();

        // 将按钮容器添加到根容器
        rootContainer.getChildren().addAll(buttonContainer);
        
        // 初始设置为不可见
        buttonContainer.setVisible(false);
        isVisible = false;
        
        // 从摄像头获取支持的分辨率列表
        loadSupportedResolutions();
    }
    
    /**
     * 从摄像头获取支持的分辨率列表
     */
    private void loadSupportedResolutions() {
        try {
            // 从控制器获取支持的分辨率列表
            List<String> supported = controller.getSupportedResolutions();
            
            // A null or empty answer is handled like a failure and replaced by the defaults, so
            // resolutionList holds at least one entry once loading completes.
            if (supported != null && !supported.isEmpty()) {
                // Cleared before adding so that a refresh replaces the list rather than appending
                // to it.
                resolutionList.clear();
                resolutionList.addAll(supported);
                logger.info("\u6210\u529f\u52a0\u8f7d " + resolutionList.size()
                        + " \u4e2a\u652f\u6301\u7684\u5206\u8fa8\u7387");
            } else {
                // 如果无法获取支持的分辨率，使用默认列表
                setDefaultResolutions();
            }
        } catch (Exception e) {
            logger.error("\u52a0\u8f7d\u652f\u6301\u7684\u5206\u8fa8\u7387\u5931\u8d25", e);
            // 出错时使用默认列表
            setDefaultResolutions();
        }
        
        // 更新分辨率按钮
        updateResolutionButtons();
    }
    
    /**
     * 设置默认分辨率列表
     */
    private void setDefaultResolutions() {
        resolutionList.clear();

        // Entries use the WIDTH*HEIGHT form that getIconNameByResolution parses and that is passed
        // unchanged to controller.setResolution.
        resolutionList.add("1920*1080");
        resolutionList.add("1280*720");
        resolutionList.add("640*480");

        logger.info("\u4f7f\u7528\u9ed8\u8ba4\u5206\u8fa8\u7387\u5217\u8868");
    }
    
    /**
     * 更新分辨率按钮
     */
    public void updateResolutionButtons() {
        // 清除现有按钮（也从ToggleGroup中移除）
        toggleGroup.getToggles().clear();
        // Clearing the group's toggles as well as the container keeps discarded buttons out of
        // mutual exclusion with the new ones.
        buttonContainer.getChildren().clear();
        
        // 检查分辨率列表是否为空
        if (resolutionList == null || resolutionList.isEmpty()) {
            logger.warn("\u6ca1\u6709\u53ef\u7528\u7684\u5206\u8fa8\u7387\u5217\u8868");
            return;
        }
        
        // 获取当前分辨率
        String current = controller.getCurrentResolution();
        // Starts at the first entry, so a null current resolution, or one not in the list, leaves
        // the first button selected; for example "1280*720" against the defaults gives index 1.
        currentResolutionIndex = 0;
        
        // 确定当前分辨率索引
        if (current != null) {
            for (int i = 0; i < resolutionList.size(); i++) {
                if (current.equals(resolutionList.get(i))) {
                    currentResolutionIndex = i;
                    break;
                }
            }
        }
        
        // 为每个分辨率创建按钮
        for (int i = 0; i < resolutionList.size(); i++) {
            String res = resolutionList.get(i);
            // The last two arguments size only the icon (40x40); the button itself is fixed at
            // 120x80.
            ToggleButton button = createResolutionButton(res, i,40,40);
            buttonContainer.getChildren().add(button);
        }
    }
    
    /**
     * 创建分辨率按钮
     */
    private ToggleButton createResolutionButton(String text, final int curIndex,int width,int height) {
        // The index is stored as user data so revertToPreviousResolution can match buttons to list
        // positions later.
        ToggleButton button = new ToggleButton();

        // 添加到ToggleGroup确保互斥选择
        button.setToggleGroup(toggleGroup);

        // 设置用户数据为索引
        button.setUserData(curIndex);

        // 设置按钮样式
        button.setStyle("-fx-background-color: rgba(0, 0, 0, 0.7);  -fx-border-radius: 5;");
        button.setPrefSize(120, 80);
        button.setOpacity(0.6);


        // 根据分辨率添加相应图标
        String iconName = getIconNameByResolution(text);
        try {
            // JavaFX resolves a scheme-less path like this against the classpath; if the resource
            // cannot be found the constructor throws, and the catch falls back to a text-only
            // button.
            ImageView icon = new ImageView(new Image("/images/" + iconName + ".png"));
            icon.setFitWidth(width);
            icon.setFitHeight(height);

            // 创建文本标签
            Text label = new Text(text);
            label.setFill(Color.WHITE);
            label.setFont(Font.font("System", FontWeight.NORMAL, 16));

            // 使用StackPane将图标和文字垂直排列
            StackPane content = new StackPane(icon, label);
            // The 25-pixel bottom margin lifts the icon above the label, which is pinned to the
            // bottom edge, giving an icon-over-text layout inside one StackPane.
            StackPane.setMargin(icon, new Insets(0, 0, 25, 0));
            StackPane.setAlignment(label, Pos.BOTTOM_CENTER);
            StackPane.setMargin(label, new Insets(0, 0, 0, 0));

            button.setGraphic(content);
        } catch (Exception e) {
            // 如果无法加载图标，则只显示文字
            button.setText(text);
            logger.error("\u65e0\u6cd5\u52a0\u8f7d\u89c6\u9891\u5206\u8fa8\u7387\u56fe\u6807: " + iconName, e);
        }
        
        // 如果是当前分辨率，设置为选中状态
        if (curIndex == currentResolutionIndex) {
            // Selected before the listener is attached, so this initial selection starts no
            // resolution change.
            button.setSelected(true);
            button.setStyle("-fx-background-color: rgba(52, 152, 219, 0.3); -fx-border-color: #3498db; -fx-border-width: 1; -fx-border-radius: 5;");
        }
        
        // 设置选中状态监听器
        button.selectedProperty().addListener((obs, wasSelected, isSelected) -> {
            // Only a selection can start a switch, and a selection of the already active index
            // returns early; that includes the reselection made by revertToPreviousResolution.
            if (isSelected) {
                // 如果点击的是当前已选中的分辨率，直接返回
                if (curIndex == currentResolutionIndex) {
                    return;
                }
                
                button.setStyle("-fx-background-color: rgba(52, 152, 219, 0.3); -fx-border-color: #3498db; -fx-border-width: 1; -fx-border-radius: 5;");
                
                // 显示加载动画
                controller.getCameraView().getLoadView().showLoadingOverlay();
                
                // 保存当前分辨率索引，用于失败时回退
                int previousIndex = currentResolutionIndex;
                
                // 异步设置分辨率
                new Thread(() -> {
                    // Runs off the FX thread so camera reconfiguration does not block the UI;
                    // previousIndex was captured beforehand because setResolution moves
                    // currentResolutionIndex on success.
                    boolean success = setResolution(curIndex);
                    
                    // 在JavaFX应用线程中更新UI
                    Platform.runLater(() -> {
                        // 隐藏加载动画
                        controller.getCameraView().getLoadView().hideLoadingOverlay();
                        
                        // Both conditions count as failure: even a true result rolls back to
                        // previousIndex if the camera is not running afterwards.
                        logger.info("\u5206\u8fa8\u7387\u5207\u6362\u7ed3\u679c: "
                                + (success ? "\u6210\u529f" : "\u5931\u8d25") + ", isRunning: "
                                + controller.getCameraModel().isRunning());
                        
                        // 检查设置结果和摄像头状态
                        if (!success || !controller.getCameraModel().isRunning()) {
                            // 如果设置失败或摄像头打开失败
                            DialogUtil.showErrorDialog(ResourceModel.getResourceString("error.camera.resolution"));
                            
                            // 回退到之前的分辨率
                            revertToPreviousResolution(previousIndex);
                        }
                    });
                }).start();
            } else {
                // Deselection only restyles the button; the ToggleGroup deselects the old button
                // when another is picked.
                button.setStyle("-fx-background-color: rgba(0, 0, 0, 0.7); -fx-border-radius: 5;");
            }
        });
        
        return button;
    }
    
    /**
     * Only the number before the first '*' decides the icon: "1920*1080" gives 2k, "1280*720"
     * gives 1k_plus, "640*480" gives 1k. A null string, or a non-numeric or empty width such as
     * "*480", throws during parsing and also yields 1k.
     */
    private String getIconNameByResolution(String resolution) {
        try {
            // 解析分辨率字符串，例如 "1920*1080"
            String[] parts = resolution.split("\\*");
            int width = Integer.parseInt(parts[0].trim());
            
            // 根据分辨率宽度确定图标名称
            if (width >= 3840) {
                return "4k"; // 4K分辨率 (3840x2160及以上)
            } else if (width >= 2560) {
                return "3k_plus"; // 2K+分辨率 (2560x1440)
            } else if (width >= 1920) {
                return "2k"; // 1080P (1920x1080)
            } else if (width >= 1280) {
                return "1k_plus";
            } else {
                return "1k"; // 低分辨率
            }
        } catch (Exception e) {
            // 解析失败时返回默认图标
            return "1k";
        }
    }
    
    /**
     * 显示分辨率按钮
     */
    public void show() {
        // Visibility is switched on before the fade so the animation can be seen. With no start
        // value the fade runs from the current opacity, which is 0 after a hide.
        buttonContainer.setVisible(true);
        FadeTransition fadeIn = new FadeTransition(Duration.millis(300), buttonContainer);
        fadeIn.setToValue(1.0);
        fadeIn.play();
        isVisible = true;
    }
    
    /**
     * 隐藏分辨率按钮
     */
    public void hide() {
        // A zero-length fade drops opacity to 0 and hides the node in its finish handler, so a
        // later show fades up from 0.
        FadeTransition fadeOut = new FadeTransition(Duration.millis(0), buttonContainer);
        fadeOut.setToValue(0.0);
        fadeOut.setOnFinished(event -> buttonContainer.setVisible(false));
        fadeOut.play();
        isVisible = false;
    }
    
    /**
     * 切换分辨率按钮的显示状态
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
        if (resolutionBtn != null) {
            // No catch here, so a failure to load the image propagates to the caller.
            ImageView icon = new ImageView(new Image(getClass().getResourceAsStream("/images/" + iconName + ".png")));
            icon.setFitWidth(LeftToolBarView.LEFT_TOOLBAR_ICON_WIDTH);
            icon.setFitHeight(LeftToolBarView.LEFT_TOOLBAR_ICON_HEIGHT);
            resolutionBtn.setGraphic(icon);
        }
    }
    
    /**
     * 设置分辨率
     * @param resolutionIndex 分辨率索引
     * @return 设置是否成功
     */
    public boolean setResolution(int resolutionIndex) {
        // Reached from the selection listener's worker thread. Returns false without contacting
        // the controller when the list is empty or the index is out of range.
        if (resolutionList == null || resolutionList.isEmpty()) {
            logger.warn("\u5206\u8fa8\u7387\u5217\u8868\u4e3a\u7a7a\uff0c\u65e0\u6cd5\u8bbe\u7f6e\u5206\u8fa8\u7387");
            return false;
        }
        
        if (resolutionIndex >= 0 && resolutionIndex < resolutionList.size()) {
            String resolutionStr = resolutionList.get(resolutionIndex);
            boolean success = controller.setResolution(resolutionStr);
            if (success) {
                // Only a successful switch moves currentResolutionIndex, so after a failure it
                // still holds the earlier index.
                currentResolutionIndex = resolutionIndex;
            }
            return success;
        }
        return false;
    }
    
    /**
     * 回退到之前的分辨率
     * @param previousIndex 之前的分辨率索引
     */
    private void revertToPreviousResolution(int previousIndex) {
        // 更新当前分辨率索引
        currentResolutionIndex = previousIndex;
        
        // 更新按钮状态
        for (Node node : buttonContainer.getChildren()) {
            // currentResolutionIndex was already set to previousIndex, so the listener fired by
            // setSelected(true) below sees that index as active and returns early instead of
            // starting another switch.
            if (node instanceof ToggleButton) {
                ToggleButton btn = (ToggleButton) node;
                // Every ToggleButton here got an Integer as user data in createResolutionButton,
                // so the unboxing cast holds.
                int index = (int) btn.getUserData();
                
                if (index == previousIndex) {
                    btn.setSelected(true);
                    btn.setStyle("-fx-background-color: rgba(52, 152, 219, 0.3); -fx-border-color: #3498db; -fx-border-width: 1; -fx-border-radius: 5;");
                } else {
                    btn.setSelected(false);
                    btn.setStyle("-fx-background-color: rgba(0, 0, 0, 0.7); -fx-border-radius: 5;");
                }
            }
        }
    }
    
    /**
     * 刷新分辨率列表
     */
    public void refreshResolutions() {
        // Re-queries the controller and rebuilds every button, taking the selected one from the
        // controller's current resolution again.
        loadSupportedResolutions();
    }
    
    /**
     * 检查分辨率按钮是否可见
     */
    public boolean isVisible() {
        // Reports the field, which hide clears immediately even though the node stays visible
        // until its fade finishes.
        return isVisible;
    }
}
