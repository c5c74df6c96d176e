/*
 * Builds and runs the borderless main window of a JavaFX camera viewer: one root StackPane stacks
 * the camera image, a translucent top toolbar, a floating left tool column, a loading overlay and
 * the annotation layer with its toolbar. Mouse handlers on the root and its layers move and resize
 * the undecorated window, clicks on the video fade both toolbars in or out, and a key filter maps
 * shortcuts to controller annotation calls. Maximize, restore, leaving full screen and first show
 * all lead to updateVideoSize, mostly through a 100 ms debounce, which sizes the image to a 16:9
 * box and passes the size on to the annotation view. Maximize differs by OS: native maximize on
 * Windows and others, full screen on macOS, and saved bounds on Linux, with the last two sharing
 * the pre-maximize fields and the macMaximized flag. setController should be called right after
 * construction, because several buttons call the controller without a null check.
 */
package lljh.view;

import java.awt.Desktop;
import java.net.URI;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ToolBar;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Popup;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

import lljh.common.Constant;
import lljh.controller.CameraController;
import lljh.model.AnnotationType;
import lljh.model.ResourceModel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * @Description 摄像头视图主类
 */
public class CameraView {
    private static final Logger logger = LogManager.getLogger(CameraView.class);
    private final Stage primaryStage;
    private CameraController controller;
    private ImageView cameraView;
    /**
     * Single timeline reused by scheduleResizeUpdate; each call stops it and replaces its one key
     * frame, so quick bursts of calls end in one video resize.
     */
    private final Timeline resizeTimeline = new Timeline();

    // 窗口控制按钮引用
    private Button minimizeBtn;
    private Button maximizeBtn;
    private Button closeBtn;

    // 布局容器
    private StackPane rootContainer;
    /**
     * Holds only cameraView; it receives the drag and click handlers for the video area.
     */
    private StackPane cameraContainer;
    private ToolBar topToolbar;
    private LeftToolBarView leftToolBarView; // 左侧工具栏实例

    /**
     * Node returned by leftToolBarView.createTool; opacity and mouse transparency are switched
     * here, while the views inside it are shown or hidden through leftToolBarView.
     */
    private VBox leftToolView;

    // 窗口拖动相关变量
    private double xOffset = 0;
    /**
     * Scene coordinates of the last press, shared by the root, top toolbar and video press
     * handlers; the drag handlers subtract them from the screen position.
     */
    private double yOffset = 0;

    // 窗口调整大小相关变量
    private double resizeStartX;
    /**
     * Pointer screen position and window size captured at the press that starts a resize; each
     * drag step measures its delta from these values, not from the previous step.
     */
    private double resizeStartY;
    private double initialWidth;
    private double initialHeight;

    // 最大化相关变量
    private double preMaximizeX;
    /**
     * Window bounds saved by toggleMaximize before it fills the screen on macOS or Linux; both
     * restore paths and the full-screen exit listener put the window back to these values.
     */
    private double preMaximizeY;
    private double preMaximizeWidth;
    private double preMaximizeHeight;
    /**
     * Set after toggleMaximize fills the screen on macOS, and also on Linux, where it serves as
     * the only maximized flag because the native maximize is not used there.
     */
    private boolean macMaximized = false;

    /**
     * Tracks whether both toolbars are faded out; toggleToolbarVisibility flips it, and the macOS
     * maximize and restore paths set it directly so the next video click picks the right
     * direction.
     */
    private boolean toolbarHidden;

    private LoadView loadView; // 加载视图

    // 标注相关变量
    private AnnotationView annotationView;
    /**
     * 构造函数
     * @param primaryStage 主窗口
     */
    public CameraView(Stage primaryStage) {
        this.primaryStage = primaryStage;
        // Builds the whole scene graph and handlers at once, so every field except controller is
        // set once the constructor returns.
        initializeUI();
    }

    /**
     * 设置控制器
     * @param controller 控制器
     */
    public void setController(CameraController controller) {
        this.controller = controller;
        // annotationView always exists at this point because initializeUI creates it in the
        // constructor.
        annotationView.setController(controller);
    }

