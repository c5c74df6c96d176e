/*
 * Keeps the program's settings as one key/value file. The file is read into a static Properties
 * the first time any public method runs, and it is rewritten whole after every set or remove. All
 * public methods are static synchronized on the class, so the unsynchronized load and save helpers
 * only run under that lock. The file is read and written as UTF-8.
 */
package lljh.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 配置管理类
 * 读写平台配置目录下的 config.properties，每次修改立即写回文件。
 * 会在 JavaFX 线程、摄像头线程和关闭钩子中调用，所有方法都是同步的。
 */
public class ConfigManager {
    private static final Logger logger = LogManager.getLogger(ConfigManager.class);
    private static Properties properties;

    private static File getConfigFile() {
        return new File(FileUtil.getPlatformConfigFilePath(), Constant.CONFIG_FILE);
    }

    private static Properties load() {
        // The file is read only once per process, so later changes made to it by anything else are
        // not seen. A missing file leaves an empty set, and a failed read keeps whatever was
        // loaded before the error.
        if (properties == null) {
            properties = new Properties();
            File configFile = getConfigFile();
            if (configFile.exists()) {
                try (InputStream input = new FileInputStream(configFile)) {
                    properties.load(new InputStreamReader(input, StandardCharsets.UTF_8));
                } catch (IOException e) {
                    logger.error("读取配置文件失败: " + configFile.getAbsolutePath(), e);
                }
            }
        }
        return properties;
    }

    private static void save() {
        File configFile = getConfigFile();
        // 配置目录在第一次写入时创建
        File configDir = configFile.getParentFile();
        if (!configDir.exists() && !configDir.mkdirs()) {
            logger.error("无法创建配置目录: " + configDir.getAbsolutePath());
            return;
        }
        // FileOutputStream truncates the file, so the whole current set replaces it. store flushes
        // the writer itself, so closing only the underlying stream does not lose data.
        try (OutputStream output = new FileOutputStream(configFile)) {
            properties.store(new OutputStreamWriter(output, StandardCharsets.UTF_8), null);
        } catch (IOException e) {
            logger.error("保存配置文件失败: " + configFile.getAbsolutePath(), e);
        }
    }

    public static synchronized String getProperty(String key) {
        return load().getProperty(key);
    }

    public static synchronized String getProperty(String key, String defaultValue) {
        return load().getProperty(key, defaultValue);
    }

    public static synchronized boolean hasProperty(String key) {
        return load().containsKey(key);
    }

    /**
     * Properties rejects a null key or value with NullPointerException before anything is saved.
     */
    public static synchronized void setProperty(String key, String value) {
        load().setProperty(key, value);
        save();
    }

    public static synchronized void removeProperty(String key) {
        load().remove(key);
        save();
    }
}
