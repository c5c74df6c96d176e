/*
 * Coordinates the camera application by holding one CameraModel, one CameraView and one
 * VideoSettings, and passing each user action on to FFmpegService, CameraService, RecordingService
 * or AudioService. The constructor first builds the services. It then subscribes to the model's
 * camera list, so that a first-connected device is selected and started silently. After that it
 * runs the first camera and microphone detection and starts the device monitor. The settings
 * dialog's effect selector and the model's selected effect are kept in step in both directions.
 * Annotation commands go through the view's AnnotationView and its service, and each is followed
 * by a redraw.
 */
package lljh.controller;

import java.util.ArrayList;
import java.util.List;

import lljh.common.ImageEffect;
import lljh.model.CameraModel;
import lljh.model.ResourceModel;
import lljh.model.VideoSettings;
import lljh.service.AudioService;
import lljh.service.CameraService;
import lljh.service.FFmpegService;
import lljh.service.RecordingService;
import lljh.view.AnnotationView;
import lljh.view.CameraView;
import lljh.view.SettingView;
import lljh.view.VideoView;
import lljh.view.ZoomView;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 摄像头控制器 (相机控制器)
 *
 * 这是应用程序的"主脑"和"指挥官"，负责协调所有子服务完成用户的请求。
 * 它不自己亲手做具体活（比如实际操作摄像头、编码录像），而是指挥其他专门的人去做。
 *
 * <p>核心职责：</p>
 * <ul>
 *   <li><b>统一指挥中心</b>：作为整个应用的核心控制器，协调调度各个专门的服务来完成复杂操作。</li>
 *   <li><b>委托任务</b>：将具体任务分派给相应的服务：<br>
 *       - 摄像头控制 → CameraService<br>
 *       - 视频录制 → RecordingService<br>
 *       - 音频处理 → AudioService<br>
 *       - 音视频编码 → FFmpegService<br>
 *   </li>
 *   <li><b>视频设置管理</b>：持有录制参数（VideoSettings）。</li>
 *   <li><b>视图交互</b>：连接模型（Model）和视图（View），响应界面上的操作。</li>
 * </ul>
 */
public class CameraController {

    private static final Logger logger = LogManager.getLogger(CameraController.class);
    private final CameraModel cameraModel;
    private final CameraView cameraView;
    /**
     * The same VideoSettings instance is handed to CameraService and RecordingService, so both
     * services and getCurrentResolution read one shared set of values.
     */
    private final VideoSettings videoSettings;  // 视频设置（录制参数）
    /**
     * Null until setVideoView is called; initializeManagers runs in the constructor before that,
     * so AudioService is created with null here and only receives the real view through
     * setVideoView.
     */
    private VideoView videoView;

    // 放大镜组件
    private ZoomView zoomView;

    // === 四个核心服务组件（分而治之） ===
    private FFmpegService ffmpegManager;      // FFmpeg 管理器（音视频编码工具）
    private CameraService cameraManager;      // 摄像头管理器（控制摄像头）
    private RecordingService recordingService;      // 录制服务（录制视频）
    private AudioService audioService;            // 音频服务（处理麦克风）

    public CameraController(CameraModel cameraModel, CameraView cameraView) {
        this.cameraModel = cameraModel;
        this.cameraView = cameraView;
        this.videoSettings = new VideoSettings();

        // Services must exist before the listener below and the detection calls, since all of them
        // use cameraManager or audioService.
        initializeManagers();

        // 监听摄像头设备变化，设备连接/断开时自动更新 UI
        cameraModel.availableCamerasProperty().addListener((observable, oldValue, newValue) -> {
            // A null or empty new list, as when the last device is unplugged, changes nothing
            // here. Example: going from ["A"] to ["A","B"] with "A" selected keeps "A" and starts
            // nothing; going from [] to ["B"] selects "B" and, if the camera is not running,
            // starts it silently.
            if (newValue != null && !newValue.isEmpty()) {
                // 如果当前未选择摄像头（或所选摄像头已不在列表中），自动选择第一个
                if (cameraModel.selectedCameraProperty().get() == null || 
                    cameraModel.selectedCameraProperty().get().isEmpty() ||
                    !newValue.contains(cameraModel.selectedCameraProperty().get())) {
                    // An existing name is kept only while it is still in the new list, so a camera
                    // plugged in after another was unplugged is the one started below.
                    cameraModel.setSelectedCamera(newValue.get(0));
                }
                
                // 判断是从无到有（新设备插入），还是列表更新
                boolean wasEmpty = (oldValue == null || oldValue.isEmpty());
                
                // 自动启动条件：之前没有摄像头（wasEmpty = true），当前列表有摄像头，且摄像头未运行
                if (wasEmpty && !cameraModel.isRunning()) {
                    logger.info("检测到新摄像头（之前无摄像头），自动启动: " + newValue.get(0));
                    // 静默启动
                    cameraManager.startCamera(true);
                }
            }
            // 如果从有到无（设备断开），不需要手动停止
        });
        
        // The listener is registered before this first detection, so any camera list set by the
        // detection goes through the same auto-select and auto-start logic above.
        cameraManager.detectCameras(); // 首次检测摄像头
        // shutdown calls stopDeviceMonitor to end what this starts.
        cameraManager.startDeviceMonitor(); // 启动设备变化监控
        audioService.detectMicrophones(); // 检测麦克风
    }

