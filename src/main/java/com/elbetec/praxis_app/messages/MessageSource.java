/*
 * Keeps the app's notification messages in a local greenDAO table in step with the backend, and
 * announces saved batches to subscribers through a PublishSubject. A remote reload waits for a
 * ready account and one reachability reading. It then pushes locally deleted messages to the
 * server, fetches the notification list, and parses and saves it in batches. Last, it compares the
 * server's stated total with the local count of non-deleted rows, and on a partial fetch that
 * disagrees it wipes the table and reloads everything once. The other operations each send a PUT
 * for one message: delete, mark read, mark received and confirm. All but mark received then update
 * that row locally. forceReloadRemotely keeps the subscription of the running reload, so each new
 * call cancels the previous one.
 */
package com.elbetec.praxis_app.messages;

import io.reactivex.rxjava3.subjects.PublishSubject;

import common.ActionResult;
import common.ActionResult.ResultStatus;
import common.ServiceLocator;
import common.Strings;

import io.reactivex.rxjava3.schedulers.Schedulers;

import android.util.Log;

import network.ConnectivityService;
import network.ConnectivityService.ApiResponse;
import network.ParamsBuilder;

import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.database.MessageDao;
import com.elbetec.praxis_app.core.services.NetworkingService;
import com.elbetec.praxis_app.messages.model.Message;
import com.elbetec.praxis_app.utils.DateHelper;
import com.elbetec.praxis_app.utils.FirebaseService;
import com.elbetec.praxis_app.utils.XMLHelper;

import xml.FormTemplate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.greendao.database.Database;

import io.reactivex.rxjava3.core.Observable;

import io.reactivex.rxjava3.disposables.Disposable;

public class MessageSource {
    /**
     * Receives a MessageEvent from the parser for every saved batch that holds new rows, plus one
     * closing event per successful parse. Being a PublishSubject, it does not replay, so a
     * subscriber that joins after a reload has started misses the events already sent.
     */
    private PublishSubject<MessageEvent> subject;
    private static final String TAG = "msg:";
    /**
     * Subscription of the reload last started by forceReloadRemotely. It stays null until the
     * first call, and the next call uses it to cancel a reload that is still running.
     */
    private Disposable reloadDisposable;

    /**
     * Payload pushed on subject. The type is "new" when the list holds rows that had no uid before
     * saving, and "updated" for the closing event of a parse that found no new rows in its last
     * batch.
     */
    public static class MessageEvent
    {
        public List<Message> messages;
        public String type;

        public MessageEvent(List<Message> messages, String type)
        {
            this.messages = messages;
            this.type = type;
        }
    }

    public MessageSource()
    {
        subject = PublishSubject.create();
    }

    /**
     * Removes every row of the message table, including rows only flagged isDeleted that are still
     * waiting to be deleted on the server. Any exception is swallowed, so the caller gets no sign
     * that the delete failed.
     */
    public void clean() {
        Log.d(TAG, "deleting all messages from database");

        try {
            DBHolder.getInstance().getDefSession().getMessageDao().queryBuilder().buildDelete().executeDeleteWithoutDetachingEntities();
        } catch (Exception ignored) {

        }
    }

    public PublishSubject<MessageEvent> getSubject() {
        return subject;
    }

    /**
     * Returns the rows not flagged deleted, newest date first, with ties on equal dates ordered by
     * message_id descending. On any query failure it returns an empty list, so an error looks the
     * same as an empty inbox.
     */
    public List<Message> loadAll() {
        List<Message> messages;
        try {
            messages = DBHolder.getInstance().getDefSession().getMessageDao().queryBuilder()
                    .where(MessageDao.Properties.IsDeleted.eq(false))
                    .orderDesc(MessageDao.Properties.Date, MessageDao.Properties.Message_id).list();
        }
        catch (Exception e) {
            messages = new ArrayList<>();
        }

        return messages;
    }

