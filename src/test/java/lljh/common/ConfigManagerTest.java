/*
 * Checks that ConfigManager writes each setProperty and removeProperty to the config file in the
 * platform config folder straight away. It does this by loading that file with a separate
 * Properties object instead of asking ConfigManager. The assertions use the literal names
 * savePath, mp4Bitrate and frameGrabber, so the Constant keys must hold those strings.
 */
package lljh.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class ConfigManagerTest {

    /**
     * Loads the file independently of ConfigManager, so the assertions see what is on disk and not
     * what ConfigManager holds in memory.
     */
    private static Properties readFromDisk() throws Exception {
        Properties properties = new Properties();
        File file = new File(FileUtil.getPlatformConfigFilePath(), Constant.CONFIG_FILE);
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        }
        return properties;
    }

    @Test
    void everySetAndRemoveIsWrittenToTheFileAtOnce() throws Exception {
        ConfigManager.setProperty(Constant.CONFIG_FILE_SAVEPATH, "/tmp/photos");
        ConfigManager.setProperty(Constant.CONFIG_FILE_MP4BITRATE, "8000");
        ConfigManager.setProperty(Constant.CONFIG_FILE_GRABBER, "x.Grabber");
        ConfigManager.removeProperty(Constant.CONFIG_FILE_GRABBER);

        Properties onDisk = readFromDisk();
        assertEquals("/tmp/photos", onDisk.getProperty("savePath"));
        assertEquals("8000", onDisk.getProperty("mp4Bitrate"));
        assertFalse(onDisk.containsKey("frameGrabber"));

        assertTrue(ConfigManager.hasProperty("savePath"));
        assertFalse(ConfigManager.hasProperty("frameGrabber"));
        assertNull(ConfigManager.getProperty("frameGrabber"));
        // The two-argument form must return the given default, avi, for a key this test never
        // stored.
        assertEquals("avi", ConfigManager.getProperty("videoFormat", "avi"));
    }
}
