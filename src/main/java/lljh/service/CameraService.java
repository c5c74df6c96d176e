/*
 * Runs a live camera preview on JavaCV and OpenCV for a JavaFX view, a shared CameraModel and its
 * recorder. startCamera launches a daemon capture thread that opens a grabber, stepping down to
 * smaller resolutions on failure, then grabs frames, runs an optional flip, effect and zoom
 * pipeline, posts images to the view and passes frames to the recorder. captureThread doubles as a
 * session token, so a stale loop or cleanup spares a newer session, and cameraLock guards start,
 * stop, cleanup and the cached Mat. Switches and resolution changes run stop, join, reconfigure,
 * start. A polling thread watches device names and moves off a vanished camera.
 */
package lljh.service;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.StackPane;

import lljh.common.Constant;
import lljh.common.DialogUtil;
import lljh.common.GrabberOptimizer;
import lljh.common.ImageEffect;
import lljh.common.MJPGVideoInputFrameGrabber;
import lljh.model.CameraModel;
import lljh.model.ResourceModel;
import lljh.model.VideoSettings;
import lljh.view.CameraView;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.FrameRecorder;
import org.bytedeco.javacv.Java2DFrameConverter;
import org.bytedeco.javacv.OpenCVFrameConverter;
import org.bytedeco.javacv.OpenCVFrameGrabber;
import org.bytedeco.opencv.global.opencv_core;
import org.bytedeco.opencv.global.opencv_imgproc;
import org.bytedeco.opencv.global.opencv_videoio;
import org.bytedeco.opencv.opencv_core.Mat;
import org.bytedeco.opencv.opencv_core.Rect;
import org.bytedeco.opencv.opencv_core.Size;
import org.bytedeco.opencv.opencv_videoio.VideoCapture;
import org.bytedeco.videoinput.videoInput;

/**
 * 摄像头显示服务（与录像逻辑解耦）。
 * - 只负责采集到的每一帧可视化处理，并决定是否交由录像模块写入。
 */
public class CameraService {
    private static final Logger logger = LogManager.getLogger(CameraService.class);
    
    // 常量定义
    private static final String DEFAULT_CAMERA_NAME_PREFIX = "Camera";
    /**
     * Matched case-insensitively against a device name. A match files the camera under the USB
     * list with USB_DISPLAY_SUFFIX appended. That suffixed string, not the raw device name,
     * becomes the key in the model's camera index map and the name later passed to startCamera and
     * switchCamera.
     */
    private static final String USB_IDENTIFIER = "usb";
    private static final String USB_DISPLAY_SUFFIX = " (USB)";
    
    // 图像翻转模式常量
    private static final int FLIP_MODE_NONE = 0;        // 不翻转
    /**
     * These values are compared with cameraModel.flipModeProperty in needsFrameProcessing and
     * processFramePipeline, where horizontal, vertical and both map to OpenCV flip codes 1, 0 and
     * -1. Any other nonzero value is not flipped by the pipeline but still counts as a processing
     * request in needsFrameProcessing.
     */
    private static final int FLIP_MODE_HORIZONTAL = 1;  // 水平翻转（左右镜像）
    private static final int FLIP_MODE_VERTICAL = 2;    // 垂直翻转（上下翻转）
    private static final int FLIP_MODE_BOTH = 3;        // 水平+垂直翻转

    // 操作系统检测
    private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase();
    /**
     * Read once at class load from os.name. IS_WINDOWS only picks the grabber type in the fallback
     * detection, and IS_MAC only picks the timestamp scheme in handleRecording. The detection and
     * resolution methods re-read os.name on each call.
     */
    private static final boolean IS_WINDOWS = OS_NAME.contains("win");
    private static final boolean IS_MAC = OS_NAME.contains("mac");

    /**
     * Zoom levels within this distance of 1.0 count as unzoomed: 1.0005 shows and records the
     * frame at camera size, whereas 1.002 triggers a resize to the parent pane size times the
     * zoom.
     */
    private static final double ZOOM_RESET_THRESHOLD = 0.001; // 缩放重置阈值
    
    private final CameraModel cameraModel;
    private final CameraView cameraView;
    private final VideoSettings videoSettings;
    /**
     * Touched only on the capture thread. processFramePipeline sets it to 1 while zoomed; on the
     * first unzoomed frame after that, it sets it back to 0 and requests one size update, so the
     * view returns to its base size once.
     */
    private int zoomCounter = 0;
    
    // 采集线程
    private volatile Thread captureThread;
    /**
     * Held by startCamera, stopCamera and cleanupCameraResources for their whole bodies, and
     * around every read or swap of latestProcessedMat. Grabbing and display never wait on it, but
     * a start, stop or cleanup waits for one already in progress, including its grabber release of
     * up to two seconds.
     */
    private final Object cameraLock = new Object(); // 唯一锁，用于保护所有摄像头操作
    
    // 复用转换器实例，避免重复创建的开销
    private final OpenCVFrameConverter.ToMat toMatConverter = new OpenCVFrameConverter.ToMat();
    /**
     * Both converters are used only on the capture thread, since handleRecording runs inside the
     * frame loop. toMatConverter turns grabbed frames into Mats and back and also wraps the
     * cropped Mat for recording. java2dConverter builds the displayed image of processed frames.
     */
    private final Java2DFrameConverter java2dConverter = new Java2DFrameConverter();
    
    /**
     * Milliseconds the last successful grabber.start took. It is loaded from the cameraStartupTime
     * property in the constructor and rewritten after each successful start; 0 means unknown and
     * makes getAdaptiveWaitTime fall back to 300 ms.
     */
    private volatile long lastCameraStartupTime = 0; // 上次摄像头启动耗时（毫秒）
    
    // 设备热插拔监控
    private volatile Thread deviceMonitorThread;
    /**
     * Guards against starting a second monitor thread. stopDeviceMonitor clears it and interrupts
     * the thread, and the loop rechecks it after every sleep.
     */
    private volatile boolean deviceMonitorRunning = false;
    /**
     * Sleep between two device polls. On non-Windows systems each poll opens indexes 0 to 9
     * through VideoCapture, so a shorter interval means far more device access.
     */
    private static final long DEVICE_MONITOR_INTERVAL = 3000; // 3秒轮询间隔（避免频繁访问硬件）
    /**
     * Always replaced by a new list, never modified in place, so pollDeviceChanges diffs against
     * one complete snapshot. It changes only when a poll finds a difference.
     */
    private volatile List<String> lastKnownDevices = new ArrayList<>();
    
    // 当前运行的设备名称（用于设备移除后重新检测）
    private volatile String runningCameraName = null;

    /**
     * 构造摄像头服务。
     *
     * @param cameraModel   摄像头相关数据模型
     * @param cameraView    摄像头UI视图
     * @param videoSettings 视频参数设置（分辨率、帧率、格式等）
     */
    public CameraService(CameraModel cameraModel, CameraView cameraView, VideoSettings videoSettings) {
        this.cameraModel = cameraModel;
        this.cameraView = cameraView;
        this.videoSettings = videoSettings;
        
        // 加载上次保存的摄像头启动时间
        String savedTime = lljh.common.ConfigManager.getProperty("cameraStartupTime");
        // A missing or unparsable property leaves the time at 0, so the first start waits the 300
        // ms default before the grabber is published to the model.
        if (savedTime != null) {
            try {
                lastCameraStartupTime = Long.parseLong(savedTime);
                logger.info("已加载自适应等待时间: " + lastCameraStartupTime + "ms");
            } catch (NumberFormatException e) {
                // 忽略格式错误，使用默认值
            }
        }
        
        initializeEventListeners();
    }
    
    /**
     * 初始化事件监听器
     */
    private void initializeEventListeners() {
        // 绑定缩放级别属性监听
        cameraModel.zoomLevelProperty().addListener((observable, oldValue, newValue) -> {
            // Runs on whichever thread changes the zoom. The flags are consumed later;
            // sizeUpdateNeeded is read by the next queued UI update in updateUIDisplay, which
            // refits the ImageView to the new image size.
            cameraModel.setSizeUpdateNeeded(true);
            cameraModel.setForceFrameUpdate(true);
        });
    }

    /**
     * 启动摄像头。
     * - 每次启动创建新的采集线程。
     *
     * @return true-启动请求已提交（可能异步完成）；false-无法启动
     */
    public boolean startCamera() {
        // Non-silent variant: a missing or unmapped selection shows an error dialog before
        // returning false.
        return startCamera(false);
    }

    /**
     * 启动摄像头（支持静默模式）。
     * 只创建一个线程来完成所有初始化和采集工作。
     *
     * @param silent 静默模式标志，true 表示不显示错误弹窗
     * @return true-启动请求已提交；false-无法启动
     */
    public boolean startCamera(boolean silent) {
        // 同步块：确保线程安全的启动检查
        synchronized (cameraLock) {
            // 检查摄像头是否已经在运行
            if (cameraModel.isRunning()) {
                // Rejects without touching any state. The running flag is set further down inside
                // this lock, so of two concurrent calls only the first gets past here.
                return false; // 摄像头已在运行，防止重复启动
            }

            // 检查是否仍有未释放的摄像头抓取器
            if (cameraModel.getGrabber() != null && !cameraModel.isGrabberReleased()) {
                // A grabber still stored in the model and not marked released means a previous
                // session's hardware has not been freed yet. stopCamera, cleanupCameraResources
                // and the failure path of the downgrade loop set the released flag that clears
                // this.
                return false; // 避免重复启动
            }

            // 解析并校验当前选中的摄像头索引
            String selectedCamera = cameraModel.selectedCameraProperty().get();
            if (selectedCamera == null || selectedCamera.isEmpty()) {
                if (!silent) {
                    DialogUtil.showErrorDialog(ResourceModel.getResourceString("error.select.camera"));
                }
                return false; // 必须先选择摄像头设备
            }

            // The key is the display name from detection, including any " (USB)" suffix.
            // initializeCameraGrabber looks the index up again on the capture thread, so the
            // selection must stay mapped until the grabber is created.
            Integer selectedIndexObj = cameraModel.getCameraIndexMap().get(selectedCamera);
            if (selectedIndexObj == null || selectedIndexObj < 0) {
                if (!silent) {
                    DialogUtil.showErrorDialog(ResourceModel.getResourceString("error.select.camera"));
                }
                return false; // 摄像头索引无效
            }

            // 设置运行状态标志
            cameraModel.setRunning(true);
            
            // 记录当前运行的设备名称
            runningCameraName = selectedCamera;

            // 创建唯一的采集线程（包含初始化+循环采集）
            captureThread = new Thread(this::executeCameraCaptureLoop);
            captureThread.setDaemon(true);
            // The running flag and runningCameraName are set before the thread runs, so stopCamera
            // called right after this sees a running camera. The new thread replaces
            // captureThread, which makes any older loop still alive end at its next check.
            captureThread.start();
            
            // True only means the capture thread was started. Opening the device, resolution
            // fallback and later failures all happen on that thread and are reported through
            // handleCameraError, not through this return value.
            return true;
        }
    }

    /**
     * 验证摄像头启动条件。
     *
     * @return 如果可以启动返回true，否则返回false
     */
    private boolean validateCameraStartupConditions() {
        // 检查摄像头是否已经在运行
        if (cameraModel.isRunning()) {
            return false;
        }

        // 检查是否仍有未释放的摄像头抓取器
        if (cameraModel.getGrabber() != null && !cameraModel.isGrabberReleased()) {
            return false;
        }

        // 验证摄像头选择和索引
        String selectedCamera = cameraModel.selectedCameraProperty().get();
        if (selectedCamera == null || selectedCamera.isEmpty()) {
            DialogUtil.showErrorDialog(ResourceModel.getResourceString("error.select.camera"));
            return false;
        }

        Integer selectedIndexObj = cameraModel.getCameraIndexMap().get(selectedCamera);
        if (selectedIndexObj == null || selectedIndexObj < 0) {
            DialogUtil.showErrorDialog(ResourceModel.getResourceString("error.select.camera"));
            return false;
        }

        return true;
    }

    /**
     * 执行摄像头采集循环（包含初始化和采集）。
     * 
     * <p><b>自动降级机制</b>：</p>
     * <ul>
     *   <li>如果初始分辨率启动失败，自动尝试更低的分辨率</li>
     *   <li>按降级列表从高到低选择宽高都更小的下一个分辨率</li>
     *   <li>所有分辨率都失败时放弃启动</li>
     * </ul>
     */
    private void executeCameraCaptureLoop() {
        // Declared outside the retry loop so the finally block cleans up whichever grabber the
        // loop ended with. After the loop gives up, both are null and false.
        FrameGrabber grabber = null;
        boolean grabberStarted = false;
        
        // 保存原始分辨率（用于降级和恢复）
        int targetWidth = videoSettings.getWidth();
        // The resolution requested before any fallback. It is used only for logging and to record
        // the user's choice when a smaller size had to be used.
        int targetHeight = videoSettings.getHeight();
        int currentWidth = targetWidth;
        int currentHeight = targetHeight;
        
        // 分辨率降级列表（按优先级降序排列）
        int[][] resolutions = {
            {3840, 2160}, {2560, 1440}, {1920, 1080}, {1600, 1200},
            {1280, 1024}, {1280, 960},  {1024, 768},  {800, 600}, {640, 480}
        };
        // Fallback sizes tried after a failed start, largest first. The loop below picks the first
        // entry strictly smaller in both width and height than the size that failed.
        boolean resolutionDowngraded = false;
        
        try {
            // 尝试启动摄像头，如果失败则自动降级分辨率
            while (true) {
                try {
                    // 临时更新 videoSettings 为当前尝试的分辨率
                    videoSettings.setWidth(currentWidth);
                    // Each pass writes the size to try into videoSettings because
                    // initializeCameraGrabber and startCameraHardware read it from there. After a
                    // fallback the settings keep the smaller size that finally worked.
                    videoSettings.setHeight(currentHeight);
                    logger.info("尝试启动摄像头，分辨率: " + currentWidth + "x" + currentHeight);
                    
                    // 初始化摄像头抓取器
                    grabber = initializeCameraGrabber();
                    // 配置摄像头分辨率
                    configureCameraResolution(grabber);
                    // 启动摄像头
                    startCameraHardware(grabber);
                    // Set only after startCameraHardware returns, so the failure path and the
                    // final cleanup call stop only on a grabber that actually started.
                    grabberStarted = true;
                    
                    // 启动成功！
                    int actualWidth = grabber.getImageWidth();
                    int actualHeight = grabber.getImageHeight();
                    
                    // When a smaller size was used, the model still records the originally
                    // requested size as the user's choice, written as width*height. For example it
                    // keeps 3840*2160 while the camera runs at 1920*1080.
                    if (resolutionDowngraded) {
                        logger.warn("分辨率降级成功: " + targetWidth + "x" + targetHeight + 
                                    " -> " + actualWidth + "x" + actualHeight);
                        // 保留用户原本选择的分辨率
                        cameraModel.setUserSelectedResolution(targetWidth + "*" + targetHeight);
                    }
                    break; // 启动成功，跳出重试循环
                    
                } catch (Exception e) {
                    // Any failure here leads to the next smaller size. This covers creating,
                    // configuring or starting the grabber, including a start timeout.
                    logger.warn("摄像头启动失败，分辨率 " + currentWidth + "x" + currentHeight + ": " + e.getMessage());
                    
                    // 清理失败的抓取器
                    if (grabber != null) {
                        try {
                            if (grabberStarted) {
                                grabber.stop();
                            }
                            grabber.release();
                        } catch (Exception ex) {
                            logger.warn("清理抓取器失败: " + ex.getMessage());
                        }
                        grabber = null;
                        grabberStarted = false;
                        // The model is reset to no grabber and marked released, so a later
                        // startCamera is not blocked by the failed attempt.
                        cameraModel.setGrabberReleased(true);
                        cameraModel.setGrabber(null);
                        
                        // 4K 分辨率失败后需要额外等待摄像头恢复
                        if (currentWidth >= 3840 || currentHeight >= 2160) {
                            // The check uses the size that just failed. Only an attempt with
                            // either side at 4K pays the extra recovery wait before the next try.
                            logger.info("4K分辨率启动失败后降级，额外等待摄像头恢复...");
                            try {
                                Thread.sleep(Constant.HIGH_RESOLUTION_SWITCH_WAIT_TIME);
                            } catch (InterruptedException ie) {
                                Thread.currentThread().interrupt();
                            }
                        }
                    }
                    
                    // 查找下一个更低的分辨率
                    boolean foundLowerResolution = false;
                    // Worked example: a failed 1920x1080 skips 1600x1200 (height not smaller) and
                    // picks 1280x1024. If that fails, 1280x960 is skipped (same width) and
                    // 1024x768 follows, then 800x600 and 640x480. A failed 1280x720 goes straight
                    // to 800x600.
                    for (int[] res : resolutions) {
                        if (res[0] < currentWidth && res[1] < currentHeight) {
                            currentWidth = res[0];
                            currentHeight = res[1];
                            foundLowerResolution = true;
                            resolutionDowngraded = true;
                            logger.info("降级到较低分辨率: " + currentWidth + "x" + currentHeight);
                            break;
                        }
                    }
                    
                    // Nothing smaller than the last size remains, for instance after 640x480
                    // failed, so the loop ends by throwing. The outer catch and the finally block
                    // then handle it like any other capture failure.
                    if (!foundLowerResolution) {
                        // 所有分辨率都失败了
                        throw new RuntimeException("无法找到可用的分辨率", e);
                    }
                }
            }

            // 创建 Java2DFrameConverter（避免在每帧重复创建）
            Java2DFrameConverter converter = new Java2DFrameConverter();
            
            // 创建帧处理上下文
            FrameProcessingContext context = createFrameProcessingContext(converter);
            
            // 开始处理摄像头帧流
            processCameraFrames(grabber, converter, context);

        } catch (Exception e) {
            // Only the current session reports errors. A loop ended by stopCamera (running false)
            // or replaced by a newer start ends silently. A genuine failure schedules an automatic
            // switch to another camera.
            if (cameraModel.isRunning() && captureThread == Thread.currentThread()) {
                handleCameraError(e);
            }
        } finally {
            // 执行资源清理
            cleanupCameraResources(grabber, grabberStarted);
        }
    }