    /**
     * 初始化用户界面
     */
    private void initializeUI() {
        // 设置无装饰窗口
        primaryStage.initStyle(StageStyle.UNDECORATED);
        primaryStage.setTitle(ResourceModel.getResourceString("app.title"));

        // 设置窗口图标
        try {
            // getResourceAsStream returns null when the icon is missing; Image then fails and the
            // catch only prints the error, so the window opens without an icon.
            Image icon = new Image(getClass().getResourceAsStream("/images/media_player.png"));
            primaryStage.getIcons().add(icon);
        } catch (Exception e) {
            System.err.println("无法加载窗口图标: " + e.getMessage());
        }

        // 创建根容器
        rootContainer = new StackPane();
        rootContainer.getStyleClass().add("root-container");

        // 创建摄像头视图
        cameraContainer = createCameraView();

        // 创建顶部工具栏并设置透明
        topToolbar = createTopToolbar();
        topToolbar.getStyleClass().add("transparent-toolbar");
        topToolbar.setOpacity(0.6); // 创建左侧功能栏
        leftToolBarView = new LeftToolBarView(); // 创建左侧工具栏实例
        // The left column needs this view and the root container, so it is built after
        // rootContainer exists.
        leftToolView = leftToolBarView.createTool(this,rootContainer);
        leftToolView.getStyleClass().add("floating-toolbar");
        leftToolView.setOpacity(0.6);
        // 创建加载视图并获取加载覆盖层
        loadView = new LoadView(); // 初始化loadView
        // The overlay must be built here because its node is added to the root just below.
        loadView.createLoadingOverlay();

        // 创建标注视图
        annotationView = new AnnotationView();
        // The annotation layer starts hidden; it is added above the camera and toolbars so that,
        // once shown, it receives input first.
        annotationView.getToolbar().setVisible(false);
        annotationView.getContainer().setVisible(false);
        // The children are added to the root in stacking order: camera at the bottom, then
        // toolbars, then the loading overlay, then the annotation container and its toolbar on
        // top.
        annotationView.getToolbar().getStyleClass().add("annotation-toolbar");


        // 添加到根容器 - 标注容器和标注工具栏位于最上层
        rootContainer.getChildren().addAll(
                cameraContainer,
                topToolbar,
                leftToolView,loadView.getLoadingOverlay(),
                annotationView.getContainer(), // 标注容器
                annotationView.getToolbar()    // 标注工具栏
        );

        // 设置标注工具栏的位置 - 底部居中，距离底部10px
        StackPane.setAlignment(annotationView.getToolbar(), Pos.BOTTOM_CENTER);
        StackPane.setMargin(annotationView.getToolbar(), new Insets(0, 0, 10, 0)); // 底部边距10px

        // 设置顶部工具栏对齐方式 - 保持顶部居中
        StackPane.setAlignment(topToolbar, Pos.TOP_CENTER);
        // 设置左侧工具栏对齐方式 - 居中左侧
        StackPane.setAlignment(leftToolView, Pos.CENTER_LEFT);
        // 设置左侧工具栏边距 - 增加左侧边距
        StackPane.setMargin(leftToolView, new Insets(0, 0, 0, 20));
        leftToolView.setAlignment(Pos.TOP_CENTER);

        // 监听窗口状态变化
        primaryStage.maximizedProperty().addListener((obs, wasMaximized, isNowMaximized) -> {
            // Only the native maximize used on Windows and other systems changes this property;
            // the macOS and Linux paths in toggleMaximize set bounds or full screen instead.
            logger.info("窗口最大化状态变化: " + isNowMaximized);
            Platform.runLater(() -> {
                // The resize runs 50 ms after the next pulse, so the layout has the new window
                // size before the container is measured; the parent of cameraContainer is
                // rootContainer.
                Timeline timeline = new Timeline(
                        new KeyFrame(Duration.millis(50), e -> updateVideoSize((StackPane) cameraContainer.getParent()))
                );
                timeline.play();
            });
        });

        // 监听窗口最小化/恢复事件
        primaryStage.iconifiedProperty().addListener((obs, wasMinimized, isNowMinimized) -> {
            // Only the restore is handled; while minimized the container size is not useful to fit
            // to.
            if (!isNowMinimized) {
                logger.info("窗口从最小化恢复");
                // 使用节流更新，避免频繁调用
                scheduleResizeUpdate(cameraContainer);
            }
        });

        // 监听macOS全屏状态变化
        primaryStage.fullScreenProperty().addListener((obs, wasFullScreen, isNowFullScreen) -> {
            // Covers leaving full screen by some route other than the maximize button, for example
            // the minimize button below, by restoring the bounds saved when full screen was
            // entered.
            if (!isNowFullScreen && macMaximized) {
                logger.info("macOS 退出全屏，恢复窗口状态");
                // 退出全屏后恢复位置和大小
                primaryStage.setX(preMaximizeX);
                primaryStage.setY(preMaximizeY);
                primaryStage.setWidth(preMaximizeWidth);
                primaryStage.setHeight(preMaximizeHeight);
                // 恢复工具栏透明度和交互性
                topToolbar.setOpacity(0.6);
                topToolbar.setMouseTransparent(false);
                // 恢复左侧工具栏
                leftToolView.setOpacity(0.6);
                leftToolView.setMouseTransparent(false);

                // Keeps the click toggle in step with the toolbars that were just made visible
                // again.
                toolbarHidden = false; // 更新工具栏可见状态
                // 更新最大化按钮图标
                updateMaximizeBtnIcon(false);
                // 重新调整视频大小
                scheduleResizeUpdate((StackPane) cameraContainer.getParent());
                // Cleared last, so a later full-screen change does not restore the bounds a second
                // time.
                macMaximized = false;

            }
        });

        // 创建场景并设置到舞台
        Scene scene = new Scene(rootContainer);
        // getResource returns null if the stylesheet is missing, which makes this call throw and
        // stops the window from being built.
        scene.getStylesheets().add(getClass().getResource("/styles.css").toExternalForm());
        primaryStage.setScene(scene);
        primaryStage.setMinWidth(Constant.WINDOW_MIN_WIDTH);
        primaryStage.setMinHeight(Constant.WINDOW_MIN_HEIGHT);
        primaryStage.setWidth(Constant.WINDOW_WIDTH);
        // The start size is set after the minimums; the size is taken from Constant and not from
        // the content.
        primaryStage.setHeight(Constant.WINDOW_HEIGHT);

        // 添加窗口拖动功能
        addWindowDragFunctionality(cameraContainer);

        // 添加窗口调整大小功能
        addWindowResizeFunctionality();

        // 添加视频单击显示/隐藏控件功能
        addVideoClickHandler(cameraContainer);

        //添加快捷键
        addKeyboardShortcuts();
        // 窗口显示后居中窗口并更新视频尺寸
        primaryStage.setOnShown(e -> {
            // Centring needs the real stage size, which is known only once the stage is shown; the
            // resize is then debounced so the first layout pass can finish.
            centerWindowOnScreen();
            scheduleResizeUpdate(cameraContainer);
        });
    }

    /**
     * 添加视频单击处理，显示/隐藏工具栏和左侧工具栏
     */
    private void addVideoClickHandler(StackPane cameraContainer) {
        cameraContainer.setOnMouseClicked(event -> {
            // Only clicks on the bare container or the image itself count; a click whose target is
            // any other node leaves the toolbars as they are.
            if (event.getTarget() == cameraContainer || event.getTarget() == cameraView) {
                toggleToolbarVisibility();
            }
        });
    }

