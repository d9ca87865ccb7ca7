/*
 * Keeps locally stored logbooks and their events in step with a backend journal API, and
 * separately sends events of LZD-linked logbooks to an LZD server. The constructor builds a
 * pipeline on syncSubject: each request is throttled to one per 10 seconds and then runs a logbook
 * pass followed by an event pass on the io scheduler. Each pass turns its failure into a
 * preference flag instead of an error. The logbook pass compares server journals with stored
 * logbooks by remote_id and lastMod, applies the differences and uploads logbooks that have no
 * remote_id. The event pass fetches each logbook's items since its last sync, reconciles them with
 * the Event table by syncid, then pushes, creates and deletes on the server. The LZD path confirms
 * a logbook, refreshes its ranges at most hourly and sends the events inside those ranges with
 * blocking requests; SharedPreferences, the Event DAO and logbook storage are the state all paths
 * share.
 */
package com.elbetec.praxis_app.logbook;

import io.reactivex.rxjava3.schedulers.Schedulers;

import io.reactivex.rxjava3.subjects.PublishSubject;

import org.greenrobot.greendao.query.QueryBuilder;

import common.ActionResult;
import common.ServiceLocator;
import common.Strings;

import storage.PreferenceStore;

import network.ConnectivityService;
import network.ParamsBuilder;

import xml.FormTemplate;

import codec.Base64Codec;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.database.EventDao;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.core.services.AppMessageService;
import com.elbetec.praxis_app.core.services.NetworkManager;
import com.elbetec.praxis_app.core.services.NetworkingService;
import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.lzd.LogbookComponentFactory;
import com.elbetec.praxis_app.utils.DateHelper;
import com.elbetec.praxis_app.utils.FirebaseService;
import com.elbetec.praxis_app.utils.HttpQueryBuilder;
import com.elbetec.praxis_app.utils.KeystoreService;
import com.elbetec.praxis_app.utils.LocalStorage;
import com.elbetec.praxis_app.utils.XMLHelper;

import de.monks.libs.common.RuntimeError;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.greenrobot.greendao.AbstractDao;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;

/**
 * Apart from the two subjects the class keeps no state of its own; sync progress lives in
 * SharedPreferences keys, the Event table and stored logbooks, so what one pass writes is what the
 * next pass reads.
 */
public class LogbookSource {

    private static final String TAG = "lbs:";
    /**
     * clean() deletes this file through LocalStorage.
     */
    public static final String LZD_FILENAME = "lzd_logbooks.xml";
    /**
     * Used both for logbook differences (ChangeLogbookEvent) and for event changes
     * (LogbookItemEvent); applyRemoteItems only ever produces PUSH for events.
     */
    enum LogbookChangeType {
        CREATE,
        MERGE,
        PUSH,
        DELETE,
    }

    /**
     * One logbook difference found by findLogbookChanges. local is null for CREATE, remote is
     * null for DELETE.
     */
    class ChangeLogbookEvent {

        public ChangeLogbookEvent(Logbook l, Logbook r, LogbookChangeType t) {
            this.local = l;
            this.remote = r;
            this.type = t;
        }

        public Logbook local, remote;
        public LogbookChangeType type;
    }

    /**
     * One event change queued by applyRemoteItems and consumed by pushChangedEvent.
     */
    class LogbookItemEvent {

        public LogbookItemEvent(Event e, LogbookChangeType t) {
            this.event = e;
            this.type = t;
        }

        public Event event;
        public LogbookChangeType type;
    }

    /**
     * Pairs a logbook with the account emitted by getLastReadyAccount on its way into
     * fetchEventsSinceLastSync.
     */
    @Deprecated
    class LogbookAndAccount {
        public Logbook logbook;
        public Account account;

        public LogbookAndAccount(Logbook l, Account a) {
            this.logbook = l;
            this.account = a;
        }
    }

    /**
     * Handed out by getSubject; the sync pipeline itself runs on syncSubject.
     */
    private final PublishSubject<Type> internalSubject = PublishSubject.create();

    /**
     * Entry point of the pipeline subscribed in the constructor; being a PublishSubject, it only
     * delivers requests made after that subscription, which the constructor sets up before
     * returning.
     */
    private final PublishSubject<Type> syncSubject = PublishSubject.create();

    /**
     * Carried unchanged through runLogbooksSync and runEventsSync and handed to logSyncDone;
     * neither pass branches on it.
     */
    public enum Type {
        BOTH,
        LOGBOOKS,
        EVENTS,
    }

    /**
     * Goes through throttleLatest: with calls at 0 s, 3 s and 7 s, the first runs at once and the
     * one from 7 s runs when the 10 second window ends, so three calls give two runs.
     */
    public void scheduleSync() { this.syncSubject.onNext(Type.BOTH); }
    public void scheduleSync(Type type) { this.syncSubject.onNext(Type.BOTH); }

    /**
     * Migrates logbooks once, wires the sync pipeline, schedules the first-sync flags and starts
     * listening for app messages; each instance sets up its own subscriptions.
     */
    public LogbookSource() {

        // Double-checked: the outer test skips the class lock once migration is done, and the
        // inner test stops a second constructor that waited on the lock from migrating again.
        if (Logbook.needsToMigrate()) {
            synchronized (LogbookSource.class) {

                if (Logbook.needsToMigrate()) {
                    Logbook.migrateLogbooksToDatabase();
                }
            }
        }

        // Because both passes swallow their errors, a failed sync does not end this subscription;
        // an error that still reached logSyncError would end it, and later scheduleSync calls
        // would then do nothing. flatMap means a request admitted by the throttle starts even
        // while an earlier run is still in flight.
        this.syncSubject
                .observeOn(Schedulers.io())
                .throttleLatest(10, TimeUnit.SECONDS)
                .flatMap((type) -> LogbookSource.this.runLogbooksSync(type))
                .flatMap((type) -> LogbookSource.this.runEventsSync(type))
            .subscribe(
                    type -> LogbookSource.logSyncDone(type),
                    error -> LogbookSource.logSyncError(error),
                    () -> LogbookSource.logSyncFinished()
            );

        // Fires once, five seconds after construction, and only sets the two required flags; it
        // does not itself request a sync.
        Observable.timer(5, TimeUnit.SECONDS)
                .doOnNext((tick) -> LogbookSource.requireFirstSync(tick))
                .subscribe();

        // A login or a scanned security key triggers a sync; see onAppMessage.
        AppMessageService appMessageService = ServiceLocator.getInstance().get(AppMessageService.class);

        // observeOn moves message handling onto the io scheduler, so onAppMessage does not run on
        // the poster's thread.
        appMessageService.getSubject()
                .observeOn(Schedulers.io())
                .subscribe(
                        appMessage -> this.onAppMessage(appMessage),
                        error -> LogbookSource.logAppMessageError(error),
                        () -> LogbookSource.logAppMessagesFinished()
                );
    }

    /**
     * Sets lbs_sync_required and turns the failed logbook pass into the marker "ignore", which
     * logbooksSyncDone recognises so the flag stays set.
     */
    private static String logbooksSyncFailed(Throwable error) {
        Log.d(TAG, "error by syncing logbooks: " + error.getMessage());
        PreferenceStore.getPreferences().edit().putBoolean("lbs_sync_required", true).apply();
        return "ignore";
    }

    /**
     * syncLogbooksRX ends in "ok", so a successful pass removes lbs_sync_required; the "ignore"
     * from logbooksSyncFailed leaves it set.
     */
    private static Type logbooksSyncDone(Type type, String error) {
        if (!error.equals("ignore")) {
            PreferenceStore.getPreferences().edit().remove("lbs_sync_required").apply();
        }
        return type;
    }

    /**
     * Logbook pass of a sync. Its failures become a Type through logbooksSyncFailed and
     * logbooksSyncDone, so runEventsSync is reached in both cases and events are synced after
     * logbooks.
     */
    private ObservableSource<Type> runLogbooksSync(Type type) {
        Log.d(TAG, "got signal to sync logbook: " + type);
        return this.syncLogbooksRX()
                .onErrorReturn(error -> LogbookSource.logbooksSyncFailed(error))
                .map(signal -> LogbookSource.logbooksSyncDone(type, signal));
    }

    /**
     * Same as logbooksSyncFailed for the event pass, with the flag lbs_items_sync_required.
     */
    private static String eventsSyncFailed(Throwable error) {
        Log.d(TAG, "error by syncing events: " + error.getMessage());
        PreferenceStore.getPreferences().edit().putBoolean("lbs_items_sync_required", true).apply();
        return "ignore";
    }

    /**
     * On success the value comes from postEventsChanged, which is not "ignore", so
     * lbs_items_sync_required is removed.
     */
    private static Type eventsSyncDone(Type type, String error) {
        if (!error.equals("ignore")) {
            PreferenceStore.getPreferences().edit().remove("lbs_items_sync_required").apply();
        }
        return type;
    }

    /**
     * Second stage of the pipeline. It receives the Type from runLogbooksSync, so it runs once per
     * logbook pass whether that pass succeeded or failed.
     */
    private ObservableSource<Type> runEventsSync(Type type) {
        Log.d(TAG, "got signal to sync logbook items: " + type);
        return this.syncLogbookEventsRX()
                .onErrorReturn(error -> eventsSyncFailed(error))
                .map(signal -> eventsSyncDone(type, signal));
    }

    /**
     * Called once per completed run of both passes.
     */
    private static void logSyncDone(Type type) {
        Log.d(TAG, "update requested");
    }

    private static void logSyncError(Throwable error) {
        Log.e(TAG, "error on update: " + error.getMessage());
    }

    /**
     * Reached only if syncSubject completes; this class only calls onNext on it.
     */
    private static void logSyncFinished() {
        Log.d(TAG, "update finished");
    }

    /**
     * Sets both flags that logbooksSyncFailed and eventsSyncFailed set on failure, marking both
     * passes as owed.
     */
    private static void requireFirstSync(Long tick) {
        Log.d(TAG, "syncing first time");
        PreferenceStore.getPreferences().edit().putBoolean("lbs_sync_required", true).apply();
        PreferenceStore.getPreferences().edit().putBoolean("lbs_items_sync_required", true).apply();
    }

    /**
     * Both matching messages go through scheduleSync and its throttle, so a login followed within
     * ten seconds by a key scan gives one immediate run and one at the end of the window. If this
     * method throws, for example on a null type or message, the RxJava lambda observer disposes
     * the subscription and reports through logAppMessageError, and no later messages are received.
     */
    private void onAppMessage(AppMessageEvent message) {
        if (message.type.equals("account") && message.message.equals("logged_in")) {
            Log.d(TAG, "user is logged in, schedule logbooks download");
            this.scheduleSync();
        }
        if (message.type.equals("security_key") && message.message.equals("security_key_scanned")) {
            Log.d(TAG, "user has security key scanned, schedule logbooks update");
            this.scheduleSync();
        }
    }

    private static void logAppMessageError(Throwable error) {
        Log.e(TAG, "error on listening to app message service in logbook source: " + error.getMessage());
    }

    private static void logAppMessagesFinished() {
        Log.d(TAG, "app message listener is finished in logbook source");
    }

    /**
     * Logbook.loadLZDLogbooks runs when this method is called, not when the Observable is
     * subscribed, so the list is a snapshot taken at assembly.
     */
    private Observable<Logbook> getLocalLogbooks() {
        return Observable.fromIterable(Logbook.loadLZDLogbooks());
    }

