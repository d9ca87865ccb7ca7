package com.elbetec.praxis_app.account;

import backend.BackendServer;

import com.elbetec.praxis_app.TestApp;
import com.elbetec.praxis_app.account.model.AccountProperty;
import com.elbetec.praxis_app.account.model.Setting;
import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.database.SettingDao;
import com.elbetec.praxis_app.utils.DateHelper;

import common.ServiceLocator;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Account properties: saved locally and on the server, and the newer side wins on a query. */
@RunWith(RobolectricTestRunner.class)
public class AccountPropertiesSourceTest {

    @BeforeClass
    public static void freshProcess() throws Exception {
        TestApp.forget();
    }

    @After
    public void forget() throws Exception {
        TestApp.forget();
    }

    private static Setting row(String key) {
        return DBHolder.getInstance().getDefSession().getSettingDao().queryBuilder()
                .where(SettingDao.Properties.Key.eq(key)).unique();
    }

    private static String[] remote(BackendServer s, String key) {
        synchronized (s.store) {
            return s.user(TestApp.EMAIL).settings.get(key);
        }
    }

    private static void setRemote(BackendServer s, String key, String value, long offsetMillis) {
        synchronized (s.store) {
            s.user(TestApp.EMAIL).settings.put(key, new String[]{value, DateHelper.formatAsTS(new Date(System.currentTimeMillis() + offsetMillis))});
        }
    }

    @Test
    public void aSavedPropertySyncsAndANewerRemoteValueWins() throws Exception {
        BackendServer s = TestApp.login();
        AccountPropertiesSource props = ServiceLocator.getInstance().get(AccountPropertiesSource.class);
        List<AccountProperty> emitted = new CopyOnWriteArrayList<>();
        props.getSubject().subscribe(emitted::add);

        props.save("lzd_token", "abc");
        TestApp.until(() -> remote(s, "lzd_token") != null && row("lzd_token").syncronized, "property synced");
        assertEquals("abc", remote(s, "lzd_token")[0]);
        assertNotNull(DateHelper.parseAsTS(remote(s, "lzd_token")[1]));
        assertEquals(row("lzd_token").timestamp, remote(s, "lzd_token")[1]);

        setRemote(s, "lzd_token", "xyz", 60000);
        assertEquals("ok", TestApp.await(props.queryRX("lzd_token", "", true, true)));

        assertEquals("xyz", row("lzd_token").value);
        AccountProperty last = emitted.get(emitted.size() - 1);
        assertEquals("lzd_token", last.key);
        assertEquals("xyz", last.value);
    }

    @Test
    public void anOlderRemoteValueIsOverwrittenByTheLocalOne() throws Exception {
        BackendServer s = TestApp.login();
        AccountPropertiesSource props = ServiceLocator.getInstance().get(AccountPropertiesSource.class);
        props.save("lzd_token", "abc");
        TestApp.until(() -> row("lzd_token").syncronized, "property synced");

        setRemote(s, "lzd_token", "old", -3600000);
        assertEquals("ok", TestApp.await(props.queryRX("lzd_token", "", true, true)));

        TestApp.until(() -> "abc".equals(remote(s, "lzd_token")[0]), "local value posted again");
        assertEquals("abc", row("lzd_token").value);
        assertTrue(DateHelper.parseAsTS(remote(s, "lzd_token")[1]).after(new Date(System.currentTimeMillis() - 60000)));
    }
}
