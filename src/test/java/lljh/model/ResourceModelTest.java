/*
 * Checks that ResourceModel reads a bundle for locale xx and returns values containing escaped
 * line breaks, backslashes and leading spaces in full.
 */
package lljh.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Locale;

import org.junit.jupiter.api.Test;

class ResourceModelTest {

    @Test
    void valuesWithLineBreaksBackslashesAndLeadingSpacesReadBackWhole() {
        Locale xx = new Locale("xx");   // i18n/messages_xx.properties in the test resources
        assertEquals("first line\nsecond line", ResourceModel.getResourceString("message.lines", xx));
        assertEquals("C:\\lljh\\videos", ResourceModel.getResourceString("message.path", xx));
        assertEquals("  indented", ResourceModel.getResourceString("message.indent", xx));
    }
}
