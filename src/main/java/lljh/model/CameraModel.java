/*
 * Central state shared by the controller and services. Status, recording flags, flip mode, the
 * camera list and selection, the effect, the photo list and the PDF settings are JavaFX
 * properties, so views and listeners such as CameraController's camera-list listener can react to
 * them. The frame grabber, the recorder, the FFmpeg path, the camera-name-to-index map and the
 * zoom-size cache are plain fields. The recording section keeps volatile frame counters and
 * last-timestamp fields. Synchronized methods hand out audio and video timestamps in microseconds,
 * each pushed past the previous one for its stream until that stream is reset.
 */
package lljh.model;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.scene.image.Image;

import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.FrameRecorder;
import org.bytedeco.opencv.opencv_core.Size;

/**
 * 相机模型类
 * 负责管理相机的状态、设备信息、录制文件、视频设置等模型数据
 *
 * 遵循 MVC 架构模式，作为 Model 层，只包含数据和属性
 */
public class CameraModel {

    // ================= 核心状态 =================
    private final StringProperty status = new SimpleStringProperty("Ready");
    private final BooleanProperty isRecording = new SimpleBooleanProperty(false);
    private final BooleanProperty isRecordingPaused = new SimpleBooleanProperty(false);
    private final BooleanProperty isProcessing = new SimpleBooleanProperty(false);

    // ================= 图像设置 =================
    private final IntegerProperty flipMode = new SimpleIntegerProperty(0); // 翻转模式

    // ================= 文件管理 =================
    private final ObjectProperty<File> currentVideoFile = new SimpleObjectProperty<>();

    // ================= 设备管理 =================
    private final ListProperty<String> availableCameras = new SimpleListProperty<>();
    /**
     * Starts null; CameraController treats null and empty alike as no selection.
     */
    private final StringProperty selectedCamera = new SimpleStringProperty();
    
    // 特效设置
    private final StringProperty selectedEffect = new SimpleStringProperty(ResourceModel.getResourceString("effect.none"));
    
    // ================= 多图录制专用 =================
    private final ListProperty<String> availablePhotos = new SimpleListProperty<>();
    private final StringProperty availablePhotosPdfPath = new SimpleStringProperty();
    /**
     * Defaults to 0.
     */
    private final IntegerProperty pdfMode = new SimpleIntegerProperty(0); // PDF 模式

    // ================= 资源管理 =================
    private FrameGrabber grabber;
    /**
     * Held as plain fields rather than properties, so replacing them notifies no listener.
     */
    private FrameRecorder recorder;
    // 抓取器是否已释放
    private volatile boolean grabberReleased = false;
    // 用于跟踪用户手动选择的分辨率
    private volatile String userSelectedResolution = null;
    /**
     * CameraController's auto-start on first device detection only fires while this is false.
     */
    private final BooleanProperty running = new SimpleBooleanProperty(false);

    // ================= 辅助逻辑 =================
    private DoubleProperty zoomLevel = new SimpleDoubleProperty(1.0);     // 画面缩放比例
    /**
     * getCameraIndexMap returns the live map, and setCameraIndexMap can swap it out whole.
     * getSupportedResolutions looks up the selected name here and treats a missing or negative
     * index as no camera.
     */
    private Map<String, Integer> cameraIndexMap = new HashMap<>(); // 摄像头名称到索引的映射
    private BooleanProperty forceFrameUpdate = new SimpleBooleanProperty(false);
    private BooleanProperty sizeUpdateNeeded = new SimpleBooleanProperty(true);
    private BooleanProperty microphoneDisabled = new SimpleBooleanProperty(false);  // 麦克风禁用标志
    private BooleanProperty isFrozen = new SimpleBooleanProperty(false);              // 视频冻结状态（用于标注功能）
    /**
     * Unlike isFrozen, this is a plain field, so changing the frozen image fires no change event.
     */
    private Image frozenFrame = null;                           // 冻结的画面快照
    private Map<String, Size> zoomCache = new HashMap<>();  // 按键缓存的缩放尺寸

    // FFmpeg 路径
    private String ffmpegPath;