    /**
     * The flag is sent as the "all" request parameter. A partial reload (all=false) whose server
     * total differs from the local count wipes the table and calls itself with true. The refetch
     * branch requires !all, so at most one nested reload happens. The chain emits "ook" when no
     * refetch is needed, or the nested reload's result, and it completes empty when offline or
     * when the account step fails.
     */
    public Observable<?> reloadRemotelyRX(boolean all) {
        ServiceLocator mainService = ServiceLocator.getInstance();
        AccountSource accountSource = mainService.get(AccountSource.class);
        ConnectivityService connectivityService = mainService.get(ConnectivityService.class);

        Log.d(TAG, "rx: performing reload messages... all? " + all);

        // withLatestFrom pairs each account emission with the latest reachability value. Account
        // emissions that arrive before reachability has emitted are dropped. take(1) keeps only
        // the first reachability reading for the whole reload.
        return accountSource.getLastReadyAccount()
                .withLatestFrom(connectivityService.reachability().take(1L),
                        (account, reachResponse) -> { // join account and reachability
                            ActionResult entity =  new ActionResult("", ResultStatus.SUCCESS)
                                    .put("account", account);

                            ApiResponse reach = (ApiResponse) reachResponse;

                            // When offline the entity becomes an ERROR with the localized
                            // no-connection text. The next step turns this into an empty
                            // completion rather than an onError.
                            if (!reach.isConnected()) {
                                entity.status = ResultStatus.ERROR;
                                entity.message = Strings.get("error_no_internet_connection");
                            }

                            return entity;
                        })
                .flatMap(result -> { // synchronize locally deleted messages
                    ActionResult ar = (ActionResult) result;

                    // Pending local deletions are sent before the fetch. The sync's own string
                    // result is only logged, and the account entity is passed on in its place.
                    if (ar.status == ResultStatus.SUCCESS) {
                        Log.d(TAG, "rx: got account by reload messages, networking works too");
                        return syncDeletedMessagesRX("unknown")
                                .map(params -> {
                                    Log.d(TAG, "sync deleted finished, result: " + params);
                                    return ar;
                                });
                    }

                    // Completing empty here skips the fetch, the parse and the comparison. No
                    // MessageEvent is sent and subscribers only see completion.
                    return Observable.empty();
                })
                .flatMap(accountEntity -> { // fetch remote notifications
                    ActionResult entity = (ActionResult) accountEntity;
                    String userId = entity.<Account>get("account").userId;
                    // The entity now carries both the account and the built request parameters
                    // into the networking call for the notification list.
                    ParamsBuilder builder = new ParamsBuilder().add("all", all ? "true" : "false");
                    entity.put("request", builder.build());

                    Log.d(TAG, "rx: starting fetch messages network request");
                    NetworkingService networkingService = mainService.get(NetworkingService.class);
                    return networkingService.performBackendRequestWith401ErrorHandling("GET", "patient_api/v1/notifications",
                            "new_access_token", entity);
                })
                .flatMap(result -> { // parse result messages
                    ActionResult entity = (ActionResult) result;
                    // A successful response carries the parsed FormTemplate under "xml". The
                    // parser maps it to the server's total, or throws, which turns the whole
                    // reload into an error.
                    if (entity.status == ResultStatus.SUCCESS) {
                        return parseResponsePullparserRX(entity.get("xml"));
                    }

                    // -1 marks a failed fetch for the next step, which maps it to false so that no
                    // refetch is done.
                    return Observable.just(-1);
                })
                .map(result -> { // compare server quantity with local one, false on failed fetch
                    Integer q = (Integer) result;

                    // A negative value can only come from the sentinel above, because a parsed
                    // total is 0 or whatever non-negative number the server sent.
                    if (q < 0) {
                        return false;
                    }

                    Log.d(TAG, "rx: got server quantity: " + q);

                    // Only non-deleted rows are counted. For example, a server total of 12 against
                    // 12 local rows gives false, while 12 against 10 gives true and triggers the
                    // refetch below.
                    long localCount = DBHolder.getInstance().getDefSession().getMessageDao().queryBuilder()
                            .where(MessageDao.Properties.IsDeleted.eq(false))
                            .count();

                    Log.d(TAG, "rx: local quantity: " + localCount);

                    return (q != localCount);
                })
                .flatMap(result -> { // refetch all if quantities differ
                    Boolean refetch = (Boolean) result;
                    // On a refetch the delete has no where clause, so it also removes rows still
                    // flagged isDeleted whose server delete failed in the sync step. The reload
                    // then continues as a full fetch.
                    if (!all && refetch) {
                        DBHolder.getInstance().getDefSession().getMessageDao()
                                .queryBuilder()
                                .buildDelete()
                                .executeDeleteWithoutDetachingEntities();

                        return reloadRemotelyRX(true);
                    }

                    // This fixed string is the result when no refetch happens, either because the
                    // counts match, the fetch failed, or the reload was already a full one.
                    return Observable.just("ook");
                });
    }