    /**
     * flatMap runs the logbooks concurrently. An error from any one of them fails the whole pass,
     * which runEventsSync turns into the items flag. toList emits even for an empty list, so
     * postEventsChanged also runs when no logbook has a remote_id.
     */
    public Observable<String> syncLogbookEventsRX() {
        return this.getLocalLogbooks()
                .filter(
                        logbook -> LogbookSource.hasRemoteId(logbook)
                )
                .flatMap(
                        logbook -> LogbookSource.this.syncEventsOf(logbook)
                )
                .toList()
                .toObservable()
                .map(
                        items -> LogbookSource.postEventsChanged(items)
                );
    }

    /**
     * An empty remote_id marks a logbook that the logbook pass has not yet created on the server;
     * its events cannot be addressed by journal id until then.
     */
    private static boolean hasRemoteId(Logbook logbook) {
        return !logbook.remote_id.equals("");
    }

    /**
     * Order matters. Server items are applied first so their syncids exist locally. Then events
     * with syncid 0 are created. Last, locally deleted events that have a syncid are removed on
     * the server. Each step emits the logbook that starts the next.
     */
    private ObservableSource<Logbook> syncEventsOf(Logbook logbook) {
        return this.loadLogbookEventsFromServerRX(logbook)
                .flatMap(
                        (eventAndLogbook) -> LogbookSource.this.pushNonSynchronizedLocalEventsToServerRX(eventAndLogbook)
                )
                .flatMap(
                        (eventAndLogbook) -> LogbookSource.this.deleteDeletedEventsFromServerRX(eventAndLogbook)
                );
    }

    /**
     * Posts "lb_changed" once all logbooks are done; "bla" is the value eventsSyncDone tests against
     * "ignore".
     */
    private static String postEventsChanged(List<Logbook> logbooks) {
        Log.d(TAG, "processed " + logbooks.size() + " logbooks");
        AppMessageService appMessageService = ServiceLocator.getInstance().get(AppMessageService.class);
        // Posted on every successful event pass, also when nothing changed.
        appMessageService.post(new AppMessageEvent("lb_changed").type("lb"));
        return "bla";
    }

    /**
     * Logbook pass: fetch the journals, apply the differences locally, upload logbooks that have
     * no remote_id, then post "lb_changed_lb". "ok" is the value logbooksSyncDone tests against "ignore".
     */
    public Observable<String> syncLogbooksRX() {
        // The first toList waits until every change has been applied, so findLogbooksToUpload
        // reloads storage only after CREATE, MERGE and DELETE are done. concatMap then uploads one
        // logbook at a time. Errors from fetching, CREATE, MERGE or DELETE fail the pass through
        // logbooksSyncFailed, while errors from PUSH and upload are logged and swallowed.
        return this.getRemoteLogbooksRX()
            .flatMap(
                    logbooks -> LogbookSource.this.findLogbookChanges(logbooks)
            )
            .flatMap(
                    changeEvents -> LogbookSource.this.applyLogbookChange(changeEvents)
            )
            .toList()
            .toObservable()
            .flatMap(
                    logbooks -> LogbookSource.findLogbooksToUpload(logbooks)
            )
            .concatMap(
                    logbook -> LogbookSource.this.uploadLogbook(logbook)
            )
            .toList()
            .toObservable()
            .map(
                    logbooks -> LogbookSource.postLogbooksChanged(logbooks)
            );
    }

    /**
     * Compares server and local logbooks by remote_id and emits one change per logbook that
     * differs: PUSH when the local lastMod is later, MERGE when the remote one is, CREATE for a
     * server journal with no local match (local is null), DELETE for a local logbook whose
     * remote_id the server no longer lists (remote is null). Equal lastMod yields nothing. Local
     * logbooks without remote_id are left to findLogbooksToUpload.
     */
    private ObservableSource<ChangeLogbookEvent> findLogbookChanges(List<Logbook> remoteLogbooks) {
        Log.d(TAG, "got remote logbooks: " + remoteLogbooks.size() + " Thread: " + Thread.currentThread().getName());

        List<ChangeLogbookEvent> changeEvents = new ArrayList<ChangeLogbookEvent>();

        // Read once and used by both loops below; changes applied later in the pass do not alter
        // this list.
        List<Logbook> localLogbooks = Logbook.loadLZDLogbooks();

        Log.d(TAG, "got local logbooks: " + localLogbooks.size());

        for (Logbook remoteLogbook : remoteLogbooks) {

            Log.d(TAG, "testing remote logbook: " + remoteLogbook.name);

            // Linear first-match search, so the cost is remote count times local count
            // comparisons; the first local logbook with an equal remote_id wins.
            Logbook localLogbook = null;
            for (Logbook anyLocalLogbook : localLogbooks) {
                if (anyLocalLogbook.remote_id.equals(remoteLogbook.remote_id)) {
                    localLogbook = anyLocalLogbook;
                    break;
                }
            }

            if (localLogbook != null) {
                Log.d(TAG, "found corresponding local (" + localLogbook.name + "), comparing dates ");
                // compare dates. If lokal is newer, push. If remote is newer, merge
                if (localLogbook.lastMod.after(remoteLogbook.lastMod)) {
                    changeEvents.add(
                            new ChangeLogbookEvent(localLogbook, remoteLogbook, LogbookChangeType.PUSH)
                    );
                } else if (localLogbook.lastMod.before(remoteLogbook.lastMod)) {
                    changeEvents.add(
                            new ChangeLogbookEvent(localLogbook, remoteLogbook, LogbookChangeType.MERGE)
                    );
                } else {
                    // Reached when both dates are equal, as after a MERGE or CREATE copied the
                    // server date into the local logbook.
                    Log.d(TAG, "sync not required");
                }
            } else {
                Log.d(TAG, "local not found, must be created");
                // localLogbook is null here; applyLogbookChange reads only changeEvent.remote for
                // CREATE.
                changeEvents.add(
                        new ChangeLogbookEvent(localLogbook, remoteLogbook, LogbookChangeType.CREATE)
                );
            }
        }

        // now let's search for *deleted* logbooks
        for (Logbook localLogbook : localLogbooks) {
            // skip local until synchronized
            if (localLogbook.remote_id.equals("")) {
                continue;
            }

            // proceed for local with remote_id: search corresponding remote
            Logbook remoteLogbook = null;
            for (Logbook anyRemoteLogbook : remoteLogbooks) {
                if (anyRemoteLogbook.remote_id.equals(localLogbook.remote_id)) {
                    remoteLogbook = anyRemoteLogbook;
                    break;
                }
            }


            // if no logbook found by remote, it's gone in online version - so let's delete it here, too
            if (remoteLogbook == null) {
                // remoteLogbook is null here; applyLogbookChange reads only changeEvent.local for
                // DELETE.
                changeEvents.add(
                        new ChangeLogbookEvent(localLogbook, remoteLogbook, LogbookChangeType.DELETE)
                );
            }
        }

        // Emitted in one burst after both loops: CREATE, PUSH and MERGE in server order, then
        // DELETE in local order.
        return Observable.fromIterable(changeEvents);
    }

    /**
     * Maps each change to an Observable of the resulting logbook. Only the PUSH branch catches its
     * own error; the other branches fail the whole logbook pass when they fail.
     */
    private ObservableSource<Logbook> applyLogbookChange(ChangeLogbookEvent changeEvent) {
        Log.d(TAG, "got transform result:  Thread: " + Thread.currentThread().getName());

        Observable<Logbook> result = null;

            if (changeEvent.type == LogbookChangeType.CREATE) {

                result = this.createLocalFromRemote(changeEvent.remote);

            } else if (changeEvent.type == LogbookChangeType.DELETE) {

                result = this.deleteLocal(changeEvent.local);

            } else if (changeEvent.type == LogbookChangeType.MERGE) {

                result = this.mergeLocalWithRemote(changeEvent.local, changeEvent.remote);

            } else if (changeEvent.type == LogbookChangeType.PUSH) {

                result = this.pushLocalToRemote(changeEvent.local)
                        .onErrorReturn(
                                error -> LogbookSource.localOnPushError(changeEvent, error)
                        );

            } else {

                Log.d(TAG, "logbook change event " + changeEvent.type.toString() + " not bound yet");

            }

        // flatMap rejects a null source, so a type with no branch contributes nothing instead.
        if (result == null) {
            result = Observable.empty();
        }

        return result;
    }

    /**
     * The logbook is passed on so the pass continues. Its local lastMod is still later than the
     * server's, so the next pass finds PUSH again.
     */
    private static Logbook localOnPushError(ChangeLogbookEvent changeEvent, Throwable error) {
        Log.d(TAG, "syncd with error: " + error.getMessage());
        return changeEvent.local;
    }

    /**
     * Reloads storage after all changes were applied and picks each logbook whose remote_id is
     * empty, in storage order. Logbooks just created from the server carry a remote_id and are not
     * picked.
     */
    private static ObservableSource<Logbook> findLogbooksToUpload(List<Logbook> localNotUploadedLogbooks) {
        List<Logbook> logbooks = new ArrayList<Logbook>();

        // if a logbook has no remote id, we assume it's local only, so we will create it on server
        for (Logbook localNotUploadedLogbook : Logbook.loadLZDLogbooks()) {
            if (localNotUploadedLogbook.remote_id.equals("")) {
                logbooks.add(localNotUploadedLogbook);
            }
        }
        return Observable.fromIterable(logbooks);
    }

    /**
     * A failed create is logged and the logbook passed on unchanged, so the other uploads go on;
     * its remote_id stays empty and findLogbooksToUpload picks it up again on the next sync.
     */
    private ObservableSource<Logbook> uploadLogbook(Logbook logbook) {

        Log.d(TAG, "logbook " + logbook.name + " needs to be saved on server");

       return this.createLogbookRX(logbook)
                .onErrorReturn(
                    error -> LogbookSource.logbookOnCreateError(logbook, error)
                )
                .map(
                    result -> LogbookSource.logLogbookCreated(result)
                );
    }

    private static Logbook logbookOnCreateError(Logbook logbook, Throwable error) {
        Log.d(TAG, "error by creating logbook remotely: " + error.getMessage());
        return logbook;
    }

    private static Logbook logLogbookCreated(Logbook logbook) {
        Log.d(TAG, logbook.name + " created on server");
        return logbook;
    }

    /**
     * Posted once per successful logbook pass, after all uploads, whether or not anything changed.
     */
    private static String postLogbooksChanged(List<Logbook> logbooks) {
        AppMessageService appMessageService = ServiceLocator.getInstance().get(AppMessageService.class);
        appMessageService.post(new AppMessageEvent("lb_changed_lb").type("lb"));
        return "ok";
    }

    /**
     * Stops the chain with the localized no-internet message when the backend is not reachable;
     * the Boolean only passes the check on. Every reachability step in this class uses it.
     */
    private static Boolean requireReachable(ConnectivityService.ApiResponse info) {
        if (!info.isReachable()) {
            throw new RuntimeException(Strings.get("error_no_internet_connection"));
        }
        return true;
    }

    /**
     * DELETE of the journal at patient_api/v1/journals/ plus the logbook's remote_id;
     * checkDeleteJournalResult inspects the ActionResult that comes back.
     */
    private static ObservableSource<ActionResult> requestDeleteJournal(Logbook logbook, Boolean reachable) {
        ActionResult actionResult = new ActionResult("delete_journal");

        NetworkingService networkingService = ServiceLocator.getInstance().get(NetworkingService.class);

        return networkingService.performBackendRequestWith401ErrorHandling(
                "DELETE",
                "patient_api/v1/journals/" + logbook.remote_id,
                "new_access_token",
                actionResult
        );
    }

