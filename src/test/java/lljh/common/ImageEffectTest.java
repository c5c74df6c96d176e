/*
 * Checks that fromKey maps each effect's own key back to that effect, and that null, empty,
 * unknown or differently cased keys all give NONE, so the lookup is exact and case-sensitive.
 */
package lljh.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ImageEffectTest {

    @Test
    void keysMapToEffectsAndAnythingElseToNone() {
        for (ImageEffect effect : ImageEffect.values()) {
            assertEquals(effect, ImageEffect.fromKey(effect.getKey()));
        }
        assertEquals(ImageEffect.NONE, ImageEffect.fromKey(null));
        assertEquals(ImageEffect.NONE, ImageEffect.fromKey(""));
        assertEquals(ImageEffect.NONE, ImageEffect.fromKey("grayscale"));
        assertEquals(ImageEffect.NONE, ImageEffect.fromKey("SEPIA"));
    }
}