    /**
     * 初始化摄像头抓取器。
     *
     * @return 已初始化但未启动的摄像头抓取器实例
     * @throws Exception 初始化失败时抛出异常
     */
    private FrameGrabber initializeCameraGrabber() throws Exception {
        // Reads the selection at the time of creation, not the name checked in startCamera. A
        // missing mapping throws, which the downgrade loop treats as a failed start.
        String selectedCamera = cameraModel.selectedCameraProperty().get();
        Integer selectedIndexObj = cameraModel.getCameraIndexMap().get(selectedCamera);
        
        if (selectedIndexObj == null) {
            throw new IllegalStateException("摄像头索引未找到: " + selectedCamera);
        }
        
        // 使用 GrabberOptimizer 获取最优的抓取器
        return GrabberOptimizer.getOptimalGrabber(
            selectedIndexObj, 
            videoSettings.getWidth(), 
            videoSettings.getHeight()
        );
    }

    /**
     * 配置摄像头分辨率。
     *
     * @param grabber 摄像头抓取器
     */
    private void configureCameraResolution(FrameGrabber grabber) {
        // Copies the size the grabber reports back into videoSettings, so the start timeout chosen
        // next is based on the grabber's values. It then resizes the camera window on the FX
        // thread.
        if (grabber != null) {
            int width = grabber.getImageWidth();
            int height = grabber.getImageHeight();
            
            // 更新视频宽高信息
            videoSettings.setWidth(width);
            videoSettings.setHeight(height);

            // 调整摄像头窗口大小
            logger.info("实际分辨率: " + width + "x" + height);
            Platform.runLater(() -> {
                cameraView.adjustWindowSize(width, height);
            });
        }
    }

    /**
     * 启动摄像头硬件（带超时保护）
     *
     * @param grabber 摄像头抓取器
     * @throws Exception 启动失败时抛出异常
     */
    private void startCameraHardware(FrameGrabber grabber) throws Exception {
        // Uses the size configureCameraResolution just stored. A width of at least 3840 or a
        // height of at least 2160 selects the longer high-resolution timeout; anything else gets
        // 5000 ms.
        final int width = videoSettings.getWidth();
        final int height = videoSettings.getHeight();
        
        // 根据分辨率动态调整超时时间
        // 4K 分辨率需要更长的初始化时间，给更宽裕的超时
        final long STARTUP_TIMEOUT_MS = (width >= 3840 || height >= 2160) ? Constant.HIGH_RESOLUTION_START_TIMEOUT : 5000;
        
        logger.info("启动摄像头，超时时间: " + STARTUP_TIMEOUT_MS + "ms，分辨率: " + width + "x" + height);
        
        // 使用超时保护启动摄像头
        long startTimestamp = System.currentTimeMillis();
        
        // A timeout or start failure releases the grabber here and rethrows. The caller's
        // downgrade loop sees the exception and tries a smaller size. The start holds the
        // grabber's lock and the release takes it, so after a timeout the release waits for the
        // start still running instead of freeing the grabber under it.
        try {
            GrabberOptimizer.executeWithTimeout(() -> {
                synchronized (grabber) {
                    try {
                        // grabber.start throws a checked exception, which the lambda cannot
                        // declare. It is wrapped so it surfaces from executeWithTimeout as a
                        // failure.
                        grabber.start();
                    } catch (Exception startError) {
                        logger.error("摄像头启动失败: ", startError);
                        // 将异常包装为运行时异常，以便在 lambda 中抛出
                        throw new RuntimeException(startError);
                    }
                }
            }, "摄像头启动", STARTUP_TIMEOUT_MS);
        } catch (Exception e) {
            // 超时或启动失败，尝试清理
            logger.warn("摄像头启动超时或失败，尝试清理: " + e.getMessage());
            synchronized (grabber) {
                try {
                    grabber.release();
                } catch (Exception ex) {
                    // 忽略清理异常
                }
            }
            // Rethrowing lets the downgrade loop in executeCameraCaptureLoop move on to a smaller
            // size.
            throw e;
        }
        
        // Measures only the start itself, excluding the adaptive wait below. Only successful
        // starts are recorded and persisted.
        long startupTime = System.currentTimeMillis() - startTimestamp;
        
        // 保存启动时间（用于自适应等待）
        lastCameraStartupTime = startupTime;
        lljh.common.ConfigManager.setProperty("cameraStartupTime", String.valueOf(startupTime));
        
        // 计算自适应等待时间：上次启动耗时的1.5倍，最小100ms，最大2000ms
        long adaptiveWait = getAdaptiveWaitTime();
        logger.info("自适应等待: " + adaptiveWait + "ms（上次启动耗时: " + startupTime + "ms）");
        // The grabber is published to the model only after this wait. From then on, stopCamera and
        // releaseCameraGrabber find and release it through the model.
        Thread.sleep(adaptiveWait);
        cameraModel.setGrabber(grabber);
        
        // 记录摄像头原始分辨率，用于录像/拍照时校正输出尺寸
        originalWidth = grabber.getImageWidth();
        // originalWidth and originalHeight are the size the started grabber reports. They are the
        // target size for recorded frames and snapshots until stopCamera zeroes them.
        originalHeight = grabber.getImageHeight();
        logger.info("记录摄像头原始分辨率: {}x{}", originalWidth, originalHeight);
        
        // 如果是MJPG抓取器，记录实际使用的格式
        if (grabber instanceof MJPGVideoInputFrameGrabber) {
            MJPGVideoInputFrameGrabber mjpgGrabber = (MJPGVideoInputFrameGrabber) grabber;
            logger.info("摄像头实际使用格式: " + mjpgGrabber.getActiveFormat() + 
                       "，分辨率: " + grabber.getImageWidth() + "x" + grabber.getImageHeight());
        }
    }
    
    /**
     * 计算自适应等待时间
     *
     * @return 等待时间（毫秒）
     */
    private long getAdaptiveWaitTime() {
        // Zero means no start has been measured yet, either in this run or in the saved
        // configuration.
        if (lastCameraStartupTime <= 0) {
            return 300; // 默认值
        }
        // 自适应算法：上次耗时的1.5倍，最小100ms，最大2000ms
        long adaptive = (long) (lastCameraStartupTime * Constant.ADAPTIVE_WAIT_FACTOR);
        // The last start time is multiplied by ADAPTIVE_WAIT_FACTOR, truncated to whole
        // milliseconds and clamped between MIN_ADAPTIVE_WAIT_TIME and MAX_ADAPTIVE_WAIT_TIME. The
        // same value is used after a start and before a restart for a resolution change.
        return Math.max(Constant.MIN_ADAPTIVE_WAIT_TIME, Math.min(Constant.MAX_ADAPTIVE_WAIT_TIME, adaptive));
    }

    /**
     * 创建帧处理上下文。
     *
     * @param converter Java2D帧转换器
     * @return 帧处理上下文
     */
    private FrameProcessingContext createFrameProcessingContext(Java2DFrameConverter converter) {
        // 获取抓取器帧率，若无法获取则使用视频设置中的帧率
        double frameRate = cameraModel.getGrabber().getFrameRate();
        // Some grabbers report no frame rate, in which case the configured rate is used.
        if (frameRate <= 0) {
            frameRate = videoSettings.getFrameRate();
        }
        // Target frame period in whole milliseconds, truncated: 30 fps gives 33 ms and 25 fps
        // gives 40 ms. controlFrameRate pads each loop iteration up to this period.
        long idealFrameTime = (long) (1000 / frameRate);
        
        // 使用数组包装以便在lambda中修改
        boolean[] isUpdateSize = {true};
        
        // isUpdateSize starts true, so the first frame shown in this session makes the view
        // recompute its video size once.
        return new FrameProcessingContext(converter, idealFrameTime, isUpdateSize);
    }

    /**
     * 处理摄像头帧流。
     * 原始帧和处理后的帧都会被缓存，处理后的帧用于显示和拍照。
     *
     * @param grabber 摄像头抓取器
     * @param converter Java2D帧转换器
     * @param context 帧处理上下文
     */
    private void processCameraFrames(FrameGrabber grabber, 
                                   Java2DFrameConverter converter, 
                                   FrameProcessingContext context) {
        // Time of the last successful grab, passed to captureFrame. handleFrameCaptureError throws
        // once failures have lasted longer than CAMERA_MAX_FRAME_RETRY_TIME since then, which ends
        // the loop.
        long startTime = System.currentTimeMillis();
        
        // A thread replaced by a newer start (stop, then start again before this one left the
        // loop) ends here instead of reading the new session's running flag.
        while (cameraModel.isRunning() && captureThread == Thread.currentThread()) {
            long frameStartTime = System.currentTimeMillis();

            // 捕获一帧视频（传递startTime用于超时检测）
            Frame frame = captureFrame(grabber, startTime);
            // A null frame comes from a failed grab that did not throw past captureFrame, or from
            // grab itself returning null. The loop goes straight back to its running and session
            // checks, without frame-rate padding.
            if (frame == null) {
                continue; // 跳过此帧继续处理
            }
            
            // 成功捕获帧后更新startTime（用于超时检测）
            startTime = System.currentTimeMillis();

            // 检查是否被冻结
            if (cameraModel.isFrozen()) {
                // 画面已冻结，
                // 但仍需处理录像逻辑
                handleRecording(frame);
                // While frozen, frames are still grabbed and recorded but nothing is converted or
                // displayed, so a recording keeps running behind a frozen view.
                controlFrameRate(frameStartTime, context.idealFrameTime);
                continue;
            }
            
            // 保存原始帧图像（用本次采集的转换器：java2dConverter 会复用同一图像写入处理后的画面）
            BufferedImage originalBufferedImage = converter.convert(frame);
            latestRawFrame = originalBufferedImage;

            // 处理视频图像（翻转、特效、缩放等）
            BufferedImage bufferedImage;
            // Checked per frame against the model, so a flip, effect or zoom change applies from
            // the next grabbed frame. With none active, the converted image goes to the display
            // directly and no new Mat is cached.
            if (needsFrameProcessing()) {
                // 需要处理的情况：走管线处理
                bufferedImage = processFramePipeline(frame);
            } else {
                // 不需要处理：直接使用原始图像
                bufferedImage = originalBufferedImage;
            }
            
            // 如果处理成功，才更新UI
            if (bufferedImage != null) {
                // 保存处理后的帧图像（用于拍照和显示）：存一份副本，转换器下一帧会覆盖同一图像
                latestProcessedFrame = Java2DFrameConverter.cloneBufferedImage(bufferedImage);
                
                // 更新UI显示
                updateUIDisplay(bufferedImage, context);
            }

            // 处理录像功能
            handleRecording(frame);

            // 控制帧率
            controlFrameRate(frameStartTime, context.idealFrameTime);
        }
    }

    /**
     * 捕获单帧图像。
     * <p>遇到 "Could not get pixels" 错误时重试。</p>
     *
     * @param grabber   摄像头抓取器
     * @param startTime 启动时间（用于超时检测）
     * @return 捕获的帧图像，失败返回 null
     */
    private Frame captureFrame(FrameGrabber grabber, long startTime) {
        // Only failures whose message contains "Could not get pixels" are retried: up to three
        // grabs with 50 ms between them. Three such failures in a row cost 100 ms of sleep before
        // handleFrameCaptureError is called once.
        final int MAX_RETRIES = 3;
        final int RETRY_DELAY_MS = 50;
        
        for (int retry = 0; retry < MAX_RETRIES; retry++) {
            try {
                // A successful grab returns at once. grab may also return null, which is passed
                // through to the caller.
                return grabber.grab();
            } catch (Exception e) {
                // 无法获取像素时重试
                String errorMsg = e.getMessage();
                if (errorMsg != null && errorMsg.contains("Could not get pixels")) {
                    logger.warn("捕获帧失败 (尝试 " + (retry + 1) + "/" + MAX_RETRIES + "): " + errorMsg);
                    if (retry < MAX_RETRIES - 1) {
                        try {
                            Thread.sleep(RETRY_DELAY_MS);
                        } catch (InterruptedException ie) {
                            Thread.currentThread().interrupt();
                            // An interrupt during the retry pause gives up on this frame and keeps
                            // the interrupt flag set for the caller.
                            return null;
                        }
                    }
                    continue;
                }
                // 其他异常直接处理
                handleFrameCaptureError(e, startTime);
                // Other failures skip the retries. handleFrameCaptureError either pauses 100 ms
                // and returns, yielding null here, or throws when the failure has lasted too long.
                return null;
            }
        }
        
        // 所有重试都失败
        handleFrameCaptureError(new RuntimeException("帧捕获重试 " + MAX_RETRIES + " 次后仍然失败"), startTime);
        return null;
    }

