/*
 * Builds the fixed-size left toolbar and coordinates the option panels it opens. Each panel button
 * follows one path: hide every other panel, create its own panel on the first click, toggle it,
 * then record it as currentView with the icon name plus "_s", or clear currentView and restore the
 * plain icon. A new panel gets the camera controller, the shared root container and the button
 * itself. At most one panel is shown at a time, and the public hideAllViews and showAllViews let
 * the caller temporarily hide and later restore the current one. The folder and annotation buttons
 * act directly instead of opening a panel.
 */
package lljh.view;

import java.awt.Desktop;
import java.awt.image.BufferedImage;
import java.io.File;

import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Insets;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import lljh.common.DialogUtil;
import lljh.model.ResourceModel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 左侧的工具栏
 */
public class LeftToolBarView {
    private static final Logger logger = LogManager.getLogger(LeftToolBarView.class);

    /**
     * Shared icon size; the panels read these too when swapping the toolbar button graphic, so the
     * plain and selected states render at the same 24 by 24.
     */
    public static Integer LEFT_TOOLBAR_ICON_WIDTH = 24;
    public static Integer LEFT_TOOLBAR_ICON_HEIGHT = 24;
    /**
     * Base icon names; the selected state loads the same name plus "_s", e.g. "camera_s" for
     * photo, so both PNGs must exist under /images.
     */
    public static String LEFT_TOOLBAR_ZOOM_ICON_NAME = "plus_magnifyingglass";
    public static String LEFT_TOOLBAR_ROTATE_ICON_NAME = "transfer_station";
    public static String LEFT_TOOLBAR_LIGHT_ICON_NAME = "lightbulb";
    public static String LEFT_TOOLBAR_RESOLUTION_ICON_NAME = "display_settings";
    public static String LEFT_TOOLBAR_VIDEO_ICON_NAME = "play_video";
    public static String LEFT_TOOLBAR_PHOTO_ICON_NAME = "camera";
    public static String LEFT_TOOLBAR_ANNOTATION_ICON_NAME = "square_and_pencil";

    /**
     * Panels are created lazily on the first click of their button and then kept, so their state
     * survives being hidden.
     */
    private ZoomView zoomView;
    private RotateView rotateView;
    private LightView lightView;
    private ResolutionView resolutionView;
    private VideoView videoView;
    private PhotoView photoView;

    /**
     * Holds the panel last toggled visible, or null; showAllViews relies on it to know what to
     * restore.
     */
    private MyCommonView currentView; // 跟踪当前显示的视图