    /**
     * Same 2xx rule as checkUpdateItemResult; the logbook itself is returned untouched.
     */
    private static Logbook checkDeleteJournalResult(Logbook logbook, ActionResult result) {
        // The cast unboxes, so a result without a "code" entry throws NullPointerException here
        // and fails the chain.
        int code = (Integer)result.get("code");

        // any 2xx status code counts as success
        if (code >= 200 && code <= 299) {
            // Example: 204 sets SUCCESS; 404 leaves the status the networking layer set, and only
            // a status of ERROR makes the next check throw.
            result.status = ActionResult.ResultStatus.SUCCESS;
        }

        if (result.status == ActionResult.ResultStatus.ERROR) {
            throw new RuntimeException(result.message);
        }

        return logbook;
    }


    /**
     * The item's logbook supplies journal_id. last_updated is the current time in whole Unix
     * seconds, so a clock reading of 12,345 ms would be sent as 12. The item is addressed by its
     * syncid.
     */
    private static ObservableSource<ActionResult> requestDeleteItem(Event item, Boolean reachable) {
        Logbook logbook = Logbook.loadLZDLogbook(item.logbook_id);
        // Thrown inside flatMap, so deleteEventRemotelyRX fails, and with it the events pass.
        if (logbook == null) {
            throw new RuntimeException("no_such_logbook");
        }

        Date now = new Date();

        ParamsBuilder paramsBuilder = new ParamsBuilder()
                .add("item[journal_id]", logbook.remote_id)
                .add("item[last_updated]", "" + (now.getTime() / 1000));

        ActionResult actionResult = new ActionResult("delete_item");
        actionResult.put("request", paramsBuilder.build());

        NetworkingService networkingService = ServiceLocator.getInstance().get(NetworkingService.class);

        return networkingService.performBackendRequestWith401ErrorHandling(
                "DELETE",
                "patient_api/v1/items/" + item.syncid,
                "new_access_token",
                actionResult
        );
    }

    /**
     * Confirms a server delete with the same 2xx rule as checkUpdateItemResult, then updates
     * the local row.
     */
    private static Event applyDeleteItemResult(Event item, ActionResult result) {

        int code = (Integer)result.get("code");

        // any 2xx status code counts as success
        if (code >= 200 && code <= 299) {
            result.status = ActionResult.ResultStatus.SUCCESS;
        }

        if (result.status == ActionResult.ResultStatus.ERROR) {
            throw new RuntimeException(result.message);
        }

        AbstractDao eventDao = DBHolder.getInstance().getDefSession().getEventDao();

        // After a server delete the item is still isLocalDeleted. With no lzdid it is removed
        // outright. With an lzdid it stays with syncid 0: createNewEventsRemotely needs
        // isLocalDeleted false and deleteEventsRemotely needs syncid not 0, so neither picks it
        // again, and the LZD delete can still find it.
        if (item.lzdid.equals("")) {
            eventDao.delete(item);
        } else {
            // keep it, but mark as "don't upload again"
            item.syncid = 0L;
            eventDao.save(item);
        }

        return item;
    }

    /**
     * Builds the encrypted POST for a local event. The comment is reformatted by the logbook's
     * component factory in place before serialising; storeCreatedItemId saves the whole
     * event on success, so the reformatted comment is stored too. A missing logbook or a failed
     * encryption throws.
     */
    private static ObservableSource<ActionResult> requestCreateItem(Event event, Boolean reachable) {

        Logbook logbook = Logbook.loadLZDLogbook(event.logbook_id);
        if (logbook == null) {
            throw new RuntimeException("cannot_get_logbook");
        }

        byte[] key = ServiceLocator.getInstance().get(KeystoreService.class).secureKey;

        LogbookComponentFactory compFactory = logbook.getComponentFactory();
        if (compFactory != null) {
            event.comment = compFactory.reformatEventMetadata(event.comment);
        }

        // Serialised after the reformat, so the encrypted copy carries the reformatted comment.
        String encryptMe = event.toJSON();

        Log.d(TAG, "got data to encode");

        // The whole event JSON is encrypted and sent as item[comment]. Apart from that the server
        // receives only item_type "encrypted", fixed begin_date and end_date literals and
        // last_updated.
        Base64Codec.EncryptResult encrypted = Base64Codec.encrypt(encryptMe, key);
        if (encrypted == null) {
            throw new RuntimeException(Strings.get("error_cannot_encrypt"));
        }

        String comment = encrypted.getValue();

        // An event without lastmod is sent with the current time, so last_updated is always
        // present.
        Date last_updated = event.lastmod;
        if (last_updated == null) {
            last_updated = new Date();
        }

        ParamsBuilder paramsBuilder = new ParamsBuilder()
                .add("item[journal_id]", logbook.remote_id)
                .add("item[item_type]", "encrypted")
                .add("item[begin_date]", "1999-01-01 12:50:20")
                .add("item[end_date]", "1999-01-01 12:51:30")
                .add("item[last_updated]", "" + (last_updated.getTime() / 1000))
                .add("item[comment]", comment);

        ActionResult actionResult = new ActionResult("create_item");
        actionResult.put("request", paramsBuilder.build());

        NetworkingService networkingService = ServiceLocator.getInstance().get(NetworkingService.class);

        return networkingService.performBackendRequestWith401ErrorHandling(
                "POST",
                "patient_api/v1/items",
                "new_access_token",
                actionResult
        );
    }

    /**
     * Succeeds only when the response XML has an id child whose text parses as a long: that value
     * becomes event.syncid, the event is saved and "ok" returned. A missing xml or id, or a parse
     * or save failure, ends in the RuntimeError 500, and createEventOrPassOn then keeps the event
     * with syncid 0 for the next pass.
     */
    private static String storeCreatedItemId(Event event, ActionResult result) throws Exception {
        if (result.status == ActionResult.ResultStatus.ERROR) {
            throw new RuntimeException(result.message);
        }

        FormTemplate xml = (FormTemplate) result.get("xml");

        if (xml != null) {

            XMLHelper.XmlException error = XMLHelper.responseError(xml);

            if (error != null) {
                throw error;
            }

            xml = xml.child("id");

            if (xml != null) {
                String remoteIdString = xml.text;
                if (remoteIdString != null) {
                    try {
                        long remoteId = Long.parseLong(remoteIdString);
                        // Set before saving; if save throws, the in-memory event keeps the new
                        // syncid while the stored row does not.
                        event.syncid = remoteId;

                        AbstractDao eventDao = DBHolder.getInstance().getDefSession().getEventDao();

                        eventDao.save(event);

                        return "ok";
                    } catch (
                            Exception e) {
                        Log.e(TAG, "cannot save event: " + e.getMessage());
                    }

                }
            }
        }

        throw new RuntimeError(500, Strings.get("response_error"));
    }

    /**
     * Drops the "ok" and emits the event itself, which createNewEventsRemotely collects.
     */
    private static Event eventAfterCreate(Event event, String result) {
        return event;
    }

    /**
     * Same payload as requestCreateItem without begin and end dates, sent as PUT to the
     * item with event.syncid.
     */
    private static ObservableSource<ActionResult> requestUpdateItem(Event event, Boolean reachable) {
        Logbook logbook = Logbook.loadLZDLogbook(event.logbook_id);
        if (logbook == null) {
            throw new RuntimeException("cannot_get_logbook");
        }

        byte[] key = ServiceLocator.getInstance().get(KeystoreService.class).secureKey;

        LogbookComponentFactory compFactory = logbook.getComponentFactory();
        if (compFactory != null) {
            // Reformatted in place as in requestCreateItem; nothing on the update path saves the
            // event afterwards.
            event.comment = compFactory.reformatEventMetadata(event.comment);
        }

        String encryptMe = event.toJSON();

        Log.d(TAG, "got data to encode");

        Base64Codec.EncryptResult encrypted = Base64Codec.encrypt(encryptMe, key);
        if (encrypted == null) {
            throw new RuntimeException(Strings.get("error_cannot_encrypt"));
        }

        String comment = encrypted.getValue();

        Date last_updated = event.lastmod;
        if (last_updated == null) {
            last_updated = new Date();
        }

        ParamsBuilder paramsBuilder = new ParamsBuilder()
                .add("item[journal_id]", logbook.remote_id)
                .add("item[item_type]", "encrypted")
                .add("item[last_updated]", "" + (last_updated.getTime() / 1000))
                .add("item[comment]", comment);

        ActionResult actionResult = new ActionResult("update_item");
        actionResult.put("request", paramsBuilder.build());

        NetworkingService networkingService = ServiceLocator.getInstance().get(NetworkingService.class);

        return networkingService.performBackendRequestWith401ErrorHandling(
                "PUT",
                "patient_api/v1/items/" + event.syncid,
                "new_access_token",
                actionResult
        );
    }

    /**
     * Any code from 200 to 299, for example 200 or 204, forces SUCCESS. After that, only a status
     * still set to ERROR throws, so a code outside that range passes when the networking layer did
     * not mark the result as ERROR.
     */
    private static String checkUpdateItemResult(ActionResult result) {

        int code = (Integer)result.get("code");

        // any 2xx status code counts as success
        if (code >= 200 && code <= 299) {
            result.status = ActionResult.ResultStatus.SUCCESS;
        }

        if (result.status == ActionResult.ResultStatus.ERROR) {
            throw new RuntimeException(result.message);
        }

        return "ok";
    }

    private static Event eventAfterUpdate(Event event, String result) {
        return event;
    }

    /**
     * A logbook of type "encrypted" has its stored metadata sent unchanged. Any other type sends
     * getCompoundMetadata encrypted with the secure key. journal_type is always "encrypted", and
     * last_updated is lastMod in whole seconds.
     */
    private static ObservableSource<ActionResult> requestUpdateJournal(Logbook logbook, Boolean reachable) {
        String metadata;

        if (logbook.type.equals("encrypted")) {
            metadata = logbook.metadata;
        } else {
            byte[] key = ServiceLocator.getInstance().get(KeystoreService.class).secureKey;

            Base64Codec.EncryptResult encrypted = Base64Codec.encrypt(logbook.getCompoundMetadata(), key);
            if (encrypted == null) {
                throw new RuntimeException(Strings.get("error_cannot_encrypt"));
            }

            metadata = encrypted.getValue();
        }

        ParamsBuilder paramsBuilder = new ParamsBuilder()
                .add("journal[name]", logbook.name)
                .add("journal[journal_type]", "encrypted")
                .add("journal[metadata]", metadata)
                .add("journal[last_updated]", "" + (logbook.lastMod.getTime() / 1000));

        ActionResult actionResult = new ActionResult("update_journal");
        actionResult.put("request", paramsBuilder.build());

        NetworkingService networkingService = ServiceLocator.getInstance().get(NetworkingService.class);

        return networkingService.performBackendRequestWith401ErrorHandling(
                "PUT",
                "patient_api/v1/journals/" + logbook.remote_id,
                "new_access_token",
                actionResult
        );
    }

    /**
     * Succeeds only on a non-error result whose XML holds no error; the returned string is not
     * used by logbookAfterPush.
     */
    private static String checkUpdateJournalResult(ActionResult result) throws Exception {
        if (result.status == ActionResult.ResultStatus.ERROR) {
            throw new RuntimeException(result.message);
        }

        FormTemplate xml = (FormTemplate) result.get("xml");

        if (xml == null) {
            throw new RuntimeError(500, Strings.get("response_error"));
        }

        XMLHelper.XmlException error = XMLHelper.responseError(xml);

        if (error != null) {
            throw error;
        }

        return "bla";
    }

    private static Logbook logbookAfterPush(Logbook logbook, String bla) {
        return logbook;
    }

