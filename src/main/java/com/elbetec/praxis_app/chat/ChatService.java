/*
 * Keeps chat messages stored through greenDAO's ChatDao in step with the backend chat API.
 * reloadRX fetches the server's message list and inserts or updates each row by server id. It then
 * fetches every key bundle those messages reference and decrypts the matching stored rows, and
 * finally posts in-app events. syncRX uploads rows whose id is still 0, encrypting text or
 * attachments with the latest key bundle when one is available and otherwise sending them plain,
 * then writes the server id, date and read state back. sync runs one upload pass at a time through
 * a busy flag and a rerun flag. The other public methods are fire-and-forget wrappers whose
 * disposables go into the application's collection.
 */
package com.elbetec.praxis_app.chat;

import io.reactivex.rxjava3.schedulers.Schedulers;

import common.ActionResult;
import common.ActionResult.ResultStatus;
import common.ServiceLocator;

import storage.PreferenceStore;

import json.JsonObject;

import android.util.Log;

import network.ConnectivityService;
import network.ParamsBuilder;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.account.AccountInfo;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.account.model.Doctor;
import com.elbetec.praxis_app.chat.model.Chat;
import com.elbetec.praxis_app.core.database.ChatDao;
import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.database.DaoSession;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.core.services.AppMessageService;
import com.elbetec.praxis_app.core.services.CryptoService;
import com.elbetec.praxis_app.core.services.NetworkingService;
import com.elbetec.praxis_app.core.services.crypto.CryptoKeyBundle;
import com.elbetec.praxis_app.utils.HttpQueryBuilder;
import com.elbetec.praxis_app.utils.KeystoreService;
import com.elbetec.praxis_app.utils.StringHelper;
import com.elbetec.praxis_app.utils.XMLHelper;

import de.monks.libs.common.RuntimeError;

import xml.FormTemplate;

import codec.Base64Codec;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executors;

import collections.ListUtils;
import dates.DateFormatter;

import org.greenrobot.greendao.AbstractDao;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Scheduler;

import io.reactivex.rxjava3.disposables.Disposable;

public class ChatService {
    private static final String TAG = "ChatService";
    /**
     * Set when sync() is called while a pass is running; the completion callback consumes it to
     * run exactly one more pass, so several calls during a busy pass collapse into one rerun.
     */
    private boolean retrySyncRequired = false;
    /**
     * True from the start of a sync pass until its completion or error callback clears it; sync()
     * checks it to avoid starting a second pass.
     */
    private boolean syncActive = false;
    /**
     * Used by sync's subscribeOn, so each sync pass is subscribed on one dedicated thread owned by
     * this ChatService instance.
     */
    private final Scheduler scheduler = Schedulers.from(Executors.newSingleThreadExecutor());

    public ChatService() {
        Log.d(TAG, "chat initialized");
    }

    /**
     * Converts the id with string concatenation and delegates, so uid 1234 gives "photos/1/2/34/".
     */
    public static String buildDir(Long uid) {
        return buildDir("" + uid);
    }

    /**
     * Builds a relative directory from the first and second characters as two levels and the rest
     * as a third, creating it under PreferenceStore.resolvePath if needed. The result always ends
     * with "/", so callers append a file name directly. Example: "7" is padded to "07" and gives
     * "photos/0/7/"; "1234" gives "photos/1/2/34/".
     */
    public static String buildDir(String identificator)
    {
        String name = identificator;
        // "%1$2s" right-aligns into a width of two using spaces, and the replace turns that
        // padding into zeros, so "5" becomes "05" and an empty string becomes "00".
        if (name.length() < 2) name = String.format("%1$2s", name).replace(' ', '0');

        Log.d(TAG, "chat: att: given " + identificator + ", padded " + name);

        String id0 = name.substring(0, 1);
        String id1 = name.substring(1, 2);
        String id2 = "";
        // Everything after the first two characters becomes one directory name, so longer ids give
        // a longer third level, not extra levels.
        if (name.length() > 2) id2 = name.substring(2);
        if (!id2.equals("")) id2 = id2 + "/";

        String dir = "photos/" + id0 + "/" + id1 + "/" + id2;

        // lets create sub-dirs, if they not exists
        File dirFile = new File(PreferenceStore.resolvePath(dir));
        // mkdirs also creates missing parent directories; its result is only logged, and the path
        // is returned even if creation failed.
        if (!dirFile.exists()) {
            boolean status = dirFile.mkdirs();
            Log.d(TAG, "subdirs created: " + status + " " + dir);
        }

        return dir;
    }