    /**
     * Returns a VBox fixed at 60 by 410 pixels; each handler passes cameraView.getController()
     * into the panel it creates, so the controller should exist by the time buttons are clicked.
     */
    public VBox createTool(CameraView cameraView, StackPane rootContainer) {
        // 左侧工具栏容器 - 使用垂直布局
        VBox leftToolbar = new VBox(15);
        leftToolbar.setPadding(new Insets(20,0,0,0));
        leftToolbar.setPrefSize(60, 410);
        leftToolbar.setMaxSize(60, 410);
        leftToolbar.setMinSize(60, 410);
        leftToolbar.setStyle("-fx-background-color: rgba(30,30,30,0.7);-fx-background-radius: 5;");

        CommonView commonView = new CommonView();
        // 功能按钮
        Button zoomBtn = commonView.createIconButton(LEFT_TOOLBAR_ZOOM_ICON_NAME, ResourceModel.getResourceString("toolbar.zoom"), LEFT_TOOLBAR_ICON_WIDTH, LEFT_TOOLBAR_ICON_HEIGHT);
        zoomBtn.setOnAction(e -> {
            // 隐藏其他所有视图
            hideAllViews(zoomView);
            if (zoomView == null) {
                zoomView = new ZoomView(cameraView.getController(), rootContainer, zoomBtn);
            }
            // toggle flips visibility, so a second click on the same button closes the panel and
            // the else branch restores the plain icon.
            zoomView.toggle();
            if (zoomView.isVisible()) {
                currentView = zoomView;
                zoomView.setToolIcon(LEFT_TOOLBAR_ZOOM_ICON_NAME + "_s");
            }
            else {
                currentView = null;
                zoomView.setToolIcon(LEFT_TOOLBAR_ZOOM_ICON_NAME);
            }
        });

        Button rotateBtn = commonView.createIconButton(LEFT_TOOLBAR_ROTATE_ICON_NAME, ResourceModel.getResourceString("toolbar.rotate"), LEFT_TOOLBAR_ICON_WIDTH, LEFT_TOOLBAR_ICON_HEIGHT);
        rotateBtn.setOnAction(e -> {
            // The field may still be null here; instanceof on null is false, so on a first click
            // every other created panel is hidden.
            hideAllViews(rotateView);
            if (rotateView == null) {
                rotateView = new RotateView(cameraView.getController(), rootContainer, rotateBtn);
            }
            rotateView.toggle();
            if (rotateView.isVisible()) {
                currentView = rotateView;
                rotateView.setToolIcon(LEFT_TOOLBAR_ROTATE_ICON_NAME + "_s");
            }
            else{
                currentView = null;
                rotateView.setToolIcon(LEFT_TOOLBAR_ROTATE_ICON_NAME);
            }
        });

        Button resolutionBtn = commonView.createIconButton(LEFT_TOOLBAR_RESOLUTION_ICON_NAME, ResourceModel.getResourceString("toolbar.resolution"), LEFT_TOOLBAR_ICON_WIDTH, LEFT_TOOLBAR_ICON_HEIGHT);
        resolutionBtn.setOnAction(e -> {
            hideAllViews(resolutionView);
            if (resolutionView == null) {
                resolutionView = new ResolutionView(cameraView.getController(), rootContainer, resolutionBtn);
            }
            resolutionView.toggle();
            if (resolutionView.isVisible()) {
                currentView = resolutionView;
                resolutionView.setToolIcon(LEFT_TOOLBAR_RESOLUTION_ICON_NAME + "_s");
            }
            else{
                currentView = null;
                resolutionView.setToolIcon(LEFT_TOOLBAR_RESOLUTION_ICON_NAME);
            }
        });

        Button recordBtn = commonView.createIconButton(LEFT_TOOLBAR_VIDEO_ICON_NAME, ResourceModel.getResourceString("toolbar.camera"), LEFT_TOOLBAR_ICON_WIDTH, LEFT_TOOLBAR_ICON_HEIGHT);
        recordBtn.setOnAction(e -> {
            hideAllViews(videoView);
            if (videoView == null) {
                videoView = new VideoView(cameraView.getController(), rootContainer, recordBtn);
            }
            videoView.toggle();
            if (videoView.isVisible()) {
                currentView = videoView;
                videoView.setToolIcon(LEFT_TOOLBAR_VIDEO_ICON_NAME + "_s");
            }
            else{
                currentView = null;
                videoView.setToolIcon(LEFT_TOOLBAR_VIDEO_ICON_NAME);
            }
        });

        Button photoBtn = commonView.createIconButton(LEFT_TOOLBAR_PHOTO_ICON_NAME, ResourceModel.getResourceString("toolbar.photo"), LEFT_TOOLBAR_ICON_WIDTH, LEFT_TOOLBAR_ICON_HEIGHT);
        photoBtn.setOnAction(e -> {
            hideAllViews(photoView);
            if (photoView == null) {
                // Unlike the other panels, the photo panel also receives the primary stage.
                photoView = new PhotoView(cameraView.getController(), rootContainer, photoBtn, cameraView.getPrimaryStage());
            }
            photoView.toggle();
            if (photoView.isVisible()) {
                currentView = photoView;
                photoView.setToolIcon(LEFT_TOOLBAR_PHOTO_ICON_NAME + "_s");
            }
            else{
                currentView = null;
                photoView.setToolIcon(LEFT_TOOLBAR_PHOTO_ICON_NAME);
            }
        });

        // 打开保存文件夹按钮
        Button folderBtn = commonView.createIconButton("folder", ResourceModel.getResourceString("toolbar.folder"), LEFT_TOOLBAR_ICON_WIDTH, LEFT_TOOLBAR_ICON_HEIGHT);
        // Opens the video save directory in the system file browser, creating it first if it does
        // not exist.
        folderBtn.setOnAction(e -> {
            try {
                // 获取视频保存路径
                String videoStoragePath = cameraView.getController().getVideoSettings().getSavePath();
                File folder = new File(videoStoragePath);

                // 检查文件夹是否存在，如果不存在则创建
                if (!folder.exists()) {
                    // mkdirs returns false on failure; the handler then logs and stops instead of
                    // trying to open a missing folder.
                    boolean created = folder.mkdirs();
                    if (!created) {
                        logger.info("无法创建文件夹: " + videoStoragePath);
                        return;
                    }
                }

                // 使用Desktop API打开文件夹，在JavaFX线程外调用，否则在Linux上窗口会卡住
                if (Desktop.isDesktopSupported()) {
                    Desktop desktop = Desktop.getDesktop();
                    if (desktop.isSupported(Desktop.Action.OPEN)) {
                        new Thread(() -> {
                            try {
                                desktop.open(folder);
                            } catch (Exception ex) {
                                logger.error("打开文件夹时出错: ", ex);
                            }
                        }).start();
                    } else {
                        logger.info("打开文件夹操作不被支持");
                    }
                } else {
                    logger.info("桌面操作不被支持");
                }
            } catch (Exception ex) {
                // Any exception, e.g. while reading the settings, is logged so nothing propagates
                // out of the click handler.
                logger.error("打开文件夹时出错: ", ex);
            }
        });

        // 标注按钮
        Button annotationBtn = commonView.createIconButton(LEFT_TOOLBAR_ANNOTATION_ICON_NAME, ResourceModel.getResourceString("toolbar.annotation"), LEFT_TOOLBAR_ICON_WIDTH, LEFT_TOOLBAR_ICON_HEIGHT);
        annotationBtn.setOnAction(e -> {
            // Passing null hides every panel, since annotation mode takes over the display.
            hideAllViews(null); // 隐藏所有其他视图
            currentView = null; // 重置当前视图
            // 在启动标注功能前，清空当前的图层和内容
            if (cameraView.getAnnotationView() != null) {
                // 清空AnnotationService中的所有图形
                cameraView.getAnnotationView().getService().clearAll();

                // 清除标注画布的内容
                GraphicsContext gc = cameraView.getAnnotationView().getAnnotationCanvas().getGraphicsContext2D();
                // Clears the full canvas area so no strokes from an earlier session remain.
                gc.clearRect(0, 0,
                        cameraView.getAnnotationView().getAnnotationCanvas().getWidth(),
                        cameraView.getAnnotationView().getAnnotationCanvas().getHeight());
            }
            // Snapshot of the image currently shown in the camera view; null means no frame is
            // displayed yet, which leads to the error dialog.
            Image currentFrame = cameraView.getCameraView().getImage();
            if (currentFrame != null) {
                if (cameraView.getController() != null) {
                    // 将JavaFX Image转换为BufferedImage
                    BufferedImage rawImg = SwingFXUtils.fromFXImage(currentFrame, null);
                    // Crops the frame to the camera's original resolution before annotating;
                    // without a controller the frame is passed on uncropped.
                    rawImg = cameraView.getController().getCameraManager().cropToOriginalResolution(rawImg);
                    currentFrame = SwingFXUtils.toFXImage(rawImg, null);
                }
                // 直接调用进入标注模式的方法
                cameraView.enterAnnotationMode(currentFrame);
            } else {
                DialogUtil.showErrorDialog(ResourceModel.getResourceString("error.no.camera.image"));
            }
        });

        // Display order from top is zoom, rotate, resolution, record, photo, annotation, folder,
        // which differs from the creation order above.
        leftToolbar.getChildren().addAll(zoomBtn, rotateBtn, resolutionBtn, recordBtn, photoBtn, annotationBtn, folderBtn);
        return leftToolbar;
    }