    /**
     * Accepts only a ready account; mergeRemoteMetadata passes it to restoreFromMetadata.
     */
    private static boolean isReadyForMerge(Account a) {
        return a.isReady;
    }

    // takes over the remote metadata into the local logbook
    private static Logbook mergeRemoteMetadata(Logbook remoteLogbook, Logbook localLogbook, Account a) {

        byte[] key = ServiceLocator.getInstance().get(KeystoreService.class).secureKey;

        // remoteLogbook.metadata is the server text as parseJournals stored it.
        Base64Codec.DecryptResult decrypted = Base64Codec.decrypt(remoteLogbook.metadata, key);

        if (decrypted != null) {
            Log.d(TAG, "decrypt successfull");
            localLogbook.metadata = decrypted.getValue();
            localLogbook.restoreFromMetadata(a);
        } else {
            // When decryption fails, the ciphertext is kept and the name set to "encrypted"; the
            // local type is left as it was.
            localLogbook.metadata = remoteLogbook.metadata;
            localLogbook.name = "encrypted";
        }

        // lastMod is copied from the server so the next comparison in findLogbookChanges finds
        // equal dates and does nothing.
        localLogbook.lastMod = remoteLogbook.lastMod;

        // Saved before emitting, so findLogbooksToUpload, which reloads storage, sees the merged
        // logbook.
        localLogbook.saveLZD();

        return localLogbook;
    }

    /**
     * Same payload rules as requestUpdateJournal, sent as POST to create a new journal.
     */
    private static ObservableSource<ActionResult> requestCreateJournal(Logbook logbook, Boolean reachable) {
        String metadata;

        if (logbook.type.equals("encrypted")) {
            metadata = logbook.metadata;
        } else {
            byte[] key = ServiceLocator.getInstance().get(KeystoreService.class).secureKey;

            Base64Codec.EncryptResult encrypted = Base64Codec.encrypt(logbook.getCompoundMetadata(), key);
            if (encrypted == null) {
                throw new RuntimeException(Strings.get("error_cannot_encrypt"));
            }

            metadata = encrypted.getValue();
        }

        ParamsBuilder paramsBuilder = new ParamsBuilder()
                .add("journal[name]", logbook.name)
                .add("journal[journal_type]", "encrypted")
                .add("journal[metadata]", metadata)
                .add("journal[last_updated]", "" + (logbook.lastMod.getTime() / 1000));

        ActionResult actionResult = new ActionResult("create_journal");
        actionResult.put("request", paramsBuilder.build());

        NetworkingService networkingService = ServiceLocator.getInstance().get(NetworkingService.class);

        return networkingService.performBackendRequestWith401ErrorHandling(
                "POST",
                "patient_api/v1/journals",
                "new_access_token",
                actionResult
        );
    }

    /**
     * Stores the server's id as remote_id and saves. If the id child or its text is missing, the
     * logbook comes back unchanged without an error, its remote_id stays empty, and
     * findLogbooksToUpload selects it again on the next pass.
     */
    private static Logbook storeCreatedJournalId(Logbook logbook, ActionResult result) throws Exception {
        if (result.status == ActionResult.ResultStatus.ERROR) {
            throw new RuntimeException(result.message);
        }

        FormTemplate xml = (FormTemplate) result.get("xml");

        if (xml == null) {
            throw new RuntimeError(500, Strings.get("response_error"));
        }

        XMLHelper.XmlException error = XMLHelper.responseError(xml);

        if (error != null) {
            throw error;
        }

        xml = xml.child("id");

        if (xml != null) {
            String remoteIdString = xml.text;
            if (remoteIdString != null) {
                logbook.remote_id = remoteIdString;

                logbook.saveLZD();

                Log.d(TAG, "remote id: " + logbook.remote_id + " set for just uploaded logbook");
            }
        }

        return logbook;
    }

    /**
     * GET of every journal; parseJournals reads the response.
     */
    private static ObservableSource<ActionResult> requestJournals(Boolean reachable) {
        ActionResult actionResult = new ActionResult("create_journal");

        NetworkingService networkingService = ServiceLocator.getInstance().get(NetworkingService.class);

        return networkingService.performBackendRequestWith401ErrorHandling(
                "GET",
                "patient_api/v1/journals",
                "new_access_token",
                actionResult
        );
    }

    /**
     * Builds unsaved Logbook objects from the journal list. type is always "encrypted" and
     * metadata stays the server ciphertext; decryption happens in createLocalLogbook or
     * mergeRemoteMetadata.
     */
    private static List<Logbook> parseJournals(ActionResult result) throws Exception {
        if (result.status == ActionResult.ResultStatus.ERROR) {
            throw new RuntimeException(result.message);
        }

        FormTemplate xml = (FormTemplate) result.get("xml");

        if (xml == null) {
            throw new RuntimeError(500, Strings.get("response_error"));
        }

        XMLHelper.XmlException error = XMLHelper.responseError(xml);

        if (error != null) {
            throw error;
        }

        List<Logbook> logbooks = new ArrayList<Logbook>();

        for (FormTemplate logbookXml : xml.children("journal")) {
            Logbook logbook = new Logbook();

            // Attribute values are stored as read; remote_id is the key findLogbookChanges matches
            // on.
            logbook.remote_id = logbookXml.attribute("id");
            logbook.name = logbookXml.attribute("name");
            logbook.type = "encrypted";
            logbook.metadata = logbookXml.attribute("metadata");
            
            String lastmod = logbookXml.attribute("updated-at");
            Locale locale = DateHelper.locale_en_US_POSIX;
            TimeZone timezone = DateHelper.timezone_UTC;

            // Parsed with the en_US_POSIX locale and the UTC zone, so the result does not depend
            // on device settings; the ZZZ pattern reads the zone offset written in the text.
            logbook.lastMod = DateHelper.parse(lastmod, "yyyy-MM-dd HH:mm:ss ZZZ", locale, timezone);

            // last-updated, when present and parseable, replaces updated-at as lastMod; this is
            // the value compared in findLogbookChanges.
            String last_updated = logbookXml.attribute("last-updated");

            if (!last_updated.equals("")) {
                Date lastMod = DateHelper.parse(last_updated, "yyyy-MM-dd HH:mm:ss ZZZ", locale, timezone);

                if (lastMod != null) {
                    logbook.lastMod = lastMod;
                }
            }

            // kid-id becomes patient_id; createLocalLogbook carries the patient over through
            // getPatient and setPatient.
            logbook.patient_id = logbookXml.attribute("kid-id");

            logbooks.add(logbook);
        }

        return logbooks;
    }

    /**
     * Nothing is fetched until getLastReadyAccount emits, and each account it emits triggers one
     * fetch of this logbook's items.
     */
    private Observable<Logbook> loadLogbookEventsFromServerRX(Logbook logbook) {
        AccountSource accountSource = ServiceLocator.getInstance().get(AccountSource.class);

        return accountSource.getLastReadyAccount()
                .map(
                        account -> LogbookSource.this.pairWithAccount(logbook, account)
                )
                .flatMap(
                        logbookAndAccount -> LogbookSource.this.fetchEventsSinceLastSync(logbookAndAccount)
                );
    }

    private LogbookAndAccount pairWithAccount(Logbook l, Account a) {
        Log.d(TAG, "lbsy: doing loadLogbookEventsFromServerRX with " + l.remote_id + " :: " + l.name);
        return new LogbookAndAccount(l, a);
    }

    /**
     * Written in UTC as yyyyMMddHHmmss, the format fetchEventsSinceLastSync parses back.
     */
    private static void storeEventsSyncTime(LogbookAndAccount logbookAndAccount, Date now, SharedPreferences prefs, String key) {
        Log.d(TAG, "syncing " + logbookAndAccount.logbook.remote_id + " finished, setting date to preferences: " + now);
        prefs.edit().putString(key, DateHelper.format(now, "yyyyMMddHHmmss", DateHelper.locale_en_US_POSIX, DateHelper.timezone_UTC)).apply();
    }

    /**
     * The sync time is stored per remote_id, so each journal keeps its own window.
     */
    private ObservableSource<Logbook> fetchEventsSinceLastSync(LogbookAndAccount logbookAndAccount) {
        String key = "logbook_last_update_" + logbookAndAccount.logbook.remote_id;

        SharedPreferences prefs = PreferenceStore.getPreferences();

        // The literal default applies when this journal has never completed an event sync.
        String last_sync = prefs.getString(key, "19990909000000");

        // One day is subtracted as overlap: a sync stored at time T next asks for changes since T
        // minus 24 hours. Items fetched again with unchanged times change nothing in
        // applyRemoteItems.
        final Date lastSync = DateHelper.addDays(DateHelper.parse(last_sync, "yyyyMMddHHmmss", DateHelper.locale_en_US_POSIX, DateHelper.timezone_UTC), -1);

        Log.d(TAG, "lbsy: testing events for key: " + key + " since " + lastSync);

        // now is taken before the request and is the value storeEventsSyncTime
        // stores, so the stored time is never later than the start of this fetch.
        final Date now = new Date();

        // Sent in whole Unix seconds: a lastSync of 86,400,000 ms becomes last_updated=86400.
        HttpQueryBuilder queryParams = new HttpQueryBuilder()
                .param("last_updated", "" + (lastSync.getTime() / 1000));

        // doOnComplete stores the time only after the fetch and every push inside it finished
        // without error. A failed fetch leaves the old time, so the same window is asked for
        // again.
        return this.fetchEventsForLogbookRX(logbookAndAccount.logbook, queryParams, lastSync)
                .doOnComplete(() -> LogbookSource.storeEventsSyncTime(logbookAndAccount, now, prefs, key));
    }

    /**
     * The request is subscribed on io. applyRemoteItems writes server items locally and returns
     * the events to push, which concatMap sends one at a time. toList then emits this logbook
     * exactly once.
     */
    private Observable<Logbook> fetchEventsForLogbookRX(Logbook logbook, HttpQueryBuilder queryParams, Date lastSync) {
        Log.d(TAG, "performing server request");
        final ActionResult actionResult = new ActionResult("get_all_events_for_logbook_" + logbook.name);
        actionResult.put("request", queryParams);

        NetworkingService networkingService = ServiceLocator.getInstance().get(NetworkingService.class);
        return networkingService.performBackendRequestWith401ErrorHandling(
                "GET",
                "patient_api/v1/journals/" + logbook.remote_id,
                "new_access_token",
                actionResult)
            .subscribeOn(Schedulers.io())
            .flatMap(
                    value -> LogbookSource.this.applyRemoteItems(logbook, lastSync, value)
            )
            .concatMap(
                    changeEvent -> LogbookSource.this.pushChangedEvent(changeEvent)
            )
            .toList()
            .toObservable()
            .map(
                    result -> LogbookSource.logModifications(logbook, result)
            );
    }

