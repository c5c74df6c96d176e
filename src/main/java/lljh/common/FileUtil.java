/*
 * Resolves per-platform folders for settings and recorded files and builds timestamped output file
 * names. isMacSandboxed feeds getMacSafeBase, which getPlatformConfigFilePath and getVideoFilePath
 * build on. getFileSavePath falls back to getVideoFilePath when no folder is given. Every path
 * starts from the user.home property, except Windows settings, which prefer the APPDATA variable.
 */
package lljh.common;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 文件工具类
 * 提供文件相关的工具方法
 *
 */
public class FileUtil {
    private static final Logger logger = LogManager.getLogger(FileUtil.class);
    private static final String BUNDLE_ID = "com.example.CameraApp";

    /**
     * 检测 macOS 是否启用沙盒
     */
    public static boolean isMacSandboxed() {
        // Non-macOS systems return false at once; on macOS the app's container folder existing
        // under the home folder, or a home path lying inside that container, counts as sandboxed.
        String osName = System.getProperty("os.name", "").toLowerCase();
        if (!osName.contains("mac")) {
            return false;
        }

        String userHome = System.getProperty("user.home");
        File homeDir = new File(userHome);

        File containerDir = new File(homeDir, "Library/Containers/" + BUNDLE_ID);
        if (containerDir.exists()) {
            return true;
        }

        if (userHome.contains("/Library/Containers/" + BUNDLE_ID)) {
            return true;
        }

        return false;
    }

    /**
     * 返回 macOS 下使用的基础目录。
     *   - 未沙盒：返回 user.home（~/ ）。
     *   - 沙盒：返回 user.home（容器路径本身）。
     */
    public static String getMacSafeBase() {
        // Both branches return user.home; the sandbox check only adds a debug message.
        if (isMacSandboxed()) {
            String userHome = System.getProperty("user.home");
            logger.debug("macOS sandbox detected, using user.home as container path: " + userHome);
            return userHome;
        }
        return System.getProperty("user.home");
    }

    /**
     * 根据传入目录路径和文件名前缀、扩展名生成文件路径。
     * 会在目录下生成带时间戳（精确到秒）的文件名。
     * @param saveDir  文件保存目录路径（如 D:/Videos）
     * @param prefix   文件名前缀（如 MP4）
     * @param suffix   文件扩展名（如 mp4、txt）
     * @return         生成的 File 对象
     */
    public static File getFileSavePath(String saveDir, String prefix, String suffix) {
        // A null or empty folder falls back to user.home/Videos; a missing folder is created along
        // with its parents.
        if (saveDir == null || saveDir.isEmpty()) {
            saveDir = getVideoFilePath();
        }
        File dir = new File(saveDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The timestamp has second precision: prefix MP4 and suffix mp4 give
        // MP4_yyyyMMddHHmmss.mp4, so two calls within the same second produce the same name.
        String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        String fileName = prefix + "_" + timestamp + "." + suffix;
        File file = new File(dir, fileName);
        logger.info("文件名称====================" + file.getPath());
        return file;
    }


    /**
     * 获取配置文件的存储路径
     * @return 配置文件存储路径
     */
    public static String getPlatformConfigFilePath(){
        String osName = System.getProperty("os.name").toLowerCase();
        String configDir;

        // Windows uses APPDATA/.lljh, or user.home/.lljh when APPDATA is unset; sandboxed macOS
        // uses the home base itself, other macOS uses Library/Application Support/.lljh under it,
        // and every other system uses user.home/.lljh.
        if (osName.contains("win")) {
            String userHome = System.getProperty("user.home");
            String appData = System.getenv("APPDATA");
            configDir = (appData != null ? appData : userHome) + File.separator + Constant.APP_DATA_DIR;
        } else if (osName.contains("mac")) {
            if (isMacSandboxed()) {
                configDir = getMacSafeBase();
            } else {
                configDir = getMacSafeBase() + File.separator + "Library" + File.separator + "Application Support" + File.separator + Constant.APP_DATA_DIR;
            }
        } else {
            String userHome = System.getProperty("user.home");
            configDir = userHome + File.separator + Constant.APP_DATA_DIR;
        }
        // 此处不创建目录
        return configDir;
    }

    public static String getVideoFilePath(){
        String osName = System.getProperty("os.name", "").toLowerCase();

        // Because getMacSafeBase returns user.home, both branches yield user.home/Videos.
        if (osName.contains("mac")) {
            String safeBase = getMacSafeBase();
            return safeBase + File.separator + Constant.SOURCE_FILE_PATH;
        }

        return System.getProperty("user.home") + File.separator + Constant.SOURCE_FILE_PATH;
    }

}
