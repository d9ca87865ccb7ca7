/*
 * Fetches the therapy notifications from the backend and keeps the raw XML in local storage, which
 * is the only state. reload() writes it from an io thread and getEntries() parses it again on each
 * call. Both of them and clean() hold the instance lock, so a read never meets a half-written
 * file. After each reload that returns a result, success or not, an AppMessageEvent tells
 * listeners to read again.
 */
package com.elbetec.praxis_app.therapies.models;

import android.util.Log;

import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.core.services.AppMessageService;
import com.elbetec.praxis_app.core.services.NetworkingService;
import com.elbetec.praxis_app.utils.DateHelper;
import com.elbetec.praxis_app.utils.LocalStorage;
import com.elbetec.praxis_app.utils.XMLHelper;

import common.ActionResult;
import common.ServiceLocator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import xml.FormTemplate;

/**
 * The patient's therapy notifications, reloaded when a therapy push arrives: one GET
 * patient_api/v1/therapy_notifications, whose answer is kept as sent in FILENAME:
 * &lt;therapy_notifications&gt;&lt;therapy_notification&gt;&lt;treatment_id/&gt;&lt;date&gt;dd.MM.yyyy HH:mm&lt;/date&gt;&lt;text/&gt;&lt;/therapy_notification&gt;&lt;/therapy_notifications&gt;.
 * The end of a reload is announced as an AppMessageEvent of type "therapy"; a failed one keeps
 * what is stored.
 */
public class TherapyFeed {

    private static final String TAG = "TherapyFeed";
    private static final String FILENAME = "therapy_notifications.xml";

    /** One therapy notification. */
    public static class Entry {
        /**
         * Filled from treatment_id; the list screen compares it with the pushed therapy id.
         */
        public String therapyId = "";
        public Date date;
        public String text = "";
    }

    public TherapyFeed() {
    }

    public void reload() {
        // observeOn(Schedulers.io()) moves the request that flatMap starts off the calling thread.
        // The WAIT result is the ActionResult the request starts from.
        Observable.just(new ActionResult("therapy_notifications", ActionResult.ResultStatus.WAIT)).observeOn(Schedulers.io())
                .flatMap(r -> ServiceLocator.getInstance().get(NetworkingService.class)
                        .performBackendRequestWith401ErrorHandling("GET", "patient_api/v1/therapy_notifications", "new_access_token", r))
                .subscribe(r -> {
                    FormTemplate xml = r.get("xml");
                    // Only a SUCCESS with a parsed body and no error element in it replaces the
                    // file. Otherwise the old file stays, so the list still shows the last good
                    // notifications.
                    if (r.status == ActionResult.ResultStatus.SUCCESS && xml != null && XMLHelper.responseError(xml) == null) {
                        synchronized (this) {
                            LocalStorage.saveString(FILENAME, xml.toString());
                        }
                    } else {
                        Log.d(TAG, "reload failed: " + r.message);
                    }
                    // Posted after a failed result too, so listeners re-read and show the kept
                    // entries. An error in the stream itself is only logged and posts nothing.
                    ServiceLocator.getInstance().get(AppMessageService.class).post(new AppMessageEvent("therapies_loaded").type("therapy"));
                }, e -> Log.e(TAG, "reload failed: " + e.getMessage()));
    }

    /**
     * The kept notifications in the server's order; empty when none are stored.
     */
    public synchronized List<Entry> getEntries() {
        List<Entry> entries = new ArrayList<>();
        try {
            // No file yields an empty list. An IOException while reading returns the entries
            // parsed up to then.
            FormTemplate xml = LocalStorage.fileExists(FILENAME) ? FormTemplate.parse(LocalStorage.readString(FILENAME)) : null;
            if (xml == null) return entries;
            for (FormTemplate node : xml.findAll("therapy_notification")) {
                Entry entry = new Entry();
                entry.therapyId = node.getString("treatment_id");
                // Each date must be dd.MM.yyyy HH:mm in Berlin time; the fixed locale keeps
                // parsing independent of the device language.
                entry.date = DateHelper.parse(node.getString("date"), "dd.MM.yyyy HH:mm",
                        DateHelper.locale_en_US_POSIX, DateHelper.timezone_Berlin);
                entry.text = node.getString("text");
                entries.add(entry);
            }
        } catch (IOException e) {
            Log.e(TAG, "cannot read therapy notifications: " + e.getMessage());
        }
        return entries;
    }

    public synchronized void clean() {
        // After the delete, getEntries returns an empty list until the next successful reload.
        LocalStorage.delete(FILENAME);
    }
}