    /**
     * 初始化各个管理器
     */
    private void initializeManagers() {

        // initialize is called right after construction, before the camera and recording services
        // are created.
        this.ffmpegManager = new FFmpegService(cameraModel);
        this.ffmpegManager.initialize();

        // 初始化摄像头管理器
        this.cameraManager = new CameraService(cameraModel, cameraView, videoSettings);

        // 初始化录制管理器
        this.recordingService = new RecordingService(cameraModel, videoSettings);

        // videoView is still null at this point; setVideoView passes the real view on later.
        this.audioService = new AudioService(cameraModel, videoView);
    }

    // ======================== 摄像头相关的主要接口 ========================

    /**
     * 启动摄像头
     */
    public void startCamera() {
        cameraManager.startCamera();
    }

    /**
     * 启动摄像头
     * @param silent 是否静默启动
     */
    public void startCamera(boolean silent) {
        cameraManager.startCamera(silent);
    }

    /**
     * 停止摄像头-公开
     */
    public void stopCamera() {
        // The camera is stopped first, then recording; both calls are made unconditionally,
        // whether or not a recording is active.
        cameraManager.stopCamera();
        recordingService.stopRecording();
    }

    /**
     * 检测摄像头设备-公开
     */
    public void refreshDevices() {
        cameraManager.detectCameras();
    }

    /**
     * 关闭应用时调用，停止设备监控线程
     */
    public void shutdown() {
        // Order matters: the device monitor is stopped first, then stopCamera, which also stops
        // any recording.
        cameraManager.stopDeviceMonitor();
        stopCamera();
    }

    // ======================== 录制相关的主要接口 ========================

    /**
     * 停止录像-公开
     */
    public void stopRecording() {
        recordingService.stopRecording();
    }

    /**
     * 拍照
     */
    public void takeSnapshot() {
        cameraManager.takeSnapshot();
    }

    /**
     * 开启/关闭录制-公开
     */
    public void toggleRecording() {
        recordingService.toggleRecording();
    }

    /**
     * 切换摄像头
     */
    public void switchCamera(String cameraName) {
        cameraManager.switchCamera(cameraName);
    }

    // ======================== 辅助接口 ========================

    /**
     * 设置分辨率
     */
    public boolean setResolution(String resolution) {
        return cameraManager.setResolution(resolution);
    }

    /**
     * 获取摄像头支持的分辨率列表
     * @return 当前选中摄像头支持的分辨率列表
     */
    public List<String> getSupportedResolutions() {
        // Resolutions are looked up by device index, so the selected name is first mapped through
        // cameraIndexMap. An empty list, never null, is returned when no camera is selected, when
        // the name has no index, or when the index is negative.
        String selectedCamera = cameraModel.selectedCameraProperty().get();
        if (selectedCamera == null || selectedCamera.isEmpty()) {
            return new ArrayList<>();
        }
        Integer index = cameraModel.getCameraIndexMap().get(selectedCamera);

        if (index == null || index < 0) {
            return new ArrayList<>();
        }
        return cameraManager.getSupportedResolutions(index);
    }

    /**
     * 获取视频设置
     */
    public VideoSettings getVideoSettings() {
        return videoSettings;
    }

    /**
     * 获取摄像头模型
     */
    public CameraModel getCameraModel() {
        return cameraModel;
    }

    /**
     * 获取摄像头视图
     */
    public CameraView getCameraView() {
        return cameraView;
    }

    /**
     * 获取摄像头管理器
     */
    public CameraService getCameraManager() {
        return cameraManager;
    }

    /**
     * 设置放大镜组件引用
     */
    public void setZoomView(ZoomView zoomView) {
        this.zoomView = zoomView;
    }

    public void setVideoView(VideoView videoView) {
        this.videoView = videoView;
        // Besides keeping the field, the view is passed on to the recording and audio services.
        this.recordingService.setVideoView(videoView);
        this.audioService.setVideoView(videoView);
    }

    /**
     * 获取放大镜组件
     */
    public ZoomView getZoomView() {
        return zoomView;
    }

    /**
     * 获取音频服务
     */
    public AudioService getAudioManager() {
        return audioService;
    }

    /**
     * 获取当前分辨率信息
     */
    public String getCurrentResolution() {
        // Joins width and height from the shared VideoSettings with a star; for example, width
        // 1280 and height 720 give "1280*720".
        return videoSettings.getWidth() + "*" + videoSettings.getHeight();
    }