    /**
     * 切换工具栏和左侧工具栏的可见性 - 同步切换
     */
    private void toggleToolbarVisibility() {
        // The flag is flipped before the fades, so a click during a running fade starts new fades
        // from the current opacity toward the new target.
        toolbarHidden = !toolbarHidden;

        // 创建同步的淡入淡出动画
        javafx.animation.FadeTransition fadeTransition = new javafx.animation.FadeTransition(
                Duration.millis(300), topToolbar);
        javafx.animation.FadeTransition fadeLeftToolbar = new javafx.animation.FadeTransition(
                Duration.millis(300), leftToolView);

        if (toolbarHidden) {
            fadeTransition.setToValue(0.0); // 同时隐藏顶部工具栏
            fadeLeftToolbar.setToValue(0.0); // 同时隐藏左侧工具栏
            // Mouse transparency is set at once and not at the end of the fade, so fading toolbars
            // stop catching clicks and drags right away.
            topToolbar.setMouseTransparent(true);
            leftToolView.setMouseTransparent(true);
            // Pop-up views of the left column are hidden with the column so none stay floating
            // over the video.
            leftToolBarView.hideAllViews();

        } else {
            fadeTransition.setToValue(0.6); // 同时显示顶部工具栏
            fadeLeftToolbar.setToValue(0.6); // 同时显示左侧工具栏
            topToolbar.setMouseTransparent(false);
            leftToolView.setMouseTransparent(false);
            leftToolBarView.showAllViews();

        }

        // Both fades run 300 ms and start together, so the two toolbars stay in step.
        fadeTransition.play();
        fadeLeftToolbar.play();
    }

    /**
     * 添加窗口调整大小功能
     */
    private void addWindowResizeFunctionality() {
        // 调整大小边缘阈值
        final double margin = 5.0;

        // Any point within 5 px of an edge gets a resize cursor, with corners checked first; for a
        // 800 px wide root, x = 797 is over 795 and gives an east cursor, or SE when y is also
        // near the bottom.
        rootContainer.setOnMouseMoved(event -> {
            double x = event.getX();
            double y = event.getY();
            double width = rootContainer.getWidth();
            double height = rootContainer.getHeight();

            // 检测鼠标位置并设置相应的光标
            if (x < margin) {
                // 左边缘
                if (y < margin) {
                    rootContainer.setCursor(Cursor.NW_RESIZE); // 左上角
                } else if (y > height - margin) {
                    rootContainer.setCursor(Cursor.SW_RESIZE); // 左下角
                } else {
                    rootContainer.setCursor(Cursor.W_RESIZE); // 左边缘
                }
            } else if (x > width - margin) {
                // 右边缘
                if (y < margin) {
                    rootContainer.setCursor(Cursor.NE_RESIZE); // 右上角
                } else if (y > height - margin) {
                    rootContainer.setCursor(Cursor.SE_RESIZE); // 右下角
                } else {
                    rootContainer.setCursor(Cursor.E_RESIZE); // 右边缘
                }
            } else if (y < margin) {
                // 上边缘
                rootContainer.setCursor(Cursor.N_RESIZE);
            } else if (y > height - margin) {
                // 下边缘
                rootContainer.setCursor(Cursor.S_RESIZE);
            } else {
                // 内部区域
                rootContainer.setCursor(Cursor.DEFAULT);
            }
        });

        rootContainer.setOnMousePressed(event -> {
            // setOnMousePressed replaces any earlier handler, so the order in initializeUI decides
            // which root press and drag handlers are active; the cursor set by the move handler
            // marks a resize, and the start values are recorded only then.
            if (rootContainer.getCursor() != Cursor.DEFAULT) {
                resizeStartX = event.getScreenX();
                resizeStartY = event.getScreenY();
                // Width and height are read from the stage, not from the root, because the new
                // size is applied to the stage.
                initialWidth = primaryStage.getWidth();
                initialHeight = primaryStage.getHeight();
            }
        });

        rootContainer.setOnMouseDragged(event -> {
            if (rootContainer.getCursor() != Cursor.DEFAULT) {
                double newX = event.getScreenX();
                double newY = event.getScreenY();
                double deltaX = newX - resizeStartX;
                double deltaY = newY - resizeStartY;

                Cursor cursor = rootContainer.getCursor();
                // Each axis keeps its start size unless the cursor includes that axis, so an
                // E_RESIZE drag never changes the height.
                double newWidth = initialWidth;
                double newHeight = initialHeight;

                // 根据光标类型调整宽度
                if (cursor == Cursor.E_RESIZE || cursor == Cursor.NE_RESIZE || cursor == Cursor.SE_RESIZE) {
                    // East edge example: a start width of 800 and a pointer moved 50 px right give
                    // 850; moving 700 px left is held at the minimum width.
                    newWidth = Math.max(primaryStage.getMinWidth(), initialWidth + deltaX);
                }
                if (cursor == Cursor.W_RESIZE || cursor == Cursor.NW_RESIZE || cursor == Cursor.SW_RESIZE) {
                    // deltaX counts from the press, so the left edge is placed from the right
                    // edge, which stays where it is: the current x plus the current width.
                    newWidth = Math.max(primaryStage.getMinWidth(), initialWidth - deltaX);
                    double newXPos = primaryStage.getX() + primaryStage.getWidth() - newWidth;
                    // At the minimum width the x position stays fixed, so the window stops
                    // shrinking instead of sliding across the screen.
                    if (newWidth > primaryStage.getMinWidth()) {
                        primaryStage.setX(newXPos);
                    }
                }

                // 根据光标类型调整高度
                if (cursor == Cursor.S_RESIZE || cursor == Cursor.SE_RESIZE || cursor == Cursor.SW_RESIZE) {
                    // Same rule as the width: the start height plus the vertical delta, held at
                    // the minimum height.
                    newHeight = Math.max(primaryStage.getMinHeight(), initialHeight + deltaY);
                }
                if (cursor == Cursor.N_RESIZE || cursor == Cursor.NW_RESIZE || cursor == Cursor.NE_RESIZE) {
                    newHeight = Math.max(primaryStage.getMinHeight(), initialHeight - deltaY);
                    // The bottom edge stays in place: current y plus current height, minus the new
                    // height.
                    double newYPos = primaryStage.getY() + primaryStage.getHeight() - newHeight;
                    if (newHeight > primaryStage.getMinHeight()) {
                        primaryStage.setY(newYPos);
                    }
                }

                // 应用新的尺寸
                primaryStage.setWidth(newWidth);
                // The size is set after any x or y change, so the opposite edge holds still during
                // west and north drags.
                primaryStage.setHeight(newHeight);
            }
        });

        rootContainer.setOnMouseReleased(event -> {
            // The cursor is reset, so the next press counts as a resize only after the pointer
            // moves over an edge again.
            rootContainer.setCursor(Cursor.DEFAULT);
        });
    }