    /**
     * Emits previousState unchanged when no row is flagged deleted, and otherwise "all_deleted"
     * once every delete attempt has finished. Account lookup and the work that follows run on the
     * io scheduler.
     */
    private Observable syncDeletedMessagesRX(String previousState) {
        Log.d(TAG, "rx: syncing deleted locally messages. previous state: " + previousState);
        return ServiceLocator.getInstance().get(AccountSource.class).getLastReadyAccount()
                .subscribeOn(Schedulers.io())
                .flatMap(readyAccount -> {
                    Account account = (Account) readyAccount;

                    List<Message> messages = DBHolder.getInstance().getDefSession()
                            .getMessageDao()
                            .queryBuilder()
                            .where(MessageDao.Properties.IsDeleted.eq(true))
                            .list();


                    if (messages.size() == 0) {
                        Log.d(TAG, "nothing to delete");
                        return Observable.just(previousState);
                    }
                    else {
                        // flatMap runs the deletes concurrently, and count() waits until all of
                        // them complete. deleteMessageRX turns its errors into "ok #2", so the
                        // count includes failed attempts, and those rows stay flagged for the next
                        // sync.
                        return Observable.fromIterable(messages)
                                .flatMap(msg -> {
                                    Log.d(TAG, "rx: deleting single message from server: " + msg.message_id + ":" + msg.patient_id);
                                    return deleteMessageRX(msg);
                                })
                                .count()
                                .toObservable()
                                .map(count -> {
                                    Log.d(TAG, "rx: deleted " + count + " elements");
                                    return "all_deleted";
                                });
                    }
                });
    }

