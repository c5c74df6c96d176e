/*
 * JavaFX entry point for a camera recording app. start first claims a single-instance lock by
 * binding a fixed localhost port; a later launch fails to bind, connects to that port to bring the
 * running window forward, and exits. It then checks the platform, settles the UI language, builds
 * the model, view and controller, copies stored settings into the controller's video settings, and
 * shows the window. A background thread then schedules startCameraWithRetry, which runs its
 * attempts on its own daemon thread. The static instanceLockSocket is shared state between the
 * listener thread that keeps the lock and the close handler that releases it.
 */
package lljh;

import java.util.Locale;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.stage.Stage;

import lljh.base.LogConfig;
import lljh.common.ConfigManager;
import lljh.common.Constant;
import lljh.common.GrabberOptimizer;
import lljh.controller.CameraController;
import lljh.model.CameraModel;
import lljh.model.ResourceModel;
import lljh.view.CameraView;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 摄像头录制应用程序入口
 */
public class App extends Application {
    
    /**
     * Static so the static helpers and the uncaught-exception handler installed in main can log
     * before any instance exists.
     */
    private static final Logger logger = LogManager.getLogger(App.class);
    /**
     * Every launch uses this same port. Any failure to bind it, whoever holds it, is treated as
     * another running instance.
     */
    private static final int SINGLE_INSTANCE_PORT = 11009;
    /**
     * The lock is held only while this socket stays open. The listener thread loops on it, and
     * releaseInstanceLock closes it when the window closes.
     */
    private static java.net.ServerSocket instanceLockSocket;