    /**
     * For each server item it looks up the Event with that syncid. A deleted-at item removes it,
     * an unknown item is inserted, a later server date overwrites the local copy, and a later
     * local date queues a PUSH. It then queues PUSH for this logbook's events that have a syncid
     * and a lastmod at or after lastSync but were not listed by the server. An exception while
     * handling one item skips only that item.
     */
    private ObservableSource<LogbookItemEvent> applyRemoteItems(Logbook logbook, Date lastSync, ActionResult result) throws Exception {
        if (result.status == ActionResult.ResultStatus.ERROR) {
            throw new RuntimeException(result.message);
        }

        FormTemplate xml = (FormTemplate) result.get("xml");

        if (xml == null) {
            throw new RuntimeError(500, Strings.get("response_error"));
        }

        XMLHelper.XmlException error = XMLHelper.responseError(xml);

        if (error != null) {
            throw error;
        }

        List<LogbookItemEvent> pushEvents = new ArrayList<LogbookItemEvent>();

        List<Long> remoteIds = new ArrayList<Long>();

        AbstractDao eventDao = DBHolder.getInstance().getDefSession().getEventDao();

        for (FormTemplate itemXml : xml.child("items").children("item")) {
            String rIdString = itemXml.child("id").text;
            try {
                long rid = Long.parseLong(rIdString);

                remoteIds.add(rid);

                // limit(1).unique() returns null when no row matches, and a single row when
                // several share the syncid.
                Event event = (Event)eventDao.queryBuilder().where(EventDao.Properties.Syncid.eq(rid)).limit(1).unique();

                if (event == null) {
                    event = new Event();
                    // Placeholder lastmod for a new Event. Its syncid is still 0, so the insert
                    // branch below runs and replaces lastmod with the server date.
                    event.lastmod = DateHelper.parse("1990-09-09", "yyyy-MM-dd", DateHelper.locale_en_US_POSIX, DateHelper.timezone_UTC);
                }

                // Set for matched events too, so an item always belongs to the logbook whose
                // journal listed it.
                event.logbook_id = logbook.uid;

                String deleted_at = itemXml.attribute("deleted-at");

                // deleted-at wins over any date comparison, and the row is removed outright rather
                // than marked isLocalDeleted.
                if (deleted_at != null && !deleted_at.equals("")) {
                    eventDao.delete(event);

                    Log.d(TAG, "deleted locally");
                } else {
                    // check dates
                    String comment = itemXml.attribute("comment").replace("&#10;", "");

                    Base64Codec.DecryptResult decrypted = Base64Codec.decrypt(comment,
                            ServiceLocator.getInstance().get(KeystoreService.class).secureKey
                            );

                    String last_updated = itemXml.attribute("last-updated");
                    Locale locale = DateHelper.locale_en_US_POSIX;
                    TimeZone timezone = DateHelper.timezone_UTC;

                    Date lastmod = DateHelper.parse(last_updated, "yyyy-MM-dd HH:mm:ss ZZZ", locale, timezone);

                    // When last-updated is missing or unparseable, updated-at is used instead, the
                    // same preference as in parseJournals.
                    if (lastmod == null) {
                        last_updated = itemXml.attribute("updated-at");
                        lastmod = DateHelper.parse(last_updated, "yyyy-MM-dd HH:mm:ss ZZZ", locale, timezone);
                    }

                    // determine merge or add
                    if (event.syncid == 0) {
                        if (decrypted != null) {
                            event.restoreFromJSON(decrypted.getValue());
                        } else {
                            event.typ = "encrypted"; // that's our flag for "undecryptable" entries
                            event.comment = comment;
                        }

                        event.syncid = rid;
                        event.lastmod = lastmod;
                        Log.d(TAG, "inserting locally: " + event.syncid);
                        eventDao.insert(event);
                    } else {
                        // A positive diff is treated as the server being newer. If getDateDiff
                        // returns 30, the local copy is overwritten and saved; -30 queues a push
                        // of the local event; 0 leaves both sides alone.
                        long diff = DateHelper.getDateDiff(event.lastmod, lastmod, TimeUnit.SECONDS);
                        Log.d(TAG, "got date comparision: " + diff + " (" + last_updated + " vs. " + event.lastmod);
                        // remote newer: update local, local newer: push to server
                        if (diff != 0) {
                            if (diff > 0) {
                                if (decrypted != null) {
                                    event.restoreFromJSON(decrypted.getValue());
                                } else {
                                    event.typ = "encrypted"; // that's our flag for "undecryptable" entries
                                    event.comment = comment;
                                }
                                event.lastmod = lastmod;
                                eventDao.save(event);
                                Log.d(TAG, "update local");
                            } else {
                                pushEvents.add(new LogbookItemEvent(event, LogbookChangeType.PUSH));
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // items that cannot be processed are skipped
            }
        }

        // push local changes the server did not report

        QueryBuilder builder = eventDao.queryBuilder();

        // lastSync is already shifted back by a day. Events with syncid 0 are left to
        // createNewEventsRemotely. Events handled in the loop above are in remoteIds, so none is
        // queued twice.
        builder.where(
                        EventDao.Properties.Logbook_id.eq(logbook.uid),
                        EventDao.Properties.Syncid.notEq(0),
                        EventDao.Properties.Lastmod.ge(lastSync)
                );

        List<Event> newLocalEvents = builder
                .list();

        for (Event newLocalEvent : newLocalEvents) {
            if (!remoteIds.contains(newLocalEvent.syncid)) {
                pushEvents.add(new LogbookItemEvent(newLocalEvent, LogbookChangeType.PUSH));
            }
        }

        return Observable.fromIterable(pushEvents);
    }

    /**
     * Returning the event keeps concatMap going, so one failed update stops neither the other
     * pushes nor the storing of the sync time.
     */
    private static Event eventOnUpdateError(LogbookItemEvent logbookItemEvent, Throwable error) {
        Log.d(TAG, "error by logbook item remote update: " + error.getMessage());
        return logbookItemEvent.event;
    }

    /**
     * Only PUSH items are sent, the only type applyRemoteItems produces.
     */
    private ObservableSource<Event> pushChangedEvent(LogbookItemEvent logbookItemEvent) {

        if (logbookItemEvent.type == LogbookChangeType.PUSH) {
            return this.updateEventRemotelyRX(logbookItemEvent.event)
                .onErrorReturn(
                    error -> LogbookSource.eventOnUpdateError(logbookItemEvent, error)
                );
        }

        return Observable.empty();
    }

    private static Logbook logModifications(Logbook logbook, List<Event> result) {
        Log.d(TAG, "performed " + result.size() + " modifications");
        return logbook;
    }

    /**
     * Waits on the account subject for the first ready account, and take(1) ends the wait, so each
     * CREATE change makes exactly one local logbook. Until a ready account arrives, this
     * Observable does not complete, and the logbook pass does not finish either.
     */
    private Observable<Logbook> createLocalFromRemote(Logbook logbook) {
        AccountSource accountSource = ServiceLocator.getInstance().get(AccountSource.class);

        return accountSource.getSubject()
                .filter((account) -> LogbookSource.isReadyForCreate(account))
                .take(1)
                .map((account) -> LogbookSource.createLocalLogbook(logbook, account));
    }

    /**
     * Accepts only a ready account; createLocalLogbook passes it to restoreFromMetadata.
     */
    private static boolean isReadyForCreate(Account account) {
        return account.isReady;
    }

    /**
     * Builds a new logbook with a fresh uid from the server copy's remote_id, lastMod, metadata
     * and patient. Name and type start as "encrypted" and keep that value unless
     * restoreFromMetadata changes them after a successful decryption.
     */
    private static Logbook createLocalLogbook(Logbook logbook, Account account) {
        Logbook newLogbook = new Logbook();

        newLogbook.remote_id = logbook.remote_id;
        newLogbook.uid = Logbook.generateUniqueId();
        
        newLogbook.type = "encrypted";
        newLogbook.name = "encrypted";

        // Taking the server's lastMod makes the next findLogbookChanges see equal dates for this
        // logbook.
        newLogbook.lastMod = logbook.lastMod;
        newLogbook.metadata = logbook.metadata;
        newLogbook.setPatient(logbook.getPatient());

        byte[] key = ServiceLocator.getInstance().get(KeystoreService.class).secureKey;
        Base64Codec.DecryptResult decrypted = Base64Codec.decrypt(newLogbook.metadata, key);

        if (decrypted != null) {
            Log.d(TAG, "decrypt successfull");
            newLogbook.metadata = decrypted.getValue();
            newLogbook.restoreFromMetadata(account);
        } else {
            Log.d(TAG, "cannot decrypt, using metadata as is: " + newLogbook.metadata);
        }

        Log.d(TAG, "lastmod is: " + newLogbook.lastMod);
        Log.d(TAG, "saving newly created logbook: " + newLogbook.name + " Thread: " + Thread.currentThread().getName());
        // Saved before emitting, so findLogbooksToUpload's reload sees it with a remote_id and
        // does not upload it.
        newLogbook.saveLZD();

        return newLogbook;
    }

    /**
     * The flatMap defers the database query in createNewEventsRemotely until the previous step
     * emits, instead of running it while the chain is assembled.
     */
    private Observable<Logbook> pushNonSynchronizedLocalEventsToServerRX(Logbook logbook) {
        return Observable.just(logbook)
                .flatMap(
                        loadedLogbook -> LogbookSource.this.createNewEventsRemotely(loadedLogbook)
                );
    }

    /**
     * Selects this logbook's events with syncid 0 that are not marked deleted, so they have never
     * been created on the server. concatMap creates them one at a time, and a failure is swallowed
     * per event, so the logbook is still emitted. With no such events, toList emits an empty list
     * and the logbook still passes on.
     */
    private ObservableSource<Logbook> createNewEventsRemotely(Logbook loadedLogbook) {
        AbstractDao eventDao = DBHolder.getInstance().getDefSession().getEventDao();

        return Observable.fromIterable(
            eventDao
                .queryBuilder()
                .where(
                        EventDao.Properties.Logbook_id.eq(loadedLogbook.uid),
                        EventDao.Properties.Syncid.eq(0),
                        EventDao.Properties.IsLocalDeleted.eq(false)
                ).list()
            )
            .concatMap(
                    event -> LogbookSource.this.createEventOrPassOn(
                            (Event)event)
            )
            .toList()
            .toObservable()
            .map(
                    result -> LogbookSource.logEventsCreated(loadedLogbook, (List<Event>) result)
            );
    }

    /**
     * A failed create keeps the event with syncid 0, so the next pass selects it again.
     */
    private ObservableSource<Event> createEventOrPassOn(Event event) {

        return this.createEventRemotelyRX(event)
                .onErrorReturn(
                error -> LogbookSource.eventOnCreateError(event, error)
                );
    }

    private static Event eventOnCreateError(Event event, Throwable error) {
        Log.d(TAG, "error by create event remotely: " + error.getMessage());
        return event;
    }

    private static Logbook logEventsCreated(Logbook logbook, List<Event> items) {
        Log.d(TAG, "created " + items.size() + " on server");
        return logbook;
    }

    /**
     * As in pushNonSynchronizedLocalEventsToServerRX, the query runs only once the previous step
     * has emitted.
     */
    private Observable<Logbook> deleteDeletedEventsFromServerRX(Logbook loadedLogbook) {
        return Observable.just(loadedLogbook)
                .flatMap(
                        (ignored) -> LogbookSource.this.deleteEventsRemotely(loadedLogbook)
                );
    }

    /**
     * Selects events marked isLocalDeleted that have a syncid, so they still exist on the server.
     * flatMap sends the deletes concurrently. No error is caught here, so one failed delete fails
     * the events pass; the sync time stored earlier in the chain is not affected.
     */
    private ObservableSource<Logbook> deleteEventsRemotely(Logbook loadedLogbook) {
        AbstractDao eventDao = DBHolder.getInstance().getDefSession().getEventDao();

        return Observable.fromIterable(
                eventDao
                        .queryBuilder()
                        .where(
                                EventDao.Properties.Logbook_id.eq(loadedLogbook.uid),
                                EventDao.Properties.IsLocalDeleted.eq(true),
                                EventDao.Properties.Syncid.notEq(0L)
                        ).list()
                )
                .flatMap(
                        event -> LogbookSource.this.deleteEventRemotelyRX((Event)event)
                )
                .toList()
                .toObservable()
                .map(
                        result -> LogbookSource.logEventsDeleted(loadedLogbook, (List<Event>) result)
                );
    }

    private static Logbook logEventsDeleted(Logbook logbook, List<Event> items) {
        Log.d(TAG, "deleted " + items.size() + " remote events");
        return logbook;
    }

    /**
     * take(1) uses only the first reachability value. When it reports unreachable,
     * requireReachable throws and no request is made.
     */
    private Observable<Event> deleteEventRemotelyRX(Event event) {
        return
        ServiceLocator.getInstance().get(ConnectivityService.class).getReachability()
                .take(1)
                .map(info -> requireReachable(info))
                .flatMap(reachable -> LogbookSource.requestDeleteItem(event, reachable))
                .map(result -> LogbookSource.applyDeleteItemResult(event, result));
    }

    /**
     * Emits one list of parsed journals, or an error when offline, when the response is an error,
     * or when its XML is missing or reports an error.
     */
    private Observable<List<Logbook>> getRemoteLogbooksRX() {
        return
                ServiceLocator.getInstance().get(ConnectivityService.class).getReachability()
                        .take(1)
                        .map(LogbookSource::requireReachable)
                        .flatMap(LogbookSource::requestJournals)
                        .map(LogbookSource::parseJournals)
                ;
    }

    private Observable<Event> createEventRemotelyRX(Event event) {
        Log.d(TAG, "createEventRemotelyRX");
        return
        ServiceLocator.getInstance().get(ConnectivityService.class).getReachability()
                .take(1)
                .map(info -> LogbookSource.requireReachable(info))
                .flatMap(reachable -> LogbookSource.requestCreateItem(event, reachable))
                .map(result -> LogbookSource.storeCreatedItemId(event, result))
                .map(result -> LogbookSource.eventAfterCreate(event, result));
    }

    /**
     * Only reached for events that have a syncid, which becomes the item path of the PUT.
     */
    private Observable<Event> updateEventRemotelyRX(Event event) {
        Log.d(TAG, "updateEventRemotelyRX " + event.syncid);
        return
        ServiceLocator.getInstance().get(ConnectivityService.class).getReachability()
                .take(1)
                .map(info -> LogbookSource.requireReachable(info))
                .flatMap(reachable -> LogbookSource.requestUpdateItem(event, reachable))
                .map(result -> LogbookSource.checkUpdateItemResult(result))
                .map(result -> LogbookSource.eventAfterUpdate(event, result));
    }

    /**
     * Runs the LZD sync for each stored logbook in turn with sinceLastSync false, so only events
     * flagged isLZDSyncRequired are sent. The first failing logbook ends the chain, and
     * lzd_sync_required is removed only when every logbook finished.
     */
    public Observable<String> syncAllLZD() {
        return Observable.fromIterable(Logbook.loadLZDLogbooks())
            .concatMap(
                logbook -> LogbookSource.this.syncChangedLZDEvents(logbook)
            )
            .toList()
            .toObservable()
            .map(
                    events -> LogbookSource.clearLZDSyncRequired(events)
            );
    }

    private ObservableSource<Logbook> syncChangedLZDEvents(Logbook logbook) {
        return this.syncLZDLogbookRX(logbook, false);
    }

    private static String clearLZDSyncRequired(List<Logbook> logbooks) {
        PreferenceStore.getPreferences().edit().remove("lzd_sync_required").apply();
        return "ok";
    }

    /**
     * sinceLastSync true sends every event that overlaps a range. false sends only the overlapping
     * events flagged isLZDSyncRequired (see sendEventsInRanges). Any filter that rejects the
     * logbook makes the result empty.
     */
    private Observable<Logbook> syncLZDLogbookRX(Logbook logbook, boolean sinceLastSync) {
        return Observable.just(logbook)
                .filter(
                        loadedLogbook -> LogbookSource.hasLZDCredentials(loadedLogbook)
                )
                .flatMap(
                        loadedLogbook -> LogbookSource.this.confirmLogbookIfNeeded(loadedLogbook)
                )
                .filter(
                        loadedLogbook -> LogbookSource.isLogbookConfirmed(loadedLogbook)
                )
                .flatMap(
                        loadedLogbook -> LogbookSource.this.renewLogbookRanges(loadedLogbook)
                )
                .flatMap(
                        loadedLogbook -> LogbookSource.this.sendEventsInRanges(sinceLastSync, loadedLogbook)
                );
    }

    /**
     * Both the password and the token must be non-empty; if either is empty the logbook is dropped
     * without an error.
     */
    private static boolean hasLZDCredentials(Logbook logbook) {
        return !logbook.lzd_password.equals("") && !logbook.lzd_token.equals("");
    }

    /**
     * An unconfirmed logbook is confirmed first. confirmLZDLogbookRX emits the logbook even when
     * confirmation fails, so isLogbookConfirmed then drops it.
     */
    private ObservableSource<Logbook> confirmLogbookIfNeeded(Logbook logbook) {
        Log.d(TAG, "lzd: got lzd logbook: " + logbook.remote_id + " is confirmed? " + logbook.confirmed);

        if (!logbook.confirmed) {
            return this.confirmLZDLogbookRX(logbook);
        } else {
            return Observable.just(logbook);
        }
    }

    private static boolean isLogbookConfirmed(Logbook logbook) {
        return logbook.confirmed;
    }

    private ObservableSource<Logbook> renewLogbookRanges(Logbook logbook) {
        Log.d(TAG, "lzd: got confirmed lzd logbook, let's update ranges...");
        return renewLZDRangeRX(logbook);
    }
    /**
     * Reads range pairs by index from metadata.longterm range_from and range_to and queries the
     * overlapping events of each pair. Dates are read in the device's default time zone here.
     */
    private ObservableSource<Logbook> sendEventsInRanges(boolean sinceLastSync, Logbook logbook) throws JSONException {
        Log.d(TAG, "lzd: syncing " + logbook.remote_id);

        // metadata must be JSON. A parse failure, or a non-empty object without longterm or one of
        // its arrays, throws JSONException and fails this logbook's sync; an empty object sends
        // nothing.
        JSONObject json = new JSONObject(logbook.metadata);
        List<Event> events = new ArrayList<Event>();
        if (json.length() != 0) {
            JSONArray rangesFromArray = json.getJSONObject("longterm").getJSONArray("range_from");
            JSONArray rangesToArray = json.getJSONObject("longterm").getJSONArray("range_to");

            // Empty or mismatched arrays send nothing instead of pairing unrelated indices.
            if (rangesFromArray.length() == 0 || rangesToArray.length() == 0 || rangesFromArray.length() != rangesToArray.length()) {
                // not enough data
            } else {
                for (int i = 0; i < rangesFromArray.length(); i++) {
                    String fromString = rangesFromArray.getString(i);
                    String toString = rangesToArray.getString(i);
                    Log.d(TAG, "lzd: fetching Events from: "+ fromString +" to: "+toString);

                    Locale locale = DateHelper.locale_en_US_POSIX;

                    Date fromDate = DateHelper.parse(fromString,"dd.MM.yyyy", locale, TimeZone.getDefault());
                    // One day is added so the last day counts in full: a range ending 29.1. gets
                    // the exclusive bound 30.1. 00:00.
                    Date toDate = DateHelper.addDays(DateHelper.parse(toString, "dd.MM.yyyy", locale, TimeZone.getDefault()), 1);

                    AbstractDao eventDao = DBHolder.getInstance().getDefSession().getEventDao();

                    QueryBuilder qb = eventDao.queryBuilder();

                    if (sinceLastSync) {
                        // The three alternatives match a start inside [from, to), a finish inside
                        // (from, to], or an event spanning the whole range.
                        qb.where(EventDao.Properties.Logbook_id.eq(logbook.uid),
                                qb.or(
                                        qb.and(EventDao.Properties.Start.ge(fromDate), EventDao.Properties.Start.lt(toDate)),
                                        qb.and(EventDao.Properties.Finish.gt(fromDate), EventDao.Properties.Finish.le(toDate)),
                                        qb.and(EventDao.Properties.Start.le(fromDate), EventDao.Properties.Finish.ge(toDate))
                                )
                        );
                    } else {
                        Log.d(TAG, "lzd: only locally changed events!");
                        qb.where(EventDao.Properties.Logbook_id.eq(logbook.uid), EventDao.Properties.IsLZDSyncRequired.eq(true),
                                qb.or(
                                        qb.and(EventDao.Properties.Start.ge(fromDate), EventDao.Properties.Start.lt(toDate)),
                                        qb.and(EventDao.Properties.Finish.gt(fromDate), EventDao.Properties.Finish.le(toDate)),
                                        qb.and(EventDao.Properties.Start.le(fromDate), EventDao.Properties.Finish.ge(toDate))
                                )
                        );
                    }

                    // Within a range, events go newest start first, and uid breaks ties.
                    qb.orderDesc(EventDao.Properties.Start);
                    qb.orderAsc(EventDao.Properties.Uid);

                    events.addAll(qb.list());
                }
            }
        }

        Log.d(TAG, "lzd: got " + events.size() + " events to synchronize");

        // sendLogbookEvent calls the LZD server synchronously for each event and lets its
        // exceptions escape.
        return
                Observable.fromIterable(events)
                        .map((event) -> LogbookSource.this.sendLogbookEvent(logbook, event))
                        .toList()
                        .toObservable()
                        .map(
                                result -> LogbookSource.logEventsProcessed(logbook, result)
                        );
    }

    /**
     * Same dispatch as sendSingleEvent: a deleted event is removed at LZD, an event with no lzdid
     * is created, any other is updated. An exception ends the chain at that event, so later events
     * wait for the next run.
     */
    private Event sendLogbookEvent(Logbook logbook, Event event) {
        Log.d(TAG, "lzd: processing " + event.lzdid + " :: deleted? " + event.isLocalDeleted);
        if (event.isLocalDeleted) {
            this.deleteLZDEvent(event, logbook);
        } else {
            // Event does not exist on backend -> create it
            if (event.lzdid.equals("")) {
                this.createLZDEvent(event, logbook);
            }
            // Event already exists - update
            else {
                this.updateLZDEvent(event, logbook);
            }
        }
        return event;
    }

    private static Logbook logEventsProcessed(Logbook logbook, List<Event> result) {
        Log.d(TAG, "lzd: processed " + result.size() + " events in logbook " + logbook.remote_id);
        return logbook;
    }

    private static void logLZDLogbookSynced(Logbook logbook) {
        Log.d(TAG, "lzd: logbook " + logbook.remote_id + " sync'ed");
    }

    /**
     * Sets lzd_sync_required, which syncAllLZD removes after a complete run.
     */
    private static void lzdLogbookSyncFailed(Logbook logbook, Throwable t) {
        Log.e(TAG, "lzd: error by sync: " + logbook.remote_id + " : " + t.getMessage());
        PreferenceStore.getPreferences().edit().putBoolean("lzd_sync_required", true).apply();
    }

    /**
     * Requests a backend sync through scheduleSync, which is throttled as usual.
     */
    private void lzdLogbookSyncCompleted(Logbook logbook) {
        Log.d(TAG, "lzd: sync " + logbook.remote_id + " completed");
        this.scheduleSync();
    }

    /**
     * Runs on io and reports only through logs and the preference flag; the caller gets no result
     * back.
     */
    public void syncLZDLogbook(Logbook logbook, boolean sinceLastSync) {
        this.syncLZDLogbookRX(logbook, sinceLastSync)
                .subscribeOn(Schedulers.io())
                .subscribe(
                    result -> LogbookSource.logLZDLogbookSynced(result),
                    error -> LogbookSource.lzdLogbookSyncFailed(logbook, error),
                    () -> this.lzdLogbookSyncCompleted(logbook)
            );
    }

    /**
     * Single-event variant. It loads the event's logbook, continues only when isPaedexpert holds,
     * confirms and refreshes ranges as syncLZDLogbookRX does, and sends the event only when it
     * overlaps a range. Any rejecting filter completes the chain empty, which still calls
     * lzdEventSyncCompleted.
     */
    private Observable<Event> syncLZDEventRX(Event localEvent) {
        return Observable.just(localEvent)
                .flatMap(
                        event -> LogbookSource.loadEventLogbook(event)
                )
                .filter(
                        loadedLogbook -> loadedLogbook.isPaedexpert()
                )
                .flatMap(
                        loadedLogbook -> LogbookSource.this.confirmLogbookIfNeeded(loadedLogbook)
                )
                .filter(
                        loadedLogbook -> LogbookSource.isLogbookConfirmed(loadedLogbook)
                )
                .flatMap(
                        loadedLogbook -> LogbookSource.this.renewLogbookRanges(loadedLogbook)
                )
                .filter(
                        loadedLogbook -> LogbookSource.isEventInRanges(localEvent, loadedLogbook)
                )
                .map(
                        loadedLogbook -> LogbookSource.this.sendSingleEvent(localEvent, loadedLogbook)
                );
    }

    /**
     * A missing logbook gives an empty Observable instead of an error, so the chain completes
     * quietly.
     */
    private static ObservableSource<Logbook> loadEventLogbook(Event event) {
        Logbook logbook = Logbook.loadLZDLogbook(event.logbook_id);
        if (logbook != null) {
            return Observable.just(logbook);
        } else {
            return Observable.empty();
        }
    }

    /**
     * Decides whether the event overlaps any LZD range. It does when it starts inside [from, to),
     * finishes inside it, or starts before from and finishes after to. Both bounds are midnight in
     * the Berlin time zone, and one day is added to to so the last day counts in full, as in
     * sendEventsInRanges. The loop runs over
     * range_to; if range_from holds fewer entries, getString throws JSONException, as does
     * metadata without "longterm".
     */
    private static boolean isEventInRanges(Event event, Logbook logbook) throws JSONException {

        JSONObject json = new JSONObject(logbook.metadata);

        JSONArray rangesFromArray = json.getJSONObject("longterm").getJSONArray("range_from");
        JSONArray rangesToArray = json.getJSONObject("longterm").getJSONArray("range_to");

        for (int i = 0; i < rangesToArray.length(); i++) {
            String fromString = rangesFromArray.getString(i);
            String toString = rangesToArray.getString(i);

            Locale locale = DateHelper.locale_en_US_POSIX;
            TimeZone timezone = DateHelper.timezone_Berlin;

            Date fromDate = DateHelper.parse(fromString,"dd.MM.yyyy", locale, timezone);
            Date toDate = DateHelper.addDays(DateHelper.parse(toString,"dd.MM.yyyy", locale, timezone), 1);
            
            // Example: range 25.1.–29.1. gives to = 30.1. 00:00, so an event from 29.1. 08:00 to
            // 29.1. 09:00 passes the first test and is sent.
            long fromDateMS = fromDate.getTime();
            long toDateMS = toDate.getTime();
            long eventStartMS = event.start.getTime();
            long eventFinishMS = event.finish.getTime();

            // are event dates in range?
            // e.g. Range 25.1. - 29.1., event 28.1. - 1.2.
            // or   Range 25.1. - 29.1., event 24.1. - 28.1.
            // or   Range 25.1. - 29.1., event 25.1. - 29.1.

            if (fromDateMS <= eventStartMS && toDateMS > eventStartMS
             || fromDateMS <= eventFinishMS && toDateMS > eventFinishMS
             || fromDateMS > eventStartMS && toDateMS < eventFinishMS
             ) {
                // overlap found
                return true;
            }
        }

        return false;
    }

    /**
     * Runs inside map, so a RuntimeException from the LZD calls becomes the chain's error and
     * reaches lzdEventSyncFailed.
     */
    private Event sendSingleEvent(Event event, Logbook logbook) {
        Log.d(TAG, "lzd: processing " + event.lzdid + " :: deleted? " + event.isLocalDeleted);

        // Event was deleted locally - delete it on server
        if (event.isLocalDeleted) {
            this.deleteLZDEvent(event, logbook);
        } else {
            // Event created or updated locally
            // Event does not exist on backend -> create it
            if (event.lzdid.equals("")) {
                this.createLZDEvent(event, logbook);
            }
            // Event already exists - update
            else {
                this.updateLZDEvent(event, logbook);
            }
        }
        return event;
    }

    /**
     * POSTs the event, formatted by the component factory, together with the logbook's LZD
     * password to the token-specific entry URL. A uid in the answer becomes lzdid,
     * isLZDSyncRequired is cleared and the event saved, so the next run updates instead of
     * creating. Without a factory nothing is sent and the flag stays set.
     */
    private void createLZDEvent(Event event, Logbook logbook) {
        Log.d(TAG, "lzd: creating lzd event");
        String appVersion = Strings.get("lzd_app_version");
        String finalUrlString = Strings.get("lzd_server_api_url")+"api/v"+appVersion+"/praxis_app/"+logbook.lzd_token+"/ltd_entry.json";

        LogbookComponentFactory compFactory = logbook.getComponentFactory();
        if (compFactory == null) {
            return;
        }

        JSONObject entry = compFactory.formatAsJSON(event);
        JSONObject json = new JSONObject();
        try {
            json.put("password_datum", logbook.lzd_password);
            json.put("entry", entry);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d(TAG, "lzd: sending entry as " + String.valueOf(entry));

        String answer = NetworkManager.createRequest().method("post").url(finalUrlString).auth("lzd").useOurCertificate().rawBody(json.toString()).performSyncAsString();
        // A null answer counts as failure and throws, which ends the calling chain.
        if (answer == null) {
            throw new RuntimeException("no server answer by create lzd logbook");
        }

        Log.d(TAG, "lzd: got answer: " + answer);

        try {
            // An answer without "uid" throws JSONException, turned into a RuntimeException below;
            // the event keeps its flag and is retried on a later run.
            event.lzdid = new JSONObject(answer).getString("uid");
            event.isLZDSyncRequired = false;
            DBHolder.getInstance().getDefSession().getEventDao().save(event);
        } catch (JSONException e) {
            Log.d(TAG, "lzd: error by creating: " + e.getMessage());
            e.printStackTrace();
            throw new RuntimeException("cannot parse json by create lzd logbook");
        }
    }

    /**
     * Same as createLZDEvent but sent as PATCH, with entry.uid set to the current lzdid. The uid
     * in the answer replaces lzdid.
     */
    private void updateLZDEvent(Event event, Logbook logbook) {
        Log.d(TAG, "lzd: updating lzd event");
        String appVersion = Strings.get("lzd_app_version");
        String finalUrlString = Strings.get("lzd_server_api_url")+"api/v"+appVersion+"/praxis_app/"+logbook.lzd_token+"/ltd_entry.json";

        LogbookComponentFactory compFactory = logbook.getComponentFactory();
        if (compFactory == null) {
            return;
        }

        JSONObject entry = compFactory.formatAsJSON(event);
        JSONObject json = new JSONObject();
        try {
            // uid is added after formatting, so a factory's own uid field would be overwritten.
            entry.put("uid", event.lzdid);
            json.put("password_datum", logbook.lzd_password);
            json.put("entry", entry);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String answer = NetworkManager.createRequest().method("patch").url(finalUrlString).auth("lzd").useOurCertificate().rawBody(json.toString()).performSyncAsString();
        if (answer == null) {
            throw new RuntimeException("wrong server answer by update lzd logbook");
        }

        try {
            event.lzdid = new JSONObject(answer).getString("uid");
            event.isLZDSyncRequired = false;
            DBHolder.getInstance().getDefSession().getEventDao().save(event);
        } catch (JSONException e) {
            Log.d(TAG, "lzd: error by updating: " + e.getMessage());
            e.printStackTrace();
            throw new RuntimeException("cannot parse json by update lzd logbook");
        }
    }

    /**
     * Sends only the uid and the password. Success requires error_code 200 in the JSON answer; any
     * other value throws.
     */
    private void deleteLZDEvent(Event event, Logbook logbook) {
        Log.d(TAG, "lzd: deleting lzd event");
        String appVersion = Strings.get("lzd_app_version");
        String finalUrlString = Strings.get("lzd_server_api_url")+"api/v"+appVersion+"/praxis_app/"+logbook.lzd_token+"/ltd_entry.json";

        if (logbook.getComponentFactory() == null) {
            return;
        }

        JSONObject json = new JSONObject();
        JSONObject entry = new JSONObject();
        try {
            entry.put("uid", event.lzdid);
            json.put("password_datum", logbook.lzd_password);
            json.put("entry", entry);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d(TAG, "lzd: sending entry as " + entry.toString());

        String answer = NetworkManager.createRequest().method("delete").url(finalUrlString).auth("lzd").useOurCertificate().rawBody(json.toString()).performSyncAsString();
        if (answer == null) {
            throw new RuntimeException("no server answer by deleting lzd logbook");
        }

        Log.d(TAG, "lzd: got answer: " + answer);

        try {
            if (new JSONObject(answer).getInt("error_code") != 200) {
                throw new RuntimeException("wrong response by deleting lzd logbook");
            }

            // events never uploaded to the server can be removed, others keep their server link
            if (event.syncid == 0) {
                // Example: syncid 0 means the row never reached the backend and is deleted.
                // Otherwise lzdid is cleared and the row kept, so deleteEventsRemotely
                // (isLocalDeleted, syncid set) still deletes it on the backend, and
                // applyDeleteItemResult, seeing the empty lzdid, then removes the row.
                DBHolder.getInstance().getDefSession().getEventDao().delete(event);
            } else {
                event.lzdid = "";
                event.isLZDSyncRequired = false;
                DBHolder.getInstance().getDefSession().getEventDao().save(event);
            }
        } catch (JSONException e) {
            Log.d(TAG, "lzd: error by deleting: " + e.getMessage());
            e.printStackTrace();
            throw new RuntimeException("cannot parse response by deleting lzd logbook");
        }
    }

    private static void logLZDEventSynced(Event event) {
        Log.d(TAG, "lzd: event sync'ed");
    }

    /**
     * Sets lzd_sync_required, which only syncAllLZD removes.
     */
    private static void lzdEventSyncFailed(Throwable t) {
        Log.e(TAG, "lzd: error by sync'ing event: " + t.getMessage());
        PreferenceStore.getPreferences().edit().putBoolean("lzd_sync_required", true).apply();
    }

    private void lzdEventSyncCompleted() {
        Log.d(TAG, "lzd: sync completed, schedule server sync");
        this.scheduleSync();
    }

    /**
     * Runs on io; success, failure and completion are reported only through logs, the preference
     * flag and scheduleSync.
     */
    public void syncLZDEvent(Event event) {

        syncLZDEventRX(event)
                .subscribeOn(Schedulers.io())
                .subscribe(
                        result -> LogbookSource.logLZDEventSynced(result),
                        error -> LogbookSource.lzdEventSyncFailed(error),
                        () -> this.lzdEventSyncCompleted()
                );
    }

    /**
     * Reachability is checked first and throws when offline. Otherwise the logbook is always
     * emitted, with confirmed set only on success or on the server's already-confirmed technical
     * error.
     */
    private Observable<Logbook> confirmLZDLogbookRX(Logbook logbook) {
        Log.d(TAG, "lzd: doin' confirm");

        return
                Observable.just(logbook)
                        .flatMap(
                                loadedLogbook -> LogbookSource.awaitReachableToConfirm(loadedLogbook)
                        )
                        .flatMap(
                                loadedLogbook -> LogbookSource.requestLZDConfirmation(loadedLogbook)
                        )
                ;
    }

    private static ObservableSource<Logbook> awaitReachableToConfirm(Logbook logbook) {
        Log.d(TAG, "got account");

        return ServiceLocator.getInstance().get(ConnectivityService.class).getReachability()
                .take(1)
                .map(info -> LogbookSource.requireReachableToConfirm(logbook, info));
    }

    private static Logbook requireReachableToConfirm(Logbook logbook, ConnectivityService.ApiResponse info) {
        Log.d(TAG, "got reachability: " + info.isReachable());
        if (!info.isReachable()) {
            // We are not online!
            Log.e(TAG, "emitting error");
            throw new RuntimeException(Strings.get("error_no_internet_connection"));
        }
        return logbook;
    }

    private static ObservableSource<Logbook> requestLZDConfirmation(Logbook logbook) {
        String appVersion = Strings.get("lzd_app_version");
        String finalUrlString = Strings.get("lzd_server_api_url")+"api/v"+appVersion+"/praxis_app/"+logbook.lzd_token+"/confirm";
        JSONObject json = new JSONObject();
        try {
            json.put("password_datum", logbook.lzd_password);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A null answer leaves confirmed false and still emits the logbook, which
        // isLogbookConfirmed then drops.
        String answer = NetworkManager.createRequest().method("post").url(finalUrlString).auth("lzd").useOurCertificate().rawBody(json.toString()).performSyncAsString();
        if (answer != null) {
            Log.d(TAG, "lzd: got confirm response");
            JSONObject responseObject = null;
            try {
                responseObject = new JSONObject(answer);
                Boolean success = responseObject.getBoolean("success");
                if (success) {
                    logbook.confirmed = true;
                    logbook.saveLZD();
                    Log.d(TAG, "lzd: confirmed successfully");

                    Bundle bundle = new Bundle();
                    bundle.putString("message", "in worker");
                    FirebaseService firebaseService = ServiceLocator.getInstance().get(FirebaseService.class);
                    firebaseService.logEvent("LZD successfully confirmed", bundle);
                } else {
                    String errorString = "";
                    String techErrorString = "";
                    // Both reads share one try, so if technical_error is missing, an already read
                    // display_error is replaced by lzd_error_server as well.
                    try {
                        errorString = responseObject.getString("display_error");
                        techErrorString = responseObject.getString("technical_error");
                    } catch (JSONException e) {
                        // There has been an error, but we couldnt parse response
                        errorString = Strings.get("lzd_error_server");
                    }
                    Log.e(TAG, "lzd: errors by confirmation: "+errorString + " tech: " + techErrorString);
                    Bundle bundle = new Bundle();
                    bundle.putString("error", errorString);
                    FirebaseService firebaseService = ServiceLocator.getInstance().get(FirebaseService.class);
                    firebaseService.logEvent("error by confirming LZD", bundle);

                    // This exact technical_error text is taken as proof the entry is already
                    // confirmed, so the logbook is marked confirmed just as on success.
                    if (techErrorString.equals("Entry is already registered AND confirmed. You cannot register and confirmed entry.")) {
                        logbook.confirmed = true;
                        logbook.saveLZD();
                        Log.d(TAG, "lzd: confirmed after error");
                        Bundle bundle2 = new Bundle();
                        bundle2.putString("message", "in worker after failure");
                        FirebaseService firebaseService2 = ServiceLocator.getInstance().get(FirebaseService.class);
                        firebaseService2.logEvent("LZD successfully confirmed", bundle2);
                    }
                }

            } catch (JSONException e) {
                Bundle bundle = new Bundle();
                bundle.putString("error", e.getMessage());
                FirebaseService firebaseService = ServiceLocator.getInstance().get(FirebaseService.class);
                firebaseService.logEvent("error by confirming LZD in worker", bundle);
            }

        }
        return Observable.just(logbook);
    }

    /**
     * Both steps run synchronously inside map on the caller's thread: the range refresh may make a
     * blocking request, and the periodic work runs after it.
     */
    private Observable<Logbook> renewLZDRangeRX(Logbook l) {
        return Observable.just(l)
                .map(
                        LogbookSource::refreshLZDRanges
                )
                .map(
                        LogbookSource::runPeriodicLZDWork
                )
                ;
    }

    /**
     * Rate-limited per logbook uid: a refresh stored 30 minutes ago returns at once, one stored 61
     * minutes ago requests again. A null or access-denied answer returns without storing the time,
     * so the next call retries. Any other answer stores the time, even when its JSON could not be
     * parsed.
     */
    private static Logbook refreshLZDRanges(Logbook l) {
        String prefKey = "lzd_last_ranges_refresh_" + l.uid;
        SharedPreferences prefs = PreferenceStore.getPreferences();

        String lastUpdate = prefs.getString(prefKey, "");

        // refresh does need to happen only once an hour
        if (!lastUpdate.isEmpty()) {
            Date lastUpdateDate = DateHelper.parse(lastUpdate, "yyyyMMddHHmmss", DateHelper.locale_en_US_POSIX, DateHelper.timezone_UTC);

            Date oneHourAgo = DateHelper.addSeconds(new Date(), -3600);

            if (lastUpdateDate != null && lastUpdateDate.getTime() > oneHourAgo.getTime()) {
                // return without checking for updates
                return l;
            }

        }

        Log.d(TAG, "lzd: need to refresh ranges for logbook: " + l.uid);

        String appVersion = Strings.get("lzd_app_version");
        String finalUrlString = Strings.get("lzd_server_api_url")+"api/v"+appVersion+"/praxis_app/"+l.lzd_token+"/range";

        HttpQueryBuilder parameters = new HttpQueryBuilder();

        parameters.param("password_datum", l.lzd_password);

        String answer = NetworkManager.createRequest().method("get").parameters(parameters).url(finalUrlString).auth("lzd").useOurCertificate().doNotLoadFromCacheOnFailure().performSyncAsString();
        if (answer == null) {
            Log.e(TAG, "lzd: empty answer on check ranges");
            FirebaseService firebaseService = ServiceLocator.getInstance().get(FirebaseService.class);
            firebaseService.logEvent("error by ranges refresh LZD: response was null");
            return l;
        } else if (answer.contains("Access denied")){
            Log.d(TAG, "lzd: Http: Access was denied");
            FirebaseService firebaseService = ServiceLocator.getInstance().get(FirebaseService.class);
            firebaseService.logEvent("Http: Access was denied");
            return l;
        } else {
            // Parse retrieved JSON
            try {
                JSONObject responseObject = new JSONObject(answer);

                JSONArray rangeToNetArray = responseObject.getJSONArray("range_to");
                JSONArray rangeFromNetArray = responseObject.getJSONArray("range_from");

                // Compared as concatenated JSON text, so the same dates in a different order or
                // format count as a change.
                String networkRangeString = rangeToNetArray.toString() + rangeFromNetArray.toString();

                JSONObject metadataJSON = new JSONObject(l.metadata);

                JSONObject longterm = metadataJSON.getJSONObject("longterm");

                JSONArray rangeTo = longterm.getJSONArray("range_to");
                JSONArray rangeFrom = longterm.getJSONArray("range_from");

                String localRangeString = rangeTo.toString() + rangeFrom.toString();

                // Check, if ranges are equal (We do not need to update, if they are)
                if (networkRangeString.equals(localRangeString)) {
                    Log.d(TAG, "lzd: ranges are equal, skipping");
                } else {
                    Log.d(TAG, "lzd: ranges are NOT equal, assigning new value");

                    longterm.put("range_to", rangeToNetArray);
                    longterm.put("range_from", rangeFromNetArray);

                    // Only the two arrays are replaced, and the rest of the metadata is written
                    // back as parsed. Saving makes the new ranges visible to sendEventsInRanges
                    // and isEventInRanges.
                    l.metadata = metadataJSON.toString();

                    l.saveLZD();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        prefs.edit().putString(prefKey, DateHelper.format(new Date(), "yyyyMMddHHmmss", DateHelper.locale_en_US_POSIX, DateHelper.timezone_UTC)).apply();

        return l;
    }

    /**
     * Delegates to the logbook's component factory when there is one; the logbook is passed on
     * either way.
     */
    private static Logbook runPeriodicLZDWork(Logbook l) {
        LogbookComponentFactory compFactory = l.getComponentFactory();
        if (compFactory != null) {
            compFactory.doPeriodicLZDWork(l);
        }
        return l;
    }

    /**
     * Deletes the LZD logbook file and the events via Event.clean; the sync preference keys are
     * left as they are.
     */
    public void clean() {
        LocalStorage.delete(LZD_FILENAME);
        Event.clean();
    }

    /**
     * Deletes the journal on the server only. The local copy is removed later, when the next
     * logbook pass no longer finds the remote_id and emits DELETE.
     */
    public Observable<Logbook> deleteLogbookRX(Logbook logbook) {
        return
                ServiceLocator.getInstance().get(ConnectivityService.class).getReachability()
                        .take(1)
                        .map(LogbookSource::requireReachable)
                        .flatMap(reachable -> LogbookSource.requestDeleteJournal(logbook, reachable))
                        .map(result -> LogbookSource.checkDeleteJournalResult(logbook, result));
    }

    /**
     * Removes the logbook from local storage only; findLogbookChanges asks for this once the
     * server no longer lists it.
     */
    public Observable<Logbook> deleteLocal(Logbook logbook) {
        Log.d(TAG, "deleting logbook locally: " + logbook.name);

        logbook.deleteLZD();

        return Observable.just(logbook);
    }

    /**
     * Like createLocalFromRemote, it waits for the first ready account and merges once; without
     * one the logbook pass does not finish.
     */
    private Observable<Logbook> mergeLocalWithRemote(Logbook localLogbook, Logbook remoteLogbook) {
        Log.d(TAG, "merging logbook locally: " + localLogbook.name);

        AccountSource accountSource = ServiceLocator.getInstance().get(AccountSource.class);

        return accountSource.getSubject()
                .filter((account) -> LogbookSource.isReadyForMerge(account))
                .take(1)
                .map((account) -> LogbookSource.mergeRemoteMetadata(remoteLogbook, localLogbook, account));
    }

    /**
     * PUT of the local name, metadata and lastMod. The response is only checked, and the local
     * logbook is emitted unchanged.
     */
    private Observable<Logbook> pushLocalToRemote(Logbook localLogbook) {
        return ServiceLocator.getInstance().get(ConnectivityService.class).getReachability()
                .take(1)
                .map((reachability) -> LogbookSource.requireReachable(reachability))
                .flatMap((b) -> LogbookSource.requestUpdateJournal(localLogbook, b))
                .map((actionResult) -> LogbookSource.checkUpdateJournalResult(actionResult))
                .map((bla) -> LogbookSource.logbookAfterPush(localLogbook, bla));
    }

    /**
     * POST, then storeCreatedJournalId stores the returned id as remote_id; the caller
     * uploadLogbook catches errors from this chain.
     */
    private Observable<Logbook> createLogbookRX(Logbook logbook) {
        return ServiceLocator.getInstance().get(ConnectivityService.class).getReachability()
                .take(1)
                .map((reachability) -> LogbookSource.requireReachable(reachability))
                .flatMap((b) -> LogbookSource.requestCreateJournal(logbook, b))
                .map((actionResult) -> LogbookSource.storeCreatedJournalId(logbook, actionResult));
    }

    public PublishSubject<Type> getSubject() {
        return this.internalSubject;
    }

}
