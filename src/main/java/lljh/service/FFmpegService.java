/*
 * Finds an ffmpeg executable at startup, loads the JavaCPP FFmpeg native bindings, and records the
 * chosen executable path in the shared CameraModel. initialize tries sources in a fixed order.
 * First it uses an ffmpeg on the system PATH. Next, on macOS or Linux, it uses a binary in an
 * ffmpeg folder beside the running jar. Last, it uses a copy in the platform config directory,
 * extracting it from a classpath resource when the copy is missing or fails to run with -version.
 * The ffmpegBinDir field carries the chosen directory into getFFmpegPath.
 */
package lljh.service;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Set;

import javafx.application.Platform;

import lljh.common.DialogUtil;
import lljh.common.FileUtil;
import lljh.model.CameraModel;
import lljh.model.ResourceModel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bytedeco.ffmpeg.ffmpeg;
import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacv.FFmpegLogCallback;

public class FFmpegService {
    private static final Logger logger = LogManager.getLogger(FFmpegService.class);
    /**
     * Set only by the bundle and config-directory branches; it stays null when the PATH ffmpeg is
     * used, which makes getFFmpegPath return the bare name.
     */
    private File ffmpegBinDir;
    private final CameraModel cameraModel;
    
    public FFmpegService(CameraModel cameraModel) {
        this.cameraModel = cameraModel;
    }
    
