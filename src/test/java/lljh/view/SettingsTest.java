/*
 * Opens the settings window of a started app and checks both directions of its bindings. Choosing
 * image format, video format and quality writes each value at once to the config store and to the
 * video settings. The effect box follows the model's selected effect, and a change in the box
 * writes the effect key back to the model.
 */
package lljh.view;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javafx.scene.control.ComboBox;

import lljh.FxTestSupport;
import lljh.common.ConfigManager;
import lljh.common.ImageEffect;
import lljh.controller.CameraController;
import lljh.model.ResourceModel;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

class SettingsTest {

    @AfterAll
    static void forgetChoices() {
        // Removes the three stored choices so they do not carry into later starts.
        for (String key : new String[] {"imageFormat", "videoFormat", "mp4Bitrate"}) {
            ConfigManager.removeProperty(key);
        }
    }

    @Test
    void choicesAreStoredAtOnceAndTheEffectBoxFollowsTheModel() throws Exception {
        CameraController controller = FxTestSupport.startLikeApp();
        FxTestSupport.onFx(() -> {
            controller.showSettingView(controller.getCameraView().getPrimaryStage());
            return null;
        });
        // Each box is found by a value it offers; the effect box by its blur entry.
        ComboBox<String> image = FxTestSupport.comboBoxOffering("jpg");
        ComboBox<String> video = FxTestSupport.comboBoxOffering("mp4");
        String large = ResourceModel.getResourceString("setting.videoquality.large");
        ComboBox<String> quality = FxTestSupport.comboBoxOffering(large);
        ComboBox<String> effect = FxTestSupport.comboBoxOffering(ResourceModel.getResourceString("effect.blur"));
        FxTestSupport.onFx(() -> {
            image.setValue("jpg");
            video.setValue("mp4");
            quality.setValue(large);
            return null;
        });
        assertEquals("jpg", ConfigManager.getProperty("imageFormat"));
        assertEquals("mp4", ConfigManager.getProperty("videoFormat"));
        // The large quality stores 8000 as the MP4 bitrate, as a string in the config and as an
        // int in the video settings.
        assertEquals("8000", ConfigManager.getProperty("mp4Bitrate"));
        assertEquals("jpg", controller.getVideoSettings().getImageFormat());
        assertEquals("mp4", controller.getVideoSettings().getFormat());
        assertEquals(8000, controller.getVideoSettings().getMp4Bitrate());

        FxTestSupport.onFx(() -> {
            // Setting the model's effect key must switch the box to the localized name, and a box
            // change must write the matching key back.
            controller.getCameraModel().selectedEffectProperty().set(ImageEffect.SKETCH.getKey());
            return null;
        });
        assertEquals(ResourceModel.getResourceString("effect.sketch"), effect.getValue());
        FxTestSupport.onFx(() -> {
            effect.setValue(ResourceModel.getResourceString("effect.invert"));
            return null;
        });
        assertEquals(ImageEffect.INVERT_COLORS.getKey(), controller.getCameraModel().selectedEffectProperty().get());
    }
}
