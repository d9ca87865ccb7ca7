/*
 * Tests the doctor list of the registration screen against the local backend. The tests cover
 * keyword filtering, where every keyword has to start a word of the practice; a file cache
 * "doctors_1.xml" in the app's files directory that is reused while younger than an hour and
 * downloaded again from an hour on; and the behaviour after a failed download. The @Before method
 * adds one practice of type "1" to the store; together with the one already served, that gives the
 * two rows each test waits for. doctorRequests counts downloads in the server's request log, and
 * that count is how the tests tell a cache hit from a fresh load.
 */
package com.elbetec.praxis_app.doctors;

import static com.elbetec.praxis_app.TestViews.first;
import static com.elbetec.praxis_app.TestViews.goOffline;
import static com.elbetec.praxis_app.TestViews.idleUntil;
import static com.elbetec.praxis_app.TestViews.layOut;
import static com.elbetec.praxis_app.TestViews.server;
import static com.elbetec.praxis_app.TestViews.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import backend.BackendServer;
import backend.Store;

import com.elbetec.praxis_app.register.RegisterActivity;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DoctorListTest {
    /**
     * The backend of the current test, kept so the tests can change its doctors and read its
     * request log.
     */
    private BackendServer s;

    @Before
    public void practiceWithTwoPaediatricians() throws Exception {
        s = server();
        Store.Doctor d = new Store.Doctor();
        d.id = "16";
        d.userId = "506";
        d.type = "1";
        // The practice's data as the server returns it: XML with its name, one employee and one
        // address with zip, street and city.
        d.xml = "<doctor><id>16</id><user-id>506</user-id><name>Kinderarztpraxis Dr. Karl Müller</name>"
                + "<employees><employee>Dr. Karl Müller</employee></employees><addresses><address><zip>14467</zip>"
                + "<street>Am Markt 3</street><city>Potsdam</city></address></addresses></doctor>";
        synchronized (s.store) {
            s.store.doctors.add(d);
        }
    }

    /** The doctor choice of the registration (the login screen's "register"), its doctors once shown. */
    static ListView doctorsOfRegistration(int expected) {
        // Each call builds a new registration screen, so a second call loads the list again,
        // either from the cache or from the server.
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        ListView list = first(register, ListView.class);
        // Returns only once the adapter holds the expected number of practices.
        idleUntil(() -> list.getAdapter().getCount() == expected);
        return list;
    }

    static long doctorRequests(BackendServer s) {
        // Counts only requests whose path equals the doctors endpoint exactly.
        return s.requests.stream().filter(r -> r.path.equals("patient_api/v1/doctors")).count();
    }

    @Test
    public void filtersByKeywordAndFallsBackToItsCacheOffline() {
        ListView list = doctorsOfRegistration(2);
        EditText search = first((Activity) list.getContext(), EditText.class);
        // Both keywords start words of the added practice (its name and its city), so only that
        // practice remains.
        search.setText("müller potsd");
        idleUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals("Kinderarztpraxis Dr. Karl Müller", ((DoctorShortInfo) list.getAdapter().getItem(0)).name);
        // An empty filter brings back both practices.
        search.setText("");
        idleUntil(() -> list.getAdapter().getCount() == 2);

        // Offline, a new screen still shows both practices while the request count stays at 1, so
        // the list came from the cache written by the first load.
        goOffline();
        doctorsOfRegistration(2);
        assertEquals(1, doctorRequests(s));
    }

    @Test
    public void everyKeywordMustStartAWordOfTheDoctor() {
        synchronized (s.store) {
            // The last doctor in the store is the one added by @Before.
            Store.Doctor d = s.store.doctors.get(s.store.doctors.size() - 1);
            // Gives the practice a double name, for the last search below.
            d.xml = d.xml.replace("Karl Müller</name>", "Karl Müller-Lüdenscheidt</name>");
        }
        ListView list = doctorsOfRegistration(2);
        EditText search = first((Activity) list.getContext(), EditText.class);
        // Both keywords start words of the other practice only, so one row remains.
        search.setText("dr. sommer");
        idleUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals("Kinderarztpraxis Dr. med. Anna Sommer", ((DoctorShortInfo) list.getAdapter().getItem(0)).name);
        // Every keyword must match: the other practice has no word starting with "potsdam", so no
        // row remains.
        search.setText("sommer potsdam");
        idleUntil(() -> list.getAdapter().getCount() == 0);
        // The zip code counts as a word, so searching for it finds its practice.
        search.setText("10115");
        idleUntil(() -> list.getAdapter().getCount() == 1);
        // A keyword that only appears inside a word matches nothing.
        search.setText("ller");
        idleUntil(() -> list.getAdapter().getCount() == 0);
        // a double name's second part starts a word too
        search.setText("Müller-Lüdenscheidt");
        idleUntil(() -> list.getAdapter().getCount() == 1);
    }

    @Test
    public void aPracticeWithItsAddressInItsOwnFieldsIsFoundByItsTownAndShowsIt() {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // the second group: the gynaecologists, practice 502 in Potsdam
        first(register, Spinner.class).setSelection(1);
        ListView list = first(register, ListView.class);
        idleUntil(() -> list.getAdapter().getCount() == 1);
        // The town search must still find the one practice of that group, and its row must show
        // the street.
        first(register, EditText.class).setText("potsdam");
        idleUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals("502", ((DoctorShortInfo) list.getAdapter().getItem(0)).user_id);
        assertTrue(texts(layOut(list).getChildAt(0)).contains("Am Markt 3"));
    }

    @Test
    public void cacheOfAnHourIsRefreshedAndAYoungerOneIsShownAsItIs() {
        doctorsOfRegistration(2);
        // The cache file is named after the practice type "1" that both practices here belong to.
        File cache = new File(RuntimeEnvironment.getApplication().getFilesDir(), "doctors_1.xml");
        // A cache aged 45 minutes is used as it is: the request count stays at 1.
        assertTrue(cache.setLastModified(System.currentTimeMillis() - 45 * 60000));
        doctorsOfRegistration(2);
        assertEquals(1, doctorRequests(s));
        // At exactly 60 minutes the cache is stale, so the next screen downloads again and the
        // count becomes 2.
        assertTrue(cache.setLastModified(System.currentTimeMillis() - 60 * 60000));
        doctorsOfRegistration(2);
        assertEquals(2, doctorRequests(s));
    }

    @Test
    public void failedDownloadShowsTheCacheAndWithoutOneTellsTheUser() {
        // The next doctors request fails with 503 once. With no cache yet, the screen tells the
        // user with a toast.
        s.fail(503, "Wartungsarbeiten", 1, "patient_api/v1/doctors");
        Robolectric.buildActivity(RegisterActivity.class).setup();
        idleUntil(() -> "Die Praxen konnten nicht geladen werden.".equals(ShadowToast.getTextOfLatestToast()));

        // The following load succeeds and writes the cache. After that, the cache is aged 90
        // minutes and the download fails once more, but both practices are still shown from the
        // cache; the three requests are the failed one, the successful one and the failed retry.
        doctorsOfRegistration(2);
        new File(RuntimeEnvironment.getApplication().getFilesDir(), "doctors_1.xml").setLastModified(System.currentTimeMillis() - 90 * 60000);
        s.fail(503, "Wartungsarbeiten", 1, "patient_api/v1/doctors");
        doctorsOfRegistration(2);
        assertEquals(3, doctorRequests(s));
    }
}
