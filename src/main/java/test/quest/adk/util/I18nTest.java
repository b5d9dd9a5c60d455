package test.quest.adk.util;

import com.raldaro.adk.util.i18n.I18n;

import java.util.Arrays;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;

import test.quest.adk.MockBaseClass;

/**
 * Tests for i18n utility routines.
 */
public class I18nTest extends MockBaseClass {
    /**
     * Pattern first, then its arguments: {0} is "is" and {1} is "west".
     */
    private static final Object[] GO_WEST_ARRAY = { "here {0} we go {1}", "is", "west" };
    private static final String GO_WEST_DELIMITED = "here {0} we go {1}/**DELIMITER**/is/**DELIMITER**/west";
    private static final String GO_WEST_LOCALIZED = "here is we go west";

    /**
     * Initialize the i18n manager to mock running under an agent.
     */
    @Before
    public void init() {
        // Run before each test so every test starts from a freshly initialized I18n instance.
        I18n.getInstance().initialize();
    }

    /**
     * Test method for {@link com.raldaro.adk.util.i18n.I18n#toDelimitedString(Object...)}.
     */
    @Test
    public void testToDelimitedString() {
        assertEquals(GO_WEST_DELIMITED, I18n.toDelimitedString(GO_WEST_ARRAY));
    }

    /**
     * Test method for {@link com.raldaro.adk.util.i18n.I18n#toArray(String)}.
     */
    @Test
    public void testToArray() {
        assertTrue(Arrays.equals(GO_WEST_ARRAY, I18n.toArray(GO_WEST_DELIMITED)));
    }

    /**
     * Test method for {@link com.raldaro.adk.util.i18n.I18n#toLocalizedString(String)}.
     */
    @Test
    public void testToLocalizedStringString() {
        assertEquals(GO_WEST_LOCALIZED, I18n.toLocalizedString(GO_WEST_DELIMITED));
    }

    /**
     * Test method for {@link com.raldaro.adk.util.i18n.I18n#toLocalizedString(Locale, String)}.
     */
    @Test
    public void testToLocalizedStringLocaleString() {
        // Locale.CANADA is expected to give the same text as the default-locale call.
        assertEquals(GO_WEST_LOCALIZED, I18n.toLocalizedString(Locale.CANADA, GO_WEST_DELIMITED));
    }

    /**
     * Test method for {@link com.raldaro.adk.util.i18n.I18n#toLocalizedString(Locale, Object...)}.
     */
    @Test
    public void testToLocalizedStringLocaleObjectArray() {
        assertEquals(GO_WEST_LOCALIZED, I18n.toLocalizedString(Locale.CANADA, GO_WEST_ARRAY));
    }

    /**
     * Test method for {@link com.raldaro.adk.util.i18n.I18n#toLocalizedDelimitedString(Locale, Object...)}.
     */
    @Test
    public void testToLocalizedDelimitedString() {
        assertEquals(GO_WEST_DELIMITED, I18n.toLocalizedDelimitedString(Locale.CANADA, GO_WEST_ARRAY));
    }

    /**
     * Test method for {@link com.raldaro.adk.util.i18n.I18n#toKey(String)}.
     */
    @Test
    public void testToKey() {
        // Space, '=' and ':' each become '_'. So " = " turns into three underscores and the
        // trailing ':' into one.
        assertEquals("this_cat___colon_", I18n.toKey("this cat = colon:"));
    }

    /**
     * Test method for {@link com.raldaro.adk.util.i18n.I18n#toDisplayString(Locale)}.
     */
    @Test
    public void testToDisplayString() {
        // Display format is "Language (Country) [ locale id ]".
        assertEquals("French (Canada) [ fr_CA ]", I18n.toDisplayString(Locale.CANADA_FRENCH));
    }

    /**
     * Test method for {@link com.raldaro.adk.util.i18n.I18n#toLocaleId(Locale)}.
     */
    @Test
    public void testToLocaleIdLocale() {
        assertEquals("fr_CA", I18n.toLocaleId(Locale.CANADA_FRENCH));
    }

    /**
     * Test method for {@link com.raldaro.adk.util.i18n.I18n#toLocaleId(String)}.
     */
    @Test
    public void testToLocaleIdString() {
        assertEquals("fr_CA", I18n.toLocaleId(Locale.CANADA_FRENCH.toString()));
    }

}
