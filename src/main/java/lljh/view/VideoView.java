/*
 * Builds a hidden row of four overlay buttons (save, record/pause, microphone, snapshot) inside a
 * given root pane and keeps their labels and badges in step with the camera model. Clicks go to
 * the controller and its audio manager; the public methods updateRecordTime and setMicName let
 * outside code push the recording time and the device name into the badges. Each badge is a small
 * StackPane laid over the button's graphic StackPane and lifted above it by a negative top margin.
 * updateButtonContent swaps in a fresh graphic without the badge, so the time and mic badges must
 * be re-attached after each swap. show, hide and toggle fade the whole row in and out.
 */
package lljh.view;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javafx.animation.FadeTransition;
import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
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

public class VideoView extends MyCommonView {
    private Button saveBtn;
    private Button videoBtn;
    private Button micBtn;
    private Button photoBtn;
    private ContextMenu micMenu;
    private StackPane micContainer; // 麦克风容器
    private Text micText; // 保存麦克风文本引用
    private StackPane timeContainer; // 录制时间容器
    private Text videoTimeText; // 录制时间文本引用
    private Text photoCountText; // 快照计数文本引用
    private HBox buttonContainer;
    /**
     * Set at once by show and hide, so it can read false while a hide has not yet finished hiding
     * the row; toggle checks the node's own visibility instead.
     */
    private boolean isVisible = false;
    private CameraController controller;
    /**
     * A button owned outside this view, possibly null; only its graphic is ever changed, by
     * setToolIcon.
     */
    private Button recordBtn;

    /**
     * initializeUI must run first: updatePhotoCount and updateMicrophoneButtonState use
     * photoCountText, micBtn and micText, which it creates, and would throw a NullPointerException
     * on micBtn before then.
     */
    public VideoView(CameraController controller, StackPane rootContainer, Button recordBtn) {
        this.controller = controller;
        this.recordBtn = recordBtn;
        initializeUI(rootContainer);
        // 初始化时设置快照计数
        updatePhotoCount(this.controller.getCameraModel().availablePhotosProperty().get().size());
        // 初始化麦克风按钮状态
        updateMicrophoneButtonState(controller.getCameraModel().isMicrophoneDisabled());
        controller.getAudioManager().updateMicrophoneDisplay(null);
    }