    /**
     * Every exception from the steps below reaches the final catch, where the outcome depends on
     * whether a PATH ffmpeg still answers.
     */
    public void initialize() {
        try {
            // 诊断日志：帮助识别沙盒和路径问题
            logger.info("[DIAG] user.home = " + System.getProperty("user.home"));
            logger.info("[DIAG] isMacSandboxed = " + FileUtil.isMacSandboxed());
            logger.info("[DIAG] platformConfigPath = " + FileUtil.getPlatformConfigFilePath());
            logger.info("[DIAG] macSafeBase = " + FileUtil.getMacSafeBase());
            // JavaCPP 全局 cacheDir 统一到沙盒内（必须在任何 Loader.load 之前设置）
            String cacheDir = System.getProperty("org.bytedeco.javacpp.cachedir");
            // An explicit system property wins; otherwise the cache goes under the safe base, for
            // example <base>/.javacpp/cache.
            if (cacheDir == null || cacheDir.isEmpty()) {
                String safeBase = FileUtil.getMacSafeBase();
                String defaultCacheDir = safeBase + File.separator + ".javacpp" + File.separator + "cache";
                System.setProperty("org.bytedeco.javacpp.cachedir", defaultCacheDir);
                logger.info("JavaCPP cache dir set to: " + defaultCacheDir);
            }

            // 检查系统PATH中是否有FFmpeg
            if (checkSystemFFmpeg()) {
                cameraModel.setFFmpegPath(getFFmpegPath());
                logger.info("使用系统FFmpeg");
                return;
            }
            
            // macOS/Linux 优先使用 bundle 内置 FFmpeg
            if (isMacOrLinux()) {
                File bundleFFmpeg = findBundleFFmpeg();
                // canExecute is tested here because findBundleFFmpeg returns any existing file; a
                // non-executable bundle copy falls through to the config-directory branch.
                if (bundleFFmpeg != null && bundleFFmpeg.canExecute()) {
                    this.ffmpegBinDir = bundleFFmpeg.getParentFile();
                    // The directory is published in this property before Loader.load, the same
                    // order the config-directory branch uses at the end.
                    System.setProperty("org.bytedeco.ffmpeg.path", ffmpegBinDir.getAbsolutePath());
                    Loader.load(ffmpeg.class);
                    FFmpegLogCallback.set();
                    cameraModel.setFFmpegPath(bundleFFmpeg.getAbsolutePath());
                    logger.info("使用 bundle 内置 FFmpeg: " + bundleFFmpeg.getAbsolutePath());
                    return;
                }
            }

            // FFmpeg路径
            Path appDataPath = Paths.get(FileUtil.getPlatformConfigFilePath());
            // The result of mkdirs is not checked, so a directory that cannot be created only
            // shows up later as a failed copy.
            ffmpegBinDir = appDataPath.resolve("ffmpeg").toFile();
            
            if (!ffmpegBinDir.exists()) {
                ffmpegBinDir.mkdirs();
            }
            logger.info("FFmpeg bin dir: " + ffmpegBinDir.getAbsolutePath());
            
            // 根据操作系统设置适当的摄像头捕获后端
            String osName = System.getProperty("os.name").toLowerCase();
            // Substring checks on the lowercased os.name; any other system throws into the outer
            // catch.
            boolean isWindows = osName.contains("win");
            boolean isMac = osName.contains("mac");
            boolean isLinux = osName.contains("linux");
            if (!isWindows && !isMac && !isLinux) {
                throw new UnsupportedOperationException(ResourceModel.getResourceString("error.unsupported.os") + osName);
            }
            
            // 设置JavaCV使用的帧抓取器优先级（根据不同操作系统）
            String grabberPriority;
            if (isWindows) {
                grabberPriority = "VideoInput,OpenCV,FFmpeg";  // Windows优先
            } else if (isMac) {
                grabberPriority = "AVFoundation,OpenCV,FFmpeg";  // macOS优先
            } else {
                grabberPriority = "OpenCV,FFmpeg";  // Linux默认
            }
            // Comma-separated preference order for JavaCV frame grabbers, set before the native
            // load.
            System.setProperty("org.bytedeco.javacv.framegrabber", grabberPriority);
            
            String ffmpegBinary = isWindows ? "ffmpeg.exe" : "ffmpeg";
            File ffmpegFile = new File(ffmpegBinDir, ffmpegBinary);
            
            // The file is run with -version only when it exists; a missing or failing binary is
            // replaced from the jar.
            if (!ffmpegFile.exists() || !isValidFFmpeg(ffmpegFile)) {
                // 从JAR中提取FFmpeg
                String resourcePath = "/ffmpeg/" + 
                    (isWindows ? "windows" : isMac ? "macos" : "linux") + 
                    "/" + ffmpegBinary;
                
                try (InputStream is = getClass().getResourceAsStream(resourcePath)) {
                    if (is == null) {
                        throw new IOException(ResourceModel.getResourceString("error.ffmpeg.notfound") + resourcePath );
                    }
                    logger.info("Extracting FFmpeg to==================>: " + ffmpegFile.getAbsolutePath());
                    // Files.copy without a replace option throws when the target exists, so the
                    // old file is deleted first.
                    if (ffmpegFile.exists()) {
                        ffmpegFile.delete();
                    }
                    Files.copy(is, ffmpegFile.toPath());
                    
                    // Up to three attempts in order, each run only while the file is still not
                    // executable: POSIX permissions rwxr-xr-x, then File.setExecutable for all
                    // users, then an external chmod +x.
                    if (!isWindows) {
                        // 优先用POSIX API设置权限
                        try {
                            Set<PosixFilePermission> perms =
                                PosixFilePermissions.fromString("rwxr-xr-x");
                            Files.setPosixFilePermissions(ffmpegFile.toPath(), perms);
                            logger.info("POSIX setPosixFilePermissions 完成, canExecute=" + ffmpegFile.canExecute());
                        } catch (Exception e) {
                            logger.warn("POSIX 设置权限失败: " + e.getMessage());
                        }
                        // 兼容，继续用setExecutable
                        if (!ffmpegFile.canExecute()) {
                            boolean permSet = ffmpegFile.setExecutable(true, false);
                            logger.info("Java setExecutable: " + permSet);
                        }
                        // 再用chmod +x兜底
                        if (!ffmpegFile.canExecute()) {
                            try {
                                Process chmodProc = new ProcessBuilder("chmod", "+x", ffmpegFile.getAbsolutePath()).start();
                                chmodProc.waitFor();
                                logger.info("chmod +x 完成, canExecute=" + ffmpegFile.canExecute());
                            } catch (Exception chmodEx) {
                                logger.error("chmod 失败: " + chmodEx.getMessage());
                            }
                        }                       
                        // If every attempt fails, the user sees the chmod command, and initialize
                        // returns without loading FFmpeg or setting the model path.
                        if (!ffmpegFile.canExecute()) {
                            DialogUtil.showErrorDialog("FFmpeg文件没有执行权限，请手动执行以下命令：\nchmod +x \"" + ffmpegFile.getAbsolutePath() + "\"");
                            return;
                        }
                    }
                }
            }            
            
            
            // 设置FFmpeg路径到系统属性
            System.setProperty("org.bytedeco.ffmpeg.path", ffmpegBinDir.getAbsolutePath());
            
            Loader.load(ffmpeg.class);
            
            // 设置FFmpeg日志回调
            FFmpegLogCallback.set();
            
            // 设置FFmpeg路径到CameraModel
            cameraModel.setFFmpegPath(getFFmpegPath());
            
        } catch (Exception e) {
            logger.error("FFmpeg initialization failed: ", e);
            // A failure is fatal only when no PATH ffmpeg exits with 0; Platform.exit then shuts
            // down the JavaFX application after the error is shown.
            if (!checkSystemFFmpeg()) {
                DialogUtil.showError(ResourceModel.getResourceString("error.ffmpeg.init"), e.getMessage());
                Platform.exit();
            }
        }
    }
    