    @Override
    public void start(Stage primaryStage) {
        // 初始化日志配置(必须在所有日志操作之前)
        LogConfig.init();

        // 单实例检查：防止重复打开
        if (!acquireInstanceLock(primaryStage)) {
            // Binding failed, so a running copy already owns the port. The return after
            // Platform.exit stops the rest of start from building a second UI.
            logger.info("应用已在运行中，激活已有窗口并退出");
            notifyExistingInstance();
            Platform.exit();
            return;
        }
        
        // 平台兼容性检测
        if (!checkPlatformCompatibility()) {
            // An error dialog has already been queued with runLater, so the stage is never shown
            // and no camera work starts.
            return;
        }

        // 加载应用配置
        String language = ConfigManager.getProperty("language");
        // A missing or empty setting is filled from the OS locale and stored, so later launches
        // read the stored value instead of detecting again.
        if (language == null || language.isEmpty()) {
            language = detectSystemLanguage();
            ConfigManager.setProperty("language", language);
        }
        logger.debug("appConfigVO.getLanguage()========:" + language);
        // Sets the JVM default locale before the view is built, so locale-dependent code created
        // afterwards picks up the chosen language.
        Locale.setDefault(new Locale(language));
        
        // 创建MVC组件
        // Model负责数据，View负责展示，Controller负责协调
        CameraModel model = new CameraModel();
        CameraView view = new CameraView(primaryStage);
        CameraController controller = new CameraController(model, view);
        
        // 将配置从配置文件加载到视频设置中
        // 通过Controller访问和管理设置
        controller.getVideoSettings().setSavePath(ConfigManager.getProperty("savePath"));
        controller.getVideoSettings().setLanguage(ConfigManager.getProperty("language"));
        controller.getVideoSettings().setImageFormat(ConfigManager.getProperty("imageFormat"));
        
        // 加载视频格式配置(默认avi)
        String videoFormat = ConfigManager.getProperty("videoFormat", "avi");
        // An absent videoFormat setting falls back to "avi".
        controller.getVideoSettings().setFormat(videoFormat);
        
        // 加载MP4比特率配置
        String bitrateStr = ConfigManager.getProperty("mp4Bitrate", "4000");
        // An absent key yields "4000", which parses. A value such as "abc" throws
        // NumberFormatException and is replaced by the same 4000.
        try {
            controller.getVideoSettings().setMp4Bitrate(Integer.parseInt(bitrateStr));
        } catch (NumberFormatException e) {
            controller.getVideoSettings().setMp4Bitrate(4000); // 默认4000kbps
        }

        // 建立View层的Controller引用
        // View和Controller互相持有引用，实现双向通信
        view.setController(controller);

        // 设置窗口关闭事件
        primaryStage.setOnCloseRequest(event -> {
            // 先停止摄像头(确保资源释放)
            try {
                // Each shutdown step has its own try, so a failure in one step is logged and the
                // later steps still run.
                controller.shutdown();
            } catch (Exception ex) {
                logger.warn("关闭摄像头时出错: {}", ex.getMessage());
            }

            // 再保存配置(等待摄像头流程完全结束)
            try {
                GrabberOptimizer.saveConfiguration();
            } catch (Exception ex) {
                logger.warn("保存配置时出错: {}", ex.getMessage());
            }

            // 释放单实例锁
            releaseInstanceLock();

            // Platform.exit only ends the JavaFX toolkit. The extra thread is not a daemon, so it
            // keeps the JVM alive for 3 seconds and then forces exit even if other threads are
            // still running.
            Platform.exit();

            // 启动线程确保JVM退出(后台等待资源释放完成)
            new Thread(() -> {
                try {
                    Thread.sleep(3000); // 给足够时间让资源释放
                } catch (InterruptedException ignored) {}
                System.exit(0);
            }).start();
        });

        // 显示窗口
        primaryStage.show();

        // 窗口显示后再启动摄像头检查（在后台线程中等待，JavaFX线程不被阻塞，窗口照常绘制和响应）
        new Thread(() -> {
            // The sleep runs here so the FX thread stays free to paint while it waits.
            try {
                // 根据操作系统决定是否需要延迟
                String osName = System.getProperty("os.name").toLowerCase();
                // Windows is detected by "win" in the lower-cased os.name.
                boolean isWindows = osName.contains("win");
                // Windows不延迟,其他系统延迟2000ms
                if (!isWindows) {
                    // On non-Windows systems the camera start is queued 2 s after the window is
                    // shown.
                    Thread.sleep(Constant.NON_WINDOW_GET_CAMERA_LIST_DELAY_TIME);
                }
            } catch (InterruptedException e) {
                // After an interrupt the camera start is still scheduled, just without the delay.
                e.printStackTrace();
            }

            // 在JavaFX线程中检查和启动摄像头
            Platform.runLater(() -> {
                // controller is captured from start and is never reassigned, so the retry logic
                // receives the same instance the view uses.
                if (controller != null) {
                    // 使用重试机制进行摄像头启动
                    // 最多尝试3次,重试前依次等待1秒、2秒
                    startCameraWithRetry(controller, 3, new int[]{1000, 2000, 5000});
                }
            });
        }).start();
    }
    
