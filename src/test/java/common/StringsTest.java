/*
 * Checks the order Strings uses to find text: an app resource first gives the value. A translation
 * under "de" then overrides it, and format fills its placeholders. An unknown key comes back as
 * itself and has() reports it absent.
 */
package common;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import translation.TranslationManager;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StringsTest {

    @Test
    public void translationsThenResourcesThenTheKey() {
        assertEquals("http://127.0.0.1:8089/", Strings.get("api_base_url"));
        TranslationManager.getInstance().put("de", "api_base_url", "http://localhost/");
        TranslationManager.getInstance().put("de", "greeting", "Hallo %s");
        assertEquals("http://localhost/", Strings.get("api_base_url"));
        assertEquals("Hallo Anna", Strings.format("greeting", "Anna"));
        // A key with neither translation nor resource is returned as is.
        assertEquals("no_such_key", Strings.get("no_such_key"));
        assertFalse(Strings.has("no_such_key"));
        assertNotNull(Strings.getApplication());
    }
}
