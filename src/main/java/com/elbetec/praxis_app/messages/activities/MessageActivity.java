/*
 * Shows one stored message and handles what the user can do with it: answer or confirm it, save
 * its appointment to a device calendar, or jump to another screen named by the JSON in its confirm
 * text. onCreate builds a Yoga-based layout once. load then reads the message from the local
 * greenDAO database by id; if the message is not there, it polls a remote reload every five
 * seconds for about a minute. show fills the views from the message field and picks which of the
 * radio group, confirm button and participate button are visible, and it runs again after each
 * successful confirmation or calendar save. Network work runs in RxJava chains released in
 * onDestroy, and the calendar flow re-enters confirm after a permission prompt or a calendar
 * choice in the lightbox.
 */
package com.elbetec.praxis_app.messages.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CalendarContract;
import android.text.Spanned;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Toast;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaJustify;
import com.facebook.yoga.YogaOverflow;
import com.facebook.yoga.YogaPositionType;
import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.account.model.AuthToken;
import com.elbetec.praxis_app.account.model.Patient;
import com.elbetec.praxis_app.account.model.Setting;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.database.DaoSession;
import com.elbetec.praxis_app.core.database.MessageDao;
import com.elbetec.praxis_app.core.database.SettingDao;
import com.elbetec.praxis_app.core.dialogs.ProgressDialogHelper;
import com.elbetec.praxis_app.core.services.AuthTokenService;
import com.elbetec.praxis_app.core.views.ShadowImage;
import com.elbetec.praxis_app.messages.MessageSource;
import com.elbetec.praxis_app.messages.adapters.CalendarAdapter;
import com.elbetec.praxis_app.messages.adapters.CalendarInfo;
import com.elbetec.praxis_app.messages.model.Attachment;
import com.elbetec.praxis_app.messages.model.Message;
import com.elbetec.praxis_app.messages.model.MessageModel;
import com.elbetec.praxis_app.messages.views.CalendarCell;
import com.elbetec.praxis_app.settings.activities.SettingsPersonalDataActivity;
import com.elbetec.praxis_app.settings.activities.UPlusEContractActivity;
import com.elbetec.praxis_app.ui.GreenButton;
import com.elbetec.praxis_app.ui.YTextIconButton;
import com.elbetec.praxis_app.utils.DateHelper;
import com.elbetec.praxis_app.utils.FirebaseService;
import com.elbetec.praxis_app.utils.NotificationBuilder;
import com.elbetec.praxis_app.utils.StringHelper;

import common.ActionResult;
import common.ServiceLocator;
import common.Strings;
import network.ConnectivityService;
import network.ConnectivityService.ApiResponse;
import de.monks.libs.layout.LabelView;
import de.monks.libs.layout.LayoutNode;
import de.monks.libs.layout.ClickableCaptionBox;
import de.monks.libs.layout.StyleManager;
import de.monks.libs.layout.LayoutUtils;
import json.JsonObject;
import storage.PreferenceStore;
import text.TextStyler;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import org.greenrobot.greendao.database.Database;

/**
 * Screen state lives in fields: the layout nodes built in onCreate, the loaded message, and the
 * user's pending choices (calendar id, selected answer), which later calls to confirm read back.
 */
public class MessageActivity extends ToolbarActivity {
    /**
     * Intent extra with the local database uid of the message; when it is 0 or absent, resolveId
     * tries the server message_id extra instead.
     */
    public static final String EXTRAS_MESSAGE_ID = "extras_message_id";
    /**
     * These three keys are used only by setGotoAction when app_var is kin; other variants get the
     * short keys study_id, kid_id and template_id.
     */
    public static final String EXTRA_FORM_TEMPLATE_ID = "com.elbetec.praxis_app.instance.activities.extra.FORM_TEMPLATE_ID";
    public static final String EXTRA_KID_ID = "com.elbetec.praxis_app.instance.activities.extra.KID_ID";
    public static final String EXTRA_STUDY_ID = "com.elbetec.praxis_app.instance.activities.extra.STUDY_ID";
    static final String TAG = "msg:";
    /**
     * Request code passed to requestPermissions in confirm_calendar and matched in
     * onRequestPermissionsResult to run confirm again.
     */
    public static final int CALENDAR_PERMISSIONS_GRANT_CODE = 17564;
    public static final String[] CALENDAR_PERMISSIONS = {
            android.Manifest.permission.READ_CALENDAR,
            android.Manifest.permission.WRITE_CALENDAR
    };
    /**
     * Holds every subscription started here except the polling reload in updateSubscription, so
     * onDestroy can cancel them with one clear call.
     */
    private CompositeDisposable disposables;
    private CalendarAdapter calendarAdapter;
    private LabelView dateLbl;
    private LabelView docName;
    private LabelView nameLbl;
    private LabelView textLbl;
    private LabelView attachmentIconLbl;
    private LayoutNode attachmentsBox;
    private LayoutNode confirmButton;
    private LayoutNode participateButton;
    private LayoutNode lightbox, lightboxTableLo;
    private LayoutNode radioGroup;
    /**
     * The wait or load-failure dialog currently on screen; kept so that a newer dialog dismisses
     * the older one instead of stacking over it.
     */
    private AlertDialog currentDialog;
    /**
     * Subscription of the remote reload started by onTick; while it is not disposed a reload is
     * still running, and the next five-second tick skips starting another one.
     */
    private Disposable updateSubscription;

    /**
     * Written by onReloadFinished on a reload thread and read by shouldStopWaiting in the timer
     * chain; volatile makes that write visible to the polling chain without locking.
     */
    volatile Message message;
    /**
     * Set once the calendar permission prompt has returned; after that confirm_calendar never asks
     * again, so a denial leaves the calendar button without effect for this activity instance.
     */
    private Boolean isPermisstionsRequested = false;
    private Boolean loading = false;
    private int retries = 0;
    /**
     * Local uid of the message in MessageDao; 0 means it is not known yet.
     */
    long id = 0;
    /**
     * Empty until a calendar is chosen, either silently when only one exists or through the
     * lightbox; once set, later confirm_calendar calls reuse it without asking again.
     */
    private String selectedCalendarId = "";
    /**
     * Caption of the answer tapped in the radio group; empty means none, which blocks
     * confirm_answer when the message has two or more possible answers.
     */
    private String selectedAnswer = "";

    public MessageActivity() {
        super();
        // Created in the constructor so it exists before onCreate starts any chain.
        disposables = new CompositeDisposable();
    }

    /**
     * Routes the single confirm button: an unconfirmed confirmable message is always answered
     * first, and only otherwise does a message with an appointment_id go to the calendar flow;
     * with neither, the click does nothing.
     */
    public void confirm() {
        if (message.isConfirmable && !message.isConfirmed) {
            confirm_answer();
        } else if (message.appointment_id != 0) {
            confirm_calendar();
        }
    }