    /**
     * 隐藏除指定视图外的所有视图
     */
    private void hideAllViews(MyCommonView myCommonView) {
        // Hides each created panel whose type differs from the argument and resets its button to
        // the plain icon; panels not yet created are skipped. currentView is left unchanged, so
        // callers set it themselves.
        if(!(myCommonView instanceof ZoomView) && zoomView != null){
            zoomView.hide();
            zoomView.setToolIcon(LEFT_TOOLBAR_ZOOM_ICON_NAME);
        }
        if(!(myCommonView instanceof RotateView) && rotateView != null){
            rotateView.hide();
            rotateView.setToolIcon(LEFT_TOOLBAR_ROTATE_ICON_NAME);
        }
        if(!(myCommonView instanceof LightView) && lightView != null){
            lightView.hide();
            lightView.setToolIcon(LEFT_TOOLBAR_LIGHT_ICON_NAME);
        }
        if(!(myCommonView instanceof ResolutionView) && resolutionView != null){
            resolutionView.hide();
            resolutionView.setToolIcon(LEFT_TOOLBAR_RESOLUTION_ICON_NAME);
        }
        if(!(myCommonView instanceof VideoView) && videoView != null){
            videoView.hide();
            videoView.setToolIcon(LEFT_TOOLBAR_VIDEO_ICON_NAME);
        }
        if(!(myCommonView instanceof PhotoView) && photoView != null){
            photoView.hide();
            photoView.setToolIcon(LEFT_TOOLBAR_PHOTO_ICON_NAME);
        }
    }