    /**
     * 带重试机制的摄像头启动方法
     * 使用后台线程进行重试,避免阻塞UI线程
     * 
     * @param controller CameraController实例
     * @param maxRetries 最大尝试次数
     * @param retryDelays 每次重试的延迟时间（毫秒）
     */
    private void startCameraWithRetry(CameraController controller, int maxRetries, int[] retryDelays) {
        // 在后台线程中执行重试逻辑,避免阻塞UI
        Thread retryThread = new Thread(() -> {
            // Retry state is local to this thread, so it needs no synchronization.
            int retryCount = 0;
            boolean cameraStarted = false;
            
            // The loop ends on a confirmed start, once maxRetries failures have been counted, or
            // on interrupt.
            while (retryCount < maxRetries && !cameraStarted) {
                try {
                    // 如果不是第一次尝试，先等待
                    if (retryCount > 0) {
                        // Delays are indexed by retryCount - 1. With maxRetries 3 the waits are
                        // retryDelays[0] (1000 ms) before attempt 2 and retryDelays[1] (2000 ms)
                        // before attempt 3, so the array needs at least maxRetries - 1 entries.
                        int delay = retryDelays[retryCount - 1];
                        logger.error("摄像头启动失败，等待 {} 毫秒后重试 ({}/{})", delay, retryCount, maxRetries);
                        // Before each retry the camera is stopped and given STOP_CAMERA_WAIT_TIME
                        // to release, so the new attempt does not meet a half-open device.
                        Thread.sleep(delay);
                        
                        // 停止摄像头以清理资源
                        controller.stopCamera();
                        // 等待资源释放
                        Thread.sleep(Constant.STOP_CAMERA_WAIT_TIME);
                        
                        // 清理可能损坏的配置(仅在多次失败后)
                        if (retryCount > 1) {
                            // retryCount > 1 is only true from the third attempt on, so stored
                            // grabber configuration is cleared only after two failures.
                            GrabberOptimizer.clearConfiguration();
                        }
                    }
                    
                    // 使用startCamera启动摄像头,传递isManualStart=true
                    logger.error("尝试启动摄像头 ({}/{})", retryCount + 1, maxRetries);
                    // Called from this background thread, not the FX thread.
                    controller.startCamera(true);
                    
                    // 等待一小段时间，让启动操作完成
                    Thread.sleep(1000);
                    
                    // 检查摄像头是否运行中
                    if (controller.getCameraModel().isRunning()) {
                        // Success is judged only by isRunning after a fixed 1-second wait. A
                        // camera that comes up later counts as a failure, and the next pass stops
                        // it before retrying.
                        cameraStarted = true;
                        logger.info("摄像头启动成功");
                    } else {
                        logger.error("摄像头启动失败");
                        retryCount++;
                    }
                    
                } catch (InterruptedException e) {
                    // Re-sets the interrupt flag and leaves the loop. cameraStarted is still
                    // false, so the failure dialog below is still shown.
                    Thread.currentThread().interrupt();
                    break;
                } catch (Exception e) {
                    logger.error("摄像头启动异常: {}", e.getMessage());
                    // An exception counts as a failed attempt and triggers an immediate
                    // stopCamera. The next pass calls stopCamera again before retrying.
                    retryCount++;
                    
                    // 清理可能的资源
                    try {
                        controller.stopCamera();
                    } catch (Exception ex) {
                        logger.error("清理资源时出错: {}", ex.getMessage());
                    }
                }
            }
            
            // 如果所有重试都失败，且有可用摄像头，显示错误提示
            if (!cameraStarted) {
                // Read after all attempts, to tell a busy or failing device apart from having no
                // device at all.
                var availableCameras = controller.getCameraModel().availableCamerasProperty().get();
                boolean hasCameras = availableCameras != null && !availableCameras.isEmpty();
                
                if (hasCameras) {
                    Platform.runLater(() -> {
                        // Dialogs must be created and shown on the FX thread, which is why this
                        // runs inside runLater.
                        javafx.scene.control.Alert alert = new javafx.scene.control.Alert(
                            javafx.scene.control.Alert.AlertType.ERROR
                        );
                        alert.setTitle("摄像头启动失败");
                        alert.setHeaderText(null);
                        alert.setContentText("无法启动摄像头，请检查:\n" +
                            "1. 摄像头是否被其他程序占用\n" +
                            "2. 尝试重新插拔摄像头设备\n" +
                            "3. 重启应用程序");
                        // showAndWait blocks this runLater callback until the user dismisses the
                        // alert.
                        alert.showAndWait();
                    });
                } else {
                    // 没有可用摄像头，提示用户手动选择
                    Platform.runLater(() -> {
                        lljh.common.DialogUtil.showErrorDialog(ResourceModel.getResourceString("error.select.camera"));
                    });
                    logger.info("无可用摄像头，提示用户选择摄像头");
                }
            }
        });
        
        // 设置为守护线程，避免阻止应用程序退出
        retryThread.setDaemon(true);
        // As a daemon thread, it does not keep the JVM running after the window closes.
        retryThread.start();
    }
    