    /**
     * Registers this view with the controller, then builds the buttons and badges, wires their
     * handlers and the photo-list listener, and adds the row to the root pane hidden.
     */
    private void initializeUI(StackPane rootContainer) {
        // 设置对视图的引用
        controller.setVideoView(this);

        // 创建按钮容器 - 使用HBox水平排列按钮
        buttonContainer = new HBox(20);
        buttonContainer.setAlignment(Pos.CENTER);
        // Clicks on the empty gaps between buttons pass through to whatever lies under the row in
        // the root stack.
        buttonContainer.setPickOnBounds(false);

        // 创建保存按钮
        saveBtn = createIconTextButton(ResourceModel.getResourceString("video.save"), "save", 40, 40);
        // Acts only while recording. stopRecording runs on a new thread so the FX thread stays
        // free to draw the loading overlay; the button reset and overlay removal are sent back to
        // the FX thread with runLater. The new "record" graphic has no time badge until the next
        // record click re-attaches it.
        saveBtn.setOnAction(e -> {
            if (controller != null && controller.getCameraModel().isRecordingProperty().get()) {
                //显示录音结束提示
                controller.getCameraView().getLoadView().showLoadingOverlay();
                new Thread(() -> {
                    controller.stopRecording();
                    Platform.runLater(() -> {
                        updateButtonContent(
                                videoBtn,
                                ResourceModel.getResourceString("video.record"),
                                "play_video",
                                40,
                                40
                        );
                        controller.getCameraView().getLoadView().hideLoadingOverlay();
                    });
        }).start();
            }
        });
        // 创建录像按钮
        videoBtn = createIconTextButton(ResourceModel.getResourceString("video.record"), "play_video", 40, 40);
        // The label always names the next action. Not recording gives "pause", because the click
        // starts recording. Recording and paused also gives "pause", because the click resumes.
        // Recording and running gives "continue", because the click pauses. Each branch replaces
        // the graphic, so the time badge is re-attached before toggleRecording.
        videoBtn.setOnAction(e -> {
            if (controller != null) {
                if (controller.getCameraModel().isRecordingProperty().get()) {
                    if (controller.getCameraModel().isRecordingPausedProperty().get()) {
                        updateButtonContent(
                                videoBtn,
                                ResourceModel.getResourceString("video.pause"),
                                "pause",
                                40,
                                40
                        );
                        attachTimeContainer();
                        controller.toggleRecording();
                    } else {
                        updateButtonContent(
                                videoBtn,
                                ResourceModel.getResourceString("video.continue"),
                                "play_fill",
                                40,
                                40
                        );
                        attachTimeContainer();
                        controller.toggleRecording();
                    }
                } else {
                    updateButtonContent(
                            videoBtn,
                            ResourceModel.getResourceString("video.pause"),
                            "pause",
                            40,
                            40
                    );
                    attachTimeContainer();
                    controller.toggleRecording();
                }
            }
        });

        // 创建录制时间容器
        videoTimeText = new Text("00:00:00");
        videoTimeText.setFill(Color.WHITE);
        videoTimeText.setFont(Font.font("System", FontWeight.BOLD, 16));
        timeContainer = new StackPane(videoTimeText);
        timeContainer.setStyle("-fx-background-color: rgba(0, 0, 0, 0.7); -fx-background-radius: 10px; -fx-padding: 2 5 2 5;");
        timeContainer.setMinSize(120,40);
        timeContainer.setMaxSize(120,40);
        timeContainer.setPrefSize(120,40);
        timeContainer.setPickOnBounds(false);
        // The filter consumes every mouse event aimed at the badge, so the enclosing video button
        // never sees a press or release on it and a click on the time does not toggle recording.
        timeContainer.addEventFilter(MouseEvent.ANY, e -> e.consume());

        // Puts the time badge on the first graphic so it shows from the start.
        attachTimeContainer();

        // 创建麦克风按钮
        micBtn = createIconTextButton(ResourceModel.getResourceString("video.microphone"), "mic", 40, 40);
        micBtn.setOnAction(e -> {
            if(controller != null){
                // Switching the microphone is refused only while a recording is actively running;
                // it is allowed when not recording or when paused. After a switch, the button look
                // is rebuilt from the model's new flag.
                if(controller.getCameraModel().isRecordingProperty().get() && (!controller.getCameraModel().isRecordingPausedProperty().get())){
                    DialogUtil.showErrorDialog(ResourceModel.getResourceString("video.stoprecord.error"));
                } else {
                    controller.getAudioManager().toggleMicrophone();
                    updateMicrophoneButtonState(controller.getCameraModel().isMicrophoneDisabled());
                }
            }
        });

        micText = new Text(ResourceModel.getResourceString("video.microphone"));
        micText.setFill(Color.WHITE);
        micText.setFont(Font.font("System", FontWeight.BOLD, 16));
        micContainer = new StackPane(micText);
        micContainer.setStyle("-fx-background-color: rgba(0, 0, 0, 0.7); -fx-background-radius: 10px; -fx-padding: 2 5 2 5;");
        micContainer.setMinSize(120,40);
        micContainer.setMaxSize(120,40);
        micContainer.setPrefSize(120,40);
        micContainer.setPickOnBounds(false);

        micMenu = new ContextMenu();

        // Consuming the press keeps the mic button from arming. A release on the badge opens the
        // device menu instead of toggling the microphone, and only when the microphone is enabled.
        micContainer.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> e.consume());

        micContainer.addEventFilter(MouseEvent.MOUSE_RELEASED, e -> {
            e.consume();
            if(!controller.getCameraModel().isMicrophoneDisabled()){
                showMicrophoneMenu();
            }
        });

        // 创建拍照按钮
        photoBtn = createIconTextButton(ResourceModel.getResourceString("video.photo"), "camera", 40, 40);
        photoBtn.setOnAction(e -> {
            if (controller != null) {
                controller.takeSnapshot();
                // The list listener below also recounts after a snapshot, so both paths write the
                // same text; this call gives an immediate refresh.
                updatePhotoCount(controller.getCameraModel().availablePhotosProperty().get().size());
            }
        });