    private void confirm_answer() {
        ConnectivityService connectivity = ServiceLocator.getInstance().get(ConnectivityService.class);
        String answer = null;

        // With zero or one possible answer no choice is needed and answer stays null; with two or
        // more, the caption picked in onAnswerSelected is sent, and an empty pick stops here with
        // a prompt.
        if (message.getPossibleAnswers().size() >= 2) {
            if (selectedAnswer.equals("")) {
                String msg = "Bitte wählen Sie eine Antwortmöglichkeit aus";
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
                builder.setMessage(msg);
                builder.setPositiveButton(Strings.get("ok"), null);
                builder.show();
                return;
            }

            answer = selectedAnswer;
        }

        ProgressDialog progressDialog = ProgressDialogHelper.show(this, Strings.get("message_check_progress_text"));
        final String finalAnswer = answer;
        // Takes a single connectivity reading. When offline, checkInternetForConfirm returns an
        // empty stream, so confirmRemotely never runs and the chain just completes, letting
        // doFinally close the progress dialog. The remote call is subscribed on the io scheduler
        // and results come back on the main thread, where dialogs may be shown.
        Disposable confirmDisposable = ServiceLocator.getInstance().get(ConnectivityService.class)
                .observeConnection()
                .take(1)
                .flatMap(given -> checkInternetForConfirm(given))
                .flatMap(given -> confirmRemotely(finalAnswer, (ApiResponse) given))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> progressDialog.dismiss())
                .subscribe(
                        result -> onConfirmResult(progressDialog, this, (ActionResult) result),
                        throwable -> onConfirmError(this, (Throwable) throwable),
                        () -> {
                            Log.d(TAG, "confirm listener finished");
                        }
                );