    /**
     * 添加窗口拖动功能
     * @param dragNode 可拖动的节点
     */
    private void addWindowDragFunctionality(Node dragNode) {
        // 根容器拖动
        rootContainer.setOnMousePressed(event -> {
            // Saving scene coordinates and then placing the window at screen position minus offset
            // keeps the grabbed point under the pointer; a press at scene (100, 20) dragged to
            // screen (600, 300) puts the window at (500, 280).
            xOffset = event.getSceneX();
            yOffset = event.getSceneY();
        });
        rootContainer.setOnMouseDragged(event -> {
            // These root handlers are replaced by addWindowResizeFunctionality, which runs later
            // in initializeUI.
            primaryStage.setX(event.getScreenX() - xOffset);
            primaryStage.setY(event.getScreenY() - yOffset);
        });

        // 顶部工具栏拖动
        topToolbar.setOnMousePressed(event -> {
            xOffset = event.getSceneX();
            yOffset = event.getSceneY();
        });
        topToolbar.setOnMouseDragged(event -> {
            // A drag that began on an edge (a resize cursor is set) resizes the window in the root
            // handler; it does not move it.
            if (rootContainer.getCursor() != null && rootContainer.getCursor() != Cursor.DEFAULT) return;
            primaryStage.setX(event.getScreenX() - xOffset);
            primaryStage.setY(event.getScreenY() - yOffset);
        });

        // 视频区域拖动（在非控件区域）
        dragNode.setOnMousePressed(event -> {
            // Presses on the video store the same shared offsets that the toolbar handlers use.
            xOffset = event.getSceneX();
            yOffset = event.getSceneY();
        });
        dragNode.setOnMouseDragged(event -> {
            // Same edge check as the toolbar: near a window edge the drag resizes and does not
            // move the window.
            if (rootContainer.getCursor() != null && rootContainer.getCursor() != Cursor.DEFAULT) return;
            primaryStage.setX(event.getScreenX() - xOffset);
            primaryStage.setY(event.getScreenY() - yOffset);
        });
    }

    /**
     * 居中窗口到屏幕中央
     */
    private void centerWindowOnScreen() {
        // Visual bounds leave out space taken by the system, such as task bars.
        javafx.geometry.Rectangle2D screenBounds = Screen.getPrimary().getVisualBounds();
        // Width and height of the visual bounds are used, not its origin; a 1920 px wide area and
        // a 1280 px window give x = 320.
        double centerX = (screenBounds.getWidth() - primaryStage.getWidth()) / 2;
        double centerY = (screenBounds.getHeight() - primaryStage.getHeight()) / 2;
        primaryStage.setX(centerX);
        primaryStage.setY(centerY);
    }

    /**
     * 重新居中窗口并更新视频尺寸
     * @param width 宽度（未使用）
     * @param height 高度（未使用）
     */
    public void adjustWindowSize(int width, int height) {
        // Deferred to the FX thread, so callers on other threads may use it; the width and height
        // arguments are not read, and the parent of cameraView is cameraContainer.
        Platform.runLater(() -> {
            // 重新居中窗口
            centerWindowOnScreen();
            // 更新视频大小
            scheduleResizeUpdate((StackPane) cameraView.getParent());
        });
    }