    /**
     * 更新视频图像到UI显示。
     *
     * @param bufferedImage 处理后的 BufferedImage
     * @param context 帧处理上下文（包含isUpdateSize标志和converter）
     */
    private void updateUIDisplay(BufferedImage bufferedImage, FrameProcessingContext context) {
        // 转换为 JavaFX 图像
        WritableImage fxImage = SwingFXUtils.toFXImage(bufferedImage, null);
        
        // 在UI线程中更新视频画面
        Platform.runLater(() -> {
            // 画面冻结时不显示新帧
            if (cameraModel.isFrozen()) {
                // Checked again on the FX thread because a freeze can happen after this update was
                // queued. The image captured by freezeVideo then stays on screen.
                return;
            }
            
            // 检查是否需要调整视频显示大小
            if (cameraModel.isSizeUpdateNeeded()) {
                // The image was converted to a JavaFX image on the capture thread before this
                // update was queued. Later writes into the BufferedImage by a converter therefore
                // do not change what is shown; only its width and height are read here.
                double currentZoom = cameraModel.getZoomLevel();
                // At zoom 1.0 the view returns to its base size. Otherwise the fit size is the
                // image size, which for zoomed frames is the parent pane size times the zoom, as
                // computed in processFramePipeline.
                if (Math.abs(currentZoom - 1.0) < ZOOM_RESET_THRESHOLD) {
                    // 缩放级别为1.0时，重置视频到基础大小
                    cameraView.resetVideoToBaseSize();
                } else {
                    // 其他情况：按图像尺寸调整显示大小
                    cameraView.getCameraView().setFitWidth(bufferedImage.getWidth());
                    cameraView.getCameraView().setFitHeight(bufferedImage.getHeight());
                }
                // The flag is cleared here, on the FX thread, after the refit.
                // processFramePipeline sets it again on every zoomed frame.
                cameraModel.setSizeUpdateNeeded(false);
            }
            if (context.isUpdateSize[0]) {
                // Done once per session, on the first displayed frame, using the one-element array
                // shared with the capture thread.
                cameraView.updateVideoSize();
                context.isUpdateSize[0] = false;
            }
            
            // 设置图像
            cameraView.getCameraView().setImage(fxImage);
        });
    }

    /**
     * 处理录像功能（输出始终为摄像头原始分辨率）。
     *
     * @param frame 摄像头帧
     */
    private void handleRecording(Frame frame) {
        // 仅在正在录像、录像器可用且未暂停时写入
        if (cameraModel.isRecordingProperty().get() && cameraModel.getRecorder() != null
                && !cameraModel.isRecordingPausedProperty().get()) {
            // Recording is attempted only while recording is on, a recorder is set and recording
            // is not paused. Each attempt first counts the frame in the model, then picks the
            // processed Mat or the raw frame.
            try {
                // The recorder is read once and reused, so the identity check before writing
                // compares against this same instance.
                FrameRecorder recorder = cameraModel.getRecorder();
                
                // 在设置时间戳之前递增视频帧计数
                cameraModel.incrementAndGetVideoFrameCount();
                
                // 需要处理时使用 latestProcessedMat，居中裁剪并缩放回原始分辨率；否则使用原始帧
                boolean useProcessed = needsFrameProcessing();
                Frame recordFrame;
                // Processed frames are recorded at camera size. The cached Mat is cropped around
                // its centre to the visible area and scaled back to originalWidth x
                // originalHeight, so the recorder's frame size stays fixed whatever the zoom.
                if (useProcessed) {
                    // stopCamera releases the cached Mat under cameraLock from another thread. A
                    // reference taken under the same lock shares the pixels and keeps them until
                    // it is released below.
                    Mat processedMat;
                    synchronized (cameraLock) {
                        processedMat = latestProcessedMat != null ? new Mat(latestProcessedMat) : null;
                    }
                    // Without a cached Mat, or after stopCamera zeroed the original size, the raw
                    // grabbed frame is recorded instead.
                    if (processedMat != null && !processedMat.empty() && originalWidth > 0 && originalHeight > 0) {
                        int matW = processedMat.cols();
                        int matH = processedMat.rows();
                        double zoom = cameraModel.getZoomLevel();
                        int cropW, cropH;
                        
                        // Worked example at 1920x1080 with zoom 2.0 in a 960x540 pane: the Mat is
                        // 1920x1080, the crop is 960x540 starting at (480, 270), then it is scaled
                        // up to 1920x1080. At zoom 0.5 the Mat is 480x270, cropped whole at (0, 0)
                        // and scaled up.
                        if (zoom > 1.0) {
                            // 放大：可视区域为处理后尺寸除以缩放倍数
                            cropW = (int)(matW / zoom);
                            cropH = (int)(matH / zoom);
                            cropW = Math.min(cropW, originalWidth);
                            cropH = Math.min(cropH, originalHeight);
                        } else {
                            // 缩小或不缩放：裁剪区域不超过原始分辨率
                            cropW = Math.min(originalWidth, matW);
                            cropH = Math.min(originalHeight, matH);
                        }

                        // 计算裁剪起始点 (居中裁剪)
                        int cropX = Math.max(0, (matW - cropW) / 2);
                        int cropY = Math.max(0, (matH - cropH) / 2);

                        Rect roi = new Rect(cropX, cropY, cropW, cropH);
                        // The ROI Mat shares processedMat's pixel buffer and its reference count,
                        // so releasing processedMat further down leaves the buffer alive for
                        // croppedMat.
                        Mat croppedMat = new Mat(processedMat, roi);
                        
                        // 裁剪区域与原始分辨率不一致时，缩放回原始分辨率
                        if (cropW != originalWidth || cropH != originalHeight) {
                            Mat resizedMat = new Mat();
                            // Linear interpolation to the exact original size. The unscaled ROI is
                            // released and replaced by the resized copy.
                            opencv_imgproc.resize(croppedMat, resizedMat, new Size(originalWidth, originalHeight), 0, 0, opencv_imgproc.INTER_LINEAR);
                            croppedMat.release();
                            croppedMat = resizedMat;
                        }
                        recordFrame = toMatConverter.convert(croppedMat);
                    } else {
                        recordFrame = frame;
                    }
                    if (processedMat != null) {
                        processedMat.release();
                    }
                } else {
                    recordFrame = frame;
                }
                
                // mac平台：按录像开始相对时间写入微秒时间戳
                // 其他平台：timestamp = 0，由录像器按帧计数自动计算
                if (IS_MAC) {
                    long recordingStartNs = cameraModel.getRecordingStartTimestamp();
                    // Microseconds since the recording start time kept in the model: 2.5 s after
                    // the start gives 2,500,000.
                    long timestampUs = (System.nanoTime() - recordingStartNs) / 1000L;
                    double fps = recorder.getFrameRate();
                    // Minimum spacing is one frame period plus one microsecond: at 30 fps this is
                    // 33,333 + 1 = 33,334, and a recorder without a frame rate gets 200,001. Both
                    // values go to the model, which returns the timestamp stored on the frame.
                    long minIntervalUs = (fps > 0) ? ((long)(1_000_000.0 / fps) + 1) : 200_001L;
                    recordFrame.timestamp = cameraModel.nextVideoTimestampMicros(timestampUs, minIntervalUs);
                } else {
                    recordFrame.timestamp = 0;
                }
                
                // Locking on the recorder and rechecking that it is still the model's recorder
                // means a frame reaches record only while this recorder is current. If the model's
                // recorder was replaced or cleared in the meantime, the frame is dropped.
                synchronized (recorder) {
                    if (cameraModel.getRecorder() == recorder) {
                        recorder.record(recordFrame);
                    }
                }
            } catch (Exception e) {
                // 忽略单帧录像异常
            }
        }
    }

    /**
     * 控制帧率。
     * - 使用 LockSupport.parkNanos 等待剩余的帧间隔时间
     *
     * @param frameStartTime 帧开始处理时间
     * @param idealFrameTime 理想帧时间间隔
     */
    private void controlFrameRate(long frameStartTime, long idealFrameTime) {
        // Worked example with a 33 ms period: 20 ms of processing parks the thread for 13 ms, 31
        // ms leaves 2 ms, which is not waited, and 40 ms waits nothing.
        long processingTime = System.currentTimeMillis() - frameStartTime;
        long sleepTime = Math.max(0, idealFrameTime - processingTime);
        if (sleepTime > 2) {
            java.util.concurrent.locks.LockSupport.parkNanos(sleepTime * 1_000_000);
        }
    }

    /**
     * 处理帧捕获错误。
     *
     * @param e 捕获异常
     * @param startTime 启动时间
     */
    private void handleFrameCaptureError(Exception e, long startTime) {
        // 帧捕获失败时打印堆栈以便定位驱动/硬件问题
        e.printStackTrace();
        // 短暂等待后重试，避免短暂驱动/设备波动导致频繁重启
        try { 
            // A fixed 100 ms pause per failure keeps a failing device from being hit in a tight
            // loop.
            Thread.sleep(100); 
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        }
        // startTime is the time of the last good frame, so errors spread over more than
        // CAMERA_MAX_FRAME_RETRY_TIME end the capture loop. The exception propagates out of
        // processCameraFrames to the catch in executeCameraCaptureLoop.
        if (System.currentTimeMillis() - startTime > Constant.CAMERA_MAX_FRAME_RETRY_TIME) {
            throw new RuntimeException("摄像头拉帧失败", e);
        }
    }

    /**
     * 处理摄像头错误。
     * 
     * <p>摄像头在使用过程中出错时，自动切换到其他可用摄像头：</p>
     * <ul>
     *   <li>记录失败的摄像头名称</li>
     *   <li>在 UI 线程中从可用摄像头列表中找到下一个摄像头并切换</li>
     * </ul>
     *
     * @param e 摄像头错误异常
     */
    private void handleCameraError(Exception e) {
        logger.error("摄像头拉取帧失败", e);
        
        // 保存失败的摄像头名称
        String failedCamera = runningCameraName;
        
        // 在 UI 线程中触发自动切换
        Platform.runLater(() -> {
            // The failed name is captured before queuing because stopCamera clears
            // runningCameraName. The switch decision then runs on the FX thread.
            autoSwitchToNextCamera(failedCamera);
        });
    }
    
    // ==================== 设备热插拔监控 ====================
    
