/*
 * Chooses German in the settings window, checks that it is stored under the language key, then
 * starts a second App on a new stage. That start must show a German title and German resource
 * strings and set the default locale's language to German.
 */
package lljh.view;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Locale;

import javafx.application.Platform;
import javafx.scene.control.ComboBox;
import javafx.stage.Stage;

import lljh.App;
import lljh.FxTestSupport;
import lljh.common.ConfigManager;
import lljh.controller.CameraController;
import lljh.model.ResourceModel;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

class LanguageSettingTest {

    @AfterAll
    static void forgetLanguage() {
        // Removes the stored choice so later starts do not come up in German.
        ConfigManager.removeProperty("language");
    }

    @Test
    void chosenLanguageIsStoredAndTheNextStartSpeaksIt() throws Exception {
        CameraController controller = FxTestSupport.startLikeApp();
        FxTestSupport.onFx(() -> {
            controller.showSettingView(controller.getCameraView().getPrimaryStage());
            return null;
        });
        ComboBox<String> languages = FxTestSupport.comboBoxOffering("Deutsch");
        // Queued, because the change raises an alert that the test thread must close.
        Platform.runLater(() -> languages.setValue("Deutsch"));
        FxTestSupport.closeAlertSaying(ResourceModel.getResourceString("setting.convert.dialog"));
        assertEquals("de", ConfigManager.getProperty("language"));

        Stage next = FxTestSupport.onFx(() -> {
            Stage stage = new Stage();
            // A new App on a new stage reads the stored language as a fresh start would.
            new App().start(stage);
            return stage;
        });
        assertEquals("Kamerarekorder", next.getTitle());
        assertEquals("Einstellungen", ResourceModel.getResourceString("toolbar.setting"));
        assertEquals("Kamera 0 (", ResourceModel.getResourceString("camera.device") + "0 (");
        assertEquals("5 Kamera(s) erkannt", String.format(ResourceModel.getResourceString("status.cameras.detected"), 5));
        assertEquals(Locale.GERMAN.getLanguage(), Locale.getDefault().getLanguage());
    }
}
