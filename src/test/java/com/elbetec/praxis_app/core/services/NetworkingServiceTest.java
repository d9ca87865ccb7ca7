/*
 * Drives NetworkingService against the test server. It checks that an expired access token is
 * refreshed and the request retried, that concurrent requests share one refresh, and that 410 and
 * 503 replies post account events. It also checks that a missing token posts a 401 event without
 * sending anything and that offline requests fail with the no-connection text. Four tests make
 * their request through getPatients, and the server's recorded requests, counted through
 * TestViews.count, show what actually went out.
 */
package com.elbetec.praxis_app.core.services;

import static com.elbetec.praxis_app.TestViews.count;
import android.content.Context;
import android.net.ConnectivityManager;

import backend.BackendServer;

import com.elbetec.praxis_app.TestViews;
import com.elbetec.praxis_app.core.events.AppMessageEvent;

import common.ActionResult;
import common.ServiceLocator;
import common.Strings;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The backend requests' token handling, server error events and offline results. */
@RunWith(RobolectricTestRunner.class)
public class NetworkingServiceTest {

    private static NetworkingService net() {
        return ServiceLocator.getInstance().get(NetworkingService.class);
    }

    /**
     * A GET of the patients list through the variant that handles 401 replies; it waits for the
     * request and returns its single result.
     */
    private static ActionResult getPatients() {
        return TestViews.await(net().performBackendRequestWith401ErrorHandling("GET", "patient_api/v1/patients", "new_access_token", new ActionResult("get_patient_infos"))).get(0);
    }

    @Test
    public void anExpiredTokenIsRefreshedOnceAndTheRequestRetried() throws Exception {
        BackendServer s = TestViews.server();
        TestViews.login();
        AuthTokenService tokens = ServiceLocator.getInstance().get(AuthTokenService.class);
        String old = tokens.getAuthToken().accessToken;
        // Invalidates the tokens on the server, so the next request with the stored token is
        // rejected.
        s.store.expireTokens(null);
        // Cleared so the counts and request indexes below cover only the next request.
        s.requests.clear();

        ActionResult r = getPatients();

        assertEquals(ActionResult.ResultStatus.SUCCESS, r.status);
        assertEquals(Integer.valueOf(200), r.get("code"));
        // Two GETs, the rejected one and the retry, around one refresh: requests run GET, POST
        // oauth/token, GET, so index 1 is the refresh with grant_type refresh_token.
        assertEquals(2, count(s, "GET", "patient_api/v1/patients"));
        assertEquals(1, count(s, "POST", "oauth/token"));
        assertEquals("refresh_token", s.requests.get(1).p("grant_type"));
        String fresh = tokens.getAuthToken().accessToken;
        assertNotEquals(old, fresh);
        // The new token is also stored in the pa_atas preference.
        assertTrue(storage.PreferenceStore.getPreferences().getString("pa_atas", "").contains(fresh));
    }

    @Test
    public void concurrentRequestsWithAnExpiredTokenShareOneRefresh() throws Exception {
        BackendServer s = TestViews.server();
        TestViews.login();
        synchronized (s.store) {
            s.store.expireTokens(null);
        }
        s.requests.clear();
        List<Observable<ActionResult>> calls = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // subscribeOn(Schedulers.io()) runs the three calls on background threads, so they can
            // overlap.
            calls.add(net().performBackendRequestWith401ErrorHandling("GET", "patient_api/v1/patients", "new_access_token", new ActionResult("get_patient_infos")).subscribeOn(Schedulers.io()));
        }

        List<ActionResult> results = TestViews.await(Observable.merge(calls).toList().toObservable()).get(0);

        for (ActionResult r : results) assertEquals(ActionResult.ResultStatus.SUCCESS, r.status);
        // All three succeed with a single refresh.
        assertEquals(1, count(s, "POST", "oauth/token"));
    }

    @Test
    public void goneAndUnavailablePostTheirAccountEvents() throws Exception {
        BackendServer s = TestViews.server();
        TestViews.login();
        List<AppMessageEvent> events = TestViews.events();

        // Each failure is set just before its request, with the status and message the server is
        // to return.
        s.fail(410, "Diese Version wird nicht mehr unterstützt", 1, "patient_api/v1/patients");
        ActionResult gone = getPatients();
        s.fail(503, "Wartungsarbeiten bis 12 Uhr", 1, "patient_api/v1/patients");
        ActionResult unavailable = getPatients();

        assertEquals(ActionResult.ResultStatus.ERROR, gone.status);
        assertEquals(Integer.valueOf(410), gone.get("code"));
        assertEquals(ActionResult.ResultStatus.ERROR, unavailable.status);
        assertEquals("Wartungsarbeiten bis 12 Uhr", unavailable.message);
        // A 410 posts account/410_error, and a 503 posts 503_error with the server's message as
        // its description.
        assertTrue(TestViews.posted(events, "account", "410_error"));
        assertTrue(events.stream().anyMatch(e -> e.message.equals("503_error") && e.description.equals("Wartungsarbeiten bis 12 Uhr")));
    }

    @Test
    public void withoutATokenNothingIsSentAndA401IsPosted() throws Exception {
        // No login, so the app holds no token.
        BackendServer s = backend.TestBackend.start();
        s.reset();
        List<AppMessageEvent> events = TestViews.events();

        ActionResult r = getPatients();

        assertEquals("no_token_logout", r.message);
        assertEquals(ActionResult.ResultStatus.ERROR, r.status);
        assertTrue(TestViews.posted(events, "account", "401_error"));
        // The request is refused locally with no_token_logout and a 401 event, and nothing is
        // recorded on the server.
        assertEquals(0, s.requests.size());
    }

    @Test
    public void offlineRequestsReportNoConnection() throws Exception {
        BackendServer s = TestViews.server();
        TestViews.login();
        s.requests.clear();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reporting every registered network callback as lost makes the app see no connection.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onLost(cm.getActiveNetwork());
        }
        String noConnection = Strings.get("error_no_internet_connection");

        ActionResult xml = getPatients();
        ActionResult json = TestViews.await(net().performBackendJSONRequest("POST", "patient_api/v1/oauth/token", null, new ActionResult("sign_in_for_new_token"))).get(0);
        // Three request kinds are tried: the 401-handling one, the JSON one, and a plain GET to a
        // full URL.
        ActionResult plain = TestViews.await(net().performRequest("GET", s.baseUrl + "files/agb.html", new HashMap<>(), null)).get(0);

        for (ActionResult r : new ActionResult[]{xml, json, plain}) {
            assertEquals(ActionResult.ResultStatus.ERROR, r.status);
            assertEquals(noConnection, r.message);
        }
        // The backend variants report code 0 and the plain request 404, and none of them reaches
        // the server.
        assertEquals(Integer.valueOf(0), xml.get("code"));
        assertEquals(Integer.valueOf(0), json.get("code"));
        assertEquals(Integer.valueOf(404), plain.get("code"));
        assertEquals(0, s.requests.size());
    }
}