    /**
     * 创建顶部工具栏
     * @return 配置好的顶部工具栏
     */
    private ToolBar createTopToolbar() {
        ToolBar toolbar = new ToolBar();
        // Style classes only; the drag behaviour comes from the handlers set in
        // addWindowDragFunctionality.
        toolbar.getStyleClass().addAll("top-toolbar", "draggable-area");
        // One helper builds every icon button in this toolbar; buttons built with a text key are
        // passed the resource string for that key.
        CommonView commonView = new CommonView();
        // 左侧窗口控制按钮和logo
        HBox leftWindowControls = new HBox(2);
        leftWindowControls.setAlignment(Pos.CENTER_LEFT);
        leftWindowControls.setPadding(new Insets(0, 0, 0, 5));

        // Logo按钮
        Button logoBtn = commonView.createIconButton("media_player", 36, 36);
        logoBtn.setCursor(Cursor.HAND);
        // Opens a fixed web page in the system browser; any failure, for example when Desktop
        // browsing is not supported, is logged and shown in a modal error dialog.
        logoBtn.setOnAction(e -> {
            try {
                Desktop.getDesktop().browse(new URI("https://www.vendor-site.example"));
            } catch (Exception ex) {
                logger.error("无法打开网页：" + ex.getMessage());
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle("错误");
                alert.setHeaderText(null);
                alert.setContentText("无法打开网页：" + ex.getMessage());
                alert.showAndWait();
            }
        });

        // 应用名称标签
        Label appNameLabel = new Label(ResourceModel.getResourceString("app.title"));
        // An inline style is used here, so the stylesheet cannot override these label colours.
        appNameLabel.setStyle("-fx-text-fill: white; -fx-font-size: 16px; -fx-font-weight: bold;");

        leftWindowControls.getChildren().addAll(logoBtn, appNameLabel);

        // 中间占位空间
        Region spacer = new Region();
        // The spacer takes all extra width, which pushes the window controls to the right edge.
        HBox.setHgrow(spacer, Priority.ALWAYS);

        // 右侧功能按钮和窗口控制按钮
        HBox rightWindowControls = new HBox(2);
        rightWindowControls.setAlignment(Pos.CENTER_RIGHT);
        rightWindowControls.setPadding(new Insets(0, 5, 0, 0));

        // 功能按钮
        Button switchCameraBtn = commonView.createIconButton("nest_cam_iq",ResourceModel.getResourceString("toolbar.switchcamera"));
        // The pop-up is rebuilt on each click, so it reads the camera list and the current camera
        // at that moment.
        switchCameraBtn.setOnAction(e -> {
            showCameraSelectionPopup(switchCameraBtn);
        });

        Button openSettingsBtn = commonView.createIconButton("gearshape", ResourceModel.getResourceString("toolbar.setting"));
        // Needs controller to be set; there is no null check on this button.
        openSettingsBtn.setOnAction(e -> controller.showSettingView(primaryStage));

        // 窗口控制按钮 - 最小化
        minimizeBtn = commonView.createIconButton("minus", ResourceModel.getResourceString("toolbar.minimize"));
        minimizeBtn.setOnAction(e -> {
            // 检测 macOS
            String os = System.getProperty("os.name", "").toLowerCase();
            // On macOS a full-screen window is first taken out of full screen, and it is minimized
            // 300 ms later, after the exit animation.
            if (os.contains("mac") && primaryStage.isFullScreen()) {
                primaryStage.setFullScreen(false);
                // 等待退出全屏动画完成后再最小化
                Timeline minimizeDelay = new Timeline(
                        new KeyFrame(Duration.millis(300), ev -> {
                            // Leaving full screen this way triggers the full-screen listener in
                            // initializeUI, which restores the saved bounds when macMaximized is
                            // set.
                            primaryStage.setIconified(true);
                        })
                );
                minimizeDelay.play();
            } else {
                primaryStage.setIconified(true);
            }
        });

        // 窗口控制按钮 - 最大化
        maximizeBtn =commonView.createIconButton("square", ResourceModel.getResourceString("toolbar.maximize"));
        // The maximize and restore logic is shared by the button in toggleMaximize.
        maximizeBtn.setOnAction(e -> {
            toggleMaximize();
        });

        // 窗口控制按钮 - 关闭
        closeBtn = commonView.createIconButton("xmark", ResourceModel.getResourceString("toolbar.close"));
        closeBtn.setOnAction(e -> {
            // The stage closes first and the camera is stopped afterwards; controller must be set
            // here as well.
            primaryStage.close();
            controller.stopCamera();
        });

        rightWindowControls.getChildren().addAll(
                switchCameraBtn,
                openSettingsBtn,
                minimizeBtn,
                maximizeBtn,
                closeBtn
        );

        // 添加左侧控制、占位空间和右侧控制
        toolbar.getItems().addAll(leftWindowControls, spacer, rightWindowControls);
        return toolbar;
    }