    /**
     * Maps the template to the server's "total", saving notifications and emitting MessageEvents
     * as side effects on the way. A null template or a response error is logged as an event and
     * thrown, so the caller's chain fails instead of receiving a count.
     */
    private Observable parseResponsePullparserRX(FormTemplate template) {
        return Observable.just(template)
                .map(t -> {
                    FormTemplate xml = (FormTemplate)t;
                    Throwable error = null;
                    int total = 0;
                    // Keys of the form message_id:patient_id already handled in this response,
                    // used to skip repeated notifications. A notification without a kid id gives a
                    // key such as "42:null", because string concatenation renders a null
                    // patient_id as "null".
                    HashSet<String> doubles = new HashSet<>();
                    List<Message> messages = new ArrayList<>();
                    MessageDao messageDao = DBHolder.getInstance().getDefSession().getMessageDao();

                    if (xml != null) {
                        error = XMLHelper.responseError(xml);

                        if (error == null) {
                            String totalText = xml.value("total");
                            try {
                                // Integer.parseInt also throws NumberFormatException on null, so a
                                // missing or non-numeric total leaves total at 0. The caller then
                                // compares that 0 with the local count.
                                total = Integer.parseInt(totalText);
                            } catch (NumberFormatException nfe) {

                            }

                            List<FormTemplate> nodeMessages = xml.children("notification");
                            for (FormTemplate node : nodeMessages) {
                                Message m = new Message();

                                try {
                                    // A notification without an id node or with a non-numeric id
                                    // is skipped entirely. It is neither saved nor added to the
                                    // duplicate set.
                                    FormTemplate messageNode = node.child("id");

                                    if (messageNode == null) {
                                        Log.e(TAG, "message skipped as it has no id Node");
                                        continue;
                                    }

                                    m.message_id = Long.parseLong(messageNode.text);
                                } catch (NumberFormatException nfe) {
                                    Log.e(TAG, "message skipped as cannot parse id");
                                    continue;
                                }

                                FormTemplate kidNode = node.child("kid");
                                if (kidNode != null) {
                                    FormTemplate kidIdNode = kidNode.child("kid_id");
                                    if (kidIdNode != null) {
                                        m.patient_id = kidIdNode.text;
                                    }
                                }

                                String dupMessage = m.message_id + ":" + m.patient_id;
                                if (!doubles.contains(dupMessage)) {
                                    doubles.add(dupMessage);
                                    // check if already exist
                                    Message possibleExisting = messageDao.queryBuilder().where(
                                            MessageDao.Properties.Message_id.eq(m.message_id),
                                            m.patient_id != null ? MessageDao.Properties.Patient_id.eq(m.patient_id) : MessageDao.Properties.Patient_id.isNull()
                                    ).limit(1).unique();

                                    if (possibleExisting != null) {
                                        m = possibleExisting;
                                    }

                                    FormTemplate subNode = node.child("name");
                                    if (subNode != null) {
                                        m.name = subNode.text;
                                    }

                                    subNode = node.child("employee");
                                    if (subNode != null) {
                                        m.doctor_id = subNode.text;
                                    } else {
                                        // Without an employee node, the doctor id falls back to
                                        // the doctor of the last known account.
                                        m.doctor_id = ServiceLocator.getInstance().get(AccountSource.class).lastKnownAccount.doctor.userID;
                                    }

                                    subNode = node.child("content");
                                    if (subNode != null) {
                                        // Strips the literal character reference text "&#13;",
                                        // which is XML's carriage return, from the content.
                                        m.content = subNode.text.replace("&#13;", "");
                                    }

                                    subNode = node.child("notification_type");
                                    if (subNode != null) {
                                        m.type = subNode.text;
                                    }

                                    subNode = node.child("read");
                                    if (subNode != null) {
                                        // Only "1" or "true" count as read, and any other text
                                        // sets false. When the node is absent, the value is left
                                        // as it was, which for an existing row is the stored flag.
                                        m.isRead = subNode.text.equals("1") || subNode.text.equals("true");
                                    }

                                    subNode = node.child("confirmable");
                                    // confirmed and confirm_text are read only for confirmable
                                    // notifications. A notification that is not confirmable never
                                    // resets isConfirmable, so an existing row keeps its earlier
                                    // value.
                                    if (subNode != null && (subNode.text.equals("1") || subNode.text.equals("true"))) {
                                        m.isConfirmable = true;

                                        subNode = node.child("confirmed");
                                        if (subNode != null) {
                                            m.isConfirmed = subNode.text.equals("1") || subNode.text.equals("true");
                                        }

                                        subNode = node.child("confirm_text");
                                        if (subNode != null) {
                                            m.confirmText = subNode.text;
                                        }
                                    }

                                    subNode = node.child("attachments");
                                    if (subNode != null) {
                                        // The whole attachments node is stored as its toString()
                                        // text rather than parsed into fields.
                                        m.rawAttachments = subNode.toString();
                                    }

                                    subNode = node.child("sent_at");
                                    if (subNode != null) {
                                        // sent_at is parsed with the fixed pattern dd.MM.yyyy
                                        // HH:mm, using the DateHelper POSIX locale and Berlin
                                        // timezone constants.
                                        m.date = DateHelper.parse(subNode.text, "dd.MM.yyyy HH:mm",
                                                DateHelper.locale_en_US_POSIX,
                                                DateHelper.timezone_Berlin);
                                    }

                                    // optional and non required properties
                                    if (kidNode != null) {
                                        FormTemplate kidLastNameNode = kidNode.child("kid_last_name");
                                        FormTemplate kidFirstNameNode = kidNode.child("kid_first_name");

                                        if (kidFirstNameNode != null && kidLastNameNode != null) {
                                            // The patient name is set only when both parts exist.
                                            // trim drops the joining space when one part is empty:
                                            // "X" + " " + "" becomes "X".
                                            m.patientName = (kidFirstNameNode.text + " " + kidLastNameNode.text).trim();
                                        }
                                    }

                                    FormTemplate appointmentNode = node.child("appointment");
                                    if (appointmentNode != null) {

                                        // One try covers both children. A non-numeric appointment
                                        // id is ignored, but a start value already copied is kept.
                                        try {
                                            FormTemplate dateNode = appointmentNode.child("start");

                                            if (dateNode != null) {
                                                m.appointment_date = dateNode.text;
                                            }

                                            dateNode = appointmentNode.child("id");

                                            if (dateNode != null) {
                                                m.appointment_id = Long.parseLong(dateNode.text);
                                            }
                                        }
                                        catch (NumberFormatException ignored) {

                                        }
                                    }

                                    messages.add(m);

                                    // When the batch passes 100, it is flushed at 101 messages,
                                    // then at 202, and so on. For 250 notifications, two flushes
                                    // save 202 rows and the loop's remaining 48 are saved after
                                    // it. Rows whose uid is null or 0 before saving count as new,
                                    // and the list is replaced so each batch is saved once.
                                    if (messages.size() > 100) {
                                        List<Message> newMessages = new ArrayList<>();
                                        Database db = messageDao.getDatabase();
                                        db.beginTransaction();
                                        try {
                                            for (Message m1 : messages) {
                                                if (m1.uid == null || m1.uid == 0) {
                                                    newMessages.add(m1);
                                                }
                                                messageDao.save(m1);
                                            }
                                        }
                                        catch (Exception e) {
                                            Log.e(TAG, "cannot insert or update message: " + e.getMessage());
                                        }
                                        finally {
                                            // In finally, a save that throws ends the loop early,
                                            // but the rows saved before it in this transaction are
                                            // still committed.
                                            db.setTransactionSuccessful();
                                            db.endTransaction();
                                        }

                                        Log.d(TAG, "processed: " + messages.size() + " messages, new: " + newMessages.size());
                                        messages = new ArrayList<>();

                                        if (newMessages.size() > 0) {
                                            // This event is sent only for batches with new rows. A
                                            // flushed batch that only updated existing rows sends
                                            // no event.
                                            subject.onNext(new MessageEvent(newMessages, "new"));
                                        }
                                    }
                                }
                            }

                            // newMessages is collected before save(), because save gives a row its
                            // uid. Once saved, every row would look existing.
                            List<Message> newMessages = new ArrayList<>();
                            if (messages.size() > 0) {
                                Database db = messageDao.getDatabase();
                                db.beginTransaction();
                                try {
                                    for (Message m1 : messages) {
                                        if (m1.uid == null) {
                                            newMessages.add(m1);
                                        }
                                        messageDao.save(m1);
                                    }
                                }
                                catch (Exception e) {
                                    Log.e(TAG, "cannot insert or update message #2: " + e.getMessage());
                                }
                                finally {
                                    db.setTransactionSuccessful();
                                    db.endTransaction();
                                }
                            }

                            // check last portion, need to provide count of new ones
                            if (newMessages.size() > 0) {
                                subject.onNext(new MessageEvent(newMessages, "new"));
                            }
                            else {
                                subject.onNext(new MessageEvent(newMessages, "updated"));
                            }

                            // messages here holds only the final batch, not every notification
                            // processed.
                            Log.d(TAG, "finally processed: " + messages.size() + " messages, new: " + newMessages.size());
                        }
                    } else {
                        error = new RuntimeException("cannot_parse_messages_xml");
                    }

                    // Both failure paths report the error text, or "empty" when it has none, as an
                    // error_by_parse_messages event. The error is then thrown out of map, so the
                    // observable errors.
                    if (error != null) {
                        String s = error.getMessage();
                        if (s == null) {
                            s = "empty";
                        }
                        ServiceLocator mainService = ServiceLocator.getInstance();
                        FirebaseService firebaseService = mainService.get(FirebaseService.class);
                        firebaseService.logEvent("error_by_parse_messages", "message", s);
                        throw error;
                    }

                    // This is the total the server states, not the number saved. Skipped and
                    // duplicate notifications therefore still count toward it in the caller's
                    // comparison.
                    return total;
                });
    }