    // 录制时间戳管理（用于音视频同步）
    private volatile long recordingStartTimestamp = 0;  // 录制开始时间
    private volatile long videoFrameCount = 0;          // 已录制视频帧数
    private volatile long audioFrameCount = 0;          // 已录制音频帧数
    /**
     * The last-timestamp fields are written only inside the synchronized next...TimestampMicros
     * methods and set back to 0 by the reset methods. As a result, the first timestamp after a
     * reset is at least 1 for audio and at least minIncrementMicros for video.
     */
    private volatile long lastVideoTimestampMicros = 0; // 上一帧视频时间戳（用于确保单调递增）
    private volatile long lastAudioTimestampMicros = 0; // 上一帧音频时间戳（用于确保单调递增）

    /**
     * 默认构造函数
     */
    public CameraModel() {
        // 初始化可观察列表
        this.availablePhotos.set(FXCollections.observableArrayList());
    }

    public double getZoomLevel() {
        return zoomLevel.get();
    }

    public DoubleProperty zoomLevelProperty() {
        return zoomLevel;
    }

    public void setZoomLevel(double zoomLevel) {
        this.zoomLevel.set(zoomLevel);
    }

    public Map<String, Integer> getCameraIndexMap() {
        return cameraIndexMap;
    }

    /**
     * Replaces the map reference; anyone still holding the old map from getCameraIndexMap keeps
     * seeing the old contents.
     */
    public void setCameraIndexMap(Map<String, Integer> cameraIndexMap) {
        this.cameraIndexMap = cameraIndexMap;
    }

    public void setForceFrameUpdate(boolean forceFrameUpdate) {
        this.forceFrameUpdate.set(forceFrameUpdate);
    }

    public boolean isSizeUpdateNeeded() {
        return sizeUpdateNeeded.get();
    }

    public void setSizeUpdateNeeded(boolean needed) {
        this.sizeUpdateNeeded.set(needed);
    }

    // ================= 麦克风相关Getter/Setter =================
    
    public boolean isMicrophoneDisabled() {
        return microphoneDisabled.get();
    }
    
    public void setMicrophoneDisabled(boolean disabled) {
        this.microphoneDisabled.set(disabled);
    }
    
    public BooleanProperty microphoneDisabledProperty() {
        return microphoneDisabled;
    }

    // ================= 冻结视频相关Getter/Setter =================
    
    public boolean isFrozen() {
        return isFrozen.get();
    }
    
    public void setFrozen(boolean frozen) {
        this.isFrozen.set(frozen);
    }
    
    public BooleanProperty isFrozenProperty() {
        return isFrozen;
    }
    
    public Image getFrozenFrame() {
        return frozenFrame;
    }
    
    public void setFrozenFrame(Image frame) {
        this.frozenFrame = frame;
    }
    
    public StringProperty statusProperty() {
        return status;
    }

    public BooleanProperty isRecordingProperty() {
        return isRecording;
    }

    public BooleanProperty isRecordingPausedProperty() {
        return isRecordingPaused;
    }

    public BooleanProperty isProcessingProperty() {
        return isProcessing;
    }

    public IntegerProperty flipModeProperty() {
        return flipMode;
    }

    public ObjectProperty<File> currentVideoFileProperty() {
        return currentVideoFile;
    }

    public ListProperty<String> availableCamerasProperty() {
        return availableCameras;
    }

    public StringProperty selectedCameraProperty() {
        return selectedCamera;
    }
    
    public StringProperty selectedEffectProperty() {
        return selectedEffect;
    }

    public FrameGrabber getGrabber() {
        return grabber;
    }
    public void setGrabber(FrameGrabber grabber) {
        this.grabber = grabber;
        // Assigning a grabber clears grabberReleased, so a newly set grabber counts as not
        // released until setGrabberReleased(true) is called.
        this.grabberReleased = false;
    }

    public boolean isGrabberReleased() {
        return grabberReleased;
    }
    public void setGrabberReleased(boolean released) {
        this.grabberReleased = released;
    }

    public String getUserSelectedResolution() {
        return userSelectedResolution;
    }
    public void setUserSelectedResolution(String userSelectedResolution) {
        this.userSelectedResolution = userSelectedResolution;
    }