    /**
     * 切换窗口最大化状态 - 跨平台支持
     */
    private void toggleMaximize() {
        // The OS is found by a substring of the os.name system property: names containing "mac" or
        // "linux" pick those branches, and all other systems use native maximize.
        String osName = System.getProperty("os.name", "").toLowerCase();
        boolean isMac = osName.contains("mac");
        boolean isLinux = osName.contains("linux");

        // On macOS a second press leaves full screen and puts back the saved bounds; the first
        // press saves the bounds, fills the screen and hides the toolbars.
        if (isMac) {
            // macOS 处理逻辑
            if (macMaximized) {
                // 取消全屏，恢复原始窗口模式
                primaryStage.setFullScreen(false);

                // Mac恢复透明度和交互性
                macMaximized = false;
                // The bounds are restored right after leaving full screen, so the window returns
                // to where it was before maximizing.
                primaryStage.setX(preMaximizeX);
                primaryStage.setY(preMaximizeY);
                primaryStage.setWidth(preMaximizeWidth);
                primaryStage.setHeight(preMaximizeHeight);
                // 恢复工具栏透明度和交互性
                topToolbar.setOpacity(0.6);
                topToolbar.setMouseTransparent(false);
                // 恢复左侧工具栏
                leftToolView.setOpacity(0.6);
                leftToolView.setMouseTransparent(false);

                toolbarHidden = false; // 更新工具栏可见状态
                // 更新最大化按钮图标
                updateMaximizeBtnIcon(false);
            } else {
                // 进入全屏模式
                // 保存当前窗口位置和大小
                preMaximizeX = primaryStage.getX();
                preMaximizeY = primaryStage.getY();
                preMaximizeWidth = primaryStage.getWidth();
                preMaximizeHeight = primaryStage.getHeight();

                // 获取当前窗口所在的屏幕
                javafx.geometry.Rectangle2D screenBounds = getCurrentScreenBounds();

                // 设置窗口为全屏
                primaryStage.setX(screenBounds.getMinX());
                // The window is moved to the screen that holds its centre before full screen is
                // entered, so full screen opens on that screen.
                primaryStage.setY(screenBounds.getMinY());
                primaryStage.setWidth(screenBounds.getWidth());
                primaryStage.setHeight(screenBounds.getHeight());
                primaryStage.setFullScreen(true);

                // Set after the stage changes, so the full-screen listener sees true only once
                // full screen was entered here.
                macMaximized = true;
                // 隐藏工具栏和左侧工具栏
                topToolbar.setOpacity(0.0);
                topToolbar.setMouseTransparent(true);
                leftToolView.setOpacity(0.0);
                leftToolView.setMouseTransparent(true);
                toolbarHidden = true;
                // The toolbars are hidden in full screen; a click on the video shows them again
                // through toggleToolbarVisibility, since toolbarHidden is true.
                leftToolBarView.hideAllViews();
                // 更新最大化按钮图标
                updateMaximizeBtnIcon(true);
            }
            // Debounced, so the video is sized after the stage has its new bounds.
            scheduleResizeUpdate((StackPane) cameraContainer.getParent());

        } else if (isLinux) {
            // Linux 处理逻辑 - 模拟最大化而不是全屏
            if (macMaximized) {
                // 恢复原始窗口尺寸
                primaryStage.setX(preMaximizeX);
                // Linux restore uses the same saved fields and flag as macOS, but the toolbars are
                // left untouched here.
                primaryStage.setY(preMaximizeY);
                primaryStage.setWidth(preMaximizeWidth);
                primaryStage.setHeight(preMaximizeHeight);
                macMaximized = false;
                // 更新最大化按钮图标
                updateMaximizeBtnIcon(false);
            } else {
                // 保存当前窗口尺寸
                preMaximizeX = primaryStage.getX();
                // Saved just like in the macOS branch, so the restore branch above can return to
                // these bounds.
                preMaximizeY = primaryStage.getY();
                preMaximizeWidth = primaryStage.getWidth();
                preMaximizeHeight = primaryStage.getHeight();

                // 获取屏幕可用区域（考虑系统任务栏等）
                javafx.geometry.Rectangle2D screenBounds = Screen.getPrimary().getVisualBounds();

                // 设置窗口为屏幕大小，但不使用系统全屏模式
                primaryStage.setX(screenBounds.getMinX());
                // The primary screen's visual bounds are used, so on Linux the window fills the
                // primary screen without covering the task bars and without native full screen.
                primaryStage.setY(screenBounds.getMinY());
                primaryStage.setWidth(screenBounds.getWidth());
                primaryStage.setHeight(screenBounds.getHeight());

                // With no native maximize here, this flag alone records the Linux maximized state.
                macMaximized = true;
                // 更新最大化按钮图标
                updateMaximizeBtnIcon(true);
            }
            scheduleResizeUpdate((StackPane) cameraContainer.getParent());

        } else {
            // Windows 和其他系统的标准处理逻辑
            if (primaryStage.isMaximized()) {
                // Native maximize; the maximizedProperty listener in initializeUI then resizes the
                // video, so no resize is scheduled here.
                primaryStage.setMaximized(false);
            } else {
                primaryStage.setMaximized(true);
            }
        }

        // 重置缩放级别
        if (controller != null && controller.getZoomView() != null) {
            // The zoom level returns to 1.0 after every maximize or restore, on every OS, if the
            // controller has a zoom view.
            controller.getZoomView().setZoomLevel(1.0);
        }
    }

    /**
     * 更新最大化按钮图标
     */
    private void updateMaximizeBtnIcon(boolean maximized) {
        // The icon is swapped only when the button graphic is an ImageView; otherwise nothing
        // changes.
        if (maximizeBtn != null && maximizeBtn.getGraphic() instanceof ImageView) {
            ImageView iconView = (ImageView) maximizeBtn.getGraphic();
            // "rectangle" is shown while maximized and "square" while normal, which matches the
            // initial "square" icon.
            String iconName = maximized ? "rectangle" : "square";
            iconView.setImage(new Image(getClass().getResourceAsStream("/images/" + iconName + ".png")));
        }
    }

    /**
     * 获取当前窗口所在的屏幕边界
     */
    private javafx.geometry.Rectangle2D getCurrentScreenBounds() {
        // 获取窗口中心点坐标
        double windowCenterX = primaryStage.getX() + primaryStage.getWidth() / 2;
        // The window centre picks the screen: a window at x = 1800 with width 400 has its centre
        // at 2000, on a second screen to the right of a 1920 px primary.
        double windowCenterY = primaryStage.getY() + primaryStage.getHeight() / 2;

        // 遍历所有屏幕，找到包含窗口中心的屏幕
        for (Screen screen : Screen.getScreens()) {
            javafx.geometry.Rectangle2D bounds = screen.getBounds();
            // Full screen bounds are used here, not visual bounds, so the macOS maximize covers
            // the entire screen; when no screen holds the centre, the primary screen's bounds are
            // returned.
            if (bounds.contains(windowCenterX, windowCenterY)) {
                return bounds;
            }
        }

        // 如果没找到，返回主屏幕
        return Screen.getPrimary().getBounds();
    }

    /**
     * 创建主视图
     * @return 配置好的包含摄像头视图的容器
     */
    private StackPane createCameraView() {
        cameraView = new ImageView();
        // With the ratio kept, the fit width and height set in updateVideoSize act as a box that
        // the frame is scaled into.
        cameraView.setPreserveRatio(true);
        cameraView.setSmooth(true);

        // 设置影像视图样式类
        cameraView.getStyleClass().add("camera-view");

        // The image sits centred in its own StackPane, so a fit box larger than the container
        // spills evenly on both sides.
        StackPane cameraStackPane = new StackPane(cameraView);
        cameraStackPane.getStyleClass().add("camera-container");
        StackPane.setAlignment(cameraView, Pos.CENTER);

        return cameraStackPane;
    }

