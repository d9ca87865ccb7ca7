/*
 * Checks that a boolean written through getSharedPreferences reads back through getPrefs and
 * forContext, so all three reach one store. Paths resolve under the application's cache directory:
 * an empty path gives the directory with a trailing slash, a relative path is appended, and a URL
 * keeps only its part after the host.
 */
package storage;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PreferenceStoreTest {

    @Test
    public void everyNameIsOneStoreAndPathsLieInTheCache() {
        PreferenceStore.getSharedPreferences().edit().putBoolean("qrcode_already_saved", true).commit();
        assertTrue(PreferenceStore.getPrefs().getBoolean("qrcode_already_saved", false));
        assertTrue(PreferenceStore.forContext(RuntimeEnvironment.getApplication()).getBoolean("qrcode_already_saved", false));
        String root = RuntimeEnvironment.getApplication().getCacheDir().getAbsolutePath() + "/";
        assertEquals(root, PreferenceStore.resolvePath(""));
        assertEquals(root + "photos/1/2/a.jpg", PreferenceStore.getLocalPath("photos/1/2/a.jpg", null));
        assertEquals(root + "files/a.jpg", PreferenceStore.getLocalPath("https://host/files/a.jpg", RuntimeEnvironment.getApplication()));
    }
}