    /**
     * Waits for the first ready account on the account subject, checks reachability once and sends
     * PUT property=cancel, adding kid_id when present. A successful response removes the row.
     * Every failure instead flags the row isDeleted and emits "ok #2", including no connection, an
     * ERROR status or any exception. The returned observable therefore never errors, and
     * syncDeletedMessagesRX retries flagged rows on the next reload.
     */
    public Observable<?> deleteMessageRX(Message message) {
        ServiceLocator mainService = ServiceLocator.getInstance();
        AccountSource accountSource = mainService.get(AccountSource.class);
        return accountSource.getSubject()
            .filter(a -> {
                Account account = ((Account)a);

                return account.isReady;
            })
            .take(1L)
            .map(a -> {
                Account account = (Account) a;
                ParamsBuilder builder = new ParamsBuilder().add("property", "cancel");

                if (message.patient_id != null && !message.patient_id.isEmpty()) {
                    builder.add("kid_id", message.patient_id);
                }

                return builder;
            })
            .flatMap(p -> {
                ParamsBuilder paramsBuilder = (ParamsBuilder)p;
                Log.d(TAG, "rx: got account by delete message");
                ConnectivityService connectivityService = mainService.get(ConnectivityService.class);

                return connectivityService.reachability().take(1L).map(r -> {
                    ConnectivityService.ApiResponse res = (ConnectivityService.ApiResponse) r;
                    Log.d(TAG, "got reachability: " + res.isConnected());
                    if (!res.isConnected()) {
                        Log.e(TAG,"no internet by delete message, emitting error");
                        // Throwing inside map turns an offline state into an error, which
                        // onErrorReturn below catches so the row is flagged for a later retry.
                        throw new RuntimeException(Strings.get("error_no_internet_connection"));
                    }
                    return paramsBuilder;
                });
            })
            .flatMap(paramsBuilder -> {
                ParamsBuilder pb = (ParamsBuilder)paramsBuilder;
                Log.d(TAG, "rx: starting delete message network request");
                ActionResult aResult = new ActionResult("delete_notification");
                aResult.put("request", pb.build());

                NetworkingService networkingService = mainService.get(NetworkingService.class);
                return networkingService.performBackendRequestWith401ErrorHandling("PUT", "patient_api/v1/notifications/" + message.message_id,
                        "new_access_token", aResult);
            })
            .map(a -> {
                ActionResult ap = (ActionResult)a;

                // The generic get result is unboxed into an int. A missing code therefore throws
                // NullPointerException, which ends up in the flag-as-deleted path.
                int code = ap.get("code");
                // A 2xx code forces SUCCESS. Only an ERROR status throws, so any other status,
                // whatever the code, also reaches the local delete.
                if (code >= 200 && code <= 299) {
                    ap.status = ResultStatus.SUCCESS;
                }

                if (ap.status == ResultStatus.ERROR) {
                    throw new RuntimeException(ap.message);
                }

                // The row is removed outright rather than flagged, because the server has accepted
                // the cancel.
                DBHolder.getInstance().getDefSession().getMessageDao().delete(message);

                return "ok";
            })
            .onErrorReturn(e -> {
                    // on any failure the message stays in db, marked as deleted
                    Log.d(TAG, "got error by trying to delete message, mark message as deleted in db: " + ((Throwable) e).getMessage());

                    MessageDao messageDao = DBHolder.getInstance().getDefSession().getMessageDao();
                    message.isDeleted = true;
                    messageDao.save(message);
                    return "ok #2";
            });
    }