    public void hideAllViews() {
        // Hides only the current panel and leaves its icon and currentView as they are, so a later
        // showAllViews brings back exactly that panel; nothing happens when no panel is current.
        if(currentView != null){
            if(currentView instanceof ZoomView && zoomView != null){
                zoomView.hide();
            }
            if(currentView instanceof RotateView && rotateView != null){
                rotateView.hide();
            }
            if(currentView instanceof LightView && lightView != null){
                lightView.hide();
            }
            if(currentView instanceof ResolutionView && resolutionView != null){
                resolutionView.hide();
            }
            if(currentView instanceof VideoView && videoView != null){
                videoView.hide();
            }
            if(currentView instanceof PhotoView && photoView != null){
                photoView.hide();
            }
        }
    }

    public void showAllViews() {
        // Counterpart of hideAllViews(): shows the current panel again and reapplies its "_s"
        // icon; does nothing when currentView is null.
        if(currentView != null){
            if(currentView instanceof ZoomView && zoomView != null){
                zoomView.show();
                zoomView.setToolIcon(LEFT_TOOLBAR_ZOOM_ICON_NAME + "_s");
            }
            if(currentView instanceof RotateView && rotateView != null){
                rotateView.show();
                rotateView.setToolIcon(LEFT_TOOLBAR_ROTATE_ICON_NAME + "_s");
            }
            if(currentView instanceof LightView && lightView != null){
                lightView.show();
                lightView.setToolIcon(LEFT_TOOLBAR_LIGHT_ICON_NAME + "_s");
            }
            if(currentView instanceof ResolutionView && resolutionView != null){
                resolutionView.show();
                resolutionView.setToolIcon(LEFT_TOOLBAR_RESOLUTION_ICON_NAME + "_s");
            }
            if(currentView instanceof VideoView && videoView != null){
                videoView.show();
                videoView.setToolIcon(LEFT_TOOLBAR_VIDEO_ICON_NAME + "_s");
            }
            if(currentView instanceof PhotoView && photoView != null){
                photoView.show();
                photoView.setToolIcon(LEFT_TOOLBAR_PHOTO_ICON_NAME + "_s");
            }
        }
    }

    /**
     * Returns null until the resolution button has been clicked once.
     */
    public ResolutionView getResolutionView() {
        return resolutionView;
    }
}