        photoCountText = new Text("0");
        photoCountText.setFill(Color.WHITE);
        photoCountText.setFont(Font.font("System", FontWeight.BOLD, 16));
        // Kept only as a local variable; updatePhotoCount finds it again later as photoCountText's
        // parent.
        StackPane countContainer = new StackPane(photoCountText);
        countContainer.setStyle("-fx-background-color: rgba(0, 0, 0, 0.7); -fx-background-radius: 10px; -fx-padding: 2 5 2 5;");
        countContainer.setMinSize(100,40);
        countContainer.setMaxSize(100,40);
        countContainer.setPrefSize(100,40);
        countContainer.setPickOnBounds(false);
        countContainer.addEventFilter(MouseEvent.ANY, e -> e.consume());

        // 将计数容器添加到拍照按钮的顶层中心
        StackPane cameraBtnContent = (StackPane) photoBtn.getGraphic();
        cameraBtnContent.getChildren().add(countContainer);
        StackPane.setAlignment(countContainer, Pos.TOP_CENTER);
        // The -55 top inset raises the badge above the 80-pixel-tall button rather than over its
        // icon.
        StackPane.setMargin(countContainer, new Insets(-55, 0, 0, 0)); // 向上偏移

        // Ignores what changed and recounts the whole list, so additions, removals and clears all
        // give the right number.
        controller.getCameraModel().availablePhotosProperty().addListener((ListChangeListener<String>) change
                -> updatePhotoCount(controller.getCameraModel().availablePhotosProperty().size()));

        // 添加按钮到容器
        buttonContainer.getChildren().addAll(
                saveBtn, videoBtn, micBtn, photoBtn
        );

        // 将按钮容器添加到根容器
        rootContainer.getChildren().addAll(buttonContainer);