    /**
     * 获取单实例锁,防止重复打开应用
     *
     * @param primaryStage 主窗口(用于前置显示)
     * @return 获取到锁返回 true,已有实例运行返回 false
     */
    private boolean acquireInstanceLock(Stage primaryStage) {
        // Binding is the lock itself. Any IOException, not only a port already in use, returns
        // false.
        try {
            // 尝试绑定端口,绑定失败说明已有实例运行
            instanceLockSocket = new java.net.ServerSocket(SINGLE_INSTANCE_PORT);

            // 启动监听线程,接收后续实例的激活请求
            Thread listenerThread = new Thread(() -> {
                // Once the socket is closed, accept throws and the loop ends. The isClosed check
                // below keeps that expected exception out of the log.
                while (!instanceLockSocket.isClosed()) {
                    try {
                        java.net.Socket clientSocket = instanceLockSocket.accept();
                        // The connection carries no data; the connect alone is the wake-up signal,
                        // so it is closed at once.
                        clientSocket.close();

                        // 在JavaFX线程中将窗口前置
                        Platform.runLater(() -> {
                            // Restores a minimized window before raising it, so toFront and
                            // requestFocus have a visible window to act on.
                            if (primaryStage != null) {
                                primaryStage.setIconified(false);
                                primaryStage.toFront();
                                primaryStage.requestFocus();
                            }
                        });
                    } catch (java.io.IOException e) {
                        if (!instanceLockSocket.isClosed()) {
                            logger.debug("单实例监听异常: {}", e.getMessage());
                        }
                    }
                }
            });
            listenerThread.setDaemon(true);
            listenerThread.start();

            return true;
        } catch (java.io.IOException e) {
            return false;
        }
    }

    /**
     * 通知已有实例前置窗口
     */
    private void notifyExistingInstance() {
        try {
            // The one-argument ServerSocket binds all local addresses, so a loopback connect
            // reaches the lock holder.
            java.net.Socket socket = new java.net.Socket("127.0.0.1", SINGLE_INSTANCE_PORT);
            socket.close();
        } catch (java.io.IOException e) {
            logger.warn("通知已有实例时出错: {}", e.getMessage());
        }
    }

    /**
     * 释放单实例锁
     */
    private static void releaseInstanceLock() {
        // Does nothing if the lock was never opened or is already closed.
        if (instanceLockSocket != null && !instanceLockSocket.isClosed()) {
            try {
                instanceLockSocket.close();
            } catch (java.io.IOException e) {
                logger.debug("释放实例锁时出错: {}", e.getMessage());
            }
        }
    }