        disposables.add(confirmDisposable);
    }

    private void confirm_calendar() {
        MyApplication app_inst = MyApplication.instance;

        // Without both read and write calendar permission, the whole flow drops to the request
        // branch at the end.
        if (app_inst.isPermitted(CALENDAR_PERMISSIONS)) {
            // Appointment dates are stored as dd.MM.yyyy HH:mm text and read as Berlin time, so
            // the instant does not depend on the device's zone; an unparsable date aborts with an
            // error dialog.
            Date date_to_save = DateHelper.parse(message.appointment_date, "dd.MM.yyyy HH:mm", DateHelper.locale_en_US_POSIX, DateHelper.timezone_Berlin);
            if (date_to_save == null) {
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
                builder.setMessage(Strings.get("termin_date_is_wrong_error"));
                builder.setPositiveButton(Strings.get("ok"), null);
                builder.show();
                return;
            }
            // A calendar is chosen only when none was chosen earlier in this activity instance.
            if (this.selectedCalendarId.equals("")) {
                // With zero device calendars the flow ends with an error dialog, with one it is
                // taken silently, and with more the user must pick.
                List<CalendarInfo> local_cals = CalendarInfo.getAllAvailable(this);
                if (local_cals.size() < 1) {
                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
                    builder.setMessage(Strings.get("termin_no_local_calendars"));
                    builder.setPositiveButton(Strings.get("ok"), null);
                    builder.show();
                    return;
                } else if (local_cals.size() == 1) {
                    CalendarInfo single = local_cals.get(0);
                    this.selectedCalendarId = single.id;
                    Log.d(TAG, "using calendar " + single.name + " with id " + single.id + " silently");
                    // и продолжаем вставку события

                } else { // календарей несколько - выводим их все в lightbox для выбора

                    // With several calendars the method shows the lightbox and returns;
                    // onCalendarItemClick stores the choice and calls confirm again, which then
                    // skips this selection step.
                    CalendarAdapter adapter = calendarAdapter;
                    adapter.reload(local_cals);

                    // размер списка при этом ограничиваем, чтобы он полностью из экрана не вылезал
                    float h = LayoutUtils.dpFloat(42) + LayoutUtils.hairline();
                    if (h * local_cals.size() < LayoutUtils.dp(200)) {
                        lightboxTableLo.setHeight(h * local_cals.size());
                    } else {
                        lightboxTableLo.setHeight(LayoutUtils.dp(200));
                    }
                    lightbox.setDisplay(YogaDisplay.FLEX);
                    // The layout must be recalculated and applied before the lightbox's display
                    // change takes effect.
                    root.calculateForActivity(this);
                    root.apply();
                    return;
                }
            } else {
                Log.d(TAG, "calendar id: " + this.selectedCalendarId + " is already selected!");
            }

            // такие действия будут только при вызове после выбора календаря или мы его (единственный) выбрали сами по умолчанию
            if (this.selectedCalendarId.equals("")) {
                return;
            }

            long start_time = date_to_save.getTime();

            // Thirty minutes is 1000 * 60 * 30 = 1,800,000 ms, well inside int range, added to a
            // start time in milliseconds since the epoch.
            long end_time = start_time + (1000 * 60 * 30); // всего полчаса

            // Instances.query below returns instances overlapping the half-hour window that match
            // the message name as a search term, so saving the same appointment again finds the
            // earlier event instead of inserting a duplicate.
            String[] projection = new String[]{
                    CalendarContract.Instances._ID,
                    CalendarContract.Instances.BEGIN,
                    CalendarContract.Instances.END,
                    CalendarContract.Instances.EVENT_ID
            };

            // смотрим в локальных календарях - может, такое событие уже есть
            Cursor cursor = CalendarContract.Instances.query(this.getContentResolver(), projection, start_time, end_time, message.name);


            String event_id = "";
            // Only the first match is used; its EVENT_ID becomes the id stored for the
            // appointment.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                int event_id_column_idx = cursor.getColumnIndex(CalendarContract.Instances.EVENT_ID);
                event_id = cursor.getLong(event_id_column_idx) + "";
            } else { // если нет, вносим в него запись

                ContentResolver cr = getContentResolver();
                ContentValues event = new ContentValues();

                // The inserted event covers the same 30 minutes that were searched and is tagged
                // with the Berlin zone used to parse the date.
                event.put(CalendarContract.Events.DTSTART, date_to_save.getTime());
                event.put(CalendarContract.Events.DTEND, date_to_save.getTime() + (1000 * 60 * 30));
                event.put(CalendarContract.Events.TITLE,  message.name);
                event.put(CalendarContract.Events.DESCRIPTION,  message.content);

                event.put(CalendarContract.Events.CALENDAR_ID, this.selectedCalendarId);
                event.put(CalendarContract.Events.EVENT_TIMEZONE, "Europe/Berlin");

                Uri eventUri = cr.insert(CalendarContract.Events.CONTENT_URI, event);
                // insert can return null; an empty event id is then stored, but the appointment is
                // still recorded below.
                event_id = eventUri != null ? eventUri.getLastPathSegment() : "";

                Log.d(TAG, "event created with id " + event_id);
            }
            // The cursor is closed after both branches, since the lookup result is needed only to
            // pick the event id.
            cursor.close();

            // теперь сохраняем событие в локальную базу по appointment_id сообщения

            DaoSession daoSession = null;
            try {
                // Without a database session nothing can be recorded, so the failure is logged to
                // Firebase and the method returns; an event created just before stays in the
                // calendar.
                daoSession = DBHolder.getInstance().getDefSession();
            } catch (Exception e) {
                Log.d(TAG,"Can not get instance of DBHolder " + e.getMessage());
                FirebaseService logger = ServiceLocator.getInstance().get(FirebaseService.class);
                logger.logEvent("error by saving appointment", "error", e.getMessage());
                return;
            }

            Database db = daoSession.getMessageDao().getDatabase();
            try {
                // Deleting and then inserting in one transaction keeps exactly one
                // message_appointment setting per appointment_id; if the insert throws,
                // endTransaction runs without setTransactionSuccessful and the delete is rolled
                // back too.
                db.beginTransaction();

                //обрабатываем апдейт/инсерт Setting
                daoSession.getSettingDao().queryBuilder()
                        .where(SettingDao.Properties.Type.eq("message_appointment"),
                                SettingDao.Properties.Key.eq(message.appointment_id.toString()))
                        .buildDelete()
                        .executeDeleteWithoutDetachingEntities();

                // The value is the calendar event id, which may be empty when insert returned no
                // URI.
                Setting app = new Setting();
                app.type = "message_appointment";
                app.key = message.appointment_id.toString();
                app.value = event_id;
                daoSession.getSettingDao().insert(app);
                // Marked successful before the dialog and show run, so an exception in those still
                // lets the finally block commit the setting.
                db.setTransactionSuccessful();

                // показываем сообщение об успехе
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
                builder.setMessage(Strings.get("termin_insert_success"));
                builder.setPositiveButton(Strings.get("ok"), null);
                builder.show();
                // Redraws the message, so show recomputes the calendar status and the visible
                // buttons from current data.
                show();

            } catch (Exception e) {
                Log.d(TAG,"Can not save appointment in local SQLite db " + e.getMessage());
                FirebaseService logger = ServiceLocator.getInstance().get(FirebaseService.class);
                logger.logEvent("error by saving appointment", "error", e.getMessage());
            } finally {
                db.endTransaction();
            }
        } else { // нет прав к календарю
            // Once the prompt has been answered, onRequestPermissionsResult sets the flag, so with
            // permission still missing later calls end here silently.
            if (!this.isPermisstionsRequested) { // ещё не запрашивали - запрашиваем
                requestPermissions(CALENDAR_PERMISSIONS, CALENDAR_PERMISSIONS_GRANT_CODE);
            }
        }
    }


    private void showNoInternetToast() {
        Toast.makeText(
                this,
                Strings.get("error_no_internet_connection"),
                Toast.LENGTH_SHORT
        ).show();
    }

    /**
     * Turns one connectivity reading into either the reading itself or an empty stream; the empty
     * case ends the outer chain without calling the server. The toast is posted to the UI thread
     * because this step may not run on the main thread.
     */
    private ObservableSource checkInternetForConfirm(ApiResponse result) {
        if (!result.isConnected()) {
            this.runOnUiThread(this::showNoInternetToast);
            return Observable.empty();
        }
        return Observable.just(result);
    }

    /**
     * The connectivity result is not used; the server receives the current message field and the
     * given answer, which may be null.
     */
    private ObservableSource confirmRemotely(String answer, ApiResponse result) {
        MessageSource messageSource = ServiceLocator.getInstance().get(MessageSource.class);
        return messageSource.confirmRemotely(message, answer);
    }

    /**
     * Dismisses the progress dialog here as well as in doFinally. On success, show redraws the now
     * confirmed message before the notice appears; a non-success result is only logged, and the
     * user sees no dialog.
     */
    private void onConfirmResult(ProgressDialog dialog, Context context, ActionResult result) {
        dialog.dismiss();
        if (result.status == ActionResult.ResultStatus.SUCCESS) {
            show();
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    context
            );
            builder.setTitle(Strings.get("message_check_title"));
            builder.setMessage(Strings.get("message_check_text"));
            builder.setPositiveButton(
                    Strings.get("ok"),
                    (dialog1, which) -> dialog1.dismiss()
            );
            builder.show();

        } else {
            FirebaseService logger = ServiceLocator.getInstance().get(FirebaseService.class);
            logger.logEvent("error_message_set_confirmed", "message", "not_successfull");
        }
    }

    /**
     * Shows the raw throwable message to the user and logs the same text; static, so it only
     * touches the context passed in.
     */
    private static void onConfirmError(Context context, Throwable e) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                context
        );
        builder.setMessage(e.getMessage());
        builder.setPositiveButton(Strings.get("ok"), null);
        builder.show();
        FirebaseService logger = ServiceLocator.getInstance().get(FirebaseService.class);
        logger.logEvent("error_message_set_confirmed", "message", e.getMessage());
    }

    /**
     * Runs on the main thread for every polling tick but acts only on tick 4, about four seconds
     * after loading started. It swaps the busy indicator for a dialog that lets the user keep
     * waiting, which brings the indicator back, or leave the screen.
     */
    private void onWaitDialogFinished(Long t) {
        if (t == 4) {
            hideBusy();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(Strings.get("msg_need_wait"));
            builder.setPositiveButton(Strings.get("wait"), (d, w) -> {
                d.dismiss();
                showBusy();
            });
            builder.setNegativeButton(Strings.get("cancel"), (d, w) -> {
                d.dismiss();
                finish();
            });
            if (currentDialog != null && currentDialog.isShowing()) {
                currentDialog.dismiss();
            }
            currentDialog = builder.show();
        }
    }

    /**
     * Runs when polling completes, either because the message arrived or because the time limit
     * passed; a message still missing then gets an error dialog whose OK closes the activity.
     */
    private void onLoadComplete() {
        Log.d(TAG, "act: wait process finished");
        hideBusy();
        if (currentDialog != null && currentDialog.isShowing()) {
            currentDialog.dismiss();
        }
        if (message != null) {
            show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(Strings.get("msg_cannot_be_loaded"));
            builder.setPositiveButton(Strings.get("ok"), (d, w) -> {
                d.dismiss();
                finish();
            });
            currentDialog = builder.show();
        }
    }

    /**
     * Stops polling once a reload has stored the message or the counter passes 60. takeUntil
     * forwards the matching tick before completing, so at most 62 ticks (0 through 61) are seen,
     * about one minute.
     */
    private boolean shouldStopWaiting(Long t) {
        Log.d(TAG, "act: tick: " + t);
        return t > 60 || message != null;
    }

    /**
     * Runs on the reload's thread. resolveId is repeated because a message_id that was missing
     * from the database at start may now be there; the uid is then read again and written to the
     * volatile field the timer checks.
     */
    private void onReloadFinished(MessageDao messageDao, String result) {
        Log.d(TAG, "act: reload finished with code: " + result);

        resolveId();
        message = messageDao.load(id);

    }

    /**
     * The no-internet error is expected while polling and is not sent to Firebase; any other
     * non-null message is logged with its text.
     */
    private static void onRemoteError(Throwable e) {
        String msg = e.getMessage();
        if (msg != null && !msg.equals(Strings.get("error_no_internet_connection"))) {
            FirebaseService logger = ServiceLocator.getInstance().get(FirebaseService.class);
            logger.logEvent("error_by_loading_message", "message", "cannot load from server: " + msg);
        }
        Log.d(TAG, "act: remote request failed: " + msg);
    }

    /**
     * Starts a remote reload on ticks 0, 5, 10 and so on, skipping a tick while the previous
     * reload is unfinished; the tick value passes through unchanged to onWaitDialogFinished.
     */
    private Long onTick(MessageDao messageDao, Long t) {
        if (t % 5 == 0) {
            if (updateSubscription != null && !updateSubscription.isDisposed()) {
                Log.d(TAG, "message service is busy, wait");
            } else {
                Log.d(TAG, "act: starting remote request");
                updateSubscription = ServiceLocator.getInstance().get(MessageSource.class)
                        .reloadRemotelyRX(false)
                        .subscribeOn(Schedulers.newThread())
                        .subscribe(
                                result -> onReloadFinished(messageDao, (String) result),
                                throwable -> onRemoteError(throwable),
                                () -> {
                                    Log.d(TAG, "remote request finished");
                                }
                        );
            }

        }
        return t;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // токена нет - вылетаем и просим перелогиниться
        Account acc = ServiceLocator.getInstance().get(AccountSource.class).lastKnownAccount;
        AuthToken atoken = ServiceLocator.getInstance().get(AuthTokenService.class).getAuthToken();
        boolean legacy = PreferenceStore.getPreferences().getBoolean("exchange_legacyToken_success", false);
        // Leaves when there is no current auth token and the account cannot fall back on its own
        // token, because the legacy-token exchange already succeeded or the account token is null
        // or empty. With an auth token present, the screen always goes on.
        if (atoken == null && ( legacy || acc.token == null || acc.token.isEmpty() ) ) {
            Toast.makeText(this, "Passwort bitte nochmal eingeben und zu NACHRICHTEN gehen", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        Intent i = getIntent();
        // Notifications are cleared only when the launching intent asks for it.
        if (i.getBooleanExtra("clear_notifications", false)) {
            NotificationBuilder.getInstance().clearMessages();
        }

        toolbar.setTitle(Strings.get("tab_messages"));

        //wrap our scroll view with a scroll layout
        ScrollView scrollView = new ScrollView(this);
        scrollView.setBackgroundColor(Color.WHITE);
        // The scroll node takes all free height through flex 1, which leaves room under it for the
        // nodes appended to root later.
        LayoutNode scroll = new LayoutNode(scrollView);
        root.appendChild(scroll);
        scroll.setFlex(1);
        scroll.setOverflow(YogaOverflow.SCROLL);

        //Add the usual views to a vertical linear layout
        scroll.setFlexDirection(YogaFlexDirection.COLUMN);
        scroll.setAlignItems(YogaAlign.STRETCH);

        LayoutNode content = new LayoutNode(this);
        scroll.appendChild(content);
        content.setPadding(YogaEdge.TOP, LayoutUtils.dp(21));
        content.setPadding(YogaEdge.HORIZONTAL, LayoutUtils.dp(16));

        //Add the date
        dateLbl = new LabelView(this);
        dateLbl.applyStyles("label.date");
        content.appendChild(dateLbl);

        docName = new LabelView(this);
        docName.applyStyles("label.grayLabel");
        content.appendChild(docName);

        //Add the attachment icon
        attachmentIconLbl = new LabelView(this);
        attachmentIconLbl.setText("\uE226");
        attachmentIconLbl.applyStyles("label.icon.iconMaterial.bigIcon.almostblack");

        content.appendChild(attachmentIconLbl);

        //Place it absolutely at the top right
        attachmentIconLbl.setPositionType(YogaPositionType.ABSOLUTE);
        // Absolute positioning keeps the icon out of the column flow, so the labels below are not
        // pushed down; it stays hidden until show finds attachments.
        attachmentIconLbl.setPosition(YogaEdge.TOP, LayoutUtils.dp(24));
        attachmentIconLbl.setPosition(YogaEdge.RIGHT, LayoutUtils.dp(19));
        attachmentIconLbl.setWidth(LayoutUtils.dp(32));
        attachmentIconLbl.setHeight(LayoutUtils.dp(32));
        attachmentIconLbl.setDisplay(YogaDisplay.NONE);

        //Add the name
        nameLbl = new LabelView(this);
        nameLbl.applyStyles("label.header1.black");
        nameLbl.setMargin(YogaEdge.VERTICAL, LayoutUtils.dp(10));
        nameLbl.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

        content.appendChild(nameLbl);

        //Add the message text
        textLbl = new LabelView(this);
        textLbl.applyStyles("label.black");
        textLbl.getTextView().setId(View.generateViewId());
        textLbl.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        content.appendChild(textLbl);

        //Add a box for the attachments
        attachmentsBox = new LayoutNode(this);
        content.appendChild(attachmentsBox);
        attachmentsBox.setFlexDirection(YogaFlexDirection.COLUMN);
        attachmentsBox.setAlignItems(YogaAlign.FLEX_START);
        attachmentsBox.setPadding(YogaEdge.TOP, LayoutUtils.dp(10));

        //add Space before confirm button
        LayoutNode spacer = new LayoutNode(this);
        content.appendChild(spacer);
        spacer.setHeight(LayoutUtils.dp(21));

        //add the radio button group
        radioGroup = new LayoutNode(this);
        // The radio group and both green buttons are appended to root after the scroll node, so
        // they sit below the scrolling text, not inside it, and start hidden until show decides
        // which apply.
        root.appendChild(radioGroup);
        radioGroup.setFlexDirection(YogaFlexDirection.COLUMN);
        radioGroup.setAlignItems(YogaAlign.STRETCH);
        radioGroup.applyStyles(".lightGrayBackground");
        radioGroup.setDisplay(YogaDisplay.NONE);

        //add a green button
        confirmButton = new LayoutNode(new GreenButton(this));
        root.appendChild(confirmButton);
        confirmButton.setMinHeight(LayoutUtils.dp(48));
        confirmButton.setDisplay(YogaDisplay.NONE);
        confirmButton.view.setOnClickListener(this::onConfirmClick);

        // делаем ещё и кнопку "перейти к"
        participateButton = new LayoutNode(new GreenButton(this));
        root.appendChild(participateButton);
        participateButton.setMinHeight(LayoutUtils.dp(48));
        participateButton.setDisplay(YogaDisplay.NONE);
        participateButton.view.setOnClickListener(this::onParticipateClick);

        //add lightbox, appended as last, so it's on top
        lightbox = new LayoutNode(this);
        StyleManager.getInstance().applyStyles(lightbox.view, ".lightbox_bg");
        root.appendChild(lightbox);
        lightbox.setDisplay(YogaDisplay.NONE);
        // Absolute position with zero offsets on all edges makes the dimmed background cover the
        // whole root, and the raised translationZ draws it above the buttons.
        lightbox.setPositionType(YogaPositionType.ABSOLUTE);
        lightbox.setPosition(YogaEdge.VERTICAL, 0);
        lightbox.setPosition(YogaEdge.HORIZONTAL, 0);
        lightbox.setAlignItems(YogaAlign.CENTER);
        lightbox.setFlexDirection(YogaFlexDirection.COLUMN);
        lightbox.setJustifyContent(YogaJustify.CENTER);
        lightbox.view.setTranslationZ(200);

        LayoutNode lightbox_content = new LayoutNode(this);
        lightbox_content.view.setBackgroundColor(Color.WHITE);
        lightbox.appendChild(lightbox_content);
        lightbox_content.setWidthPercent(100);
        // Full width up to 320dp, centred by the lightbox's alignItems and justifyContent.
        lightbox_content.setMaxWidth(LayoutUtils.dp(320));

        lightbox_content.setFlexDirection(YogaFlexDirection.COLUMN);
        lightbox_content.setAlignItems(YogaAlign.STRETCH);

        LayoutNode lightbox_header = new LayoutNode(this);
        StyleManager.getInstance().applyStyles(lightbox_header.view, "navigation-bar");
        lightbox_content.appendChild(lightbox_header);
        lightbox_header.setPadding(YogaEdge.HORIZONTAL, LayoutUtils.dp(16));
        lightbox_header.setPadding(YogaEdge.VERTICAL, LayoutUtils.dp(10));

        LabelView lightbox_header_lbl = new LabelView(this);
        lightbox_header_lbl.setText(Strings.get("termin_calendar_select"));
        StyleManager.getInstance().applyStyles(lightbox_header_lbl.view, "label.header2.white");
        lightbox_header.appendChild(lightbox_header_lbl);

        ListView calendarsList = new ListView(this);
        StyleManager.getInstance().applyStyles(calendarsList, "app-background");
        calendarsList.setDivider(null);
        calendarsList.setDividerHeight(0);
        calendarsList.setCacheColorHint(Color.TRANSPARENT);
        // An empty StateListDrawable removes the row selection highlight; the chosen row is shown
        // through calendarAdapter.setChecked instead.
        calendarsList.setSelector(new StateListDrawable());

        calendarAdapter = new CalendarAdapter();
        calendarsList.setAdapter(calendarAdapter);

        calendarsList.setOnItemClickListener(this::onCalendarItemClick);

        lightboxTableLo = new LayoutNode(calendarsList);
        lightbox_content.appendChild(lightboxTableLo);
        // Default list height; confirm_calendar sets it again from the calendar count before each
        // display.
        lightboxTableLo.setHeight(LayoutUtils.dp(200));

        attachLayoutListeners();

        // -1 is MATCH_PARENT for both dimensions.
        addContentView(root.view, new YogaLayout.LayoutParams(-1, -1));
        // id comes from the extras, then resolveId may replace a 0 with the uid found by server
        // message_id, before load reads the database.
        id = getIntent().getExtras().getLong(EXTRAS_MESSAGE_ID, 0);
        resolveId();
        load();
    }

    @Override
    protected void onDestroy() {
        // updateSubscription is not part of disposables, so it needs its own dispose; clearing
        // stops polling and keeps pending confirm or mark-read results from reaching a destroyed
        // activity.
        disposables.clear();
        if (this.updateSubscription != null && !updateSubscription.isDisposed())
            this.updateSubscription.dispose();
        super.onDestroy();
    }

    @Override
    protected void onFirstLayoutPass(int w, int h) {
        super.onFirstLayoutPass(w, h);
        // The Yoga layout is computed for the reported size and then applied to the Android views;
        // both steps are needed after any size change.
        root.calculateLayout(w, h);
        root.apply();
    }

    @Override
    protected void onLayoutChange(int w, int h) {
        // show also calls this directly with the root's current size to force a relayout after
        // content changes.
        super.onLayoutChange(w, h);
        root.calculateLayout(w, h);
        root.apply();
    }

    private void onConfirmClick(View v) {
        confirm();
    }

    private void onParticipateClick(View v) {
        // When the parse yields a NULL-typed value, the user gets a retry toast and nothing is
        // sent or opened.
        JsonObject confirmJson = JsonObject.parse(message.confirmText);
        if (confirmJson.type != JsonObject.JsonType.NULL) {
            // The click is reported to the server in the background, and navigation starts at once
            // without waiting for that report.
            participateAnswer();
            setGotoAction(confirmJson);
        } else {
            Toast.makeText(this,"Versuchen Sie bitte später nochmal",Toast.LENGTH_LONG).show();
        }
    }

    private void onCalendarItemClick(AdapterView view, View item, int position, long id) {
        // Rows of other view types are ignored.
        if ( ! ( item instanceof CalendarCell ) ) { // реагируем только на ячейку календаря
            return;
        } else {
            CalendarInfo cal = (CalendarInfo) calendarAdapter.getItem(position);
            Log.d(TAG, "got calendar: " + cal.name + " with ID: " + cal.id);
            calendarAdapter.setChecked(cal.name);
            this.selectedCalendarId = cal.id;

            // Waits 300 ms after marking the row, then closes the lightbox and runs confirm again,
            // which now finds selectedCalendarId set and goes on to save the event.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    lightbox.setDisplay(YogaDisplay.NONE);
                    root.calculateForActivity(MessageActivity.this);
                    root.apply();
                    confirm();
                }
            },300);
        }
    }

    // подтверждение перехода - сообщаем на сервер, что пациент нажал "перейти к"
    private void showParticipateNoInternetToast() {
        Toast.makeText(
                this,
                Strings.get("error_no_internet_connection"),
                Toast.LENGTH_SHORT
        ).show();
    }

    /**
     * Same gate as checkInternetForConfirm, used by the participate chain with its own toast.
     */
    private ObservableSource checkInternetForParticipate(ApiResponse result) {
        if (!result.isConnected()) {
            this.runOnUiThread(this::showParticipateNoInternetToast);
            return Observable.empty();
        }
        return Observable.just(result);
    }

    private ObservableSource confirmParticipateRemotely(ApiResponse result) {
        MessageSource messageSource = ServiceLocator.getInstance().get(MessageSource.class);
        // Sends the fixed answer click_on_participate for the current message; the connectivity
        // result is ignored.
        return messageSource.confirmRemotely(message, "click_on_participate");
    }

    /**
     * Only failures are recorded; success has no visible effect.
     */
    private static void onParticipateResult(ActionResult result) {
        if (result.status != ActionResult.ResultStatus.SUCCESS) {
            FirebaseService logger = ServiceLocator.getInstance().get(FirebaseService.class);
            logger.logEvent("error_message_set_confirmed", "message", "not_successfull");
        }
    }

    private static void onParticipateError(Throwable e) {
        FirebaseService logger = ServiceLocator.getInstance().get(FirebaseService.class);
        logger.logEvent("error_message_set_confirmed", "message", e.getMessage());
    }

    /**
     * Opens the URL in a viewer activity, then cancels the dialog that offered it.
     */
    private void openUrl(String url, DialogInterface dialog, int which) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browserIntent);
        dialog.cancel();
    }

    private void openAttachment(Attachment attachment, View v) {
        // Attachment URLs are relative to the api_base_url string; for example, a url of
        // /files/a.pdf becomes that base followed by /files/a.pdf.
        String url = Strings.get("api_base_url") + attachment.getUrl();
        Log.d("messageAttachment","what is the uri: " + url);

        Intent i = new Intent(Intent.ACTION_VIEW);
        // Only URLs ending in .pdf get a MIME type. i.getType() is read before setDataAndType
        // replaces both fields, so the pdf type survives; for other files the type stays null and
        // the system picks a viewer from the URI alone.
        if(url.endsWith(".pdf")){
            i.setType("application/pdf");
        }

        i.setDataAndType(Uri.parse(url), i.getType());
        startActivity(i);
    }

    /**
     * Works as a single-choice radio group: every button's icon is reset to the gray style, then
     * the tapped one gets the colored style and its caption becomes the answer confirm_answer
     * sends.
     */
    private void onAnswerSelected(List<YTextIconButton> list, View view) {
        for (YTextIconButton b : list) {
            b.applyIconStyles("label.iconCamera.bigIcon.smileyGray");
        }
        YTextIconButton selected = (YTextIconButton) view;
        selected.applyIconStyles("label.iconCamera.bigIcon.colored");
        selectedAnswer = selected.getCaption();
    }

    private static void onMarkReadResult(ActionResult result) {
        Log.d(TAG, "marked as read successfully: " + result.value);
    }

    private static void onMarkReadError(Throwable e) {
        FirebaseService logger = ServiceLocator.getInstance().get(FirebaseService.class);
        logger.logEvent("message_setproperty_markread_error", "error", e.getMessage());
    }

    private void load() {
        showBusy(null, "");
        MessageDao messageDao;
        try {
            // Without a database there is nowhere to read the message from, so the screen closes
            // after logging.
            messageDao = DBHolder.getInstance().getDefSession().getMessageDao();
        } catch (Exception e) {
            FirebaseService logger = ServiceLocator.getInstance().get(FirebaseService.class);
            logger.logEvent("error_by_loading_message", "message", "cannot get db: " + e.getMessage());
            finish();
            return;
        }

        message = messageDao.load(id);
        if (message == null) {
            Log.d(TAG, "act: message could not be loaded, trying to refetch from server");
            // The message is not stored yet, so a one-second timer drives the wait: onTick starts
            // reloads, shouldStopWaiting ends the timer, onWaitDialogFinished shows the wait
            // prompt, and onLoadComplete renders the message or reports failure. Ticks that arrive
            // while downstream is busy are dropped, not queued.
            Disposable updateMessageSubscription = Flowable.interval(
                    0L, 1L, TimeUnit.SECONDS
                )
                .subscribeOn(Schedulers.io())
                .takeUntil((Long given) -> shouldStopWaiting(given))
                .onBackpressureDrop()
                .map(given -> onTick(messageDao, given))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    given -> onWaitDialogFinished(given),
                    throwable -> { },
                    () -> onLoadComplete()
                );
            disposables.add(updateMessageSubscription);

            if (!loading) {
                Log.d(TAG, "trying to reload messages in MessageActivity");
                loading = true;
            }
            return;
        }
        // The message was found locally, so it is rendered at once without any network wait.
        hideBusy();
        show();
    }

    private void participateAnswer() {
        // Runs without observeOn, because its handlers only log and touch no views.
        Disposable participateDisposable = ServiceLocator.getInstance().get(ConnectivityService.class)
                .observeConnection()
                .take(1)
                .flatMap(given -> checkInternetForParticipate(given))
                .flatMap(given -> confirmParticipateRemotely((ApiResponse) given))
                .subscribeOn(Schedulers.io())
                .subscribe(
                        result -> onParticipateResult((ActionResult) result),
                        throwable -> onParticipateError((Throwable) throwable),
                        () -> {
                            Log.d(TAG, "confirm listener finished");
                        }
                );

        disposables.add(participateDisposable);
    }

    // если передан message_id, ищем по нему локальный ID сообщения
    private void resolveId() {
        // Only an id of 0 is resolved, and only from a message_id extra; the first matching row's
        // uid is taken, and no match or a database error leaves id at 0.
        if (id==0 && getIntent().hasExtra("message_id")) {
            Long message_id = getIntent().getExtras().getLong("message_id", 0);
            Log.d(TAG,"act: Resolving correct ID: given ID: " + id + " requested messageID: " + message_id);

            Message m = null;
            try {
                List<Message> res = DBHolder.getInstance().getDefSession().getMessageDao().queryBuilder()
                        .where(MessageDao.Properties.Message_id.eq(message_id))
                        .limit(1)
                        .list();
                if (res.size() != 0) {
                    m = res.get(0);
                    id = m.getUid();
                    Log.d(TAG,"act: got resolved ID: " + id);
                }
            } catch (Exception e) {
                // при ошибке остаётся исходный id
            }
        }
    }

    private void setGotoAction(JsonObject confirmJson) {
        // action picks the branch below, and android_tg names the target class for the reflective
        // lookups.
        String action_type = confirmJson.get("action").asString();
        // Every target class name is "com.elbetec.praxis_app." plus the server's android_tg value.
        // For example, android_tg "settings.activities.SettingsPersonalDataActivity" resolves to
        // that activity in this package.
        String activity_class = "com.elbetec.praxis_app." + confirmJson.get("android_tg").asString();

        Intent next_intent = null;

        // Branches test substrings in this order, so an action containing study wins over the
        // others, and uplusecontract must be tested before contract because it contains it. If
        // nothing matches, next_intent stays null.
        if (action_type.contains("study")) {
            int target_study_id = confirmJson.get("study_id").asInt();
            int target_kid_id = confirmJson.get("kid_id").asInt();
            int template_id = confirmJson.get("template_id").asInt();

            SharedPreferences prefs = PreferenceStore.getPreferences();

            //Check if Study was accepted before
            String study_consent_key = "study"+target_study_id+"_consent_key";
            Boolean study_consent_status = prefs.getBoolean(study_consent_key,false);
            String target_activity_class ="com.elbetec.praxis_app.coronababy.form.ProbandInfoActivity";
            if (target_study_id==7||target_study_id==8 || study_consent_status==true) {
                if (Strings.get("app_var").equals("kin")) {
                    target_activity_class = "com.elbetec.praxis_app.coronababy.form.MainFormActivity";
                } else {
                    target_activity_class = "com.elbetec.praxis_app.studies.controller.FormOverviewController";
                }
            }

            try {
                next_intent = new Intent(this, Class.forName(target_activity_class));
                // The two variants read different extras: kin gets the long keys, with kid id as a
                // String and template id as an int, while others get the short keys with both ids
                // as Long.
                if (Strings.get("app_var").equals("kin")) {
                    next_intent.putExtra(EXTRA_STUDY_ID, target_study_id);
                    next_intent.putExtra(EXTRA_KID_ID, "" + target_kid_id);
                    next_intent.putExtra(EXTRA_FORM_TEMPLATE_ID, template_id);
                } else {
                    next_intent.putExtra("study_id", target_study_id);
                    next_intent.putExtra("kid_id", Long.valueOf(target_kid_id));
                    next_intent.putExtra("template_id", Long.valueOf(template_id));
                }
            } catch (ClassNotFoundException e) {
                // A missing class leaves next_intent null, so after this toast the update dialog
                // below appears as well.
                Toast.makeText(this, "Versuchen Sie bitte später nochmal", Toast.LENGTH_LONG).show();
                Log.d(TAG, "gotostudy: class name not found");
            }

        } else if (action_type.contains("uplusecontract")) {
            int target_study_id = confirmJson.get("study_id").asInt();
            int target_kid_id = confirmJson.get("kid_id").asInt();

            boolean parent = false;
            boolean kid = false;
            try {
                // If android_tg names no loadable class, UPlusEContractActivity is used instead.
                next_intent = new Intent(this, Class.forName(activity_class));
            } catch (ClassNotFoundException e) {
                next_intent = new Intent(this, UPlusEContractActivity.class);
            }

            if (Strings.get("app_var").equals("kin")) {
                // In the kin variant, an account that has both an upluse_patient and an upluse_kid
                // patient is always sent to UPlusEContractActivity, whatever android_tg named.
                for (Patient patient : ServiceLocator.getInstance().get(AccountSource.class).lastKnownAccount.patients) {
                    if (patient.relationship.equals("upluse_patient")) {
                        parent = true;
                    }
                    if (patient.relationship.equals("upluse_kid")) {
                        kid = true;
                    }
                }
                if (parent && kid) {
                    next_intent = new Intent(this, UPlusEContractActivity.class);
                }
            }

            next_intent.putExtra(EXTRA_STUDY_ID, target_study_id);
            next_intent.putExtra(EXTRA_KID_ID, String.valueOf(target_kid_id));
            next_intent.putExtra("ue_origin_trigger_extra","MessageActivity");

        } else if (action_type.contains("contract")) {
            int target_contract_id = 0;
            try {
                // The contract id is passed on as a String extra.
                target_contract_id = confirmJson.get("id").asInt();
                next_intent = new Intent(this, Class.forName(activity_class));
                next_intent.putExtra("praxis_app_contract_id_extra", "" + target_contract_id);
            } catch (ClassNotFoundException e) {
                Toast.makeText(this, "Versuchen Sie bitte später nochmal", Toast.LENGTH_LONG).show();
                Log.d(TAG, "gotocontract: class name not found");
            }

        } else if (action_type.contains("patient")) {
            try {
                next_intent = new Intent(this, Class.forName(activity_class));
            } catch (ClassNotFoundException e) {
                // If android_tg names no loadable class, the personal data settings screen is
                // used, and the extra below is added in either case.
                next_intent = new Intent(this, SettingsPersonalDataActivity.class);
            }
            next_intent.putExtra("pa_due_date_needs_to_be_added", true);

        }

        // A found target replaces this screen; otherwise the user is told an update is required
        // and can open this package's Google Play listing.
        if (next_intent != null) {
            startActivity(next_intent);
            finish();
        } else {  // цель не найдена - просим пользователя обновить приложение
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            String appId = getPackageName();
            final String url = "https://play.google.com/store/apps/details?id="+appId;
            builder.setMessage(Strings.get("update_required_message"));
            builder.setTitle(Strings.get("update_required"));
            builder.setNegativeButton(R.string.close,null);
            builder.setPositiveButton("Zum Google Play", (d,w) -> openUrl(url,d,w));
            builder.show();
        }
    }

    private void setParticipateBtn() { // надо показать текст на кнопке
        // Asks the account source to reload; nothing from it is read in this method.
        ServiceLocator.getInstance().get(AccountSource.class).reload();
        JsonObject confirmJson = JsonObject.parse(message.confirmText);
        String action_type = "";
        if (confirmJson.type != JsonObject.JsonType.NULL) {
            String acction_name = confirmJson.get("action").asString();
            if (acction_name!=null) {
                // The caption key comes from the last underscore-separated part of action: for
                // example, go_directly_to_contract gives contract and the string to_contract if it
                // exists; otherwise the button says OK.
                String [] parts = acction_name.split("_");
                action_type = parts[parts.length-1];
            }
        }
        if (!action_type.isEmpty() && Strings.has("to_" + action_type)) {
            ((GreenButton)participateButton.view).setCaption(Strings.get("to_" + action_type));
        } else {
            ((GreenButton)participateButton.view).setCaption("OK");
        }
    }

    private void show() {
        // The message date is formatted in the device's default time zone with German locale.
        dateLbl.setText(
                DateHelper.format(
                        message.date,
                        "dd.MM.yyyy HH:mm",
                        Locale.GERMANY,
                        TimeZone.getDefault()
                )
        );

        // если у сообщения указан доктор и это AInS, показываем его
        if (!message.doctor_id.equals("") && Strings.get("app_var").equals("ains")) {
            docName.setText(message.doctor_id);
            docName.setDisplay(YogaDisplay.FLEX);
        } else {
            docName.setDisplay(YogaDisplay.NONE);
        }

        nameLbl.setText(message.name);
        nameLbl.dirty();

        // Content is unescaped from HTML entities first, so link detection sees the real
        // characters; Linkify then adds web, email and phone links on top of the detected ones.
        Spanned htmlWithLinks = StringHelper.detectLinks(
                StringHelper.unescapeEntities(
                        message.content
                )
        );

        textLbl.setText(htmlWithLinks);
        textLbl.dirty();
        textLbl.getTextView().setTextIsSelectable(true);
        TextStyler.linkify(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS, textLbl.getTextView());

        List<Attachment> attachments = message.getAttachments();
        if (attachments != null && !attachments.isEmpty()) {
            attachmentIconLbl.setDisplay(YogaDisplay.FLEX);
            attachmentsBox.setDisplay(YogaDisplay.FLEX);
            // Old attachment nodes are removed before rebuilding, so running show again after a
            // confirmation does not duplicate them.
            attachmentsBox.removeChildren();

            for (Attachment attachment: attachments) {
                ClickableCaptionBox child = new ClickableCaptionBox(this);
                ShadowImage bg = new ShadowImage();
                bg.backgroundColor = Color.WHITE;
                bg.borderColor = StyleManager.getInstance().getStyleValue("label.lightGray", "color");
                bg.borderRadius = LayoutUtils.dp(5);
                bg.borderWidth = LayoutUtils.hairline();

                child.applyCaptionStyles("label.gray");
                child.setBackground(bg);
                child.setCaption(
                    attachment.getName(),
                    false
                );
                // Each listener captures its own attachment, so every box opens its own file.
                child.setOnClickListener(v -> openAttachment(attachment, v));

                LayoutNode node = child.getLayout();
                node.setMargin(YogaEdge.TOP, LayoutUtils.dp(10));
                node.setPadding(YogaEdge.VERTICAL, LayoutUtils.dp(5));
                node.setPadding(YogaEdge.HORIZONTAL, LayoutUtils.dp(10));
                attachmentsBox.appendChild(node);
            }
        } else {
            attachmentIconLbl.setDisplay(YogaDisplay.NONE);
            attachmentsBox.setDisplay(YogaDisplay.NONE);
        }

        MessageModel msgModel = new MessageModel();
        // Only the status not_saved shows the add-to-calendar button, and only when the message
        // needs no confirmation and has no go_directly_to action.
        String using_calendar = msgModel.getCalendarStatus(message, this);
        boolean need_local_calendar_button = using_calendar.equals("not_saved");
        Log.d(TAG, "got event calendar status: " + using_calendar + ", need calendar button? " + need_local_calendar_button);

        // неподтверждённое сообщение важнее кнопки добавления в календарь
        if (message.isConfirmable && !message.isConfirmed) {
            confirmButton.setDisplay(YogaDisplay.FLEX);

            List<String> answers = message.getPossibleAnswers();
            // Two or more answers become icon buttons in the radio group, unless the confirm text
            // holds a go_directly_to action, which takes precedence and falls to the else branch.
            if (answers.size() >= 2 && !message.confirmText.contains("go_directly_to")) {
                List<YTextIconButton> btns = new ArrayList<>();
                // One shared listener holds the full button list, so any tap can reset all
                // siblings before marking itself.
                View.OnClickListener clickListener = v -> {
                    onAnswerSelected(btns, v);
                };

                for (String answer : answers) {
                    YTextIconButton btn = new YTextIconButton(this);
                    btns.add(btn);
                    btn.setCaption(answer);
                    btn.applyCaptionStyles("label.almostblack");
                    btn.setIcon("\uE81d");
                    btn.applyIconStyles("label.iconCamera.bigIcon.smileyGray");
                    btn.setOnClickListener(clickListener);
                    btn.setHapticFeedbackEnabled(true);
                    LayoutNode node = new LayoutNode(btn);
                    radioGroup.appendChild(node);
                    node.setMargin(YogaEdge.TOP, LayoutUtils.hairline());
                }
                // The confirm button then reads the answer string, and confirm_answer sends the
                // selected caption.
                radioGroup.setDisplay(YogaDisplay.FLEX);
                ((GreenButton) confirmButton.view).setCaption(Strings.get("answer"));
            } else {
                // With a go_directly_to_ action only the participate button shows; otherwise the
                // confirm button carries the raw confirm text as its caption.
                radioGroup.setDisplay(YogaDisplay.NONE);
                // кнопка "перейти к" - кнопку подтверждения в это время не показываем
                if (message.confirmText.contains("go_directly_to_")) {
                    participateButton.setDisplay(YogaDisplay.FLEX);
                    confirmButton.setDisplay(YogaDisplay.NONE);
                    setParticipateBtn();
                } else {
                    ((GreenButton) confirmButton.view).setCaption(message.confirmText);
                }
            }
        } else {
            // For an already confirmed or non-confirmable message, a go_directly_to action still
            // shows the participate button, ahead of the calendar button.
            if (message.confirmText.contains("go_directly_to")) {
                participateButton.setDisplay(YogaDisplay.FLEX);
                setParticipateBtn();
            } else if (need_local_calendar_button) { // у нас есть плашка только с возможностью добавить напоминание
                radioGroup.setDisplay(YogaDisplay.NONE);
                ((GreenButton) confirmButton.view).setCaption(Strings.get("add_to_local_calendar"));
                confirmButton.setDisplay(YogaDisplay.FLEX);
            } else {
                radioGroup.setDisplay(YogaDisplay.NONE);
                confirmButton.setDisplay(YogaDisplay.NONE);
            }
        }

        // принудительно пересчитываем размеры блоков при каждом показе
        onLayoutChange(root.view.getWidth(), root.view.getHeight());

        //Mark message as read
        if (!message.isRead) {
            // Sent only for unread messages; the result handlers run on the main thread and only
            // log.
            Disposable markAsReadDisposable = ServiceLocator.getInstance().get(MessageSource.class)
                    .markReadRX(message)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            result -> onMarkReadResult((ActionResult) result),
                            throwable -> onMarkReadError((Throwable) throwable),
                            () -> Log.d(TAG, "mark as read finished")
                    );
            disposables.add(markAsReadDisposable);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Any answer to the calendar request, granted or denied, sets the flag and runs confirm
        // again; after a denial the flow then ends at the permission branch without prompting
        // again.
        if (requestCode == CALENDAR_PERMISSIONS_GRANT_CODE) {
            this.isPermisstionsRequested = true;
            this.confirm();
        }
    }
}