    /**
     * 更新视频尺寸，确保窗口兼容性和比例正确
     * @param container 视频摄像头容器
     */
    public void updateVideoSize(StackPane container) {
        // Callers pass either rootContainer or cameraContainer; only this container's current
        // layout size is read.
        double containerWidth = container.getWidth();
        double containerHeight = container.getHeight();

        // Before the first layout the size is zero; the call returns so the image keeps its old
        // fit values and the annotation view is not resized.
        if (containerWidth <= 0 || containerHeight <= 0) {
            return;
        }

        // 获取屏幕尺寸
        Screen primaryScreen = Screen.getPrimary();
        // The primary screen's full bounds cap the size, even when the window is on another
        // screen.
        javafx.geometry.Rectangle2D screenBounds = primaryScreen.getBounds();
        double maxScreenWidth = screenBounds.getWidth();
        double maxScreenHeight = screenBounds.getHeight();

        // 确保尺寸在屏幕范围内
        containerWidth = Math.min(containerWidth, maxScreenWidth);
        // The capped values are also the ones passed to the annotation view below.
        containerHeight = Math.min(containerHeight, maxScreenHeight);

        // 固定使用16:9比例
        double originalAspectRatio = 1920.0 / 1080.0;

        // Fixed 16:9 ratio: widthByHeight is the width that a 16:9 box of the container's height
        // needs, and heightByWidth is the matching height for the container's width.
        double widthByHeight = containerHeight * originalAspectRatio;
        double heightByWidth = containerWidth / originalAspectRatio;

        // Container 800 x 600: widthByHeight is 1066.7, which is at least 800, so the fit box is
        // 1066.7 x 600 and covers the full height.
        if (widthByHeight >= containerWidth) {
            cameraView.setFitWidth(widthByHeight);
            cameraView.setFitHeight(containerHeight);
        } else {
            // Container 1000 x 500: widthByHeight is 888.9, less than 1000, so the fit box is 1000
            // x 562.5 and fills the width.
            cameraView.setFitWidth(containerWidth);
            cameraView.setFitHeight(heightByWidth);
        }

        // The StackPane already centres the video, also where it is larger than the container, so
        // it is not shifted again.
        cameraView.setTranslateX(0);
        cameraView.setTranslateY(0);
        // 更新标注视图尺寸
        if (annotationView != null) {
            // The annotation layer gets the container size, not the fit box, so it matches the
            // visible area.
            annotationView.setSize(containerWidth, containerHeight);
        }
        // The format ends in %n, so each log entry carries an extra line break.
        logger.info(String.format("视频尺寸更新: %.1f x %.1f (容器: %.1f x %.1f, 比例: %.2f)%n",
                cameraView.getFitWidth(), cameraView.getFitHeight(),
                containerWidth, containerHeight, originalAspectRatio));
    }

    /**
     * 使用摄像头视图的父容器更新视频尺寸
     */
    public void updateVideoSize() {
        // Parent of cameraView is cameraContainer; the null check covers a view not yet in a
        // parent.
        StackPane container = (StackPane) cameraView.getParent();
        if (container != null) {
            updateVideoSize(container);
        }
    }

    /**
     * 重置视频尺寸到基本大小
     */
    public void resetVideoToBaseSize() {
        // Sizes the video to the root container instead of cameraContainer.
        updateVideoSize(rootContainer);
    }

    /**
     * 调度视频尺寸更新，防止频繁更新导致性能问题
     */
    private void scheduleResizeUpdate(StackPane cameraContainer) {
        // Stopping and clearing first means only the last call within 100 ms runs, with the
        // container passed by that call.
        resizeTimeline.stop();
        resizeTimeline.getKeyFrames().clear();
        resizeTimeline.getKeyFrames().add(
                new KeyFrame(
                        Duration.millis(100),
                        e -> updateVideoSize(cameraContainer)
                )
        );
        // play restarts the timeline from its start, so the 100 ms delay counts from the latest
        // call.
        resizeTimeline.play();
    }