    /**
     * Runs "ffmpeg -version" through the PATH and returns true only on exit code 0; it returns
     * false when the process cannot start.
     */
    private boolean checkSystemFFmpeg() {
        try {
            Process process = Runtime.getRuntime().exec("ffmpeg -version");
            return process.waitFor() == 0;
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Passes the path and flag as an array, so a path containing spaces stays one argument; exit
     * code 0 counts as valid.
     */
    private boolean isValidFFmpeg(File ffmpegFile) {
        try {
            Process process = Runtime.getRuntime().exec(new String[]{
                ffmpegFile.getAbsolutePath(), "-version"
            });
            return process.waitFor() == 0;
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Rebuilds the executable path from ffmpegBinDir, for example <dir>/ffmpeg.exe on Windows; a
     * null directory means lookup by bare name on the PATH.
     */
    private String getFFmpegPath() {
        if (ffmpegBinDir != null) {
            String osName = System.getProperty("os.name").toLowerCase();
            if (osName.contains("win")) {
                return new File(ffmpegBinDir, "ffmpeg.exe").getAbsolutePath();
            } else {
                return new File(ffmpegBinDir, "ffmpeg").getAbsolutePath();
            }
        }
        return "ffmpeg"; // 使用系统PATH中的ffmpeg
    }
    
    // FFmpeg权限检查和修复方法
    private boolean checkAndFixFFmpegPermissions(String ffmpegPath) {
        File ffmpegFile = new File(ffmpegPath);
        if (!ffmpegFile.exists()) {
            logger.error("FFmpeg文件不存在: " + ffmpegPath);
            return false;
        }
        
        // 检查是否可执行
        if (ffmpegFile.canExecute()) {
            logger.info("FFmpeg文件已有执行权限: " + ffmpegPath);
            return true;
        }
        
        // 尝试设置执行权限
        try {
            if (ffmpegFile.setExecutable(true)) {
                logger.info("成功为FFmpeg文件设置执行权限: " + ffmpegPath);
                if (ffmpegFile.canExecute()) {
                    return true;
                }
                logger.warn("设置执行权限后FFmpeg仍不可执行");
                return false;
            } else {
                logger.warn("无法为FFmpeg文件设置执行权限，可能需要手动执行: chmod +x \"" + ffmpegPath + "\"");
                return false;
            }
        } catch (SecurityException e) {
            logger.error("安全异常，无法设置FFmpeg执行权限: ", e);
            return false;
        }
    }

    /**
     * 查找 bundle 内置的 FFmpeg 二进制
     * 位于 jar 所在目录下的 ffmpeg/ffmpeg
     */
    private File findBundleFFmpeg() {
        try {
            // The code-source location is the jar or classes directory, and its parent is searched
            // for ffmpeg/ffmpeg; any exception, such as a null code source, yields null.
            String jarPath = FFmpegService.class.getProtectionDomain()
                    .getCodeSource().getLocation().toURI().getPath();
            File jarDir = new File(jarPath).getParentFile();
            if (jarDir == null) return null;
            File ffmpegFile = new File(jarDir, "ffmpeg" + File.separator + "ffmpeg");
            logger.info("[DIAG] 查找 bundle FFmpeg: " + ffmpegFile.getAbsolutePath()
                    + " exists=" + ffmpegFile.exists() + " canExecute=" + ffmpegFile.canExecute());
            if (!ffmpegFile.exists()) return null;
            return ffmpegFile;
        } catch (Exception e) {
            logger.warn("查找 bundle FFmpeg 失败: " + e.getMessage());
            return null;
        }
    }

    private boolean isMacOrLinux() {
        // The empty default keeps a missing os.name from throwing and makes the method return
        // false.
        String os = System.getProperty("os.name", "").toLowerCase();
        return os.contains("mac") || os.contains("linux");
    }
}