        // 初始状态隐藏
        buttonContainer.setVisible(false);
        // Opacity is still 1 here, so the first show fades from 1 to 1 and the row simply appears;
        // after a hide it fades from 0.
        isVisible = false;
    }

    /**
     * Adding timeContainer to the current graphic also removes it from its old parent. Call this
     * only after the graphic has been replaced, because adding it twice to the same StackPane is
     * rejected as a duplicate child.
     */
    public void attachTimeContainer(){
        // 将计时容器添加到录像按钮的顶层中心
        StackPane videoBtnContent = (StackPane) videoBtn.getGraphic();
        videoBtnContent.getChildren().add(timeContainer);
        StackPane.setAlignment(timeContainer, Pos.TOP_CENTER);
        StackPane.setMargin(timeContainer, new Insets(-55, 0, 0, 0)); // 向上偏移
    }

    /**
     * Hours are not wrapped. For example, 3,725,000 ms gives 1 hour, 62 % 60 = 2 minutes and 3,725
     * % 60 = 5 seconds, shown as "01:02:05".
     */
    public void updateRecordTime(long milliseconds) {
        if (videoTimeText != null) {
            long hours = TimeUnit.MILLISECONDS.toHours(milliseconds);
            long minutes = TimeUnit.MILLISECONDS.toMinutes(milliseconds) % 60;
            long seconds = TimeUnit.MILLISECONDS.toSeconds(milliseconds) % 60;

            String timeString = String.format("%02d:%02d:%02d", hours, minutes, seconds);
            videoTimeText.setText(timeString);
        }
    }

    /**
     * width and height size only the icon; the button is fixed at 120×80 and 0.6 opacity. If the
     * icon stream cannot be read, the exception is caught and the button shows plain text with no
     * graphic.
     */
    private Button createIconTextButton(String text, String iconName, int width, int height) {
        Button button = new Button();
        button.setStyle("-fx-background-color: rgba(0,0,0,0.7);  -fx-border-radius: 5;");
        button.setPrefSize(120, 80);
        button.setOpacity(0.6);

         // 添加悬停效果
         button.hoverProperty().addListener((obs, oldVal, isHovering) -> {
            if (isHovering) {
                button.setStyle("-fx-background-color: rgba(50, 50, 50, 0.7); -fx-border-radius: 5;");
            } else if (!isHovering) {
                button.setStyle("-fx-background-color: rgba(0,0,0,0.7); -fx-border-radius: 5;");
            }
        });

        // 添加按压效果
        button.setOnMousePressed(e -> {
            button.setStyle("-fx-background-color: rgba(100, 100, 100, 0.7); -fx-border-radius: 5;");
        });

        // On release, the style returns to hover grey if the pointer is still over the button,
        // otherwise to the normal background, undoing the pressed shade.
        button.setOnMouseReleased(e -> {
            if (button.isHover()) {
                button.setStyle("-fx-background-color: rgba(50, 50, 50, 0.7); -fx-border-radius: 5;");
            } else {
                button.setStyle("-fx-background-color: rgba(0,0,0,0.7); -fx-border-radius: 5;");
            }
        });

        try {
            // 加载图标
            ImageView icon = new ImageView(
                    new Image(getClass().getResourceAsStream("/images/" + iconName + ".png")));

            icon.setFitWidth(width);
            icon.setFitHeight(height);

            // 创建文字标签
            Text label = new Text(text);
            label.setFill(Color.WHITE);
            label.setFont(Font.font("System", FontWeight.NORMAL, 16));

            // 创建内容容器
            StackPane content = new StackPane(icon, label);

            // 设置内容位置
            StackPane.setMargin(icon, new Insets(0, 0, 25, 0)); // 图标在顶部
            StackPane.setAlignment(label, Pos.BOTTOM_CENTER);    // 文字在底部居中
            StackPane.setMargin(label, new Insets(0, 0, 0, 0)); // 文字在底部

            button.setGraphic(content);
        } catch (Exception e) {
            button.setText(text);
            System.err.println("无法加载旋转图标: " + e.getMessage());
        }

        return button;
    }

    /**
     * The row is made visible before the fade starts so the fade can be seen. The fade starts from
     * the current opacity, which is 0 after a hide, and reaches 1 in 300 ms.
     */
    public void show() {
        buttonContainer.setVisible(true);
        FadeTransition fadeIn = new FadeTransition(Duration.millis(300), buttonContainer);
        fadeIn.setToValue(1.0);
        fadeIn.play();
        isVisible = true;
    }

    public void hide() {
        // A zero-length fade only runs onFinished and never sets the opacity, so onFinished sets it
        // to 0 before hiding the row; the next fade-in then runs from 0 to 1.
        FadeTransition fadeOut = new FadeTransition(Duration.millis(0), buttonContainer);
        fadeOut.setToValue(0.0);
        fadeOut.setOnFinished(e -> {
            buttonContainer.setOpacity(0.0);
            buttonContainer.setVisible(false);
        });
        fadeOut.play();
        // Set before onFinished actually hides the row.
        isVisible = false;
    }

    /**
     * Uses the node's visibility rather than the isVisible field, which can run ahead of a pending
     * hide.
     */
    public void toggle() {
        if (buttonContainer.isVisible()) {
            hide();
        } else {
            show();
        }
    }

    /**
     * Gives the outside button a new icon sized to the left toolbar's constants; does nothing when
     * no such button was passed in. Unlike the other icon loads, this one is not wrapped in a try.
     */
    public void setToolIcon(String iconName) {
        if (recordBtn != null) {
            ImageView icon = new ImageView(
                    new Image(getClass().getResourceAsStream("/images/" + iconName + ".png")));
            icon.setFitWidth(LeftToolBarView.LEFT_TOOLBAR_ICON_WIDTH);
            icon.setFitHeight(LeftToolBarView.LEFT_TOOLBAR_ICON_HEIGHT);
            recordBtn.setGraphic(icon);
        }
    }

    /**
     * Same rule as attachTimeContainer: call it only after micBtn's graphic has been replaced, or
     * the badge would be added twice to one StackPane.
     */
    public void attachMicContainer() {
        StackPane micContent = (StackPane) micBtn.getGraphic();
        micContent.getChildren().add(micContainer);
        StackPane.setAlignment(micContainer, Pos.TOP_CENTER);
        StackPane.setMargin(micContainer, new Insets(-55, 0, 0, 0));
    }

    /**
     * Builds a brand-new graphic with the same layout as createIconTextButton, dropping any badge
     * on the old one. If loading fails, the text is set but the old graphic stays in place.
     */
    private void updateButtonContent(Button button, String text, String iconName, int width, int height) {
        try {
            ImageView icon = new ImageView(
                    new Image(getClass().getResourceAsStream("/images/" + iconName + ".png")));
            icon.setFitWidth(width);
            icon.setFitHeight(height);

            Text label = new Text(text);
            label.setFill(Color.WHITE);
            label.setFont(Font.font("System", FontWeight.NORMAL, 16));

            StackPane content = new StackPane(icon, label);
            StackPane.setMargin(icon, new Insets(0, 0, 25, 0));
            StackPane.setAlignment(label, Pos.BOTTOM_CENTER);
            StackPane.setMargin(label, new Insets(0, 0, 0, 0));

            button.setGraphic(content);
        } catch (Exception e) {
            button.setText(text);
            System.err.println("无法加载图标: " + e.getMessage());
        }
    }

    /**
     * The resource string is a format pattern that takes the count. A count of 0 hides the badge,
     * and any other count, say 3, shows it. The parent is the count badge, built before this is
     * first called.
     */
    private void updatePhotoCount(int count) {
        if (photoCountText != null) {
            photoCountText.setText(String.format(ResourceModel.getResourceString("video.snapshot"), count));
            // 当没有拍摄图片时隐藏信息框，否则显示
            StackPane countContainer = (StackPane) photoCountText.getParent();
            if (countContainer != null) {
                if (count == 0) {
                    countContainer.setVisible(false);
                } else {
                    countContainer.setVisible(true);
                }
            }
        }
    }

    /**
     * Rebuilds the menu on every opening from the audio manager's current device list, so devices
     * that were added or removed appear. The current device gets the extra "selected" style class.
     * An empty list opens nothing.
     */
    private void showMicrophoneMenu() {
        micMenu.getStyleClass().clear();
        micMenu.getStyleClass().add("mic-context-menu");
        micMenu.getItems().clear();

        // 获取所有可用的麦克风名称
        List<String> microphoneNames = controller.getAudioManager().getAvailableMicrophoneNames();

        // 为每个麦克风创建菜单项
        for (String micName : microphoneNames) {
            MenuItem item = new MenuItem(micName); // 使用实际的麦克风名称
            item.getStyleClass().add("mic-menu-item");

            if (micName.equals(controller.getAudioManager().getCurrentMicrophoneName())) {
                item.getStyleClass().add("selected");
            }

            // Only tells the audio manager to switch; the badge text is not changed here.
            item.setOnAction(e -> {
                controller.getAudioManager().setCurrentMicrophone(micName);
            });

            micMenu.getItems().add(item);
        }

        // 显示菜单
        if (!micMenu.getItems().isEmpty()) {
            // Anchored in screen coordinates at the badge's bottom-left corner, so the menu drops
            // down just below it.
            micMenu.show(micContainer,
                    micContainer.localToScreen(micContainer.getBoundsInLocal()).getMinX(),
                    micContainer.localToScreen(micContainer.getBoundsInLocal()).getMaxY());
        }
    }

    // 更新麦克风显示方法
    public void setMicName(String micName) {
        if (micText != null) {
            // 如果名称过长，可以截取显示
            if (micName.length() > 15) {
                micName = micName.substring(0, 15) + "...";
            }
            micText.setText(micName);
            micContainer.setVisible(true);
        }
    }

    // 更新麦克风按钮状态
    private void updateMicrophoneButtonState(boolean disabled) {
        // Disabled gives a red button and badge with the "disabled" text and the slashed-mic icon.
        // Enabled restores the dark style and asks the audio manager to refresh the display. Both
        // branches replace the graphic, which is why the badge is re-attached at the end.
        if (disabled) {
            micBtn.setStyle("-fx-background-color: rgba(200,0,0,0.7); -fx-border-radius: 5;");
            updateButtonContent(
                    micBtn,
                    ResourceModel.getResourceString("video.microphone"),
                    "mic_slash",
                    40, 40
            );
            micText.setText(ResourceModel.getResourceString("video.microphonedisable"));
            micContainer.setStyle("-fx-background-color: rgba(200,0,0,0.7); -fx-background-radius: 10px; -fx-padding: 2 5 2 5;");
        } else {
            micBtn.setStyle("-fx-background-color: rgba(0,0,0,0.7); -fx-border-radius: 5;");
            updateButtonContent(
                    micBtn,
                    ResourceModel.getResourceString("video.microphone"),
                    "mic",
                    40, 40
            );
            controller.getAudioManager().updateMicrophoneDisplay(null);
            micContainer.setStyle("-fx-background-color: rgba(0, 0, 0, 0.7); -fx-background-radius: 10px; -fx-padding: 2 5 2 5;");
        }
        // 确保在按钮内容更新后重新添加micText
        attachMicContainer();
    }

    /**
     * Returns the field, not the node's visibility; see isVisible above.
     */
    public boolean isVisible() {
        return isVisible;
    }
}