    /**
     * 启动设备监听线程（使用轮询方式定期检测设备变化）
     * 
     * <p><b>方案说明</b>：</p>
     * <ul>
     *   <li>使用后台守护线程定期轮询设备列表</li>
     *   <li>检测设备拔出后自动触发自动切换功能</li>
     *   <li>轮询间隔：3秒</li>
     * </ul>
     */
    public void startDeviceMonitor() {
        // A second call while the monitor runs does nothing.
        if (deviceMonitorRunning) {
            return; // 已经启动
        }
        deviceMonitorRunning = true;
        
        // 创建设备轮询监控线程
        deviceMonitorThread = new Thread(() -> {
            logger.info("设备监控线程已启动，轮询间隔: " + DEVICE_MONITOR_INTERVAL + "ms");
            
            // 初始化：记录当前设备列表
            lastKnownDevices = new ArrayList<>(getCurrentDeviceNames());
            
            // The first snapshot is taken on the monitor thread itself, so the first comparison
            // happens one interval after the monitor starts.
            while (deviceMonitorRunning) {
                try {
                    Thread.sleep(DEVICE_MONITOR_INTERVAL);
                    
                    // Rechecked after the sleep so a stop during the interval skips the poll.
                    if (!deviceMonitorRunning) {
                        break;
                    }
                    
                    // 检测设备变化
                    pollDeviceChanges();
                    
                } catch (InterruptedException e) {
                    // stopDeviceMonitor interrupts the sleep; the loop ends and the interrupt flag
                    // is restored.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            
            logger.info("设备监控线程已停止");
        }, "DeviceMonitor");
        deviceMonitorThread.setDaemon(true);
        deviceMonitorThread.start();
    }
    
    /**
     * 停止设备监听线程
     */
    public void stopDeviceMonitor() {
        // Clearing the flag stops the loop at its next check, and the interrupt cuts a pending
        // sleep short. Calling this when no monitor runs only clears the flag.
        deviceMonitorRunning = false;
        if (deviceMonitorThread != null) {
            deviceMonitorThread.interrupt();
            deviceMonitorThread = null;
        }
    }
    
    /**
     * 轮询检测设备变化
     * 通过比较当前设备列表与上次记录的设备列表来判断是否有变化
     */
    private void pollDeviceChanges() {
        try {
            // 获取当前设备列表
            List<String> currentDevices = getCurrentDeviceNames();
            List<String> previousDevices = lastKnownDevices;
            
            // 找出移除的设备（存在于旧列表但不在新列表）
            List<String> removedDevices = new ArrayList<>(previousDevices);
            // Differences are taken by name in both directions: previous [A, B] and current [B, C]
            // give removed [A] and added [C]. A pure reordering gives neither.
            removedDevices.removeAll(currentDevices);
            
            // 找出新增的设备（存在于新列表但不在旧列表）
            List<String> addedDevices = new ArrayList<>(currentDevices);
            addedDevices.removeAll(previousDevices);
            
            // 如果有设备变化，处理变化
            if (!removedDevices.isEmpty() || !addedDevices.isEmpty()) {
                logger.info("设备变化检测 - 新增: " + addedDevices + ", 移除: " + removedDevices);
                
                // 更新记录的设备列表
                lastKnownDevices = currentDevices;
                
                // 在 UI 线程中处理设备变化
                Platform.runLater(() -> {
                    // runningCameraName is read on the FX thread. refreshCameraList only starts a
                    // background detection, so the index map read next is still the one from
                    // before this refresh.
                    String runningDevice = runningCameraName;
                    refreshCameraList();
                    
                    // 如果被拔出的是正在运行的摄像头，触发自动切换
                    // Polled names are device names on Windows (the display name starts with one)
                    // and "Camera i" elsewhere, so the running camera is matched by either form.
                    Integer runningIndex = cameraModel.getCameraIndexMap().get(runningDevice);
                    boolean runningRemoved = runningDevice != null && removedDevices.stream()
                            .anyMatch(d -> runningDevice.startsWith(d) || d.equals("Camera " + runningIndex));
                    // Example on Windows: running "Cam A (USB)" starts with the removed device
                    // name "Cam A". Elsewhere, a running camera mapped to index 1 matches the
                    // removed name "Camera 1". The switch happens only if a camera is still
                    // running.
                    if (runningRemoved && cameraModel.isRunning()) {
                        logger.warn("设备被拔出，触发自动切换。运行中的设备: " + runningDevice + "，移除的设备: " + removedDevices);
                        autoSwitchToNextCamera(runningDevice);
                    }
                    
                    // 如果有新设备插入
                    if (!addedDevices.isEmpty() && !cameraModel.isRunning()) {
                        // A new device while stopped is only logged. The refreshed list makes it
                        // selectable, and nothing is started here.
                        logger.info("检测到新摄像头: " + addedDevices);
                    }
                });
            }
        } catch (Exception e) {
            // A failed poll is logged, and the next interval tries again against the old snapshot.
            logger.warn("设备变化检测异常: " + e.getMessage());
        }
    }
    
    /**
     * 获取当前所有设备名称列表（轮询使用）
     * 
     * @return 设备名称列表
     */
    private List<String> getCurrentDeviceNames() {
        // Builds the names compared between polls. On Windows these are the device names
        // videoInput lists, skipping blank ones; elsewhere it is "Camera i" for each index 0 to 9
        // that VideoCapture can open.
        List<String> devices = new ArrayList<>();
        
        try {
            String os = System.getProperty("os.name", "").toLowerCase();
            
            if (os.contains("win")) {
                // Windows：使用 JavaCV 的 videoInput
                final int deviceCount = videoInput.listDevices();
                
                for (int i = 0; i < deviceCount; i++) {
                    String name = videoInput.getDeviceName(i).getString();
                    
                    if (name != null && !name.trim().isEmpty()) {
                        devices.add(name);
                    }
                }
            } else {
                // Linux/Mac：使用 JavaCV 的 VideoCapture 快速检测
                for (int i = 0; i < 10; i++) {
                    // Each probe opens the device and closes it again when the try block ends.
                    try (VideoCapture cap = new VideoCapture(i)) {
                        if (cap.isOpened()) {
                            devices.add("Camera " + i);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // 获取设备列表失败，返回已获取的部分
        }
        
        return devices;
    }
    
    /**
     * 刷新摄像头列表
     */
    private void refreshCameraList() {
        // 触发摄像头检测
        detectCameras();
    }
    
    /**
     * 摄像头错误时自动切换到下一个可用摄像头
     * <p>
     * 功能说明：
     * <ul>
     *   <li>从可用摄像头列表中找到第一个不同于失败摄像头的摄像头</li>
     *   <li>异步执行摄像头切换，避免在 UI 线程中阻塞</li>
     *   <li>如果没有其他可用摄像头，停止当前摄像头</li>
     * </ul>
     * 
     * @param failedCamera 出错的摄像头名称
     */
    private void autoSwitchToNextCamera(String failedCamera) {
        // 获取所有可用摄像头
        List<String> available = cameraModel.availableCamerasProperty().get();
        // With an empty list nothing is changed, not even a running camera.
        if (available == null || available.isEmpty()) {
            logger.warn("没有可用摄像头，无法自动切换");
            return;
        }
        
        // 找到下一个不同于失败摄像头的摄像头
        String targetCamera = null;
        // The first listed camera whose name differs is taken; with USB cameras listed first, a
        // USB camera is preferred. A null failedCamera, as after stopCamera, picks the first
        // entry.
        for (String camera : available) {
            if (!camera.equals(failedCamera)) {
                targetCamera = camera;
                break;
            }
        }
        
        // 如果找到了其他可用摄像头，开始切换
        if (targetCamera != null) {
            logger.info("自动回退: 从 [" + failedCamera + "] 切换到 [" + targetCamera + "]");
            final String cameraToSwitch = targetCamera;
            
            // 异步切换摄像头，不阻塞 UI 线程
            new Thread(() -> {
                // switchCamera stops the camera, joins the capture thread for up to two seconds
                // and starts again. It therefore runs on its own thread instead of the FX thread
                // that called this method.
                try {
                    switchCamera(cameraToSwitch);
                } catch (Exception e) {
                    logger.error("自动切换摄像头失败: " + e.getMessage());
                }
            }, "AutoSwitchCamera").start();
        } else {
            logger.warn("没有其他可用摄像头可回退（当前运行: " + failedCamera + "，可用: " + available + "）");
            // 没有其他摄像头可用，仅停止当前摄像头
            if (cameraModel.isRunning()) {
                // With no other camera, only the failed one is stopped, which releases its
                // grabber.
                stopCamera();
            }
        }
    }

    /**
     * 执行资源清理。
     * - 重置运行状态，停止并释放当前线程使用的抓取器。
     *
     * @param grabber 摄像头抓取器
     * @param grabberStarted 抓取器是否已启动
     */
    private void cleanupCameraResources(FrameGrabber grabber, boolean grabberStarted) {
        // 同步块：确保资源清理的原子性
        synchronized (cameraLock) {
            // 已被新的采集线程取代：stopCamera 已释放本线程的抓取器，新会话的运行标志和抓取器不动
            if (captureThread != Thread.currentThread()) {
                // A thread that is no longer captureThread belongs to an older session. stopCamera
                // already released its grabber, and the running flag and grabber now belong to the
                // newer session.
                return;
            }

            // 防重复释放保护
            if (cameraModel.isGrabberReleased() && cameraModel.getGrabber() == null) {
                // 已经被清理过，直接返回
                cameraModel.setRunning(false);
                // Already released, typically by stopCamera or by a start that failed at every
                // size, so only the running flag needs clearing.
                return;
            }
            
            // 重置运行状态
            cameraModel.setRunning(false);
            
            // 清理当前线程使用的抓取器
            if (grabber != null && !cameraModel.isGrabberReleased()) {
                // Stops only if the start succeeded, then releases, both under one 2000 ms limit.
                // A timeout or failure still marks the grabber released so the next start is not
                // blocked.
                try {
                    GrabberOptimizer.executeWithTimeout(() -> {
                        try {
                            if (grabberStarted) {
                                grabber.stop();
                            }
                        } catch (Exception e) {
                            logger.warn("cleanup stop 异常: " + e.getMessage());
                        }
                        try {
                            grabber.release();
                        } catch (Exception e) {
                            logger.warn("cleanup release 异常: " + e.getMessage());
                        }
                    }, "清理摄像头资源", 2000);
                    cameraModel.setGrabberReleased(true);
                    logger.info("已清理摄像头抓取器资源");
                    // 释放后额外等待，确保设备恢复稳定
                    Thread.sleep(100);
                } catch (Exception e) {
                    // 超时或异常时强制清理
                    logger.warn("清理摄像头抓取器资源超时或异常，强制清理: " + e.getMessage());
                    cameraModel.setGrabberReleased(true);
                }
            }
            
            // 清理抓取器引用
            cameraModel.setGrabber(null);
        }
    }
    
    /**
     * 执行资源清理（兼容旧调用）。
     *
     * @param grabber 摄像头抓取器
     */
    private void cleanupCameraResources(FrameGrabber grabber) {
        cleanupCameraResources(grabber, true);
    }

    /**
     * 处理图像特效。
     * - 使用 OpenCV 进行图像特效处理。
     * - 支持灰度、边缘检测、反色、素描、模糊特效。
     *
     * @param mat      要处理的图像矩阵
     * @param effectKey 特效键值
     */
    private void processImageEffect(Mat mat, String effectKey) {
        // 根据效果键获取对应的效果枚举
        ImageEffect effect = ImageEffect.fromKey(effectKey);
        
        // 根据特效枚举处理图像
        switch (effect) {
            // Every effect works in place on the Mat the pipeline passes in. Grayscale, edge
            // detection and sketch leave a single-channel Mat, which the converters then turn into
            // gray displayed images and gray recorded frames.
            case GRAYSCALE:
                applyGrayscaleEffect(mat);
                break;
            case EDGE_DETECTION:
                applyEdgeDetectionEffect(mat);
                break;
            case INVERT_COLORS:
                // Inversion replaces each channel value v with 255 - v, so (10, 200, 255) becomes
                // (245, 55, 0) and the Mat keeps its three channels.
                applyInvertColorsEffect(mat);
                break;
            case SKETCH:
                applySketchEffect(mat);
                break;
            case BLUR:
                applyBlurEffect(mat);
                break;
            case NONE:
            default:
                // 无特效或未知特效，不做处理
                break;
        }
    }

    /**
     * 应用灰度特效。
     *
     * @param mat 要处理的图像矩阵
     */
    private void applyGrayscaleEffect(Mat mat) {
        // 将彩色图像转换为灰度图像
        opencv_imgproc.cvtColor(mat, mat, opencv_imgproc.COLOR_BGR2GRAY);
    }

    /**
     * 应用边缘检测特效。
     *
     * @param mat 要处理的图像矩阵
     */
    private void applyEdgeDetectionEffect(Mat mat) {
        // Canny with hysteresis thresholds 50 and 150 writes a single-channel image of 0 and 255
        // values over mat.
        Mat gray = new Mat();
        // 先转换为灰度图像
        opencv_imgproc.cvtColor(mat, gray, opencv_imgproc.COLOR_BGR2GRAY);
        // 应用Canny边缘检测算法
        opencv_imgproc.Canny(gray, mat, 50, 150);
        // 释放临时矩阵资源
        gray.release();
    }

    /**
     * 应用反色特效。
     *
     * @param mat 要处理的图像矩阵
     */
    private void applyInvertColorsEffect(Mat mat) {
        // 按位取反实现颜色反转
        opencv_core.bitwise_not(mat, mat);
    }

    /**
     * 应用素描特效。
     * <p>
     * 使用颜色减淡混合模式（Color Dodge）实现素描效果：
     * 以高斯模糊后的反转灰度图的补（255 减去它）作为除数，原始灰度图作为被除数。
     */
    private void applySketchEffect(Mat mat) {
        // 1. 转灰度图
        Mat grayMat = new Mat();
        // Three temporary Mats are created per frame and released at the end. Only the final
        // divide writes into mat.
        opencv_imgproc.cvtColor(mat, grayMat, opencv_imgproc.COLOR_BGR2GRAY);

        // 2. 反转灰度图
        Mat inverted = new Mat();
        opencv_core.bitwise_not(grayMat, inverted);

        // 3. 应用高斯模糊
        Mat blurred = new Mat();
        // The 15x15 kernel with sigma 0 lets OpenCV derive sigma from the kernel size. The divide
        // below computes gray*256/(255-blurred), saturated to 255, and gives 0 where the divisor
        // is 0. In a flat area the divisor equals gray, so it turns white; an edge darker than
        // its surroundings stays dark. Gray 100 over a divisor of 200 gives 128.
        opencv_imgproc.GaussianBlur(inverted, blurred, new Size(15, 15), 0);

        // 4. 颜色减淡混合：除以模糊反转图的补（255 - blurred）
        // OpenCV的divide函数执行 round(scale * src1 / src2)
        opencv_core.bitwise_not(blurred, blurred);
        opencv_core.divide(grayMat, blurred, mat, 256, -1);

        // 5. 释放临时资源
        grayMat.release();
        inverted.release();
        blurred.release();
    }

    /**
     * 应用模糊特效。
     *
     * @param mat 要处理的图像矩阵
     */
    private void applyBlurEffect(Mat mat) {
        // 使用高斯模糊实现图像模糊效果
        opencv_imgproc.GaussianBlur(mat, mat, new Size(15, 15), 0);
    }

    /**
     * 处理特效应用错误。
     *
     * @param e 异常对象
     */
    private void handleEffectError(Exception e) {
        DialogUtil.showErrorDialog(ResourceModel.getResourceString("error.effect.failed") + e.getMessage());
    }

    // 缓存处理后的 Mat，供录像使用
    private volatile Mat latestProcessedMat = null;
    
    // 存储摄像头原始分辨率（用于录像/拍照时确定输出尺寸）
    private volatile int originalWidth = 0;
    /**
     * originalWidth and originalHeight are 0 until a start succeeds and again after stopCamera. At
     * 0, cropping in cropToOriginalResolution is off and handleRecording records raw frames.
     */
    private volatile int originalHeight = 0;

    /**
     * 处理帧处理管线（翻转、特效、缩放等）。
     * 
     * <p>此处理管线包含以下步骤：</p>
     * <ol>
     * <li>将 Frame 转换为 Mat（使用 toMatConverter）</li>
     * <li>应用翻转（直接在 OpenCV 中进行）</li>
     * <li>应用特效（使用 OpenCV 直接处理）</li>
     * <li>处理缩放/放大（目标尺寸缓存在 zoomCache 中）</li>
     * <li>缓存处理后的 Mat（供录像使用）</li>
     * <li>将处理后的 Mat 转换回 Frame，再转换为 BufferedImage（供显示使用）</li>
     * </ol>
     *
     * @param frame 原始摄像头帧（从 grabber 抓取的原始数据）
     */
    private BufferedImage processFramePipeline(Frame frame) {
        try {
            // 1. 转换为 Mat（从 frame，后续工作都基于它）
            Mat mat = toMatConverter.convert(frame);
            // An unusable frame gives a null or empty Mat. Returning null skips the display
            // update, while handleRecording still runs for the frame.
            if (mat == null || mat.empty()) {
                return null;
            }

            // 2. 应用翻转处理
            int flipMode = cameraModel.flipModeProperty().get();
            // Flipping happens before the effect and the zoom, so the cached Mat, the display and
            // the recording all show the flipped image.
            if (flipMode == FLIP_MODE_HORIZONTAL) {
                opencv_core.flip(mat, mat, 1); // 水平翻转（左右镜像）
            } else if (flipMode == FLIP_MODE_VERTICAL) {
                opencv_core.flip(mat, mat, 0); // 垂直翻转（上下翻转）
            } else if (flipMode == FLIP_MODE_BOTH) {
                opencv_core.flip(mat, mat, -1); // 水平+垂直翻转
            }

            // 3. 应用图像特效
            String effectKey = cameraModel.selectedEffectProperty().get();
            if (effectKey != null) {
                processImageEffect(mat, effectKey);
            }

            // 4. 处理缩放
            double zoomLevel = cameraModel.getZoomLevel();

            // Zoom resizes the whole frame to the parent pane size times the zoom, not to the
            // camera size times the zoom. The recording and snapshot code later crop the centre
            // back out.
            if (Math.abs(zoomLevel - 1.0) >= ZOOM_RESET_THRESHOLD) {
                zoomCounter = 1;
                
                // 获取父容器信息，计算缩放后的基础尺寸
                StackPane parent = (StackPane) cameraView.getCameraContainer().getParent();
                // Without a parent pane, the frame keeps its camera size even though the zoom
                // differs from 1.0.
                if (parent != null) {
                    // Worked example: an 801x600 pane at zoom 1.5 gives 1201x900, which is rounded
                    // up to the even size 1202x900.
                    int newWidth = (int) (parent.getWidth() * zoomLevel);
                    int newHeight = (int) (parent.getHeight() * zoomLevel);
                    
                    // 确保尺寸为偶数（视频编码要求）
                    if (newWidth % 2 != 0) newWidth++;
                    if (newHeight % 2 != 0) newHeight++;
                    
                    // Requested on every zoomed frame, so the FX thread refits the view whenever
                    // the pane size or zoom changes.
                    cameraModel.setSizeUpdateNeeded(true);
                    
                    // 使用缓存获取目标尺寸
                    String cacheKey = zoomLevel + "_" + newWidth + "_" + newHeight;
                    // Keys combine zoom and target size, for example "1.5_1202_900", so each
                    // distinct combination gets one Size entry in the model's cache.
                    Size targetSize = cameraModel.getZoomCache().get(cacheKey);
                    
                    if (targetSize == null) {
                        targetSize = new Size(newWidth, newHeight);
                        cameraModel.getZoomCache().put(cacheKey, targetSize);
                    }

                    // 根据缩放方向选择不同的插值方法
                    int interpolation = selectInterpolationMethod(zoomLevel);
                    
                    Mat resized = new Mat();
                    opencv_imgproc.resize(mat, resized, targetSize, 0, 0, interpolation);
                    // The pre-zoom Mat is released once the resized copy exists, and mat now
                    // refers to the copy.
                    mat.release();
                    mat = resized;
                }
                
            } else if (zoomCounter != 0) {
                // First unzoomed frame after zooming: one size update lets the view return to its
                // base size.
                zoomCounter = 0;
                cameraModel.setSizeUpdateNeeded(true);
            }

            // 5. 缓存处理后的 Mat（供录像使用，分辨率与显示一致）
            // Under cameraLock, so stopCamera does not release the same Mat at the same time.
            synchronized (cameraLock) {
                Mat prevMat = latestProcessedMat;
                // The cache gets its own clone, and the previous clone is released in the same
                // locked step. stopCamera and handleRecording therefore never find a released Mat
                // in the field.
                latestProcessedMat = mat.clone();
                if (prevMat != null) {
                    prevMat.release();
                }
            }

            // 6. 转换回 BufferedImage（供显示和拍照）
            Frame processedFrame = toMatConverter.convert(mat);

            // 录像使用 latestProcessedMat，并在录像时裁剪/缩放回原始分辨率

            return java2dConverter.convert(processedFrame);
        } catch (Exception e) {
            // Any failure in the pipeline is logged and yields null, which skips the display for
            // this frame. Recording and the frame loop continue.
            logger.error("帧处理管线异常: ", e);
            return null;
        }
    }
    
    // 最近一帧原始图像
    private volatile BufferedImage latestRawFrame = null;
    
    // 保存处理后的帧图像，供显示和拍照使用
    private volatile BufferedImage latestProcessedFrame = null;
    
    /**
     * 判断是否需要处理帧处理管线。
     * <p>如果有翻转、特效或缩放（非 1.0），返回 true；否则直接显示原始图像。</p>
     *
     * @return 如果需要处理返回 true，否则返回 false
     */
    private boolean needsFrameProcessing() {
        // 检查是否有翻转处理（flipMode 0=不翻转, 1=水平翻转, 2=垂直翻转, 3=水平+垂直翻转）
        int flipMode = cameraModel.flipModeProperty().get();
        if (flipMode != FLIP_MODE_NONE) {
            return true;
        }
        
        // 检查是否有图像特效
        String effectKey = cameraModel.selectedEffectProperty().get();
        // A null key or the key of ImageEffect.NONE means no effect.
        if (effectKey != null && !ImageEffect.NONE.getKey().equals(effectKey)) {
            return true;
        }
        
        // 检查是否有缩放（zoomLevel 不等于 1.0）
        double zoomLevel = cameraModel.getZoomLevel();
        // Uses the same 0.001 tolerance as processFramePipeline, so both agree on whether a zoom
        // is active.
        if (Math.abs(zoomLevel - 1.0) >= ZOOM_RESET_THRESHOLD) {
            return true;
        }
        
        return false;
    }
    
    /**
     * 根据缩放方向选择插值方法。
     * <p>
     * - 放大时使用 INTER_LANCZOS4<br>
     * - 缩小时使用 INTER_AREA<br>
     * - 不变时使用 INTER_LINEAR（zoomLevel==1.0时不会走缩放分支）
     *
     * @param zoomLevel 缩放级别
     * @return OpenCV 插值方法常数（整型）
     */
    private int selectInterpolationMethod(double zoomLevel) {
        // Lanczos is used for enlarging and area averaging for shrinking. The caller reaches this
        // only when the zoom differs from 1.0 by at least 0.001.
        if (zoomLevel > 1.0) {
            // 放大操作：使用 INTER_LANCZOS4（整型 4）
            return opencv_imgproc.INTER_LANCZOS4;
        } else if (zoomLevel < 1.0) {
            // 缩小操作：使用 INTER_AREA（区域插值，整型 3）
            return opencv_imgproc.INTER_AREA;
        } else {
            // 不变化：使用双线性插值（整型 1）
            return opencv_imgproc.INTER_LINEAR;
        }
    }

    /**
     * 停止摄像头。
     * - 与启动保持对称：设置停止标记、停止抓取器。
     * - 特殊处理：释放后标记为 released，避免重复释放。
     */
    public void stopCamera() {
        // 同步块：确保停止操作的线程安全
        synchronized (cameraLock) {
            // 重复停止保护：如果摄像头已经停止，直接返回
            if (!cameraModel.isRunning() && cameraModel.isGrabberReleased()) {
                // Both conditions are needed to skip. A stopped flag with an unreleased grabber
                // still goes through the release below.
                logger.info("摄像头已停止，跳过重复 stopCamera");
                return; // 摄像头已经停止，避免重复操作
            }
            
            // 设置停止标志，供抓取循环检测并退出
            cameraModel.setRunning(false);
            
            // 清空运行的设备名称
            runningCameraName = null;
            
            // 清空帧缓存引用并释放缓存的 Mat
            latestRawFrame = null;
            latestProcessedFrame = null;
            // Released under the same lock as the swap in processFramePipeline and the copy in
            // handleRecording, so neither can overlap this release.
            if (latestProcessedMat != null) {
                latestProcessedMat.release();
                latestProcessedMat = null;
            }
            
            // 清空原始分辨率记录
            originalWidth = 0;
            // Zeroing the original size turns off snapshot cropping and makes the next recorded
            // frame fall back to the raw frame.
            originalHeight = 0;
            
            // captureThread is left as is. The capture loop sees the cleared running flag, and its
            // cleanup usually finds the grabber already released and only clears the running flag
            // again.
            try {
                // 释放摄像头抓取器资源
                releaseCameraGrabber();
                
                // 更新状态提示（根据语言动态加载状态文本）
                updateCameraStoppedStatus();
                
            } catch (Exception e) {
                // 停止摄像头失败时给出错误弹窗
                handleStopCameraError(e);
            }
        }
    }

    /**
     * 冻结视频图像。
     * 保存冻结时的最后一帧。
     */
    public void freezeVideo() {
        // 保存当前帧的 Image
        Image currentImage = cameraView.getCameraView().getImage();
        // The ImageView's current image is kept as the frozen frame. The capture loop keeps
        // grabbing and recording but stops displaying until unfreeze.
        if (currentImage != null) {
            cameraModel.setFrozenFrame(currentImage);
        }
        cameraModel.setFrozen(true);
        logger.info("视频画面已冻结");
    }

    /**
     * 解冻视频图像
     */
    public void unfreezeVideo() {
        cameraModel.setFrozen(false);
        logger.info("视频画面已解冻");
    }

    /**
     * 切换冻结状态
     */
    public void toggleFreeze() {
        if (cameraModel.isFrozen()) {
            unfreezeVideo();
        } else {
            freezeVideo();
        }
    }

    /**
     * 检查是否被冻结
     */
    public boolean isFrozen() {
        return cameraModel.isFrozen();
    }

    /**
     * 获取冻结时的最后一帧
     */
    public Image getFrozenFrame() {
        return cameraModel.getFrozenFrame();
    }

    /**
     * 释放摄像头资源。
     * - 作用：在不保留引用的情况下彻底释放资源。
     * - 防重复：使用 released 标志避免重复释放。
     */
    private void releaseCameraGrabber() {
        // Acts only on the grabber stored in the model and not yet marked released.
        if (cameraModel.getGrabber() != null && !cameraModel.isGrabberReleased()) {
            // 使用超时保护释放摄像头抓取器资源
            final FrameGrabber grabber = cameraModel.getGrabber();
            try {
                // Here stop is always called before release, both within a 2000 ms limit.
                GrabberOptimizer.executeWithTimeout(() -> {
                    try {
                        grabber.stop();
                    } catch (Exception e) {
                        logger.warn("stop 异常: " + e.getMessage());
                    }
                    try {
                        grabber.release();
                    } catch (Exception e) {
                        logger.warn("release 异常: " + e.getMessage());
                    }
                }, "释放摄像头抓取器", 2000);
                logger.info("已释放摄像头抓取器资源");
            } catch (Exception e) {
                logger.warn("释放摄像头资源超时或异常，强制清理: " + e.getMessage());
            }
            // Marked released and cleared even after a timeout or failure, so the next startCamera
            // passes its grabber check.
            cameraModel.setGrabberReleased(true);
            cameraModel.setGrabber(null);
        }
    }

    /**
     * 更新摄像头停止状态提示。
     * 根据当前语言动态加载状态文本
     */
    private void updateCameraStoppedStatus() {
        cameraModel.statusProperty().set(ResourceModel.getResourceString("status.camera.stopped"));
    }

    /**
     * 处理停止摄像头错误。
     */
    private void handleStopCameraError(Exception e) {
        DialogUtil.showErrorDialog(ResourceModel.getResourceString("error.camera") + e.getMessage());
    }

    /**
     * 检测可用摄像头。
     * - 使用后台线程避免阻塞 UI。
     */
    public void detectCameras() {
        // Each call starts its own daemon thread and applies its result on the FX thread. When
        // calls overlap, the one applied last decides the list.
        Thread detectionThread = new Thread(this::performCameraDetection);
        detectionThread.setDaemon(true);
        detectionThread.start();
    }

    /**
     * 执行摄像头检测逻辑。
     * - 在后台线程中执行检测，避免阻塞 UI。
     * - 根据检测结果更新 UI 状态。
     */
    private void performCameraDetection() {
        CameraDetectionResult result = detectAvailableCameras();
        updateCameraModelWithDetectionResult(result);
    }

    /**
     * 检测可用摄像头并返回检测结果。
     * - 支持 Windows 和 Unix 系统的不同检测方法。
     *
     * @return 摄像头检测结果
     */
    private CameraDetectionResult detectAvailableCameras() {
        List<String> usbCameras = new ArrayList<>();
        List<String> otherCameras = new ArrayList<>();
        // Lists and map are filled together by the detection methods, so every listed name has an
        // index entry under exactly that string.
        Map<String, Integer> cameraIndexMap = new HashMap<>();

        // 根据操作系统选择不同的检测方法
        String os = System.getProperty("os.name", "").toLowerCase();
        if (os.contains("win")) {
            detectWindowsCameras(usbCameras, otherCameras, cameraIndexMap);
        } else {
            detectUnixCameras(usbCameras, otherCameras, cameraIndexMap);
        }

        // 如果主检测方法失败，尝试备用方法
        if (usbCameras.isEmpty() && otherCameras.isEmpty()) {
            detectCamerasWithFallbackMethod(usbCameras, otherCameras, cameraIndexMap);
        }

        return new CameraDetectionResult(usbCameras, otherCameras, cameraIndexMap);
    }

    /**
     * 在 Windows 系统上检测摄像头。
     * - 使用重试机制提高检测成功率。
     *
     * @param usbCameras USB 摄像头列表
     * @param otherCameras 其他摄像头列表
     * @param cameraIndexMap 摄像头索引映射
     */
    private void detectWindowsCameras(List<String> usbCameras, List<String> otherCameras, Map<String, Integer> cameraIndexMap) {
        try {
            // Makes up to three listDevices attempts, 300 ms apart, until one reports at least one
            // device. A count of 0 after three attempts means no cameras.
            int deviceCount = retryCameraDetection(() -> videoInput.listDevices(), "Windows摄像头检测");
            for (int i = 0; i < deviceCount; i++) {
                String deviceName = videoInput.getDeviceName(i).getString();
                if (deviceName == null || deviceName.trim().isEmpty()) {
                    // Blank names become "Camera i" so every device still gets a list entry and a
                    // map key.
                    deviceName = "Camera " + i;
                }
                categorizeAndAddCamera(deviceName, i, usbCameras, otherCameras, cameraIndexMap);
            }
        } catch (Exception e) {
            handleCameraDetectionError("Windows摄像头检测失败", e);
        }
    }

    /**
     * 在 Unix/Linux/macOS 系统上检测摄像头。
     * - 检测失败时最多尝试 3 次。
     *
     * @param usbCameras USB 摄像头列表
     * @param otherCameras 其他摄像头列表
     * @param cameraIndexMap 摄像头索引映射
     */
    private void detectUnixCameras(List<String> usbCameras, List<String> otherCameras, Map<String, Integer> cameraIndexMap) {
        try {
            // 尝试检测最多 10 个摄像头设备
            boolean camerasFound = false;
            int retryCount = 0;
            // A pass counts as failed only when it found nothing, so failed passes add nothing to
            // the lists and retries cannot duplicate entries.
            while (retryCount < 3 && !camerasFound) {
                camerasFound = detectUnixCamerasInternal(usbCameras, otherCameras, cameraIndexMap);
                if (!camerasFound) {
                    logger.error("未检测到摄像头，重试 " + (retryCount + 1) + "/3");
                    Thread.sleep(300);
                    retryCount++;
                }
            }
        } catch (Exception e) {
            handleCameraDetectionError("Unix摄像头检测失败", e);
            logger.error(ResourceModel.getResourceString("error.camera.detect"), e);
        }
    }

    /**
     * Unix 系统摄像头检测的内部实现。
     * - 依次尝试打开索引 0-9 的摄像头设备。
     * - 使用 try-with-resources 确保 VideoCapture 正确释放。
     *
     * @param usbCameras USB 摄像头列表
     * @param otherCameras 其他摄像头列表
     * @param cameraIndexMap 摄像头索引映射
     * @return 是否找到摄像头
     */
    private boolean detectUnixCamerasInternal(List<String> usbCameras, 
                                            List<String> otherCameras,
                                            Map<String, Integer> cameraIndexMap) {
        boolean camerasFound = false;
        
        // 遍历摄像头设备索引
        for (int i = 0; i < 10; i++) {
            // 使用 try-with-resources 确保 VideoCapture 自动释放
            try (VideoCapture capture = new VideoCapture(i)) {
                if (capture.isOpened()) {
                    camerasFound = true;
                    String deviceName = createDeviceName(i, capture);
                    categorizeAndAddCamera(deviceName, i, usbCameras, otherCameras, cameraIndexMap);
                    capture.release();
                }
            }
        }
        
        return camerasFound;
    }

    /**
     * 使用备用方法检测摄像头。
     *
     * @param usbCameras USB 摄像头列表
     * @param otherCameras 其他摄像头列表
     * @param cameraIndexMap 摄像头索引映射
     */
    private void detectCamerasWithFallbackMethod(List<String> usbCameras, List<String> otherCameras, Map<String, Integer> cameraIndexMap) {
        try {
            // 尝试检测摄像头（索引0-1），根据平台选择合适的抓取器
            for (int i = 0; i < 2; i++) {
                // Windows: 使用MJPG抓取器
                // Linux/macOS: 使用OpenCVFrameGrabber
                FrameGrabber testGrabber;
                // On Windows the USB check below always answers false, because isUSBCameraOnUnix
                // only handles Linux and macOS. Every fallback camera there lands in the other
                // list.
                if (IS_WINDOWS) {
                    testGrabber = new MJPGVideoInputFrameGrabber(i);
                } else {
                    testGrabber = new OpenCVFrameGrabber(i);
                }
                
                try (FrameGrabber grabber = testGrabber) {
                    // Only indexes 0 and 1 are tried, each by actually starting a grabber. A
                    // device that fails to start is skipped, and its grabber is closed by the try
                    // block.
                    testGrabber.start();
                    // Fallback names are "Camera " plus the index plus the grabber's format in
                    // parentheses; USB devices additionally get the USB suffix.
                    String cameraName = "Camera " + i + " (" + testGrabber.getFormat() + ")";
                    
                    // 检查是否为USB摄像头
                    if (isUSBCameraOnUnix(i)) {
                        String displayName = cameraName + USB_DISPLAY_SUFFIX;
                        usbCameras.add(displayName);
                        cameraIndexMap.put(displayName, i);
                    } else {
                        otherCameras.add(cameraName);
                        cameraIndexMap.put(cameraName, i);
                    }
                    testGrabber.stop();
                } catch (Exception e) {
                    // 忽略检测失败的设备
                    // try-with-resources 会自动调用 grabber.close()
                }
            }
        } catch (Exception e) {
            DialogUtil.showErrorDialog(ResourceModel.getResourceString("error.camera.detect.failed") + e.getMessage());
        }
    }

    /**
     * 创建设备名称。
     *
     * @param index 摄像头索引
     * @param capture VideoCapture 实例
     * @return 设备名称
     */
    private String createDeviceName(int index, VideoCapture capture) {
        String deviceName = DEFAULT_CAMERA_NAME_PREFIX + " " + index;
        try {
            // 尝试获取后端名称来标识设备
            String backendName = capture.getBackendName().getString();
            // The name is the localized camera.device text followed directly by the index and the
            // capture backend in parentheses. If the backend name cannot be read, the plain
            // "Camera i" name stays.
            deviceName = ResourceModel.getResourceString("camera.device") + index + " (" + backendName + ")";
        } catch (Exception e) {
            // 如果获取失败，使用默认名称
        }
        return deviceName;
    }

    /**
     * 分类和添加摄像头到相应列表。
     * - 名称中包含 usb 的设备归为 USB 摄像头。
     *
     * @param deviceName 设备名称
     * @param index 摄像头索引
     * @param usbCameras USB 摄像头列表
     * @param otherCameras 其他摄像头列表
     * @param cameraIndexMap 摄像头索引映射
     */
    private void categorizeAndAddCamera(String deviceName, int index, 
                                      List<String> usbCameras, 
                                      List<String> otherCameras, 
                                      Map<String, Integer> cameraIndexMap) {
        // Case-insensitive: a device named "USB2.0 Cam" is listed and mapped as "USB2.0 Cam
        // (USB)". Other names are used as they are.
        if (deviceName.toLowerCase().contains(USB_IDENTIFIER)) {
            String displayName = deviceName + USB_DISPLAY_SUFFIX;
            usbCameras.add(displayName);
            cameraIndexMap.put(displayName, index);
        } else {
            otherCameras.add(deviceName);
            cameraIndexMap.put(deviceName, index);
        }
    }

    /**
     * 重试摄像头检测操作。
     *
     * @param detectionAction 检测操作
     * @param operationName 操作名称
     * @return 检测到的设备数量
     * @throws Exception 检测异常
     */
    private int retryCameraDetection(java.util.function.Supplier<Integer> detectionAction, 
                                   String operationName) throws Exception {
        int retryCount = 0;
        int result = 0;
        
        // Loops until a nonzero count or three attempts, and an exception also counts as an
        // attempt. Results 0, 0, 2 return 2 after two 300 ms pauses; three zeros return 0 after
        // 900 ms.
        while (retryCount < 3 && result == 0) {
            try {
                result = detectionAction.get();
                if (result == 0) {
                    logger.error(operationName + "未检测到设备，重试 " + (retryCount + 1) + "/3");
                    Thread.sleep(300);
                    retryCount++;
                }
            } catch (Exception e) {
                logger.error(operationName + "失败: ", e);
                retryCount++;
                Thread.sleep(300);
            }
        }
        
        return result;
    }

    /**
     * 使用检测结果更新摄像头模型。
     * - 在 UI 线程中更新 UI 组件。
     *
     * @param result 摄像头检测结果
     */
    private void updateCameraModelWithDetectionResult(CameraDetectionResult result) {

        // Runs on the FX thread because it replaces observable properties bound to the UI.
        Platform.runLater(() -> {
            // 构建完整的摄像头列表（USB 摄像头优先）
            List<String> allCameras = new ArrayList<>();
            allCameras.addAll(result.usbCameras);
            allCameras.addAll(result.otherCameras);
            
            // 检查：如果摄像头正在运行且检测到的设备少于现有列表，说明可能是检测问题
            // 不应该用较少的设备更新列表，避免覆盖有效列表导致UI无法显示已连接设备
            ObservableList<String> existingList = cameraModel.availableCamerasProperty().get();
            if (cameraModel.isRunning() && existingList != null && !existingList.isEmpty()) {
                // While a camera runs, a result with fewer devices than the current list is
                // discarded whole, index map included. For example, 2 found against 3 listed keeps
                // the 3.
                if (allCameras.size() < existingList.size()) {
                    logger.warn("摄像头运行中检测到更少的设备（" + allCameras.size() + " < " + existingList.size() + 
                            "），跳过更新避免覆盖有效列表");
                    return; // 保持现有列表
                }
            }
            
            // 修改可用摄像头列表
            ObservableList<String> cameraList = FXCollections.observableArrayList(allCameras);
            // The index map and the list are replaced together, so every listed name resolves to
            // an index.
            cameraModel.setCameraIndexMap(result.cameraIndexMap);
            cameraModel.availableCamerasProperty().set(cameraList);

            // 检查当前选择的摄像头是否仍然可用
            String currentSelected = cameraModel.selectedCameraProperty().get();
            // An existing selection survives when its exact name is still listed. Otherwise the
            // first USB camera, or else the first camera, is selected; nothing is selected when
            // the list is empty.
            boolean currentStillAvailable = currentSelected != null && !currentSelected.isEmpty() && 
                                           allCameras.contains(currentSelected);
            
            // 只有在当前选择不可用时才重新选择
            if (!currentStillAvailable) {
                // 优先选择 USB 摄像头
                if (!result.usbCameras.isEmpty()) {
                    cameraModel.setSelectedCamera(result.usbCameras.get(0));
                    logger.info("自动选择 USB 摄像头: " + result.usbCameras.get(0));
                } else if (!allCameras.isEmpty()) {
                    cameraModel.setSelectedCamera(allCameras.get(0));
                    logger.info("自动选择摄像头: " + allCameras.get(0));
                }
            } else {
                logger.info("保持当前摄像头选择: " + currentSelected);
            }

            // 更新状态
            updateCameraDetectionStatus(allCameras);
        });
    }

    /**
     * 更新摄像头检测状态。
     *
     * @param allCameras 所有摄像头列表
     */
    private void updateCameraDetectionStatus(List<String> allCameras) {
        // The detected count is passed as the format argument of the status.cameras.detected text.
        if (!allCameras.isEmpty()) {
            // 更新状态，显示检测到的摄像头数量
            cameraModel.statusProperty().set(
                String.format(ResourceModel.getResourceString("status.cameras.detected"), 
                             allCameras.size()));
        } else {

            logger.info("未检测到可用摄像头");
        
            // 更新摄像头选择提示信息
            cameraModel.statusProperty().set(ResourceModel.getResourceString("error.select.camera"));
        }
    }

    /**
     * 处理摄像头检测错误。
     * - 统一错误处理逻辑。
     *
     * @param operation 操作名称
     * @param e 异常对象
     */
    private void handleCameraDetectionError(String operation, Exception e) {
        DialogUtil.showError(ResourceModel.getResourceString("error.camera.detect"),e.getMessage());

    }

    /**
     * 判断Unix系统上的摄像头是否为USB摄像头
     *
     * @param cameraIndex 摄像头索引
     * @return 如果是USB摄像头返回true，否则返回false
     */
    private boolean isUSBCameraOnUnix(int cameraIndex) {
        try {
            String os = System.getProperty("os.name", "").toLowerCase();
            // Linux reads the udev properties of /dev/video plus the index; a line with the
            // uvcvideo USB driver or a usb bus id marks it as USB. macOS scans system_profiler's
            // camera output for a line naming both USB and Camera.
            if (os.contains("linux")) {
                // Linux: 通过 udevadm 查询设备属性判断是否为USB设备
                Process process = Runtime.getRuntime().exec("udevadm info --query=property --name=/dev/video" + cameraIndex);
                // The reader is closed and the process ended on every return.
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        if (line.contains("ID_USB_DRIVER=uvcvideo") || line.contains("ID_BUS=usb")) {
                            return true;
                        }
                    }
                    return false;
                } finally {
                    process.destroy();
                }
            } else if (os.contains("mac")) {
                // macOS: 通过系统信息判断
                Process process = Runtime.getRuntime().exec("system_profiler SPCameraDataType");
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        if (line.contains("USB") && line.contains("Camera")) {
                            return true;
                        }
                    }
                    return false;
                } finally {
                    process.destroy();
                }
            }
        } catch (IOException e) {
            // 出错时使用备用方法
            return detectUSBCameraByName(cameraIndex);
        }
        // Other systems, including Windows, report not USB. Only an IOException from running or
        // reading the command goes to detectUSBCameraByName.
        return false;
    }

    /**
     * 通过摄像头名称判断是否为USB摄像头（备用方法）
     *
     * @param cameraIndex 摄像头索引
     * @return 如果是USB摄像头返回true，否则返回false
     */
    private boolean detectUSBCameraByName(int cameraIndex) {
        // Reached only when the system command could not run. The device is opened once more to
        // read its format and grabber class name, and any failure means not USB. Closing the
        // grabber stops and releases it on every path.
        try (FrameGrabber grabber = FrameGrabber.createDefault(cameraIndex)) {
            grabber.start();
            String format = grabber.getFormat();
            String name = grabber.getClass().getSimpleName();
            grabber.stop();
            grabber.release();
            
            // 检查格式名称
            if (format != null && format.toLowerCase().contains(USB_IDENTIFIER)) {
                return true;
            }
            
            // 检查抓取器类名
            if (name != null && name.toLowerCase().contains(USB_IDENTIFIER)) {
                return true;
            }
            
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 截屏功能。
     * <p>
     * 使用处理后的帧并裁剪/缩放到摄像头原始分辨率保存，避免受界面显示尺寸影响。
     * 使用公共工具类 FileUtil 处理文件路径和名称生成。
     */
    public void takeSnapshot() {
        // 验证截图条件
        if (!validateSnapshotConditions()) {
            // Nothing is saved unless the view currently shows an image.
            return;
        }

        // 生成截屏文件路径
        java.io.File file = lljh.common.FileUtil.getFileSavePath(videoSettings.getSavePath(), "snapshot", videoSettings.getImageFormat());
        
        try {
            // The saved image is the latest processed frame cropped to camera size, or a snapshot
            // of the ImageView when no processed frame is cached.
            BufferedImage processedVideoImage = captureSnapshotImage();

            // 保存截屏图片
            saveSnapshotToFile(processedVideoImage, file);
            
            // 更新照片选择框
            updatePhotoGallery(file);
            
        } catch (IOException e) {
            // Only IOExceptions from saving are caught and reported. The photo list is updated
            // only when saving returned normally.
            handleSnapshotError(e);
        }
    }

    /**
     * 验证截图条件。
     */
    private boolean validateSnapshotConditions() {
        // Only checks that an image is displayed, so a stopped or frozen view that still shows its
        // last image can be saved.
        if (cameraView.getCameraView().getImage() == null) {
            DialogUtil.showErrorDialog(ResourceModel.getResourceString("error.no.camera.image"));
            return false;
        }
        return true;
    }

    /**
     * 获取用于拍照的图片。
     * <p>
     * 优先使用 latestProcessedFrame（与显示内容同步），并裁剪到原始分辨率；
     * 缓存为空时回退到 ImageView 截图。
     *
     * @return 用于拍照的图片
     */
    private BufferedImage captureSnapshotImage() {
        // 使用最近一帧处理后的画面
        BufferedImage processedFrame = latestProcessedFrame;
        
        // latestProcessedFrame is a copy of the last displayed processed frame, stored on the
        // capture thread and cleared by stopCamera.
        if (processedFrame != null) {
            // 裁剪到原始分辨率尺寸
            BufferedImage cropped = cropToOriginalResolution(processedFrame);
            logger.info("拍照输出分辨率: {}x{}（原始分辨率: {}x{}）", 
                cropped.getWidth(), cropped.getHeight(), originalWidth, originalHeight);
            return cropped;
        }

        logger.warn("处理后帧缓存为空，回退到 ImageView 截图");
        // The fallback captures the ImageView node at its on-screen size, so its resolution
        // follows the window rather than the camera.
        WritableImage writableImage = cameraView.getCameraView().snapshot(null, null);
        return SwingFXUtils.fromFXImage(writableImage, null);
    }
    
    /**
     * 将图片裁剪到原始分辨率尺寸。
     * <p>
     * 按缩放倍数计算居中的可见区域，并将其绘制到原始摄像头分辨率大小的图片上。
     * </p>
     *
     * @param image 输入图片
     * @return 裁剪后的图片
     */
    public BufferedImage cropToOriginalResolution(BufferedImage image) {
        int ow = originalWidth;
        int oh = originalHeight;
        
        // 如果没有记录原始分辨率，直接返回原图
        if (ow <= 0 || oh <= 0) {
            // No recorded camera size, as before a start or after stopCamera, means no cropping.
            return image;
        }
        
        int imgW = image.getWidth();
        int imgH = image.getHeight();
        
        // 如果图片尺寸已经是原始分辨率，直接返回
        if (imgW == ow && imgH == oh) {
            // An unzoomed frame, even flipped or with an effect, already has camera size and is
            // returned as is.
            return image;
        }
        
        // 根据缩放比例计算裁剪区域
        // 缩放 > 1.0：源数据更多，需要裁剪小块
        // 缩放 <= 1.0：裁剪区域不超过原图尺寸
        
        double zoom = cameraModel.getZoomLevel();
        int cropW, cropH;
        
        if (zoom > 1.0) {
            // 放大：当前图片是原图的 zoom 倍
            // 实际可见的原图区域是 当前尺寸 / zoom
            cropW = (int)(imgW / zoom);
            // Worked example: camera 1280x720, zoom 2.0 in an 800x450 pane gives a 1600x900 image.
            // The crop is 800x450 at (400, 225), which is then drawn at 1280x720.
            cropH = (int)(imgH / zoom);
            
            // 保护：裁剪尺寸不超过原图尺寸
            cropW = Math.min(cropW, ow);
            cropH = Math.min(cropH, oh);
        } else {
            // 缩小或 1.0：当前图是基于原图缩放得来的，尺寸 <= 原图
            // 保持当前尺寸作为裁剪尺寸，但不超过原图尺寸
            cropW = Math.min(ow, imgW);
            // Zoom below 1.0: camera 1280x720 in a 960x540 pane at zoom 0.5 gives a 480x270 image,
            // taken whole from (0, 0) and scaled up to 1280x720.
            cropH = Math.min(oh, imgH);
        }
        
        // 计算裁剪位置（居中）
        int cropX = Math.max(0, (imgW - cropW) / 2);
        int cropY = Math.max(0, (imgH - cropH) / 2);
        
        logger.debug("裁剪: img={}x{}, crop={}x{} at ({},{}) zoom={}", 
            imgW, imgH, cropW, cropH, cropX, cropY, zoom);
        
        // 将裁剪区域绘制到原始分辨率尺寸的图片上
        BufferedImage cropped = new BufferedImage(ow, oh, BufferedImage.TYPE_INT_RGB);
        // The target is always the camera size, in RGB without alpha. drawImage scales the centred
        // crop rectangle onto it with bilinear interpolation.
        Graphics2D g = cropped.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, 
            RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, ow, oh, 
            cropX, cropY, cropX + cropW, cropY + cropH, null);
        g.dispose();
        
        return cropped;
    }

    /**
     * 保存截图到文件。
     * <p>
     * PNG格式直接保存，其他格式转换为RGB后按JPEG保存。
     */
    private void saveSnapshotToFile(BufferedImage bufferedImage, java.io.File file) throws IOException {
        String format = videoSettings.getImageFormat().toLowerCase();
        // The format is lowercased first, so PNG and png both go through ImageIO as PNG. Any other
        // format goes through the JPEG writer, while the file name comes from FileUtil with the
        // configured format.
        if ("png".equals(format)) {
            // PNG支持alpha通道，直接保存原图
            javax.imageio.ImageIO.write(bufferedImage, format, file);
        } else {
            // JPEG需要去掉alpha通道，转换为RGB
            saveAsJPEG(bufferedImage, file);
        }
    }

    /**
     * 保存为JPEG格式。
     * <p>
     * JPEG 质量固定为 1.0（最高质量）。
     */
    private void saveAsJPEG(BufferedImage originalImage, java.io.File file) throws IOException {
        // JPEG不支持alpha通道，需要转换为RGB
        BufferedImage rgbImage = new BufferedImage(originalImage.getWidth(), originalImage.getHeight(), BufferedImage.TYPE_INT_RGB);
        // Drawing onto a TYPE_INT_RGB image drops any alpha channel before JPEG encoding.
        Graphics2D g = rgbImage.createGraphics();
        g.drawImage(originalImage, 0, 0, null);
        g.dispose();

        java.util.Iterator<javax.imageio.ImageWriter> writers = javax.imageio.ImageIO.getImageWritersByFormatName("JPEG");
        // Uses the first registered JPEG writer, with explicit compression at quality 1.0, the
        // least compression.
        if (writers.hasNext()) {
            javax.imageio.ImageWriter writer = writers.next();
            javax.imageio.ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(javax.imageio.ImageWriteParam.MODE_EXPLICIT);
            // JPEG 质量固定为 1.0（最高质量）
            param.setCompressionQuality(1.0f);
            // The output stream is closed before the writer is disposed, on success and failure
            // alike.
            try (javax.imageio.stream.ImageOutputStream ios = javax.imageio.ImageIO.createImageOutputStream(file)) {
                writer.setOutput(ios);
                writer.write(null, new javax.imageio.IIOImage(rgbImage, null, null), param);
            } finally {
                writer.dispose();
            }
        }
    }

    /**
     * 更新照片选择框。
     */
    private void updatePhotoGallery(java.io.File file) {
        // The new path is appended to the model's observable photo list.
        cameraModel.availablePhotosProperty().get().add(file.getPath());
    }

    /**
     * 处理截图错误。
     * <p>
     * 向用户显示保存失败的错误信息。
     */
    private void handleSnapshotError(IOException e) {
        DialogUtil.showErrorDialog(ResourceModel.getResourceString("error.snapshot.save"));
    }
    
    /**
     * 切换摄像头。
     * - 若已是当前摄像头则直接返回，避免重复切换带来的资源抖动。
     * - 先停止现有抓取器，然后等待旧线程退出，避免与新线程并发占用设备。
     * - 更新模型后，检查当前分辨率是否受新设备支持，必要时切换为新设备的最大分辨率。
     * - 启动新线程，并在 UI 线程刷新分辨率面板，更新状态。
     * 
     * @param cameraName 摄像头名称
     */
    public void switchCamera(String cameraName) {
        // 若已是运行中的同一摄像头，直接返回
        if (cameraName != null && cameraName.equals(runningCameraName)) {
            // Compared with the running camera, not the selection. After a stop, runningCameraName
            // is null, so any name switches.
            logger.info("摄像头已是 [" + cameraName + "]，跳过重复切换");
            return;
        }
        
        // 停止当前摄像头（内部会清理并置空 grabber）
        stopCamera();
        // 等待旧线程退出，避免与新的启动线程并发占用设备
        waitForCaptureThreadToEnd();
        
        // 生效新的摄像头选择
        cameraModel.setSelectedCamera(cameraName);
        
        // 检查当前分辨率是否受新设备支持
        // 如果不支持，则自动切换到新设备支持的最大分辨率
        adjustResolutionForNewCamera(cameraName);
        
        // Order matters: stopCamera and the join free the old device, then the selection and
        // resolution change, then startCamera launches a new capture thread. The status text is
        // set whether or not the start request was accepted.
        startCamera();
        
        // 刷新分辨率面板，确保UI显示的分辨率与实际一致
        Platform.runLater(() -> this.refreshResolutionViewIfNeeded());
        
        // 更新状态提示
        cameraModel.statusProperty().set("已切换到摄像头: " + cameraName);
    }
    
    /**
     * 调整新摄像头的分辨率。
     * 
     * <p><b>功能说明</b>：</p>
     * <ul>
     *   <li>获取新设备支持的分辨率列表</li>
     *   <li>检查当前分辨率是否受支持</li>
     *   <li>如果不支持，使用该设备支持的最大分辨率</li>
     *   <li>更新 VideoSettings 和用户选择的分辨率</li>
     * </ul>
     * 
     * @param cameraName 新摄像头的显示名称
     */
    private void adjustResolutionForNewCamera(String cameraName) {
        // Exceptions of any kind are logged and leave the current size unchanged.
        try {
            // 获取新设备的索引
            Integer cameraIndex = cameraModel.getCameraIndexMap().get(cameraName);
            if (cameraIndex == null) {
                logger.warn("切换摄像头时无法获取索引: " + cameraName);
                return;
            }
            
            // 获取新摄像头支持的分辨率列表
            List<String> supportedResolutions = getSupportedResolutions(cameraIndex);
            
            if (supportedResolutions == null || supportedResolutions.isEmpty()) {
                logger.warn("无法获取新摄像头可用分辨率，保持当前分辨率");
                return;
            }
            
            // 获取当前分辨率字符串
            String currentResolution = videoSettings.getWidth() + "*" + videoSettings.getHeight();
            
            // 检查当前分辨率是否受新设备支持
            boolean isSupported = supportedResolutions.contains(currentResolution);
            
            // Worked example: current 2560*1440 against a supported list [1920*1080, 1280*720]
            // switches to 1920*1080, the first entry, because getSupportedResolutions sorts by
            // pixel count descending. A size that is listed is kept.
            if (!isSupported) {
                // 当前分辨率不受新设备支持，切换到最大分辨率
                // supportedResolutions 已按分辨率从大到小排序，第一个就是最大的
                String maxResolution = supportedResolutions.get(0);
                
                // 解析新的分辨率字符串
                String[] parts = maxResolution.split("\\*");
                if (parts.length == 2) {
                    int newWidth = Integer.parseInt(parts[0]);
                    int newHeight = Integer.parseInt(parts[1]);
                    
                    logger.info("当前分辨率 " + currentResolution + " 不在新摄像头可用列表中，切换到最大分辨率: " + maxResolution);
                    
                    // 更新分辨率设置
                    videoSettings.setWidth(newWidth);
                    videoSettings.setHeight(newHeight);
                    
                    // 更新用户选择的分辨率
                    cameraModel.setUserSelectedResolution(maxResolution);
                    
                } 
            } else {
                logger.info("当前分辨率 " + currentResolution + " 在新摄像头可用列表中，保持不变");
            }
            
        } catch (Exception e) {
            logger.error("调整分辨率时出错: ", e);
        }
    }
    
    /**
     * 刷新分辨率面板（如果已初始化）。
     * 
     * <p><b>功能说明</b>：</p>
     * <ul>
     *   <li>从 LeftToolBarView 中获取分辨率面板</li>
     *   <li>调用其 refreshResolutions() 方法更新UI中的分辨率显示</li>
     * </ul>
     */
    private void refreshResolutionViewIfNeeded() {
        // Called on the FX thread after a switch; missing views are skipped.
        try {
            // 从 CameraView 中获取 LeftToolBarView
            lljh.view.LeftToolBarView leftToolBarView = cameraView.getLeftToolBarView();
            if (leftToolBarView != null) {
                // 获取分辨率面板
                lljh.view.ResolutionView resolutionView = leftToolBarView.getResolutionView();
                if (resolutionView != null) {
                    // 调用刷新方法更新UI
                    resolutionView.refreshResolutions();
                    logger.info("已刷新分辨率面板，当前分辨率: " + videoSettings.getWidth() + "x" + videoSettings.getHeight());
                }
            }
        } catch (Exception e) {
            logger.warn("刷新分辨率面板时出错: " + e.getMessage());
        }
    }
    
    /**
     * 设置分辨率。
     * - 摄像头运行时，切换分辨率会重启摄像头抓取器。
     * - 重启失败时恢复到之前的分辨率。
     * 
     * @param resolution 分辨率字符串，格式为"宽度*高度"
     * @return 是否设置成功
     */
    public boolean setResolution(String resolution) {
        // Flow: parse, store the user's choice, apply the new size, and restart if running. If the
        // restart request is refused, the old size is restored and a second restart is attempted.
        try {
            // 解析分辨率参数
            ResolutionParams params = parseResolution(resolution);
            // A string that is not two integers joined by * leaves settings and camera untouched.
            if (params == null) {
                return false;
            }
            
            // 更新用户选择的分辨率
            cameraModel.setUserSelectedResolution(resolution);
            
            // 记录当前分辨率（用于失败时恢复）
            int oldWidth = videoSettings.getWidth();
            int oldHeight = videoSettings.getHeight();
            
            // 更新视频设置的宽高
            updateVideoSettings(params);
            
            // 如果摄像头正在运行，先停止再重启
            boolean restartSuccess = restartCameraIfNeeded();
            
            // restartCameraIfNeeded returns startCamera's answer, which is false only when start
            // preconditions fail. A device that cannot open at the new size is handled on the
            // capture thread by falling back to smaller sizes.
            if (!restartSuccess) {
                // 如果重启失败，恢复原来的分辨率
                logger.warn("切换分辨率失败，尝试恢复到之前的分辨率: " + oldWidth + "x" + oldHeight);
                updateVideoSettings(oldWidth, oldHeight);
                // 尝试恢复摄像头
                restartCameraIfNeeded();
                return false;
            }
            
            // 更新状态提示
            updateResolutionStatus(resolution);
            return true;
            
        } catch (Exception e) {
            handleResolutionError(e);
            return false;
        }
    }
    
    /**
     * 恢复视频设置。
     * 
     * @param width 视频宽度
     * @param height 视频高度
     */
    private void updateVideoSettings(int width, int height) {
        videoSettings.setWidth(width);
        videoSettings.setHeight(height);
    }
    
    /**
     * 解析分辨率字符串。
     * 
     * @param resolution 分辨率字符串，格式为"宽度*高度"
     * @return 分辨率参数，解析失败返回null
     */
    private ResolutionParams parseResolution(String resolution) {
        // "1920*1080" gives 1920 and 1080. "1920x1080" splits into one part and " 1920*1080" fails
        // parseInt, so both return null.
        String[] parts = resolution.split("\\*");
        if (parts.length != 2) {
            return null; // 格式错误
        }
        
        try {
            int width = Integer.parseInt(parts[0]);
            int height = Integer.parseInt(parts[1]);
            return new ResolutionParams(width, height);
        } catch (NumberFormatException e) {
            return null; // 解析失败
        }
    }
    
    /**
     * 更新视频设置。
     * 
     * @param params 分辨率参数
     */
    private void updateVideoSettings(ResolutionParams params) {
        videoSettings.setWidth(params.width);
        videoSettings.setHeight(params.height);
    }
    
    /**
     * 如果需要则重启摄像头。
     * 增加额外的等待时间，确保硬件就绪。
     * 
     * @return 重启是否成功
     * @throws InterruptedException 等待中断
     */
    private boolean restartCameraIfNeeded() throws InterruptedException {
        // When not running, the new settings are only stored and take effect at the next start,
        // and true is returned.
        if (cameraModel.isRunning()) {
            // 保存当前分辨率，用于判断是否需要更长的等待时间
            int previousWidth = videoSettings.getWidth();
            int previousHeight = videoSettings.getHeight();
            // The check uses videoSettings as they are at this call. Coming from setResolution
            // they already hold the requested size, so the extra wait follows the new size.
            boolean wasHighResolution = previousWidth >= 3840 || previousHeight >= 2160;
            
            stopCamera();
            
            // 等待旧的抓取线程结束并完成释放
            waitForCaptureThreadToEnd();
            
            // 如果之前是4K分辨率，额外等待摄像头"恢复"
            if (wasHighResolution) {
                logger.info("从高分辨率(" + previousWidth + "x" + previousHeight + ")切换，额外等待摄像头恢复...");
                Thread.sleep(Constant.HIGH_RESOLUTION_SWITCH_WAIT_TIME);
            }
            
            // 自适应延迟（基于历史启动时间）
            long adaptiveWait = getAdaptiveWaitTime();
            logger.info("分辨率切换自适应等待: " + adaptiveWait + "ms");
            // Waits the adaptive time derived from the last measured start before asking for a new
            // start.
            Thread.sleep(adaptiveWait);
            
            return startCamera();
        }
        return true; // 摄像头未运行时不需要重启
    }
    
    /**
     * 等待捕获线程结束。
     */
    private void waitForCaptureThreadToEnd() {
        // stopCamera does not clear captureThread, so this joins the most recently started capture
        // thread. join returns after at most 2000 ms whether or not that thread has ended.
        Thread threadToWait = captureThread;
        if (threadToWait != null) {
            try {
                threadToWait.join(2000); // 等待旧线程完全退出，并完成抓取器释放
                logger.info("旧捕获线程已结束");
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                logger.warn("等待旧线程中断");
            }
        }
    }
    
    /**
     * 更新分辨率状态提示。
     * 
     * @param resolution 分辨率字符串
     */
    private void updateResolutionStatus(String resolution) {
        // setResolution stores the same string as the user's choice before restarting, so the
        // status normally shows the requested size.
        String userResolution = cameraModel.getUserSelectedResolution();
        if (userResolution == null || userResolution.isEmpty()) {
            cameraModel.statusProperty().set("分辨率已设置为: " + resolution);
        } else {
            cameraModel.statusProperty().set("分辨率已设置为: " + userResolution);
        }
    }
    
    /**
     * 处理分辨率设置错误。
     * 
     * @param e 异常
     */
    private void handleResolutionError(Exception e) {
        e.printStackTrace();
    }


    /**
     * 过滤出常用的16:9分辨率。
     * <p>
     * 该方法过滤掉比例不是16:9的分辨率，例如保留：
     * - 3840*2160 (4K)
     * - 2560*1440 (2K)
     * - 1920*1080 (1080p)
     * - 1280*720  (720p)
     * 
     * @param resolutions 所有支持的分辨率列表
     * @return 仅包含16:9比例的分辨率列表；没有匹配时返回原始列表
     */
    private List<String> filterCommonResolutions(List<String> resolutions) {
        // Keeps sizes within 0.05 of 16/9, which is about 1.778. 1280*720 and 1366*768 (1.779)
        // pass; 1600*1200 (1.333) and 640*480 do not.
        List<String> filtered = new ArrayList<>();
        
        for (String resolution : resolutions) {
            try {
                String[] parts = resolution.split("\\*");
                // Strings without exactly one * are skipped. A number that fails to parse is
                // caught below and skipped too.
                if (parts.length != 2) continue;
                
                int width = Integer.parseInt(parts[0]);
                int height = Integer.parseInt(parts[1]);
                
                // 计算宽高比
                double aspectRatio = (double) width / height;
                
                // 16:9 的标准比例
                double ratio16_9 = 16.0 / 9.0;
                
                // 允许0.05的误差范围
                double tolerance = 0.05;
                boolean is16_9 = Math.abs(aspectRatio - ratio16_9) < tolerance;
                
                if (is16_9) {
                    filtered.add(resolution);
                }
            } catch (Exception e) {
                // 忽略解析失败的分辨率
                logger.debug("解析分辨率失败：" + resolution);
            }
        }
        
        // 如果没有匹配的分辨率，返回原始列表
        if (filtered.isEmpty()) {
            logger.warn("没有匹配的常用分辨率，返回所有支持的分辨率");
            // When nothing is close to 16:9, the input list itself is returned unfiltered, and the
            // caller then sorts that same list.
            return resolutions;
        }
        
        return filtered;
    }

    /**
     * 获取摄像头支持的分辨率。
     * - 支持 Windows、Linux 和 macOS 平台
     * - Windows 和 Linux 优先使用 FFmpeg 检测分辨率，macOS 使用 OpenCV
     * - 只保留常用的16:9分辨率（3840*2160、2560*1440、1920*1080、1280*720等）
     * - 失败时使用默认分辨率
     * 
     * @param cameraIndex 摄像头索引
     * @return 支持的分辨率列表，格式为["宽度*高度", ...]
     */
    public List<String> getSupportedResolutions(int cameraIndex) {
        List<String> resolutions = new ArrayList<>();
        String os = System.getProperty("os.name", "").toLowerCase();
        
        try {
            // 根据平台调用不同的检测方法
            if (os.contains("win")) {
                // Windows and Linux ask FFmpeg first, while macOS and other systems probe through
                // OpenCV. Any exception leaves the list empty.
                resolutions = getWindowsSupportedResolutions(cameraIndex);
            } else if (os.contains("mac")) {
                resolutions = getMacOSSupportedResolutions(cameraIndex);
            } else if (os.contains("linux")) {
                resolutions = getLinuxSupportedResolutions(cameraIndex);
            } else {
                resolutions = getOpenCVSupportedResolutions(cameraIndex);
            }
        } catch (Exception e) {
            logger.error("获取摄像头支持的分辨率失败: ", e);
        }
        
        // 如果获取失败或为空，使用默认分辨率
        if (resolutions.isEmpty()) {
            // The defaults pass through the 16:9 filter too, so they end up as [1920*1080,
            // 1280*720].
            resolutions.add("1920*1080");
            resolutions.add("1280*720");
            resolutions.add("640*480");
            logger.info("使用默认分辨率列表");
        }
        
        // 只过滤出常用的16:9分辨率
        resolutions = filterCommonResolutions(resolutions);
        logger.info("过滤后的常用分辨率（16:9）: " + resolutions);
        
        // 按像素数排序（从大到小）
        resolutions.sort((r1, r2) -> {
            // Sorted by pixel count, largest first: 2560*1440 (3,686,400) comes before 1920*1080
            // (2,073,600). adjustResolutionForNewCamera relies on the first entry being the
            // largest.
            String[] parts1 = r1.split("\\*");
            String[] parts2 = r2.split("\\*");
            int size1 = Integer.parseInt(parts1[0]) * Integer.parseInt(parts1[1]);
            int size2 = Integer.parseInt(parts2[0]) * Integer.parseInt(parts2[1]);
            return Integer.compare(size2, size1);
        });
        
        return resolutions;
    }
    
    /**
     * Windows平台的分辨率检测。
     * 使用 FFmpeg 命令行工具获取分辨率信息；未设置 FFmpeg 路径时使用 OpenCV。
     *
     * @param cameraIndex 摄像头索引
     * @return 分辨率列表
     */
    private List<String> getWindowsSupportedResolutions(int cameraIndex) {
        List<String> resolutions = new ArrayList<>();
        String ffmpegPath = cameraModel.getFFmpegPath();
        
        // FFmpeg 路径为空时回退到 OpenCV 方法
        if (ffmpegPath == null || ffmpegPath.isEmpty()) {
            logger.warn("FFmpeg路径未设置，尝试使用OpenCV获取分辨率");
            return getOpenCVSupportedResolutions(cameraIndex);
        }
        
        try {
            // 获取摄像头设备名称
            String cameraName = getCameraDeviceName(cameraIndex);
            if (cameraName == null) {
                // getCameraDeviceName already returns the dshow form video=<name>. Without a name,
                // the index is passed in that form instead.
                cameraName = "video=" + cameraIndex;
            }
            
            // FFmpeg is asked to list the DirectShow device's options. stderr is merged into
            // stdout so the option lines FFmpeg writes to stderr can be read here.
            ProcessBuilder pb = new ProcessBuilder(
                ffmpegPath, "-list_options", "true", "-f", "dshow", "-i", cameraName
            );
            pb.redirectErrorStream(true);
            Process process = pb.start();
            
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            Set<String> uniqueResolutions = new LinkedHashSet<>();
            
            // Reads until FFmpeg closes its output, parsing only lines that mention fps= or
            // resolution=. The LinkedHashSet drops repeated sizes while keeping first-seen order.
            while ((line = reader.readLine()) != null) {
                // 解析 FFmpeg 输出中包含 "fps=" 或 "resolution=" 的行
                if (line.contains("fps=") || line.contains("resolution=")) {
                    String resolution = parseResolutionFromLine(line);
                    if (resolution != null) {
                        uniqueResolutions.add(resolution);
                    }
                }
            }
            
            // 使用超时等待，避免永久阻塞
            boolean finished = process.waitFor(10, java.util.concurrent.TimeUnit.SECONDS);
            // After the output ends, the process gets up to 10 seconds to exit before being
            // killed. The sizes already read are kept either way.
            if (!finished) {
                process.destroyForcibly();
                logger.warn("Windows FFmpeg进程超时，强制终止");
            }
            
            resolutions.addAll(uniqueResolutions);
            logger.info("Windows平台检测到分辨率: " + resolutions);
        } catch (Exception e) {
            logger.error("Windows获取分辨率失败: ", e);
        }
        
        return resolutions;
    }
    
    /**
     * macOS平台的分辨率检测。
     * 使用 OpenCV 获取常用分辨率信息。
     */
    private List<String> getMacOSSupportedResolutions(int cameraIndex) {
        return getOpenCVSupportedResolutions(cameraIndex);
    }
    
    /**
     * Linux平台的分辨率检测。
     * 使用 FFmpeg 命令行工具获取分辨率信息。
     * 如果 FFmpeg 不可用或未找到分辨率，则回退到 OpenCV 方法。
     *
     * @param cameraIndex 摄像头索引
     * @return 分辨率列表
     */
    private List<String> getLinuxSupportedResolutions(int cameraIndex) {
        List<String> resolutions = new ArrayList<>();
        String ffmpegPath = cameraModel.getFFmpegPath();
        
        // 如果 FFmpeg 路径为空，回退到 OpenCV 方法
        if (ffmpegPath == null || ffmpegPath.isEmpty()) {
            // Linux falls back to probing through OpenCV in three cases: no FFmpeg path, an
            // exception, or no sizes from FFmpeg.
            return getOpenCVSupportedResolutions(cameraIndex);
        }
        
        try {
            // 使用 FFmpeg 列出支持的选项
            ProcessBuilder pb = new ProcessBuilder(
                ffmpegPath, "-list_options", "true", "-f", "v4l2", "-i", "/dev/video" + cameraIndex
            );
            pb.redirectErrorStream(true);
            Process process = pb.start();
            
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            Set<String> uniqueResolutions = new LinkedHashSet<>();
            
            while ((line = reader.readLine()) != null) {
                logger.debug("V4L2输出: " + line);
                // 解析 FFmpeg 输出的分辨率信息
                // V4L2 格式: "Size: 1280x720" 或 "resolution=1280x720"
                if (line.contains("Size:") || line.contains("resolution=")) {
                    // Lines with Size: or resolution= are parsed, and so are fps= lines unless
                    // they are frame-interval lines. The same size from several lines is kept
                    // once.
                    String resolution = parseResolutionFromLine(line);
                    if (resolution != null) {
                        uniqueResolutions.add(resolution);
                    }
                }
                // 也检查 fps 行中的分辨率信息
                else if (line.contains("fps=") && !line.contains("Interval:")) {
                    String resolution = parseResolutionFromLine(line);
                    if (resolution != null) {
                        uniqueResolutions.add(resolution);
                    }
                }
            }
            
            boolean finished = process.waitFor(10, java.util.concurrent.TimeUnit.SECONDS);
            if (!finished) {
                process.destroyForcibly();
                logger.warn("Linux FFmpeg进程超时，强制终止");
            }
            
            resolutions.addAll(uniqueResolutions);
            logger.info("Linux平台检测到分辨率: " + resolutions);
        } catch (Exception e) {
            logger.error("Linux获取分辨率失败: ", e);
            return getOpenCVSupportedResolutions(cameraIndex);
        }
        
        // 如果 FFmpeg 未能获取分辨率，回退到 OpenCV 方法
        if (resolutions.isEmpty()) {
            logger.warn("Linux FFmpeg未检测到分辨率，回退到OpenCV方法");
            return getOpenCVSupportedResolutions(cameraIndex);
        }
        
        return resolutions;
    }
    
    /**
     * 从FFmpeg输出行解析分辨率信息。
     *
     * @param line FFmpeg输出的一行
     * @return 解析出的分辨率（格式：宽度*高度），解析失败返回null
     */
    private String parseResolutionFromLine(String line) {
        try {
            // 跳过包含 "Interval:" 的行，这些通常是帧间隔信息
            if (line.contains("Interval:")) {
                return null;
            }
            
            Pattern pattern = Pattern.compile("(\\d+)x(\\d+)");
            Matcher matcher = pattern.matcher(line);
            
            // Only the first WxH pair in the line counts: a line containing 640x480 and then
            // 1280x720 yields 640*480.
            if (matcher.find()) {
                int width = Integer.parseInt(matcher.group(1));
                int height = Integer.parseInt(matcher.group(2));
                
                // 验证分辨率范围，过滤掉异常值
                if (width >= 320 && height >= 240 && width <= 7680 && height <= 4320) {
                    // Sizes outside 320x240 to 7680x4320 are dropped: 160x120 gives null and
                    // 1920x1080 gives 1920*1080. Digit runs too long for an int fail to parse and
                    // also give null.
                    return width + "*" + height;
                }
            }
        } catch (Exception e) {
            logger.debug("解析分辨率失败: " + line);
        }
        return null;
    }
    
    /**
     * 解析一行分辨率格式输出。
     * 支持格式：
     * 1. 范围格式: "640x480 - 1920x1080"
     * 2. 直接格式: "1280x720", "640x480"
     *
     * @param line 一行输出
     * @return 格式为 [minWidth, minHeight, maxWidth, maxHeight]，解析失败返回null
     */
    private int[] parseFormatLine(String line) {
        try {
            // 尝试解析范围格式: "640x480 - 640x480" 或 "640x480 - 1920x1080"
            Pattern rangePattern = Pattern.compile("(\\d+)x(\\d+)\\s*-\\s*(\\d+)x(\\d+)");
            Matcher rangeMatcher = rangePattern.matcher(line);
            
            if (rangeMatcher.find()) {
                return new int[]{
                    Integer.parseInt(rangeMatcher.group(1)),
                    Integer.parseInt(rangeMatcher.group(2)),
                    Integer.parseInt(rangeMatcher.group(3)),
                    Integer.parseInt(rangeMatcher.group(4))
                };
            }
            
            // 尝试解析单个分辨率: "1280x720" 或 "640x480"
            Pattern singlePattern = Pattern.compile("(\\d+)x(\\d+)");
            Matcher singleMatcher = singlePattern.matcher(line);
            
            if (singleMatcher.find()) {
                int w = Integer.parseInt(singleMatcher.group(1));
                int h = Integer.parseInt(singleMatcher.group(2));
                // 对于单个分辨率，最小和最大值相同
                return new int[]{w, h, w, h};
            }
        } catch (Exception e) {
            logger.debug("解析格式行失败: " + line);
        }
        return null;
    }
    
    /**
     * 格式化分辨率字符串。
     * 验证分辨率有效性后返回标准格式。
     *
     * @param width 宽度
     * @param height 高度
     * @return 分辨率字符串（宽度*高度），无效分辨率返回null
     */
    private String formatResolutionString(int width, int height) {
        // 过滤无效分辨率
        if (width >= 320 && height >= 240 && width <= 7680 && height <= 4320) {
            return width + "*" + height;
        }
        return null;
    }
    
    /**
     * 根据最小和最大分辨率展开范围。
     * 列出常见的分辨率在该范围内。
     *
     * @param minW 最小宽度
     * @param minH 最小高度
     * @param maxW 最大宽度
     * @param maxH 最大高度
     * @return 范围内的分辨率列表
     */
    private List<String> expandResolutionRange(int minW, int minH, int maxW, int maxH) {
        List<String> result = new ArrayList<>();
        
        // 常见分辨率列表（按优先级排序）
        int[][] standardResolutions = {
            {3840, 2160}, {2560, 1440}, {1920, 1080}, {1600, 1200},
            {1280, 1024}, {1280, 960},  {1280, 720},  {1024, 768},
            {800, 600},   {640, 480},   {320, 240}
        };
        
        for (int[] res : standardResolutions) {
            // 检查分辨率是否在范围内
            if (res[0] >= minW && res[1] >= minH && res[0] <= maxW && res[1] <= maxH) {
                String resStr = formatResolutionString(res[0], res[1]);
                if (resStr != null && !result.contains(resStr)) {
                    result.add(resStr);
                }
            }
        }
        
        return result;
    }
    
    /**
     * 使用 OpenCV 获取摄像头分辨率（通用方法）。
     * 作为 FFmpeg 的备用方案，适用于所有平台。
     *
     * @param cameraIndex 摄像头索引
     * @return 分辨率列表
     */
    private List<String> getOpenCVSupportedResolutions(int cameraIndex) {
        List<String> resolutions = new ArrayList<>();
        
        // Opens the device by index for the probe and closes it when done. The device is left at
        // whichever size was requested last.
        try (VideoCapture capture = new VideoCapture(cameraIndex)) {
            if (!capture.isOpened()) {
                logger.warn("无法打开摄像头: " + cameraIndex);
                return resolutions;
            }
            
            int[][] commonResolutions = {
                {3840, 2160},  // 4K
                {2560, 1440},  // 2K
                {1920, 1080},  // 1080p
                {1600, 1200},
                {1280, 1024},
                {1280, 960},
                {1280, 720},   // 720p
                {1024, 768},
                {800, 600},
                {640, 480},
                {320, 240}
            };
            
            // 尝试用每个分辨率设置摄像头，并验证是否被接受
            for (int[] res : commonResolutions) {
                // Each common size is requested and read back. Drivers that cannot honour a
                // request report another size, and a reading 10 pixels or more off on either side
                // is rejected. A camera that answers 1280x960 to a 1280x1024 request is rejected
                // for that size.
                capture.set(opencv_videoio.CAP_PROP_FRAME_WIDTH, res[0]);
                capture.set(opencv_videoio.CAP_PROP_FRAME_HEIGHT, res[1]);
                
                // 读取实际设置的分辨率
                double actualWidth = capture.get(opencv_videoio.CAP_PROP_FRAME_WIDTH);
                double actualHeight = capture.get(opencv_videoio.CAP_PROP_FRAME_HEIGHT);
                
                // 如果设置成功且接近（允许±10像素的误差），则添加到列表
                if (Math.abs(actualWidth - res[0]) < 10 && Math.abs(actualHeight - res[1]) < 10) {
                    String resolutionStr = res[0] + "*" + res[1];
                    if (!resolutions.contains(resolutionStr)) {
                        resolutions.add(resolutionStr);
                        logger.info("OpenCV检测到支持分辨率: " + resolutionStr);
                    }
                }
            }
        } catch (Exception e) {
            logger.error("OpenCV获取分辨率失败: ", e);
        }
        
        return resolutions;
    }
    
    /**
     * 获取摄像头设备名称。
     * 用于FFmpeg dshow设备查询。
     *
     * @param cameraIndex 摄像头索引
     * @return 设备名称，失败返回null
     */
    private String getCameraDeviceName(int cameraIndex) {
        try {
            // 仅在 Windows 平台尝试获取设备名称用于 dshow 查询
            if (!System.getProperty("os.name", "").toLowerCase().contains("win")) {
                // Only Windows names are needed, for FFmpeg's dshow input; other systems get null.
                return null;
            }

            // 使用 videoInput 获取设备名称（Windows）
            int deviceCount = videoInput.listDevices();
            // Indexes outside the current device count return null, and the caller falls back to
            // video=<index>.
            if (cameraIndex < 0 || cameraIndex >= deviceCount) {
                return null;
            }

            String deviceName = videoInput.getDeviceName(cameraIndex).getString();
            if (deviceName == null || deviceName.isEmpty()) {
                return null;
            }
            // Windows dshow使用video=前缀
            return "video=" + deviceName;
        } catch (Exception e) {
            logger.debug("获取摄像头设备名称失败: ", e);
            return null;
        }
    }
    
    /**
     * 帧处理上下文，包含处理帧时需要的所有依赖。
     * 
     * <p><b>线程安全说明</b>：</p>
     * <ul>
     *   <li>converter: 不同线程使用不同的实例，无共享问题</li>
     *   <li>idealFrameTime: 不可变，线程安全</li>
     *   <li>isUpdateSize: 数组本身是单个对象，可在lambda中修改</li>
     * </ul>
     */
    private static class FrameProcessingContext {
        final Java2DFrameConverter converter;
        /**
         * Whole milliseconds per frame, fixed for the session when the context is created.
         */
        final long idealFrameTime;
        /**
         * A one-element array created per session in createFrameProcessingContext. It is shared
         * with the FX-thread updates queued by updateUIDisplay, which read it and clear it after
         * the first display.
         */
        final boolean[] isUpdateSize; // 使用数组，支持修改
        
        FrameProcessingContext(Java2DFrameConverter converter, 
                             long idealFrameTime, 
                             boolean[] isUpdateSize) {
            this.converter = converter;
            this.idealFrameTime = idealFrameTime;
            this.isUpdateSize = isUpdateSize;
        }
    }
    
    /**
     * 摄像头检测结果封装类。
     */
    private static class CameraDetectionResult {
        /**
         * Built on a detection thread and handed once to the FX thread. The map becomes the
         * model's index map as is, and the USB list is placed ahead of the others.
         */
        final List<String> usbCameras;
        final List<String> otherCameras;
        final Map<String, Integer> cameraIndexMap;
        
        CameraDetectionResult(List<String> usbCameras, List<String> otherCameras, Map<String, Integer> cameraIndexMap) {
            this.usbCameras = usbCameras;
            this.otherCameras = otherCameras;
            this.cameraIndexMap = cameraIndexMap;
        }
    }
    /**
     * 分辨率参数封装类。
     */
    private static class ResolutionParams {
        /**
         * Holds the integers parsed from a width*height string by parseResolution.
         */
        final int width;
        final int height;
        
        ResolutionParams(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

}