    /**
     * Bulk-deletes every chat row; any exception is swallowed, so callers get no signal of
     * failure.
     */
    public void clean() {
        Log.d(TAG, "deleting all chat messages from database");

        try {
            DaoSession session = DBHolder.getInstance().getDefSession();
            session.getChatDao().queryBuilder().buildDelete().executeDeleteWithoutDetachingEntities();
            // The bulk delete leaves already loaded entities in the session's identity scope;
            // clearing the session stops later queries from handing back those deleted objects.
            session.clear();
        } catch (Exception e) {
            // ignore...
        }
    }

    /**
     * Returns every stored message oldest first by date; any exception yields an empty list, which
     * looks the same as an empty table.
     */
    public List<Chat> loadAll() {
        Log.d(TAG, "in load All (Chat)");
        try {
            return DBHolder.getInstance().getDefSession().getChatDao()
                    .queryBuilder()
                    .orderAsc(ChatDao.Properties.Date)
                    .list();
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    /**
     * Runs markReadRemotelyRX in the background with empty handlers, so errors are dropped; the
     * disposable is kept with the application's others.
     */
    public void markReadRemotely(Chat chat) {
        Disposable disposable = markReadRemotelyRX(chat)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe((v) -> { }, (e) -> { }, () -> { });

        MyApplication.instance.disposables.add(disposable);
    }

    /**
     * Sends a PUT to the chat's server id with "[chat]read_at" set to the current time formatted
     * in the Europe/Berlin zone. On a SUCCESS result it marks the chat read locally and saves it.
     */
    public Observable<ActionResult> markReadRemotelyRX(Chat chat) {
        ActionResult request = new ActionResult("start", ResultStatus.WAIT);
        request.putValue("chat", chat);

        return Observable.just(request)
                .flatMap((c) -> {
                    Chat ch = ((Chat) c.getTypedValue("chat"));

                    HttpQueryBuilder qb = new HttpQueryBuilder();
                    String myDate = DateFormatter.format(new Date(), "dd.MM.yyy HH:mm", DateFormatter.LOCALE, TimeZone.getTimeZone("Europe/Berlin"));
                    qb.param("[chat]read_at", myDate);
                    c.putValue("request", qb);

                    NetworkingService ns = ServiceLocator.getInstance().get(NetworkingService.class);

                    return ns.performBackendRequestWith401ErrorHandling("PUT", "patient_api/v1/chats/" + ch.id, "new_access_token", c)
                        .doOnNext((ic) -> {
                            // Non-success results pass through unchanged and leave the local row
                            // unread.
                            if (ic.status != ResultStatus.SUCCESS) return;
                            // The chat is read back from the emitted result rather than from the
                            // outer variable.
                            Chat ch1 = ((Chat) ic.getTypedValue("chat"));
                            ch1.isRead = 1;

                            DBHolder.getInstance().getDefSession().getChatDao().save(ch1);
                        });
                });
    }

    public Observable<ActionResult> reloadRX(boolean all) {
        // The GET result carries "newItems" and is handed on at the end of the chain.
        final ActionResult[] first = {null};
        return (ServiceLocator.getInstance().get(AccountSource.class)
                .getLastReadyAccount()
                .flatMap((acc) -> ServiceLocator.getInstance().get(ConnectivityService.class)
                        .observe()
                        .take(1)
                        .flatMap((i) -> {
                            // take(1) consults only the current connectivity state; when offline
                            // the chain completes without sending the GET.
                            if (i.isSuccess()) return Observable.just(acc);
                            return Observable.empty();
                        })
                )
                .flatMap((acc) -> {
                    ActionResult input = new ActionResult("get_chats");
                    input.putValue("account", acc);
                    input.putValue("request",
                            new ParamsBuilder()
                                    .add("all", all ? "true" : "false")
                    );

                    NetworkingService ns = ServiceLocator.getInstance().get(NetworkingService.class);
                    return ns.performBackendRequestWith401ErrorHandling("GET", "patient_api/v1/chats", "new_access_token", input);
                })
                .map((r) -> {
                    // Error results skip parsing; the bundle step below then only logs their
                    // message and emits nothing.
                    if (r.status == ResultStatus.ERROR) return r;
                    Integer code = (Integer) r.getTypedValue("code");
                    Account account = (Account) r.getTypedValue("account");

                    // Any status code above 200 counts as an error here, for example 201 or 304.
                    if (code > 200) {
                        r.status = ResultStatus.ERROR;
                        return r;
                    }

                    FormTemplate response = (FormTemplate) r.getTypedValue("xml");
                    if (response == null) {
                        r.status = ResultStatus.ERROR;
                        r.message = "cannot parse server response";
                        return r;
                    }

                    Throwable error = XMLHelper.responseError(response);
                    if (error != null) {
                        r.status = ResultStatus.ERROR;
                        r.message = error.getMessage();
                        return r;
                    }

                    r.status = ResultStatus.SUCCESS;
                    AbstractDao dao = DBHolder.getInstance().getDefSession().getChatDao();

                    List<Chat> newElements = new ArrayList<Chat>();
                    List<Chat> existingElements = new ArrayList<Chat>();
                    Set<Long> bundle_ids = new HashSet<Long>();

                    // Each child element is one message, read through its child texts "id",
                    // "content", "created-at", "read-at", "author", "filename", "filepath" and
                    // "key_bundle_id".
                    for (FormTemplate el : (List<FormTemplate>) response.getChildren()) {
                        long remoteId = Long.parseLong(el.getChildText("id"));

                        // The lookup uses the server id. An unknown id is inserted first so save
                        // below updates an existing row. One reload at a time looks up and inserts, so
                        // overlapping reloads keep one row per server id.
                        Chat toUpdate;
                        synchronized (ChatService.class) {
                            List elements = dao.queryBuilder().where(ChatDao.Properties.Id.eq(remoteId)).limit(1).list();

                            if (elements != null && elements.size() > 0) {
                                toUpdate = (Chat) elements.get(0);
                                existingElements.add(toUpdate);
                            } else {
                                toUpdate = new Chat();
                                toUpdate.id = remoteId;
                                dao.insert(toUpdate);
                                newElements.add(toUpdate);
                            }
                        }

                        // These fields overwrite local values on every reload. A previously
                        // decrypted row gets its ciphertext and isEncrypted=true back, so the
                        // decryption step below runs for it again.
                        toUpdate.text =  el.getChildText("content");
                        Log.d(TAG, "content is: " + toUpdate.text);
                        toUpdate.date = DateFormatter.parse(el.getChildText("created-at"), "yyyy-MM-dd'T'HH:mm:ssZZZ");
                        // An empty "read-at" means unread (0); any other value means read (1).
                        toUpdate.isRead = el.getChildText("read-at").isEmpty() ? 0 : 1;

                        // messages not written by the current user come from the doctor
                        String authorId = el.getChildText("author");
                        // account comes from the "account" value put on the request input, so it
                        // is the account that was ready when the reload started.
                        if (!authorId.equals(account.userId)) {
                            toUpdate.isDoctor = 1;
                            toUpdate.doctorID = authorId;
                        } else {
                            toUpdate.isDoctor = 0;
                        }

                        toUpdate.attachment_name = el.getChildText("filename");
                        toUpdate.attachment = el.getChildText("filepath");

                        toUpdate.isDelivered = 1;

                        // An empty key bundle id marks a plaintext message, whose text only has
                        // HTML entities unescaped. A non-numeric id leaves the row flagged
                        // encrypted but adds nothing to bundle_ids, so this pass does not decrypt
                        // it.
                        String keyBundle = el.getChildText("key_bundle_id");
                        if (!keyBundle.equals("")) {
                            toUpdate.isEncrypted = true;
                            try {
                                toUpdate.keyBundleId = Long.parseLong(keyBundle);
                                // The set removes duplicates, so each bundle is fetched once per
                                // reload: five messages on bundle 3 and two on bundle 4 cause two
                                // key bundle requests.
                                bundle_ids.add(toUpdate.keyBundleId);

                                Log.d(TAG, "update: got keyBundleId: " + toUpdate.keyBundleId);
                            } catch (NumberFormatException e) {
                                Log.e(TAG, "update: cannot parse key bundle id");
                            }
                        } else {
                            toUpdate.isEncrypted = false;
                            toUpdate.keyBundleId = null;
                            toUpdate.text =  StringHelper.unescapeEntities(toUpdate.text);
                        }

                        // Because a new row was already inserted, save updates that row instead of
                        // inserting a second one.
                        dao.save(toUpdate);
                    }

                    r.putValue("updatedItems", existingElements);
                    r.putValue("newItems", newElements);
                    r.putValue("bundle_ids", bundle_ids);

                    first[0] = r;
                    return r;
                })
                .flatMap((action) -> {
                    // Turns the single GET result into one emission per fetched key bundle; an
                    // error or a missing set yields nothing.
                    Log.d(TAG, "type: " + action.status);
                    if (action.status == ResultStatus.SUCCESS) {
                        Object ids = action.getValue("bundle_ids");
                        if (ids instanceof Set) {

                            Set<Long> keyIds = (Set<Long>) ids;

                            Log.d(TAG, "update: got bundle ids here: " + keyIds);

                            // flatMap lets the bundle requests run and complete in any order.
                            return Observable.fromIterable(keyIds)
                                    .flatMap(
                                            (l) -> {
                                                Log.d(TAG, "update: cry: getting key: " + l);
                                                return ServiceLocator.getInstance().get(CryptoService.class).getKeyBundle(l, null);
                                            }
                                    );
                        }
                    } else {
                        Log.d(TAG, action.message);
                    }

                    // will not trigger onNext
                    return Observable.empty();
                })
                .doOnNext((action) -> {
                    // Runs once per key bundle result; the Crashlytics keys are reset to "no" each
                    // time and set to "yes" only as each stage succeeds, so a report shows how far
                    // the last bundle got.
                    FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                    crashlytics.setCustomKey("gotKey", "no");
                    crashlytics.setCustomKey("gotBundle", "no");

                    // "acc", "bundle_id" and the private key are read from the result emitted by
                    // CryptoService, not from the GET result.
                    Account acc = (Account) action.getTypedValue("acc");
                    if (acc != null) {
                        crashlytics.setCustomKey("account", acc.userId);
                        Doctor d = acc.doctor;
                        if (d != null) crashlytics.setCustomKey("doctor", d.userID);
                    }

                    Long bundle_id = (Long) action.getTypedValue("bundle_id");
                    // -1 is recorded when the result has no bundle id.
                    crashlytics.setCustomKey("bundleId", (bundle_id == null ? -1 : bundle_id));

                    // Without the patient private key this bundle is skipped; its rows stay
                    // encrypted until a later reload.
                    PrivateKey privateKey = (PrivateKey) action.getTypedValue(CryptoService.UserType.PATIENT.getPrivateKeyTag());

                    // check that key even available
                    if (privateKey == null) {
                        // well, we really could not read out the messages.
                        crashlytics.recordException(new RuntimeError(223, "No Private Key", RuntimeError.Severity.RECOVERABLE));
                        Log.e(TAG, "update: NO private key");
                        return;
                    }

                    Log.d(TAG, "update: got private key");

                    // check with symmetric key
                    if (ServiceLocator.getInstance().get(KeystoreService.class).secureKey == null) {
                        crashlytics.recordException(new RuntimeError(224, "No Symmetric Key", RuntimeError.Severity.RECOVERABLE));
                        // As with a missing private key, the bundle's rows are left encrypted.
                        return;
                    }

                    Log.d(TAG, "update: got symmetric key");

                    // Decryption uses the symmetric key from the bundle; a null key only leaves
                    // "gotKey" at "no", and decryption is still attempted with it.
                    Object r = action.getValue("key_bundle");
                    if (r instanceof CryptoKeyBundle) {
                        crashlytics.setCustomKey("gotBundle", "yes");

                        CryptoKeyBundle bundle = (CryptoKeyBundle) r;
                        Log.d(TAG, "update: got crypto key bundle: " + bundle.id);

                        byte[] key = bundle.getKey();

                        if (key != null) {
                            crashlytics.setCustomKey("gotKey", "yes");
                        }

                        AbstractDao dao = DBHolder.getInstance().getDefSession().getChatDao();

                        // update the list of messages accordingly
                        List<Chat> chats = dao.queryBuilder().where(ChatDao.Properties.KeyBundleId.eq(bundle.id), ChatDao.Properties.IsEncrypted.eq(true))
                                .list();
                        Chat c;
                        Log.d(TAG, "update: found " + chats.size() + " encrypted messages");
                        Iterator<Chat> iterator = chats.iterator();
                        while (iterator.hasNext()) {
                            c = iterator.next();

                            // decrypt attachment
                            if (!c.attachment.equals("")) {
                                Base64Codec.DecryptResult dr = Base64Codec.decrypt(c.attachment_name, key);
                                if (dr != null) {
                                    c.attachment_name = dr.getText();
                                    c.isEncrypted = false;
                                    // A successful step clears isEncrypted and saves at once.
                                    dao.save(c);
                                } else {
                                    Log.e(TAG, "update: cry: got key " + bundle.id + ", but canot decrypt filename " + c.attachment_name);
                                }
                            }

                            // decrypt text
                            if (!c.text.equals("")) {
                                Base64Codec.DecryptResult dr = Base64Codec.decrypt(c.text, key);
                                if (dr != null) {

                                    c.text = dr.getText();
                                    c.isEncrypted = false;
                                    dao.save(c);
                                } else {
                                    crashlytics.recordException(new RuntimeError(222, "Cannot decrypt text", RuntimeError.Severity.RECOVERABLE));
                                    Log.e(TAG, "update: cry: got key " + bundle.id + ", but canot decrypt text " + c.text);
                                }
                            }
                        }
                    } else {
                        crashlytics.recordException(new RuntimeError(222, "Cannot get Key from bundle", RuntimeError.Severity.RECOVERABLE));
                        Log.d(TAG, "update: cry: cannot get key from bundle");
                    }
                })
                .toList()
                .toObservable()
                .doOnNext((items) -> {
                    Log.d(TAG, "finished with "+items.size()+" parcels chrenew");

                    ServiceLocator.getInstance().get(AppMessageService.class).post(new AppMessageEvent("chats_updated").type("chat"));
                    ServiceLocator.getInstance().get(AppMessageService.class).post(new AppMessageEvent("chat_badges_updated").type("badges"));
                })
                .map((arg) -> first[0] != null ? first[0] : new ActionResult("notsure", ResultStatus.SUCCESS)));
    }

    /**
     * Runs reloadRX in the background and posts "new_chat_messages" when the result lists at least
     * one inserted row. Errors are only logged, and the disposable is kept with the application's
     * others.
     */
    public void reloadRemotely(boolean all) {
        Disposable disposable = reloadRX(all)
                .subscribeOn(Schedulers.io())
                .subscribe((c) -> {
                    Log.d(TAG, "got message");

                    Object o = c.getValue("newItems");
                    // The placeholder result carries no "newItems", so it never triggers the
                    // event.
                    if (o instanceof ArrayList) {
                        // if we got new items, inform app about it
                        if (((ArrayList) o).size() > 0) {
                            Log.d(TAG, "got new items, firing in-app event");
                            ServiceLocator.getInstance().get(AppMessageService.class).post(new AppMessageEvent("new_chat_messages").type("chat"));
                        }
                    }
                }, (ex) -> {
                    Log.d(TAG, "got error:" + ex.getMessage());
                }, () -> {
                    Log.d(TAG, "completed");
                });

        MyApplication.instance.disposables.add(disposable);
    }

    /**
     * Fetches the latest key bundle once, then uploads every unsent row as a multipart POST. Each
     * row is encrypted with that bundle when possible and sent plain otherwise, and its local data
     * is updated from the response. Emits one SUCCESS result whose "chats" list holds "ok" or
     * "fail" per uploaded row.
     */
    private static Observable<ActionResult> syncRX() {

        return Observable.just(new ActionResult("start", ResultStatus.WAIT))
                .flatMap((s) -> {
                    return ServiceLocator.getInstance().get(CryptoService.class)
                            .getLatestKeyBundle(null)
                            .map((bundleResult) -> {
                                // A non-success result or missing bundle leaves "key_bundle"
                                // unset, so every row of this pass is sent unencrypted.
                                if (bundleResult.status == ResultStatus.SUCCESS) {
                                    CryptoKeyBundle bundle = bundleResult.getTypedValue("key_bundle");
                                    if (bundle != null) {
                                        Log.d(TAG, "sync: got crypto key bundle: " + bundle.id);

                                        s.putValue("key_bundle", bundle);
                                    } else {
                                        Log.d(TAG, "sync: no crypto keys");
                                    }
                                }

                                return s;
                            });
                })
                .concatMap((s) -> {
                    Log.d(TAG, "sync: " + Thread.currentThread());

                    // Rows with id 0 have no server id yet; a successful upload sets the id, which
                    // removes the row from this query.
                    List<Chat> unsent = DBHolder.getInstance().getDefSession().getChatDao()
                            .queryBuilder()
                            .where(ChatDao.Properties.Id.eq(0L))
                            .orderAsc(ChatDao.Properties.Date)
                            .list();

                    CryptoKeyBundle bundle = s.getTypedValue("key_bundle");

                    // Every action of one pass carries the same key and key id, taken from that
                    // single bundle.
                    List<ActionResult> actions = ListUtils.map(unsent, (chat) -> {
                        ActionResult action = new ActionResult("", ResultStatus.WAIT);
                        action.putValue("chat", chat);
                        if (bundle != null) {
                            action.putValue("key", bundle.getKey());
                            action.putValue("key_id", bundle.id);
                        }

                        return action;
                    });

                    return Observable.fromIterable(actions);
                })
                .flatMap((action) -> {
                    Chat chat = (Chat) action.getTypedValue("chat");

                    if (chat != null) {
                        // create request
                        AccountInfo.getInstance().getCredentials();
                        HttpQueryBuilder qb = new HttpQueryBuilder();

                        // The mark is stored as JSON text; its "color" and "title" members are
                        // sent as form fields, with "" given as the default to asString.
                        if (!chat.mark.equals("")) {
                            JsonObject mark = JsonObject.parse(chat.mark);
                            if (mark.type != JsonObject.JsonType.NULL) {
                                String color = mark.get("color").asString("");
                                String title = mark.get("title").asString("");

                                qb.param("chat[mark][color]", color);
                                qb.param("chat[mark][title]", title);
                            }
                        }

                        // if chat has attachment but file not exists, then delete chat entry from db
                        if (!chat.attachment.equals("")) {
                            Log.d(TAG, "sync: got attachment: " + chat.attachment);

                            String path = PreferenceStore.resolvePath(chat.attachment);
                            File f = new File(path);
                            // A row whose attachment file is gone is deleted, not uploaded, and
                            // adds no entry to the result list.
                            if (!f.exists()) {
                                Log.d(TAG, "sync: got attachment, but it not exists, deleting chat entry");

                                // just remove it
                                DBHolder.getInstance().getDefSession().getChatDao().delete(chat);

                                return Observable.empty();
                            }
                        }

                        // let's try to encrypt our stuff
                        byte[] key = (byte[]) action.getTypedValue("key");
                        Long key_id = action.getTypedValue("key_id");
                        if (key != null && key_id != null) {
                            // do encryption, if possible

                            if (!chat.attachment.equals("")) {
                                Log.d(TAG, "sync: encrypting file ");
                                // we got a file attachment here

                                // =========================================================================== build local encrypted file
                                String ptarget = PreferenceStore.resolvePath("chat_msg_" + chat.uid + ".octetstream");
                                File f = new File(ptarget);
                                if (f.exists()) {
                                    f.delete();
                                }

                                // try to upload it (as binary encrypted data)
                                String psource = PreferenceStore.resolvePath(chat.attachment);
                                File original = new File(psource);
                                String uploadName = chat.attachment_name;

                                // encrypt file and provide it as Octet-Stream
                                Log.d(TAG, "sync: encrypting file " + psource + " as " + uploadName + " to " + ptarget);
                                // If opening either stream throws, the exception leaves this
                                // flatMap and ends the whole pass through sync's error callback.
                                boolean res = Base64Codec.encryptStream(new FileInputStream(original), new FileOutputStream(f), key, 8 * 1024);

                                // On failure "chat[content]" stays unset, which sends the row down
                                // the unencrypted fallback below.
                                if (res) {
                                    Log.d(TAG, "sync: file encryption success: " + f.length());

                                    // we should encrypt real file name too
                                    Base64Codec.EncryptResult er = Base64Codec.encrypt(chat.attachment_name, key);
                                    if (er != null) {
                                        uploadName = er.getText();
                                        Log.d(TAG, "sync: filename encrypted: " + uploadName);
                                        qb.param("chat[document]", new HttpQueryBuilder.Attachment(ptarget, uploadName));
                                        qb.param("chat[content]", "");
                                    } else {
                                        Log.d(TAG, "sync: cry: cannot encrypt filename");
                                        // With no usable name the temp file is removed and content
                                        // stays unset, so the original file is sent plain.
                                        f.delete();
                                    }
                                } else {
                                    Log.d(TAG, "sync: error by encrypting file");
                                }
                            } else {
                                Log.d(TAG, "sync: encrypting plain");
                                // plain encryption
                                Base64Codec.EncryptResult er = Base64Codec.encrypt(chat.text, key);
                                if (er != null) {
                                    qb.param("chat[content]", er.getText());
                                } else {
                                    Log.d(TAG, "sync: got key to encrypt, but symm text encryption fails");
                                }
                            }

                            // The bundle id and flag are added before the content check. The
                            // fallback removes both again if encryption produced no content.
                            qb.param("chat[key_bundle_id]", "" + key_id);
                            qb.param("chat[encrypted]", "true");
                        }

                        // fallback to noencrypted case
                        if (!qb.hasParam("chat[content]")) {
                            Log.d(TAG, "sync: fallback to unencrypted");
                            qb.remove("chat[key_bundle_id]");
                            qb.remove("chat[encrypted]");

                            if (!chat.attachment.equals("")) {
                                Log.d(TAG, "sync: packing file " + PreferenceStore.resolvePath(chat.attachment) + " as " + chat.attachment_name);
                                // The plain upload refers to the original local file under its
                                // local name.
                                qb.param("chat[document]", new HttpQueryBuilder.Attachment(PreferenceStore.resolvePath(chat.attachment), chat.attachment_name));
                                qb.param("chat[content]", "");
                            } else {
                                qb.param("chat[content]", chat.text);
                            }
                        }

                        action.putValue("request", qb.buildMultipartBody());

                        Log.d(TAG, "sync: created request: " + qb.getParams());

                        NetworkingService ns = ServiceLocator.getInstance().get(NetworkingService.class);

                        // The response is mapped to "ok" when the row was updated and "fail"
                        // otherwise.
                        return ns.performBackendRequestWith401ErrorHandling("POST", "patient_api/v1/chats", "new_access_token", action)
                                .map((ac) -> {
                                    Log.d(TAG, "sync: upload response: " + ac.status + " :: " + ac.message);

                                    // dont continue if it was failed
                                    if (ac.status == ResultStatus.SUCCESS) {
                                        Log.d(TAG, "sync: got upload packet: " + ac.message);

                                        FormTemplate response = (FormTemplate) ac.getTypedValue("xml");

                                        try {
                                            // A missing or non-numeric id throws inside this try;
                                            // it is logged, counted as "fail", and nothing is
                                            // saved.
                                            long remote_id = Long.parseLong(response.getChildText("id"));

                                            // The chat is read from the response action, which
                                            // carries the same values as the request action.
                                            Chat upChat = (Chat) ac.getTypedValue("chat");

                                            // check, should I move a file?
                                            Long local_id = upChat.uid;
                                            // The attachment is moved to buildDir(uid) plus its
                                            // local name. For example, uid 1234 with "a.pdf"
                                            // becomes "photos/1/2/34/a.pdf".
                                            if ((local_id != null) && (!upChat.attachment.equals(""))) {
                                                String psource = PreferenceStore.resolvePath(upChat.attachment);
                                                File original = new File(psource);

                                                if (original.exists()) {
                                                    String lpath = buildDir(local_id) + upChat.attachment_name;

                                                    Log.d(TAG, "sync: att: move destination: " + lpath);
                                                    File dest = new File(PreferenceStore.resolvePath(lpath));
                                                    // If the destination already exists, nothing is
                                                    // moved and the old path is kept.
                                                    if (!dest.exists()) {
                                                        boolean result = original.renameTo(dest);
                                                        if (result) {
                                                            upChat.attachment = lpath;
                                                            Log.d(TAG, "sync: att: file moved to " + lpath);
                                                        } else {
                                                            Log.e(TAG, "sync: cannot move file");
                                                        }
                                                    }
                                                }
                                            }

                                            AbstractDao dao = DBHolder.getInstance().getDefSession().getChatDao();

                                            upChat.id = remote_id;
                                            upChat.isDelivered = 1;
                                            // if file attachment was successfully send, erase text content
                                            if (!upChat.attachment.equals("")) {
                                                upChat.text = "";
                                            }

                                            // The date is parsed with an explicit locale and zone;
                                            // if parsing yields null, the local date stays.
                                            Date d = DateFormatter.parse(response.getChildText("created-at"), "yyyy-MM-dd'T'HH:mm:ssZZZ", DateFormatter.LOCALE, DateFormatter.ZONE);
                                            if (d != null) {
                                                upChat.date = d;
                                            }

                                            // The temp encrypted file is removed only when the
                                            // server echoes a key bundle id.
                                            FormTemplate r = response.getChild("key_bundle_id");
                                            if (r != null && !r.text.equals("")) {
                                                upChat.keyBundleId = Long.parseLong(r.text);

                                                String psource = PreferenceStore.resolvePath("chat_msg_" + upChat.uid + ".octetstream");
                                                File f = new File(psource);
                                                if (f.exists()) {
                                                    if (f.delete()) {
                                                        Log.d(TAG, "sync: deleted temp file");
                                                    } else {
                                                        Log.e(TAG, "sync: temp file cannot be deleted");
                                                    }
                                                }
                                            }
                                            // As in reload, an empty "read-at" means unread.
                                            String readAt = response.getChildText("read-at");
                                            if (!readAt.equals("")) {
                                                upChat.isRead = 1;
                                            } else {
                                                upChat.isRead = 0;
                                            }

                                            // update
                                            dao.save(upChat);

                                            return "ok";
                                        } catch (Exception e) {
                                            Log.d(TAG, "sync: cannot get message id: " + e.getMessage());
                                            e.printStackTrace();
                                        }
                                    }

                                    return "fail";
                                });
                    }

                    // Actions without a chat contribute no emission.
                    return Observable.empty();
                })
                .toList()
                .toObservable()
                .map((uplist) -> {
                    Log.d(TAG, "sync: chat upload is finished, items uploaded: " + uplist.size());

                    return new ActionResult("ok", ResultStatus.SUCCESS).putValue("chats", uplist);
                });
    }

    /**
     * Starts an upload pass unless one is running, in which case it only requests a rerun. When
     * the result lists any row, "chats_uploaded" is posted, even if every entry is "fail". A rerun
     * request left set by a failed pass is carried out after the next pass completes.
     */
    public void sync() {
        if (syncActive) {
            retrySyncRequired = true;
            Log.d(TAG, "sync is busy, scheduling re-update");
            return;
        }

        syncActive = true;

        Disposable disposable = syncRX()
                .subscribeOn(scheduler)
                .subscribe((c) -> {
                    Log.d(TAG, "got message: " + c.message);

                    Object chats = c.getValue("chats");

                    // "chats" is always a List here, because syncRX puts the collected upload list
                    // under that key.
                    if (((List) chats).size() > 0 && c.status == ResultStatus.SUCCESS) {
                        ServiceLocator.getInstance().get(AppMessageService.class).post(new AppMessageEvent("chats_uploaded").type("chat"));
                    }
                }, (e) -> {
                    Log.e(TAG, "got error by sync: " + e.getMessage());
                    syncActive = false;
                }, () -> {
                    Log.d(TAG, "sync finished");

                    // The busy flag is cleared here, before any queued rerun starts, and in the
                    // error callback.
                    syncActive = false;

                    if (retrySyncRequired) {
                        retrySyncRequired = false;
                        // syncActive is already false, so this call starts a new pass instead of
                        // requesting another rerun.
                        sync();
                    }
                });

        // The disposable is kept with the application's others.
        MyApplication.instance.disposables.add(disposable);
    }
}
