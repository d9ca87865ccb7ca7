/*
 * Runs the messages tab of TabActivity against the BackendServer after LoggedIn.start(), checking
 * sync, delete, read marking and error paths. Helpers pull the list by calling the
 * SwipeRefreshLayout's private listener. They read rows from the ListAdapter, compare with the
 * server's Store under its lock and with the local MessageDao. Connectivity changes are simulated
 * by calling the ConnectivityManager's registered callbacks directly. Tests that touch
 * RxJavaPlugins restore the previous handler in finally.
 */
package com.elbetec.praxis_app.messages.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import backend.BackendServer;
import backend.Store;

import com.elbetec.praxis_app.TestViews;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.core.activities.TabActivity;
import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.database.MessageDao;
import com.elbetec.praxis_app.core.lists.HeaderListinfo;
import com.elbetec.praxis_app.core.lists.ListAdapter;
import com.elbetec.praxis_app.messages.LoggedIn;
import com.elbetec.praxis_app.messages.MessagesListInfo;
import com.elbetec.praxis_app.messages.activities.MessageActivity;
import com.elbetec.praxis_app.messages.model.Message;

import common.ServiceLocator;
import common.Strings;

import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.TestScheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The messages tab of the main screen against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class MyMessagesFragmentTest {

    /**
     * Server and screen state set by openTab(). Every helper below needs it to have run first.
     */
    private BackendServer s;
    private TabActivity main;
    private ActivityController<TabActivity> screen;
    /**
     * Stays null if no MyMessagesFragment is attached after setup. The helpers then fail on
     * tab.getView().
     */
    private MyMessagesFragment tab;

    /** Logs in and opens the main screen on its messages tab. */
    private void openTab() throws Exception {
        s = LoggedIn.start();
        // The "tab_to_open" extra makes TabActivity start on the messages tab.
        screen = Robolectric.buildActivity(TabActivity.class, new Intent().putExtra("tab_to_open", "messages")).setup();
        main = screen.get();
        ShadowLooper.idleMainLooper();
        for (Object f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MyMessagesFragment) tab = (MyMessagesFragment) f;
        }
    }

    /** Pulls the list down and waits until the sync has ended. */
    private void pull() {
        SwipeRefreshLayout layout = (SwipeRefreshLayout) tab.getView();
        // Setting refreshing first mirrors a real swipe. The wait below ends when the fragment
        // clears the flag at the end of the sync.
        layout.setRefreshing(true);
        // The listener is private in SwipeRefreshLayout, so reflection replaces the touch gesture.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(layout, "mListener").onRefresh();
        TestViews.idleUntil(() -> !layout.isRefreshing());
    }

    private ListView list() {
        SwipeRefreshLayout layout = (SwipeRefreshLayout) tab.getView();
        // Precondition: the refresh layout has a ListView child.
        for (int i = 0; ; i++) {
            if (layout.getChildAt(i) instanceof ListView) return (ListView) layout.getChildAt(i);
        }
    }

    private ListAdapter adapter() {
        return (ListAdapter) list().getAdapter();
    }

    private List<String> rows() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter().getCount(); i++) {
            // Only MessagesListInfo items count, so header rows are left out of the names.
            if (adapter().getListItem(i) instanceof MessagesListInfo) names.add(((MessagesListInfo) adapter().getListItem(i)).message.name);
        }
        return names;
    }

    private Store.Notification notification(int index) {
        synchronized (s.store) {
            // Index into the seed user's notifications in server order.
            return s.user(TestViews.EMAIL).notifications.get(index);
        }
    }

    /** Long-presses the row of the message and confirms the delete. */
    private void delete(String name) {
        int row = rows().indexOf(name);
        list().getOnItemLongClickListener().onItemLongClick(list(), null, row, row);
        // The positive button of the confirmation dialog carries out the delete.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static Message stored(String name) {
        return DBHolder.getInstance().getDefSession().getMessageDao().queryBuilder().where(MessageDao.Properties.Name.eq(name)).unique();
    }

    private static void network(boolean up) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Calls every registered network callback directly. The shadow's active network itself
        // does not change.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            if (up) callback.onAvailable(cm.getActiveNetwork());
            else callback.onLost(cm.getActiveNetwork());
        }
    }

    private boolean sent(String property, Store.Notification n) {
        synchronized (s.requests) {
            // Matches a PUT for this notification's id with the given "property" parameter.
            return s.requests.stream().anyMatch(r -> r.method.equals("PUT") && r.path.endsWith("notifications/" + n.id) && r.p("property").equals(property));
        }
    }

    // ----- the jobs

    @Test
    public void syncListsServerMessagesAndDropsOneDeletedThere() throws Exception {
        openTab();
        Store.Notification n;
        synchronized (s.store) {
            n = s.notify(s.user(TestViews.EMAIL), null, "Praxis geschlossen", "Am Freitag bleibt die Praxis geschlossen.");
        }
        pull();
        // The seed shows six messages, and the new one makes seven. It sorts first.
        assertEquals(7, rows().size());
        assertEquals("Praxis geschlossen", rows().get(0));

        synchronized (s.store) {
            n.deleted = true;
        }
        // The app's own 60 s sync may have read the list before the delete and write it after this pull.
        TestViews.idleUntil(() -> {
            pull();
            return rows().size() == 6;
        });
        assertFalse(rows().contains("Praxis geschlossen"));
    }

    @Test
    public void deleteIsSentAndRowGoes() throws Exception {
        openTab();
        Store.Notification n = notification(0);
        delete(n.name);
        TestViews.idleUntil(() -> rows().size() == 5);
        assertFalse(rows().contains(n.name));
        synchronized (s.store) {
            assertTrue(n.deleted);
        }
        // After the server has accepted the delete, the local row is removed.
        assertEquals(null, stored(n.name));
    }

    @Test
    public void offlineDeleteIsKeptAndSentWithNextSync() throws Exception {
        openTab();
        Store.Notification n = notification(0);
        network(false);
        delete(n.name);
        TestViews.idleUntil(() -> rows().size() == 5);
        // Offline, the row leaves the list but stays in the database, flagged deleted, while the
        // server still has it.
        assertTrue(stored(n.name).isDeleted);
        synchronized (s.store) {
            assertFalse(n.deleted);
        }

        network(true);
        // Once the network is back, the next sync sends the pending delete and then drops the
        // local row.
        pull();
        synchronized (s.store) {
            assertTrue(n.deleted);
        }
        assertEquals(null, stored(n.name));
        assertEquals(5, rows().size());
    }

    @Test
    public void openingMessageMarksItReadOnServer() throws Exception {
        openTab();
        Store.Notification n = notification(1);
        int row = rows().indexOf(n.name);
        list().performItemClick(null, row, row);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), open.getComponent().getClassName());
        // Building the activity from the started intent is what opens the message and triggers the
        // read mark.
        Robolectric.buildActivity(MessageActivity.class, open).setup();
        TestViews.idleUntil(() -> stored(n.name).isRead);
        synchronized (s.store) {
            assertTrue(n.read);
        }
        // a later account update sends no second read
        TestViews.await(ServiceLocator.getInstance().get(AccountSource.class).reloadRX());
        // Exactly one read PUT across the open and the account reload.
        assertEquals(1, s.requests.stream().filter(r -> r.method.equals("PUT") && r.p("property").equals("read")).count());
    }

    // ----- rules

    @Test
    public void aSyncRunningAtTheAppsTidyingTickStillEnds() throws Exception {
        TestScheduler clock = new TestScheduler();
        // Timers on the computation scheduler advance only through this clock.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        try {
            // the app starts its tidying watcher on this clock
            TestViews.restart();
            openTab();
            SwipeRefreshLayout layout = (SwipeRefreshLayout) tab.getView();
            // the server answers the pull only after the watcher's first tick, 10 s after the start
            synchronized (s.store) {
                layout.setRefreshing(true);
                ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(layout, "mListener").onRefresh();
                clock.advanceTimeBy(10, TimeUnit.SECONDS);
            }
            // Passes once the refresh indicator clears after both the tick and the late answer
            // have happened.
            TestViews.idleUntil(() -> !layout.isRefreshing());
        } finally {
            RxJavaPlugins.setComputationSchedulerHandler(null);
        }
    }

    @Test
    public void syncThatFailsAfterTheScreenClosedRaisesNoError() throws Exception {
        openTab();
        List<Throwable> uncaught = new ArrayList<>();
        // The app's own error handler is saved so it can be restored in finally.
        Consumer<? super Throwable> appHandler = RxJavaPlugins.getErrorHandler();
        RxJavaPlugins.setErrorHandler(uncaught::add);
        try {
            // Makes the notifications request fail, so the sync ends in an error.
            s.fail(200, "Wartungsarbeiten", 100, "patient_api/v1/notifications");
            SwipeRefreshLayout layout = (SwipeRefreshLayout) tab.getView();
            layout.setRefreshing(true);
            ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(layout, "mListener").onRefresh();
            // the user leaves the app before the sync fails
            screen.pause().stop().destroy();
            TestViews.idleUntil(() -> !layout.isRefreshing());
            // An empty list means the failure after destroy reached no global Rx error handler.
            assertEquals(new ArrayList<Throwable>(), uncaught);
        } finally {
            RxJavaPlugins.setErrorHandler(appHandler);
        }
    }

    @Test
    public void emptyListShowsNoMessagesHeader() throws Exception {
        openTab();
        synchronized (s.store) {
            // With every server notification deleted, the next pull leaves the list empty.
            for (Store.Notification n : s.user(TestViews.EMAIL).notifications) n.deleted = true;
        }
        pull();
        // Only the header row remains, and its subtitle carries the no-messages text.
        assertEquals(1, adapter().getCount());
        assertEquals(Strings.get("no_messages"), ((HeaderListinfo) adapter().getListItem(0)).subtitle);
    }
}