    /**
     * Disposes a still running reload and starts a new one
     */
    public void forceReloadRemotely(boolean all) {
        // A reload still running is reported as a busy event and disposed, so that it stops and
        // only the new reload's results reach this subscriber.
        if (reloadDisposable != null && !reloadDisposable.isDisposed()) {
            ServiceLocator mainService = ServiceLocator.getInstance();
            FirebaseService firebaseService = mainService.get(FirebaseService.class);
            firebaseService.logEvent("error_msg_force_remote", "message", "busy");
            reloadDisposable.dispose();
        }

        reloadDisposable = reloadRemotelyRX(all)
                .subscribe(result -> Log.d(TAG, "result in force reload: " + result),
                        error -> {
                            // The error and its message are both guarded, so the logged event
                            // always carries a non-null text, falling back to an empty string.
                            String msg = null;
                            if (error != null) {
                                msg = ((Throwable) error).getMessage();
                            }
                            if (msg == null) {
                                msg = "";
                            }

                            ServiceLocator mainService = ServiceLocator.getInstance();
                            FirebaseService firebaseService = mainService.get(FirebaseService.class);
                            firebaseService.logEvent("error_msg_force_remote", "message", msg);
                            Log.e(TAG, "error in force reload: " + msg);
                        },
                        () -> Log.d(TAG, "finished in force reload"));
    }

    /**
     * Sends PUT property=pushed for the message, with kid_id when present, once an account is
     * ready. The networking result is returned as is: no status check is made and nothing is
     * changed locally.
     */
    public Observable<?> markAsReceivedRX(Message message) {
        ServiceLocator mainService = ServiceLocator.getInstance();
        AccountSource accountSource = mainService.get(AccountSource.class);
        return accountSource.getLastReadyAccount()
                .map(a -> {
                    return new ActionResult("mark_notif_as_received", ResultStatus.WAIT);
                })
                .flatMap(r -> {
                    ActionResult aResult = (ActionResult) r;

                    // build params for request
                    ParamsBuilder paramsBuilder = new ParamsBuilder().add("property", "pushed");

                    if (message.patient_id != null && !message.patient_id.isEmpty()) {
                        paramsBuilder.add("kid_id", message.patient_id);
                    }

                    aResult.put("request", paramsBuilder.build());

                    // perform networking
                    NetworkingService networkingService = mainService.get(NetworkingService.class);
                    return networkingService.performBackendRequestWith401ErrorHandling("PUT", "patient_api/v1/notifications/" + message.message_id,
                            "new_access_token", aResult);
                });

    }