    /**
     * The handler is installed before launch, so it covers the FX thread and every thread started
     * afterwards.
     */
    public static void main(String[] args) {
        // 设置未捕获异常处理器
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            logger.error("未捕获异常 [线程: {}]", t.getName(), e);
            // 在JavaFX线程中显示错误提示
            try {
                // Dialogs need the FX thread, so calls from other threads are queued with
                // runLater.
                if (Platform.isFxApplicationThread()) {
                    lljh.common.DialogUtil.showErrorDialog("应用发生未预期错误: " + e.getMessage());
                } else {
                    Platform.runLater(() -> lljh.common.DialogUtil.showErrorDialog("应用发生未预期错误: " + e.getMessage()));
                }
            } catch (Exception ex) {
                // 显示对话框失败时忽略，避免递归
            }
        });

        // launch blocks until the application exits and calls start on the FX thread.
        launch(args);
    }

    /**
     * 检测系统语言
     * 
     * @return 系统语言代码（默认为英语）
     */
    private static String detectSystemLanguage() {
        try {
            // Runs before start calls Locale.setDefault, so this is still the JVM's startup
            // locale.
            Locale systemLocale = Locale.getDefault();
            String language = systemLocale.getLanguage().toLowerCase();
            
            logger.info("检测到系统语言: {} (国家: {})", language, systemLocale.getCountry());
            
            // 支持的语言列表
            switch (language) {
                // Supported codes map to themselves. Any other code, such as "ja", falls to the
                // default branch and becomes "en".
                case "zh":  // 中文
                    return "zh";
                case "en":  // 英文
                    return "en";
                case "de":  // 德语
                    return "de";
                case "fr":  // 法语
                    return "fr";
                case "it":  // 意大利语
                    return "it";
                case "es":  // 西班牙语
                    return "es";
                default:
                    // 不支持的语言,使用默认英语
                    logger.info("不支持的系统语言: {}，使用默认英语", language);
                    return "en";
            }
        } catch (Exception e) {
            logger.error("检测系统语言时出错: {}", e.getMessage());
            // Any failure during detection also yields "en".
            return "en";
        }
    }
    
    /**
     * 检查平台兼容性（操作系统、JRE版本、JavaFX版本）
     *
     * @return 兼容返回 true，不兼容返回 false
     */
    private boolean checkPlatformCompatibility() {
        // The empty defaults let the contains checks below run even when a property is unset.
        String osName = System.getProperty("os.name", "").toLowerCase();
        String osArch = System.getProperty("os.arch", "").toLowerCase();
        String osVersion = System.getProperty("os.version", "");
        String javaVersion = System.getProperty("java.version", "unknown");
        String javaVendor = System.getProperty("java.vendor", "unknown");
        String javaFxVersion = System.getProperty("javafx.version", "unknown");

        logger.info("=== 平台兼容性检测 ===");
        logger.info("系统: {} {}", osName, osVersion);
        logger.info("架构: {}", osArch);
        logger.info("JRE: {} {}", javaVendor, javaVersion);
        logger.info("JavaFX: {}", javaFxVersion);

        // 检测 Windows ARM 架构
        if (osName.contains("win") && (osArch.contains("aarch64") || osArch.contains("arm"))) {
            String errorMsg = "不支持的平台架构: Windows " + osArch;
            logger.error("{}", errorMsg);

            Platform.runLater(() -> {
                lljh.common.DialogUtil.showErrorDialog(
                    ResourceModel.getResourceString("error.platform.unsupported.arch.title"),
                    ResourceModel.getResourceString("error.platform.unsupported.arch.header"),
                    ResourceModel.getResourceString("error.platform.unsupported.arch.content"),
                    null
                );
            });

            return false;
        }

        // 检测 Windows 7 最低版本要求
        if (osName.contains("win")) {
            try {
                // "6.1" gives major version 6 and passes, while "5.1" gives 5 and is rejected. An
                // empty version splits to [""], and parseInt then throws, which skips the check.
                String[] versionParts = osVersion.split("\\.");
                int majorVersion = Integer.parseInt(versionParts[0]);

                if (majorVersion < 6) {
                    String errorMsg = "不支持的 Windows 版本: " + osVersion +
                                     " (最低要求 Windows 7)";
                    logger.error("{}", errorMsg);

                    Platform.runLater(() -> {
                        lljh.common.DialogUtil.showErrorDialog(
                            ResourceModel.getResourceString("error.platform.version.title"),
                            ResourceModel.getResourceString("error.platform.version.header"),
                            String.format(ResourceModel.getResourceString("error.platform.version.content"), osVersion),
                            null
                        );
                    });

                    return false;
                }

                logger.info("Windows 版本检测通过: {}", osVersion);
            } catch (NumberFormatException e) {
                logger.warn("无法解析 Windows 版本号: {}，跳过版本检测", osVersion);
                // 无法解析版本号时，不阻止运行
            }
        }

        // macOS 和 Linux 仅记录平台信息
        if (osName.contains("mac")) {
            logger.info("macOS 平台: {} {} ({})", osName, osVersion, osArch);
        } else if (osName.contains("linux")) {
            logger.info("Linux 平台: {} {} ({})", osName, osVersion, osArch);
        }

        logger.info("平台兼容性检测通过");
        // Reached by every non-Windows OS, and by Windows on a non-ARM architecture whose major
        // version is 6 or more or cannot be parsed.
        return true;
    }
}