    public FrameRecorder getRecorder() {
        return recorder;
    }
    public void setRecorder(FrameRecorder recorder) {
        this.recorder = recorder;
    }

    public boolean isRunning() {
        return running.get();
    }

    public void setRunning(boolean running) {
        this.running.set(running);
    }

    // ================= 多图录制 =================
    public ListProperty<String> availablePhotosProperty() {
        return availablePhotos;
    }

    public String getAvailablePhotosPdfPath() {
        return availablePhotosPdfPath.get();
    }

    public void setAvailablePhotosPdfPath(String availablePhotosPdfPath) {
        this.availablePhotosPdfPath.set(availablePhotosPdfPath);
    }

    /**
     * Boxing happens both ways: the int property is boxed on read, and passing null to setPdfMode
     * throws a NullPointerException on unboxing.
     */
    public Integer getPdfMode() {
        return pdfMode.get();
    }

    public void setPdfMode(Integer pdfMode) {
        this.pdfMode.set(pdfMode);
    }

    // ================= Controller 桥梁设置 =================
    public void setSelectedCamera(String cameraName) {
        this.selectedCamera.set(cameraName);
    }

    public Map<String, Size> getZoomCache() {
        return zoomCache;
    }

    public void setZoomCache(Map<String, Size> zoomCache) {
        this.zoomCache = zoomCache;
    }

    public String getFFmpegPath() {
        return ffmpegPath;
    }

    public void setFFmpegPath(String ffmpegPath) {
        this.ffmpegPath = ffmpegPath;
    }

    // ======================== 录制时间戳管理方法 ========================
    
    public long getRecordingStartTimestamp() {
        return recordingStartTimestamp;
    }
    
    public void setRecordingStartTimestamp(long timestamp) {
        this.recordingStartTimestamp = timestamp;
    }
    
    public long getVideoFrameCount() {
        return videoFrameCount;
    }
    
    public void resetVideoFrameCount() {
        this.videoFrameCount = 0;
    }
    
    /**
     * Pre-increment returns the new count, so the first call after resetVideoFrameCount returns 1.
     */
    public long incrementAndGetVideoFrameCount() {
        return ++videoFrameCount;
    }
    
    public long getAudioFrameCount() {
        return audioFrameCount;
    }
    
    public void resetAudioFrameCount() {
        this.audioFrameCount = 0;
    }
    
    /**
     * Same as the video counter: the first call after resetAudioFrameCount returns 1.
     */
    public long incrementAndGetAudioFrameCount() {
        return ++audioFrameCount;
    }
    
    public void resetVideoTimestampMicros() {
        this.lastVideoTimestampMicros = 0;
    }

    public void resetAudioTimestampMicros() {
        this.lastAudioTimestampMicros = 0;
    }

    /**
     * Raises the value to at least lastVideoTimestampMicros + minIncrementMicros and records the
     * result. Example: last 40000, desired 39000 and min 33333 give 73333; a desired 80000 is kept
     * as 80000 and becomes the new last.
     */
    public synchronized long nextVideoTimestampMicros(long desiredMicros, long minIncrementMicros) {
        long next = desiredMicros;
        if (next < lastVideoTimestampMicros + minIncrementMicros) {
            next = lastVideoTimestampMicros + minIncrementMicros;
        }
        lastVideoTimestampMicros = next;
        return next;
    }

    /**
     * Same rule with a one-microsecond step; for example, last 5000 and desired 5000 give 5001.
     */
    public synchronized long nextVideoTimestampMicros(long desiredMicros) {
        return nextVideoTimestampMicros(desiredMicros, 1);
    }

    /**
     * A desired value at or below the last one becomes last + 1, so each result is strictly larger
     * than the previous one; for example, last 20000 and desired 19500 give 20001, while a larger
     * desired value is kept as is.
     */
    public synchronized long nextAudioTimestampMicros(long desiredMicros) {
        long next = desiredMicros;
        if (next <= lastAudioTimestampMicros) {
            next = lastAudioTimestampMicros + 1;
        }
        lastAudioTimestampMicros = next;
        return next;
    }
}