    /**
     * 显示设置界面
     * @param primaryStage 主窗口
     */
    public void showSettingView(javafx.stage.Stage primaryStage) {
        SettingView setting = new SettingView();
        // syncEffectSelection runs after showSettingsDialog returns and calls
        // getScene().getWindow() on the selector. The selector must therefore already be inside a
        // window's scene, otherwise a NullPointerException is thrown.
        setting.showSettingsDialog(this, primaryStage);

        // 设置ComboBox显示当前选中的特效
        syncEffectSelection(setting);
    }

    /**
     * 同步特效选择显示
     */
    private void syncEffectSelection(SettingView setting) {
        javafx.scene.control.ComboBox<String> effectSelector = setting.getEffectSelector();

        // 初始化时设置
        updateEffectSelectorFromModel(effectSelector);

        // 监听模型变化（从外部修改），对话框关闭时移除
        javafx.beans.value.ChangeListener<String> modelListener = (observable, oldValue, newValue) -> {
            updateEffectSelectorFromModel(effectSelector);
        };
        // The model listener is removed when the dialog window is hidden, so a closed dialog stops
        // tracking effect changes; without that removal, each opening would leave one more
        // listener on the model.
        cameraModel.selectedEffectProperty().addListener(modelListener);
        effectSelector.getScene().getWindow().addEventHandler(javafx.stage.WindowEvent.WINDOW_HIDDEN,
                e -> cameraModel.selectedEffectProperty().removeListener(modelListener));

        // 监听用户选择
        effectSelector.valueProperty().addListener((observable, oldValue, newValue) -> {
            // A user pick is translated from display text back to an effect key; a null selection,
            // or text with no matching key, leaves the model unchanged.
            if (newValue != null) {
                String effectKey = setting.getEffectKeyFromDisplay(newValue);
                if (effectKey != null) {
                    cameraModel.selectedEffectProperty().set(effectKey);
                }
            }
        });
    }

    /**
     * 从模型更新ComboBox显示
     */
    private void updateEffectSelectorFromModel(javafx.scene.control.ComboBox<String> effectSelector) {
        // The model holds an effect key, which is turned into display text through
        // ImageEffect.fromKey and the resource bundle; a null key leaves the selector as it is.
        String currentEffectKey = cameraModel.selectedEffectProperty().get();
        if (currentEffectKey != null) {
            ImageEffect effect = ImageEffect.fromKey(currentEffectKey);
            String displayText = ResourceModel.getResourceString(effect.getResourceKey());
            effectSelector.setValue(displayText);
        }
    }

    // ======================== 标注相关的接口 ========================

    /**
     * 切换标注模式（进入/退出冻结画面标注）
     */
    public void toggleAnnotationMode() {
        // The mode is read from the annotation view's own model, and that flag decides between
        // unfreezeVideo and freezeVideo.
        if (cameraView.getAnnotationView().getModel().isAnnotationMode()) {
            unfreezeVideo();
        } else {
            freezeVideo();
        }
    }

    /**
     * 冻结视频（进入标注模式）
     */
    public void freezeVideo() {
        // 冻结画面
        cameraManager.freezeVideo();
        // 激活标注视图的标注模式
        cameraView.enterAnnotationMode();
    }

    /**
     * 解冻视频（退出标注模式）
     */
    public void unfreezeVideo() {
        // 停用标注视图的标注模式
        cameraView.exitAnnotationMode();
        // 恢复摄像头画面
        cameraManager.unfreezeVideo();
    }

    /**
     * 获取标注视图
     */
    public AnnotationView getAnnotationView() {
        return cameraView.getAnnotationView();
    }

    /**
     * 撤销标注
     */
    public void undoAnnotation() {
        // A null annotation view makes this a no-op; otherwise undo runs in the service and the
        // view is redrawn afterwards.
        AnnotationView annotationView = cameraView.getAnnotationView();
        if (annotationView != null) {
            annotationView.getService().undo();
            annotationView.renderAnnotation();  // 触发重绘以反映撤销
        }
    }

    /**
     * 重做标注
     */
    public void redoAnnotation() {
        // Same null guard and redraw as undoAnnotation, but calling redo.
        AnnotationView annotationView = cameraView.getAnnotationView();
        if (annotationView != null) {
            annotationView.getService().redo();
            annotationView.renderAnnotation();  // 触发重绘以反映重做
        }
    }

    /**
     * 清除所有标注
     */
    public void clearAllAnnotations() {
        // Same null guard and redraw; the service's clearAll runs first.
        AnnotationView annotationView = cameraView.getAnnotationView();
        if (annotationView != null) {
            annotationView.getService().clearAll();
            annotationView.renderAnnotation();  // 触发重绘以反映清除
        }
    }
}
