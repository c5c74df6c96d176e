/*
 * Groups the application's shared constants. These are the data-folder and settings-file names
 * with their property keys, the default video folder name, window sizes, and camera wait and
 * timeout values in milliseconds. LogConfig and FileUtil use APP_DATA_DIR as a folder name under
 * the home or APPDATA folder. Interface fields are implicitly public static final, and these
 * primitive and String values are compile-time constants copied into the classes that use them, so
 * changing one requires recompiling those classes.
 */
package lljh.common;

/**
 * 常量定义类
 * 定义应用程序中使用的所有常量值
 *
 */
public interface Constant {

    // ==================== 应用数据目录 ====================
    String APP_DATA_DIR = ".lljh";

    // ==================== 配置文件相关常量 ====================
    /** 配置文件名 */
    String CONFIG_FILE = "config.properties";
    // 配置文件键值
    String CONFIG_FILE_SAVEPATH = "savePath";
    /**
     * Like savePath, these are property names inside config.properties.
     */
    String CONFIG_FILE_LANGUAGE = "language";
    String CONFIG_FILE_IMAGEFORMAT = "imageFormat";
    String CONFIG_FILE_VIDEOFORMAT = "videoFormat";
    String CONFIG_FILE_MP4BITRATE = "mp4Bitrate";
    String CONFIG_FILE_GRABBER = "frameGrabber";
    String CONFIG_FILE_STARTUP_TIME = "cameraStartupTime";

    // ==================== 文件路径常量 ====================
    /** 默认视频保存目录名 */
    String SOURCE_FILE_PATH = "Videos";

    // ==================== URL常量 ====================
    /** 用户协议URL */
    String USER_AGREEMENT = "https://example.com/user-agreement";
    /** 隐私政策URL */
    String PRIVACY_POLICY = "https://example.com/privacy-policy";
    /** 官方下载网址 */
    String OFFICIAL_DOWNLOAD_URL = "https://www.download.example";

    // ==================== 窗口配置 ====================
    /** 窗口宽度 */
    int WINDOW_WIDTH = 1280;
    /** 窗口高度 */
    int WINDOW_HEIGHT = 720;
    /** 最小宽度 */
    int WINDOW_MIN_WIDTH = 640;
    /** 最小高度 */
    int WINDOW_MIN_HEIGHT = 480;

    // ==================== 摄像头等待时间配置 ====================
    /** 停止摄像头等待时间（毫秒） */
    int STOP_CAMERA_WAIT_TIME = 300;
    /** 自适应等待最小时间（毫秒） */
    int MIN_ADAPTIVE_WAIT_TIME = 100;
    /** 自适应等待最大时间（毫秒） */
    int MAX_ADAPTIVE_WAIT_TIME = 2000;
    /** 自适应等待系数 */
    double ADAPTIVE_WAIT_FACTOR = 1.5;
    /** 分辨率切换时停止摄像头等待时间（毫秒） */
    int RESOLUTION_STOP_CAMERA_WAIT_TIME = 500;

    // ==================== 摄像头分辨率测试超时配置 ====================
    /** 分辨率测试总超时时间（毫秒） */
    long MAX_TOTAL_TEST_TIME = 5000L;
    /** 摄像头取帧最大重试时间（毫秒） */
    long CAMERA_MAX_FRAME_RETRY_TIME = 5000L;
    /** 高分辨率摄像头启动超时时间（毫秒）- 主动加载 */
    long HIGH_RESOLUTION_START_TIMEOUT = 10000L;
    /** 高分辨率分辨率切换等待时间（毫秒）- 主动加载时的线程竞争等待 */
    long HIGH_RESOLUTION_SWITCH_WAIT_TIME = 500L;

    // ==================== 非window系统获取摄像头列表 ====================
    int NON_WINDOW_GET_CAMERA_LIST_DELAY_TIME = 2000;
}
