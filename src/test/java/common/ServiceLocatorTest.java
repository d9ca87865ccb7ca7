/*
 * Checks the locator's caching: a recording factory creates only StringBuilder and returns null
 * for anything else. A created service is kept and handed out again, also through
 * instance().getService. A null result is not cached, so the factory is asked again on every
 * lookup.
 */
package common;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ServiceLocatorTest {

    @Test
    public void createsEachServiceOnceAndDoesNotCacheNull() {
        List<Class<?>> created = new ArrayList<>();
        ServiceLocator locator = ServiceLocator.getInstance();
        // The factory field is replaced directly, so every lookup below goes through this
        // recorder.
        locator.factory = new ServiceLocator.ServiceFactory() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T createService(Class<T> clazz) {
                created.add(clazz);
                return clazz == StringBuilder.class ? (T) new StringBuilder() : null;
            }
        };
        StringBuilder first = locator.get(StringBuilder.class);
        assertSame(first, ServiceLocator.instance().getService(StringBuilder.class));
        assertNull(locator.get(Integer.class));
        assertNull(locator.get(Integer.class));
        // One StringBuilder creation for two lookups, but two Integer creations for two lookups,
        // since null is never kept.
        assertEquals(List.of(StringBuilder.class, Integer.class, Integer.class), created);
    }
}
