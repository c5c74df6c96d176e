/*
 * Checks how FileUtil chooses the config and video folders from the os.name system property, and
 * how SupportedLanguage finds a language by code and by its own display name. The first test
 * changes os.name and restores it in finally, so other tests in the same JVM see the real value.
 */
package lljh.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;

import org.junit.jupiter.api.Test;

class PlatformFoldersTest {

    @Test
    void configAndVideoFoldersFollowTheSystem() {
        String os = System.getProperty("os.name");
        String home = System.getProperty("user.home");
        try {
            System.setProperty("os.name", "Linux");
            assertEquals(home + File.separator + ".lljh", FileUtil.getPlatformConfigFilePath());
            assertEquals(home + File.separator + "Videos", FileUtil.getVideoFilePath());
            System.setProperty("os.name", "Mac OS X");
            assertEquals(home + File.separator + "Library" + File.separator + "Application Support" + File.separator + ".lljh",
                    FileUtil.getPlatformConfigFilePath());
            assertEquals(home + File.separator + "Videos", FileUtil.getVideoFilePath());
            System.setProperty("os.name", "Windows 10");
            // On Windows the config folder is expected under APPDATA, or under the home folder
            // when that variable is not set.
            String appData = System.getenv("APPDATA");
            assertEquals((appData != null ? appData : home) + File.separator + ".lljh", FileUtil.getPlatformConfigFilePath());
        } finally {
            System.setProperty("os.name", os);
        }
    }

    @Test
    void languagesAreFoundByCodeAndByTheirOwnName() {
        assertEquals(SupportedLanguage.GERMAN, SupportedLanguage.fromCode("de"));
        // A null code and an unsupported one such as ja both fall back to CHINESE, whereas an
        // unknown display text gives null.
        assertEquals(SupportedLanguage.CHINESE, SupportedLanguage.fromCode(null));
        assertEquals(SupportedLanguage.CHINESE, SupportedLanguage.fromCode("ja"));
        assertEquals(SupportedLanguage.FRENCH, SupportedLanguage.fromDisplayText("Français"));
        assertEquals(SupportedLanguage.ITALIAN, SupportedLanguage.fromDisplayText("Italiano"));
        assertNull(SupportedLanguage.fromDisplayText("Klingon"));
        assertNull(SupportedLanguage.fromDisplayText(""));
        // Set.of throws on duplicate elements, so this line also proves that the six display texts
        // are all different.
        assertEquals(6, java.util.Set.of(SupportedLanguage.getAllDisplayTexts()).size());
    }
}
