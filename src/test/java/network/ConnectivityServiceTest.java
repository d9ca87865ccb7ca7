/*
 * Checks that a new ConnectivityService's API observable hands a connected NetworkState to its
 * first subscriber, that reachability reports the status "connected", and that the networkState
 * field agrees.
 */
package network;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ConnectivityServiceTest {

    @Test
    public void emitsTheCurrentStateAtOnce() {
        ConnectivityService service = new ConnectivityService(RuntimeEnvironment.getApplication());
        ConnectivityService.ApiResponse state = service.getApiObservable().take(1).blockingFirst();
        assertTrue(state instanceof ConnectivityService.NetworkState);
        assertTrue(state.isConnected());
        assertEquals("connected", service.reachability().blockingFirst().getStatus());
        assertTrue(service.networkState.isConnected());
    }
}
