package com.elbetec.praxis_app.lzd.stomachache.activities;

import static com.elbetec.praxis_app.logbook.SignedIn.await;
import static com.elbetec.praxis_app.logbook.SignedIn.key;
import static com.elbetec.praxis_app.logbook.SignedIn.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import codec.Base64Codec;

import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.database.EventDao;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.form.field.DateField;
import com.elbetec.praxis_app.logbook.LogbookSource;
import com.elbetec.praxis_app.logbook.SignedIn;
import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.ui.GreenButton;

import common.ServiceLocator;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AddEventActivityTest {

    private static <T extends View> List<T> find(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) find(((ViewGroup) view).getChildAt(i), type, found);
        }
        return found;
    }

    @Test
    public void savedEntryIsStoredAndSyncedToItsLogbook() throws Exception {
        SignedIn.start();
        Logbook logbook = new Logbook();
        logbook.uid = Logbook.generateUniqueId();
        logbook.name = "Bauchweh";
        logbook.type = "stomachache";
        logbook.saveLZD();
        await(ServiceLocator.getInstance().get(LogbookSource.class).syncLogbooksRX());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddEventActivity.class).putExtra("logbook_id", logbook.uid);
        AddEventActivity activity = Robolectric.buildActivity(AddEventActivity.class, intent).setup().get();
        View content = activity.getWindow().getDecorView();
        List<EditText> inputs = find(content, EditText.class, new ArrayList<>());
        inputs.get(0).setText("4");
        inputs.get(1).setText("nach dem Essen");
        Future<AppMessageEvent> synced = SignedIn.message("lb_changed");

        find(content, GreenButton.class, new ArrayList<>()).get(0).performClick();

        assertTrue(activity.isFinishing());
        EventDao events = DBHolder.getInstance().getDefSession().getEventDao();
        Event stored = events.queryBuilder().where(EventDao.Properties.Logbook_id.eq(logbook.uid)).unique();
        assertEquals(Integer.valueOf(4), stored.ivalue);
        assertEquals("nach dem Essen", stored.comment);
        assertEquals(DateField.parse(DateField.format(DateField.today())), stored.start);
        await(synced);
        events.detachAll();
        stored = events.load(stored.uid);
        String uploaded = server.user("eltern@example.org").items.get(0).comment;
        assertEquals(stored.toJSON(), Base64Codec.decrypt(uploaded, key).getValue());
        assertEquals(server.user("eltern@example.org").items.get(0).id, stored.syncid);
    }
}