    /**
     * Sends PUT property=confirmed with an optional kid_id and confirm_text. Only on a 2xx code or
     * a SUCCESS status does it set isConfirmed and save the row. Any other result passes through
     * unchanged without an error, so callers must read its status.
     */
    public Observable confirmRemotely(Message message, String confirmText) {
        ServiceLocator mainService = ServiceLocator.getInstance();
        AccountSource accountSource = mainService.get(AccountSource.class);
        return accountSource.getLastReadyAccount()
                .map(a -> {
                    return new ActionResult("confirm_notif", ResultStatus.WAIT);
                })
                .flatMap(r -> {
                    ActionResult aResult = (ActionResult) r;

                    // build params for request
                    ParamsBuilder paramsBuilder = new ParamsBuilder().add("property", "confirmed");

                    if (message.patient_id != null && !message.patient_id.isEmpty()) {
                        paramsBuilder.add("kid_id", message.patient_id);
                    }

                    if (confirmText != null && !confirmText.isEmpty()) {
                        paramsBuilder.add("confirm_text", confirmText);
                    }

                    aResult.put("request", paramsBuilder.build());

                    // perform networking
                    NetworkingService networkingService = mainService.get(NetworkingService.class);
                    return networkingService.performBackendRequestWith401ErrorHandling("PUT", "patient_api/v1/notifications/" + message.message_id,
                            "new_access_token", aResult);
                })
                .doOnNext(r -> {
                    ActionResult aResult = (ActionResult) r;

                    // As in deleteMessageRX, the code is unboxed from the result, and a missing
                    // code throws out of doOnNext as an error.
                    int code = aResult.get("code");
                    if (code >= 200 && code <= 299) {
                        aResult.status = ResultStatus.SUCCESS;
                    }

                    // save confirmed flag in db
                    if (aResult.status == ResultStatus.SUCCESS) {
                        MessageDao messageDao = DBHolder.getInstance().getDefSession().getMessageDao();
                        message.isConfirmed = true;
                        messageDao.save(message);
                    }
                });
    }

    /**
     * Waits on the io scheduler for the first ready account, then sends PUT property=read with
     * kid_id when present. An ERROR status becomes an Observable.error. Otherwise isRead is saved
     * and a SUCCESS result is emitted. No reachability check is made here, so going offline shows
     * up as whatever the networking call returns.
     */
    public Observable markReadRX(Message message) {
        ServiceLocator mainService = ServiceLocator.getInstance();
        AccountSource accountSource = mainService.get(AccountSource.class);
        return accountSource.getSubject()
                .observeOn(Schedulers.io())
                .filter(a -> {
                    Account account = ((Account)a);

                    return account.isReady;
                })
                .take(1).flatMap(a -> {
                    Account account = (Account) a;
                    ParamsBuilder builder = new ParamsBuilder().add("property", "read");

                    if (message.patient_id != null && !message.patient_id.isEmpty()) {
                        builder.add("kid_id", message.patient_id);
                    }

                    ActionResult aResult = new ActionResult("delete_notification");
                    aResult.put("request", builder.build());

                    NetworkingService networkingService = mainService.get(NetworkingService.class);
                    return networkingService.performBackendRequestWith401ErrorHandling("PUT", "patient_api/v1/notifications/" + message.message_id,
                            "new_access_token", aResult);
                })
                .flatMap(a -> {
                            ActionResult ap = (ActionResult) a;

                            int code = ap.get("code");
                            // A 2xx code forces SUCCESS. A non-2xx result whose status is not
                            // ERROR still marks the message read locally.
                            if (code >= 200 && code <= 299) {
                                ap.status = ResultStatus.SUCCESS;
                            }

                            if (ap.status == ResultStatus.ERROR) {
                                return Observable.error(new RuntimeException(ap.message));
                            }

                            MessageDao messageDao = DBHolder.getInstance().getDefSession().getMessageDao();
                            message.isRead = true;
                            messageDao.save(message);

                            return Observable.just(new ActionResult("ok", ActionResult.ResultStatus.SUCCESS));
                        }
                );
    }
}