    /**
     * 显示摄像头选择弹窗
     * @param anchorButton 触发弹窗的按钮
     */
    private void showCameraSelectionPopup(Button anchorButton) {
        // A new pop-up is built on each call; auto-hide closes it when the user clicks elsewhere.
        Popup cameraPopup = new Popup();
        // Without a controller or camera model, an empty list is shown.
        cameraPopup.setAutoHide(true);

        // 获取摄像头列表
        ObservableList<String> cameras = controller != null && controller.getCameraModel() != null
                ? controller.getCameraModel().availableCamerasProperty()
                : FXCollections.observableArrayList();

        // 动态计算列表高度
        int itemCount = cameras.size();
        // 40 px is both the estimate for the height and the fixed cell size set below, so the two
        // agree.
        double itemHeight = 40; // 估算每个列表项的高度
        double calculatedHeight = itemCount * itemHeight;

        // 限制最小和最大高度
        double minHeight = 100;
        double maxHeight = 200;
        // Height is clamped to 100 to 200 px: 1 camera gives 40 and is raised to 100, 3 give 120,
        // and 8 give 320, cut to 200 with scrolling.
        calculatedHeight = Math.max(minHeight, Math.min(calculatedHeight, maxHeight));

        // 创建ListView
        ListView<String> cameraList = new ListView<>();
        // Fixed width of 200 px; only the height follows the number of cameras.
        cameraList.setPrefSize(200, calculatedHeight);
        cameraList.setFixedCellSize(itemHeight);
        cameraList.setStyle("-fx-background-color: rgba(255,255,255,0.6); -fx-border-width: 0;");
        cameraList.setStyle(cameraList.getStyle() + " -fx-scroll-bar-visible: false;");
        // The list is the model's own observable list, so cameras that change while the pop-up is
        // open show up in it.
        cameraList.setItems(cameras);

        // 获取当前选中的摄像头
        String currentCamera = controller != null ? controller.getCameraModel().selectedCameraProperty().get() : null;

        // 自定义单元格工厂
        cameraList.setCellFactory(lv -> new ListCell<String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                // Cells are reused, so the style is cleared for empty cells to stop an old row's
                // background staying on them.
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    setGraphic(null);
                    setStyle("");
                } else {
                    setText(item);
                    // currentCamera is read once when the pop-up opens, so the marked row does not
                    // follow later camera switches.
                    if (item.equals(currentCamera)) {
                        setStyle("-fx-padding: 5px; -fx-font-size: 14px; -fx-background-color: rgba(100, 100, 100, 0.7);");
                        // The current camera is greyed and disabled so it cannot be picked again;
                        // the hover handlers below check the disabled state for cells that are
                        // later reused.
                        setDisable(true); // 禁用当前选中的项
                    } else {
                        setStyle("-fx-padding: 5px; -fx-font-size: 14px; ");
                        setDisable(false);
                        // 添加悬停效果
                        setOnMouseEntered(e -> {
                            // Hover gives a lighter background, and exit sets full white, which
                            // differs from the plain starting style.
                            if (!isDisabled()) {
                                setStyle("-fx-padding: 5px; -fx-font-size: 14px; -fx-background-color: rgba(250, 250, 250, 0.8); ");
                            }
                        });
                        setOnMouseExited(e -> {
                            if (!isDisabled()) {
                                setStyle("-fx-padding: 5px; -fx-font-size: 14px; -fx-background-color: rgba(255, 255, 255, 1);");
                            }
                        });
                    }
                }
            }
        });

        // 添加选择监听器
        cameraList.getSelectionModel().selectedItemProperty().addListener((obs, oldVal, newVal) -> {
            // The selection made below at opening fires this listener too; the equality check
            // stops it from switching to the camera already in use.
            if (newVal != null && controller != null && !newVal.equals(currentCamera)) {
                controller.switchCamera(newVal);
                cameraPopup.hide();
            }
        });

        // 添加到弹窗内容
        VBox popupContent = new VBox(cameraList);
        // The list is wrapped in a VBox, which is added as the pop-up's content node.
        cameraPopup.getContent().add(popupContent);

        // 显示弹窗
        javafx.geometry.Point2D buttonPos = anchorButton.localToScreen(0, 0);
        double x = buttonPos.getX();
        // The pop-up opens just under the button: the button's top left in screen coordinates plus
        // its height.
        double y = buttonPos.getY() + anchorButton.getHeight();
        // The pop-up is owned by the button's window, so it closes along with that window.
        cameraPopup.show(anchorButton.getScene().getWindow(), x, y);

        // 初始化选中项
        if (currentCamera != null) {
            // Selecting after show puts the highlight on the current camera when the list opens.
            cameraList.getSelectionModel().select(currentCamera);
        }
    }

    // Getter 方法
    public ImageView getCameraView() { return cameraView; }
    /**
     * controller is null until setController is called.
     */
    public CameraController getController() { return controller; }
    public StackPane getCameraContainer() { return cameraContainer; }
    public LoadView getLoadView() { return loadView; }
    public Stage getPrimaryStage() { return primaryStage; }
    public LeftToolBarView getLeftToolBarView() { return leftToolBarView; }
    public AnnotationView getAnnotationView(){return annotationView;}


    // 标注相关方法
    public void toggleAnnotationMode() {
        // Each annotation method delegates to annotationView, and the null check only matters if
        // it is called before the UI is built.
        if (annotationView != null) {
            annotationView.toggleAnnotationMode();
        }
    }



    /**
     * Enters annotation mode with the given image passed to the annotation view.
     */
    public void enterAnnotationMode(Image currentImage) {
        if (annotationView != null) {
            annotationView.enterAnnotationMode(currentImage);
        }
    }

    /**
     * Enters annotation mode without passing an image.
     */
    public void enterAnnotationMode() {
        if (annotationView != null) {
            annotationView.enterAnnotationMode();
        }
    }

    /**
     * Leaves annotation mode through the annotation view.
     */
    public void exitAnnotationMode() {
        if (annotationView != null) {
            annotationView.exitAnnotationMode();
        }
    }
    /**
     * 添加快捷键支持
     */
    private void addKeyboardShortcuts() {
        // A filter, so a focused button does not take Space first; typing in a text field is
        // left alone.
        rootContainer.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            // With no controller set, every key passes through without being handled.
            if (controller == null || event.getTarget() instanceof javafx.scene.control.TextInputControl) return;

            boolean isCtrlPressed = event.isControlDown();
            boolean isShiftPressed = event.isShiftDown();

            switch (event.getCode()) {
                // 空格键切换标注模式
                case SPACE:
                    controller.toggleAnnotationMode();
                    event.consume();
                    break;

                // B键切换标注模式并选择画笔工具
                case B:
                    // B without modifiers uses the same toggle as Space and then picks the
                    // freehand tool; with Ctrl or Shift held the key passes through.
                    if (!isCtrlPressed && !isShiftPressed) {
                        controller.toggleAnnotationMode();
                        // The tool is set on the annotation model directly, not through the
                        // controller.
                        annotationView.getModel().setCurrentTool(AnnotationType.FREEHAND);
                        event.consume();
                    }
                    break;

                // Ctrl+Z撤销
                case Z:
                    // Undo and redo check only Ctrl, so Ctrl+Shift+Z still undoes.
                    if (isCtrlPressed) {
                        controller.undoAnnotation();
                        event.consume();
                    }
                    break;

                // Ctrl+Y重做
                case Y:
                    if (isCtrlPressed) {
                        controller.redoAnnotation();
                        event.consume();
                    }
                    break;

                // Ctrl+Shift+C清除所有标注
                case C:
                    // Clear needs both Ctrl and Shift; plain C or Ctrl+C passes through to other
                    // handlers.
                    if(isCtrlPressed && isShiftPressed){
                        controller.clearAllAnnotations();
                        event.consume();
                    }
                    break;
                // ESC键退出标注模式
                case ESCAPE:
                    // Escape acts only while the model reports annotation mode, so outside it
                    // Escape stays free for other handlers.
                    if (annotationView.getModel().isAnnotationMode()) {
                        controller.toggleAnnotationMode();
                        event.consume();
                    }
                    break;

                default:
                    break;
            }
        });

    }
}
