/*
 * Runs the chat tab. It builds a Yoga layout tree in code: a status banner, a bottom-anchored
 * message list, an input bar, an attachment fly-out, an unavailable notice and an encryption-check
 * bar. It switches between those bars using AccountSource emissions and the CryptoService result
 * kept in isEncryptionEnabled. Outgoing text and attachments become local Chat rows in the chat
 * DAO and are pushed with ChatService.sync, while update() rebuilds the list from
 * ChatService.loadAll through makeListInfos. Attachment targets are handed to onActivityResult
 * through ServiceLocator values. A 30-second reload timer runs while the tab is visible, a
 * connectivity listener runs between onResume and onPause, and onDestroy disposes the collected
 * subscriptions.
 */
package com.elbetec.praxis_app.chat.fragments;

import common.ActionResult;
import common.ServiceLocator;
import common.Strings;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaJustify;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.account.model.Doctor;
import com.elbetec.praxis_app.account.model.DoctorChatMark;
import com.elbetec.praxis_app.chat.ChatService;
import com.elbetec.praxis_app.chat.ListInfoChat;
import com.elbetec.praxis_app.chat.ListInfoChatDate;
import com.elbetec.praxis_app.chat.ListInfoChatDoctor;
import com.elbetec.praxis_app.chat.ListInfoChatPatient;
import com.elbetec.praxis_app.chat.model.Chat;
import com.elbetec.praxis_app.chat.views.ChatDoctorCell;
import com.elbetec.praxis_app.chat.views.ChatMarkButton;
import com.elbetec.praxis_app.chat.views.ChatMarkButtonContainer;
import com.elbetec.praxis_app.chat.views.EncryptionLogRow;
import com.elbetec.praxis_app.chat.views.flyout.FlyOut;
import com.elbetec.praxis_app.chat.views.flyout.FlyOutView;
import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.dialogs.Alert;
import com.elbetec.praxis_app.core.lists.ListAdapter;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.core.services.AppMessageService;
import com.elbetec.praxis_app.core.services.CryptoService;
import com.elbetec.praxis_app.core.views.AlertView;
import com.elbetec.praxis_app.core.views.ShadowImage;
import com.elbetec.praxis_app.core.views.TabFragment;
import com.elbetec.praxis_app.ui.GreenButtonNew;
import com.elbetec.praxis_app.utils.DateHelper;
import com.elbetec.praxis_app.utils.FirebaseService;

import de.monks.libs.layout.ClickEvent;
import de.monks.libs.layout.IconButton;
import de.monks.libs.layout.LabelView;
import de.monks.libs.layout.LayoutNode;
import de.monks.libs.layout.LayoutUtils;
import de.monks.libs.layout.StyleManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import imaging.ImageTools;

import json.JsonBuilder;

import org.greenrobot.greendao.AbstractDao;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;

import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import network.ConnectivityService;
import storage.PreferenceStore;

/**
 * Subclass of TabFragment, which supplies the tag field set in the constructor and
 * getTabActivity(). onCreateView assigns the views that applyAccount and the text watcher work on,
 * so those can only run after it.
 */
public class MyChatFragment extends TabFragment {

    /**
     * Log tag for every log line in this class except the FFmpeg result lines and the
     * image-loading error.
     */
    private static final String TAG = "chat:";

    /**
     * Root Yoga node whose view onCreateView returns. After a child's display value changes,
     * callers run applyToChildren so the change reaches the Android views. Where the change can
     * arrive before the first layout pass, that call is guarded by the applied flag.
     */
    private LayoutNode rootLayout;
    /**
     * Input row with the attachment button, text field and send button. applyAccount shows it only
     * for a usable account with no blocking state.
     */
    private LayoutNode enabledBar;
    /**
     * Bottom notice holding the information label. It is visible by default, and also whenever
     * chat is unavailable or the doctor set a disable text; in those cases enabledBar is hidden.
     */
    private LayoutNode disabledBar;
    private IconButton buttonExport;
    /**
     * Label inside disabledBar. applyAccount sets it either to the generic unavailable string or
     * to the doctor's chatDisableText.
     */
    private LabelView information;
    /**
     * Takes the place of enabledBar when the doctor has a public key but the last encryption check
     * did not succeed.
     */
    private CheckEncryptionBar checkEncryptionBar;
    /**
     * Top banner for the doctor's chatStatusMessage; hidden when that message is null or empty.
     */
    private ChatStatusBar statusBar;

    /**
     * Subscription of the 30-second reload timer. setUserVisibleHint disposes the previous one
     * before assigning a new one, so at most one timer belongs to the fragment at a time.
     */
    private Disposable scheduledListener;
    /**
     * Connectivity subscription, created anew in each onResume and disposed in onPause. It is kept
     * out of disposables so that it ends on every pause rather than only at destroy.
     */
    private Disposable networkListener;

    /**
     * Time of the last periodic reload result. Starting at the epoch makes the first computed
     * delay negative, which createPeriodicScheduler clamps to 0, so the first tick fires at once.
     */
    private Date lastUpdate = new Date(0);

    /**
     * ServiceLocator keys holding the absolute paths of the current photo and video target files.
     * createImageFile and createVideoFile write them, and onActivityResult reads them to find the
     * file, since the camera writes to EXTRA_OUTPUT rather than into the result Intent.
     */
    private static final String CURRENTLY_TAKEN_PHOTO = "currently_taken_photo";
    private static final String CURRENTLY_TAKEN_VIDEO = "currently_taken_video";

    /**
     * Request codes for startActivityForResult; onActivityResult branches on them together with
     * RESULT_OK.
     */
    private static final int REQUEST_VIDEO_CAPTURE = 1485;
    private static final int REQUEST_IMAGE_CAPTURE = 1482;
    private static final int REQUEST_PICK_IMAGE = 1483;
    private static final int REQUEST_PICK_FILE = 1484;

    /**
     * Request codes for requestPermissions. onRequestPermissionsResult maps each one back to the
     * action that was waiting on the permission.
     */
    private static final int REQUEST_GRANT_PHOTO_PERMISSIONS = 1244;
    private static final int REQUEST_GRANT_FILE_PERMISSIONS = 1245;
    private static final int REQUEST_GRANT_VIDEO_PERMISSIONS = 1246;

    /**
     * Camera permission, checked before both photo capture and video capture.
     */
    private static final String[] PHOTO_PERMISSIONS = new String[]{
            Manifest.permission.CAMERA
    };
    /**
     * Storage read permission. It is checked before opening the file picker only below Android 13;
     * from TIRAMISU on, the check is skipped.
     */
    private static final String[] FILE_PERMISSIONS = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    private ListView listView;

    /**
     * The only adapter for the list. onCreateView sets it on listView, and update() replaces its
     * items and notifies it.
     */
    private final ListAdapter adapter = new ListAdapter();

    /**
     * Last list loaded by update(). Each load replaces it wholesale; nothing is merged.
     */
    private List<Chat> items;

    /**
     * Collects long-lived subscriptions from onCreateView, onActivityResult and
     * CheckEncryptionBar; onDestroy disposes them together.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Result of the latest CryptoService check, true only for a SUCCESS status. onResume and the
     * refresh button write it and applyAccount reads it, so applyAccount must run after a check
     * for the bars to reflect the result.
     */
    private boolean isEncryptionEnabled = false;

    /**
     * Container size from the last handled layout pass. The global layout listener recalculates
     * the Yoga tree only when the height or width differs from these. Both start at 0, so the
     * first non-zero size triggers a pass.
     */
    private int oldH = 0;
    private int oldW = 0;

    /**
     * Message input. sendMessage reads it, and the send pipeline clears it after a submit.
     */
    private TextView textField;
    /**
     * Yoga node wrapping textField; the text watcher resizes its height as lines are added.
     */
    private LayoutNode textLayout;

    /**
     * Starts with an empty item list so that items is non-null before the first update().
     */
    public MyChatFragment() {
        super();
        this.items = new ArrayList<>();
        this.tag = "chat";
    }

    /**
     * Returns true on every call, so the attachment button opens the fly-out in every case.
     */
    @Override
    public Boolean isAllowed() {
        return true;
    }

    /**
     * Sets which bottom bar and whether the status banner are visible, from the account and
     * isEncryptionEnabled, then re-applies the layout. The cases are checked in order. With no
     * usable account, only disabledBar shows. Otherwise a doctor key without a successful check
     * shows the encryption bar instead of the input. Finally a non-empty chatDisableText replaces
     * the input with disabledBar, leaving the encryption bar as already chosen. Expects a non-null
     * account.
     */
    private void applyAccount(Account account) {
        // Any one of the three conditions hides every bar except disabledBar, including the status
        // banner.
        if (!account.isReady || !account.isChatAllowed || account.doctor == null) {
            information.setText(Strings.get("chat_is_unavailable"));

            disabledBar.setDisplay(YogaDisplay.FLEX);
            enabledBar.setDisplay(YogaDisplay.NONE);
            checkEncryptionBar.setDisplay(YogaDisplay.NONE);
            statusBar.setDisplay(YogaDisplay.NONE);


        } else {
            disabledBar.setDisplay(YogaDisplay.NONE);

            // Encryption only matters when the doctor has a publicKeyId. With no key, the input
            // bar shows whatever isEncryptionEnabled holds.
            if (account.doctor.publicKeyId != null && !isEncryptionEnabled) {
                enabledBar.setDisplay(YogaDisplay.NONE);
                checkEncryptionBar.setDisplay(YogaDisplay.FLEX);
            } else {
                enabledBar.setDisplay(YogaDisplay.FLEX);
                checkEncryptionBar.setDisplay(YogaDisplay.NONE);
            }

            // Null and empty strings both hide the banner.
            if (account.doctor.chatStatusMessage != null && !account.doctor.chatStatusMessage.equals("")) {
                statusBar.setDisplay(YogaDisplay.FLEX);
                statusBar.setText(account.doctor.chatStatusMessage);
            } else {
                statusBar.setDisplay(YogaDisplay.NONE);
            }

            // Evaluated after the encryption choice, so a disable text wins over enabledBar.
            // Example: a doctor with a key, a passed check and a disable text ends with enabledBar
            // hidden, checkEncryptionBar hidden, and disabledBar showing that text.
            if (account.doctor.chatDisableText != null && !account.doctor.chatDisableText.equals("")) {
                information.setText(account.doctor.chatDisableText);
                disabledBar.setDisplay(YogaDisplay.FLEX);
                enabledBar.setDisplay(YogaDisplay.NONE);
            } else {
                disabledBar.setDisplay(YogaDisplay.NONE);
            }
        }

        // Before the first applied layout, the new display values are only stored and take effect
        // on the next layout pass.
        if (rootLayout.applied) {
            rootLayout.applyToChildren();
        }
    }

    /**
     * Queues an attachment as an outgoing message. It saves a local Chat row with the placeholder
     * text pending_file_upload, id 0, isDoctor 0 and the attachment path, then asks ChatService to
     * sync. The stored path has PreferenceStore's root prefix removed. A path that does not
     * contain that root keeps its absolute form, because replace finds nothing.
     */
    private void chatAttachmentSync(String path) {
        File file = new File(path);
        String root = PreferenceStore.resolvePath("");
        Date date = Calendar.getInstance().getTime();
        AbstractDao dao = DBHolder.getInstance().getDefSession().getChatDao();

        Chat chatMessage = new Chat();
        chatMessage.text = "pending_file_upload";
        chatMessage.date = date;
        chatMessage.id = 0L;
        chatMessage.isDoctor = 0;
        // Example: root /r/ and path /r/x/a.jpg give attachment x/a.jpg, while attachment_name
        // keeps only a.jpg.
        chatMessage.attachment = path.replace(root, "");
        chatMessage.attachment_name = file.getName();

        // Saved before sync is called, so the sync can pick up the new row.
        dao.save(chatMessage);

        ChatService chatService = ServiceLocator.instance().getService(ChatService.class);
        chatService.sync();
    }

    /**
     * Re-encodes a recorded video with FFmpeg into a new cache file and returns the FFmpeg return
     * code, or -1 when the output file cannot be prepared. createVideoFile(true) overwrites
     * CURRENTLY_TAKEN_VIDEO with the output path. onActivityResult later reads that value as the
     * file to upload, so this call must come before the command is built.
     */
    private int compressVideo(String filePath) {
        int rc = 0;
        String cmd;
        try {
            createVideoFile(true);
        } catch (IOException e) {
            Log.e(TAG, "error by configuring temp image file: " + e.getMessage());
            return -1;
        }

        // One space-separated argument string: the input path, the MPEG-4 video codec settings,
        // and the output path now stored under CURRENTLY_TAKEN_VIDEO.
        cmd = "-i " + filePath + " -c:v mpeg4 -crf 18 -preset veryfast " + ServiceLocator.instance().getValue(CURRENTLY_TAKEN_VIDEO);

        rc = FFmpeg.execute(cmd);

        // In mobile-ffmpeg, return code 0 means success and 255 means cancellation; any other
        // value is logged together with the last command output.
        if (rc == 0) {
            Log.i("mobile-ffmpeg", "Command execution completed successfully.");
        } else if (rc == 255) {
            Log.i("mobile-ffmpeg", "Command execution cancelled by user.");
        } else {
            Log.i("mobile-ffmpeg", String.format("Command execution failed with rc=%d and the output below.", rc));
            Config.printLastCommandOutput(Log.INFO);
        }

        // Delete original file
        File originalMp4 = new File(filePath);
        // The original capture is removed whatever the return code was; only its existence is
        // checked first.
        if (originalMp4.exists()) {
            if (originalMp4.delete())
                Log.d(TAG, "Original video deleted successfully.");
            else
                Log.d(TAG, "Original video deletion failed.");
        }
        return rc;
    }

    /**
     * Returns a File in cacheDir/photos named after the last segment of fileName, made unique with
     * counter prefixes. It creates the directory if needed but not the file; the caller writes it.
     * Example: with a.pdf and 1_a.pdf already present, the result is 2_1_a.pdf.
     */
    private File createFile(String fileName) {
        Context context = MyApplication.getAppContext();

        File cacheDir = context.getCacheDir();

        File path = new File(cacheDir.getAbsolutePath() + "/photos/");

        if (!path.exists()) {
            boolean success = path.mkdirs();
            Log.d(TAG, "directory created: " + success);
        }

        int i = 1;
        // getName keeps only the part after the last separator, so the file lands directly in the
        // photos directory.
        String newName = new File(fileName).getName();

        // each retry puts another counter prefix in front of the current name
        while (new File(path.getAbsolutePath() + "/" + newName).exists()) {
            newName = i++ + "_" + newName;
        }

        return new File(path.getAbsolutePath() + "/" + newName);
    }

    /**
     * Prepares the target for a camera capture or gallery copy: cacheDir/photos/pa_ plus a
     * yyyyMMdd_HHmmss timestamp plus .jpg. An existing file with that name is deleted, so two
     * calls within one second share and reset one path. The path is published under
     * CURRENTLY_TAKEN_PHOTO for onActivityResult; the file itself is not created here.
     */
    private File createImageFile() throws IOException
    {
        Context context = MyApplication.getAppContext();

        File cacheDir = context.getCacheDir();

        File path = new File(cacheDir.getAbsolutePath() + "/photos/");

        if (!path.exists()) {
            boolean success = path.mkdirs();
            Log.d(TAG, "directory created: " + success);
        }

        String imageFileName = "pa_" + DateHelper.format(new Date(), "yyyyMMdd_HHmmss") + ".jpg";

        File image = new File(path.getAbsolutePath() + "/" + imageFileName);

        if (image.exists()) {
            image.delete();
        }
        Log.d(TAG, "created temp file: " + image.getAbsolutePath());

        ServiceLocator.instance().setValue(CURRENTLY_TAKEN_PHOTO, image.getAbsolutePath());

        return image;
    }

    /**
     * Builds the reload timer. The first tick comes once 30 seconds have passed since lastUpdate,
     * and later ticks follow every 30 seconds. Example: a last result 12 seconds ago gives a delay
     * of 18; one 45 seconds ago gives -15, clamped to 0. Each tick calls
     * ChatService.reloadRX(false) on an io thread. A failed reload is logged and replaced by an
     * empty stream inside the flatMap, so one failure does not end the interval.
     */
    private Disposable createPeriodicScheduler() {
        Date date = new Date();
        long delay = 30 - DateHelper.getDateDiff(lastUpdate, date, TimeUnit.SECONDS);
        if (delay < 0) {
            delay = 0;
        }

        Log.d(TAG, "date diff: " + delay);

        return Observable.interval(delay, 30, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .flatMap(tick -> {
                    Log.d(TAG, "periodic scheduler. tick: " + tick);

                    ChatService chatService = ServiceLocator.instance().getService(ChatService.class);

                    return chatService.reloadRX(false)
                            .doOnError(error -> {
                                Log.e(TAG, "chat: error: " + error.getMessage());
                                error.printStackTrace();
                            })
                            .onErrorResumeNext(error -> {
                                Log.d(TAG, "chat: resume next?");
                                return Observable.empty();
                            });
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    // Results are handled on the main thread because update() touches the adapter.
                    Log.d(TAG, "got evt: " + result.message);

                    // Every result moves lastUpdate, even one without new items, so a restarted
                    // timer waits out the rest of the 30 seconds.
                    lastUpdate = new Date();

                    Object value = result.find("newItems");
                    // The list is rebuilt only when newItems is a non-empty ArrayList; a missing
                    // or empty entry leaves the view untouched.
                    if (value instanceof ArrayList &&  ((ArrayList)value).size() > 0) {
                        Log.d(TAG, "got new items, updating");
                        update();
                    }
                }, error -> {
                    Log.d(TAG, "got error by scheduler: " + error.getMessage());
                }, () -> {
                    Log.d(TAG, "subscription finished");
                });
    }

    /**
     * Base intent for text-processing activities. It is used both to query which activities handle
     * it and as the template for menu item intents.
     */
    private Intent createProcessTextIntent() {
        return new Intent()
                .setAction(Intent.ACTION_PROCESS_TEXT)
                .setType("text/plain");
    }

    /**
     * Targets one resolved activity by package and class name, and passes the text to it marked
     * read-only.
     */
    private Intent createProcessTextIntentForResolveInfo(ResolveInfo info, CharSequence toShare) {
        return createProcessTextIntent()
                .putExtra(Intent.EXTRA_PROCESS_TEXT_READONLY, true)
                .putExtra(Intent.EXTRA_PROCESS_TEXT, toShare)
                .setClassName(info.activityInfo.packageName, info.activityInfo.name);
    }

    /**
     * Prepares a video file in cacheDir/photos named pa_ plus a timestamp, ending in .mp4 for a
     * raw capture or cprd.mp4 for FFmpeg output. This way a capture and its compressed copy made
     * in the same second still get different names. An existing file with the same name is
     * deleted, and the path replaces the CURRENTLY_TAKEN_VIDEO value.
     */
    private File createVideoFile(boolean processed) throws IOException {
        Context context = MyApplication.getAppContext();

        File cacheDir = context.getCacheDir();

        File path = new File(cacheDir.getAbsolutePath() + "/photos/");

        if (!path.exists()) {
            boolean success = path.mkdirs();
            Log.d(TAG, "directory created: " + success);
        }

        // Example: stamp S gives pa_S.mp4 when processed is false and pa_Scprd.mp4 when it is
        // true; there is no dot before cprd.
        String videoFileName = "pa_" + DateHelper.format(new Date(), "yyyyMMdd_HHmmss") + (processed ? "cprd.mp4" : ".mp4");

        File video = new File(path.getAbsolutePath() + "/" + videoFileName);

        if (video.exists()) {
            video.delete();
        }

        Log.d(TAG, "created temp file: " + video.getAbsolutePath());

        ServiceLocator.instance().setValue(CURRENTLY_TAKEN_VIDEO, video.getAbsolutePath());

        return video;
    }

    /**
     * Lists activities that accept ACTION_PROCESS_TEXT with text/plain; an empty list leaves the
     * menus without items.
     */
    private List<ResolveInfo> getSupportedActivities() {
        PackageManager packageManager = getContext().getPackageManager();
        return packageManager.queryIntentActivities(createProcessTextIntent(), 0);
    }

    /**
     * Case-insensitive suffix check against five image extensions. Example: photo.JPG matches,
     * photo.webp does not.
     */
    private boolean isImageAttachment(String f) {
        String[] imgExtensions = new String[]{
                ".jpg", ".jpeg", ".png", ".gif", ".bmp"
        };

        for (String ext : imgExtensions) {
            if (f.toLowerCase().endsWith(ext)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs on an io thread from uploadPhoto, which passes the same string as both arguments. It
     * measures the image at filePath. When the width is positive, it calls ImageTools.shrinkTo on
     * path with 1500 and that width, and queues the attachment only if shrinkTo reports success. A
     * width of 0 or less counts as unreadable, and the file at path is deleted.
     */
    private String savePhoto(String path, String filePath) {
        Log.d(TAG, "working with photo. thread: " + Thread.currentThread());
        final ImageTools.ImageSize imageSize;

        Log.d(TAG, "getting dimensions from " + filePath);
        imageSize = ImageTools.readSize(filePath);
        Log.d(TAG, "image received: " + imageSize.width + "x" + imageSize.height);

        if (imageSize.width > 0) {
            boolean ok = ImageTools.shrinkTo(path, 1500, imageSize.width);
            if (ok) {
                chatAttachmentSync(path);
            }
        } else {
            File newFile = new File(path);
            if (newFile.exists()) {
                newFile.delete();
            }
        }

        return "";
    }

    /**
     * Runs on an io thread from uploadFile. A non-empty path is queued as an attachment and
     * returns success, which makes the caller refresh the list. An empty path returns an empty
     * string, and nothing is queued.
     */
    private String pickFile(String filePath) {
        String result = "";

        if (filePath.length() > 0) {
            chatAttachmentSync(filePath);

            print("Pick file... path: " + filePath);

            result = "success";
        }

        return result;

    }

    /**
     * Moves photo processing off the main thread and refreshes the list on the main thread when
     * the result is success. The dialog is cancelled right after subscribing, without waiting for
     * the work, and the subscription carries on after the dialog closes.
     */
    private void uploadPhoto(String path, DialogInterface di, int which) {
        Observable.just(path)
                .subscribeOn(Schedulers.io())
                .map(s -> savePhoto(path, s))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        result -> {
                            if (result.equals("success")) {
                                Log.d(TAG, "save success, updating");
                                update();
                            }
                        }, error -> {
                        }, () -> {
                        }
                );

        di.cancel();
    }

    /**
     * Same flow as uploadPhoto with pickFile as the io-thread step, so a non-empty path leads to a
     * list refresh once the row is queued.
     */
    private void uploadFile(String path, DialogInterface di, int which) {
        Observable.just(path)
                .subscribeOn(Schedulers.io())
                .map(this::pickFile)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        result -> {
                            if (result.equals("success")) {
                                Log.d(TAG, "save success, updating");
                                update();
                            }
                        }, error -> {
                        }, () -> {
                        }
                );

        di.cancel();
    }

    /**
     * Dispatches a fly-out choice after hiding the fly-out. Photo and video need the camera
     * permission; file access needs storage read permission below Android 13. A missing permission
     * is requested with an action-specific code, and onRequestPermissionsResult starts the action
     * once it is granted. Gallery and export run without a permission check here, and an unknown
     * action string does nothing.
     */
    private void onFlyOutSelected(FlyOutView fo, String action) {
        fo.hide();

        if (action.equals("photo")) {
            if (MyApplication.instance.isPermitted(PHOTO_PERMISSIONS)) {
                onPhotoClick();
            } else {
                Log.d(TAG, "photo permissions denied");
                requestPermissions(
                        PHOTO_PERMISSIONS,
                        REQUEST_GRANT_PHOTO_PERMISSIONS
                );
            }
        }
        else if (action.equals("gallery")) {
            onGalleryClick();
        }
        else if (action.equals("file")) {
            // From TIRAMISU on, this branch opens the picker without checking the storage
            // permission.
            if (MyApplication.instance.isPermitted(FILE_PERMISSIONS) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                onFileClick();
            } else {
                Log.d(TAG, "file permissions denied");
                requestPermissions(
                        FILE_PERMISSIONS,
                        REQUEST_GRANT_FILE_PERMISSIONS
                );
            }
        }

        if (action.equals("video")) {
            if (MyApplication.instance.isPermitted(PHOTO_PERMISSIONS)) {
                onVideoClick();
            } else {
                Log.d(TAG, "photo permissions denied");
                requestPermissions(
                        PHOTO_PERMISSIONS,
                        REQUEST_GRANT_VIDEO_PERMISSIONS
                );
            }
        }

        if (action.equals("export")) {
            onExportClick();
        }
    }

    /**
     * Turns chat rows into list entries in their given order, inserting a date header whenever a
     * row's day differs from the previous row's day. Days are compared as dd.MM.yyyy strings in
     * the German locale and the device time zone. Rows are expected in chronological order; if
     * days interleave, a day gets another header each time it comes back.
     */
    private List<ListInfo> makeListInfos(List<Chat> items) {
        List<ListInfo> infos = new ArrayList<>();

        Locale locale = Locale.GERMANY;
        TimeZone tz = TimeZone.getDefault();

        String nowDateFormatted = DateHelper.format(new Date(), "dd.MM.yyyy", locale, tz);
        String prevDateFormatted = "";
        String message;

        String dateFormat;
        String thisItemDate;
        int index = 1;

        for (Chat item : items) {
            thisItemDate = DateHelper.format(item.date, "dd.MM.yyyy", locale, tz);

            // if this date is != global date -- add it
            if (!prevDateFormatted.equals(thisItemDate)) {
                ListInfoChatDate dateItem = new ListInfoChatDate();
                dateItem.date = item.date;
                infos.add(dateItem);

                prevDateFormatted = thisItemDate;
            }

            // date of a message
            dateFormat = "HH:mm";
            // Messages from today show only HH:mm; older ones show the full date. Example: a 09:05
            // message reads 09:05 on the same day, and dd.MM.yyyy 09:05 with its own date after
            // that.
            if (!thisItemDate.equals(nowDateFormatted)) {
                dateFormat = "dd.MM.yyyy HH:mm";
            }
            String itemDateFormatted = DateHelper.format(item.date, dateFormat, locale, tz);

            message = item.text;

            ListInfoChat info;
            // isDoctor 1 builds a doctor entry holding the doctor id and a weak reference to the
            // Chat row. Any other value builds a patient entry with the read and delivered flags.
            if (item.isDoctor == 1) {
                ListInfoChatDoctor infoDoctor = new ListInfoChatDoctor();
                infoDoctor.docId = item.doctorID;
                infoDoctor.chat = new WeakReference<>(item);

                info = infoDoctor;
            } else {
                ListInfoChatPatient infoPatient = new ListInfoChatPatient();
                infoPatient.isRead = item.isRead;
                infoPatient.isDelivered = item.isDelivered;

                info = infoPatient;
            }

            info.isClickable = false;
            info.date = itemDateFormatted;
            info.text = message;
            info.attachmentUrl = item.attachment;
            info.attachmentName = item.attachment_name;
            info.chatUid = item.uid;
            info.keyBundleId = item.keyBundleId;
            info.isEncrypted = item.isEncrypted;
            // index counts message entries only, starting at 1; date headers get none. Example:
            // header, message, header, message gives the two messages indexes 1 and 2.
            info.index = index;

            infos.add(info);
            index++;
        }

        return infos;
    }

    /**
     * Walks the view tree depth-first and calls markAsRead on every ChatDoctorCell it finds. It
     * only reaches views attached under the given view, which for a ListView means the rows on
     * screen. A null view matches neither check, so nothing happens.
     */
    private void markReadOnElement (View e) {
        if (e instanceof ChatDoctorCell) {
            ((ChatDoctorCell) e).markAsRead();
        }
        if (e instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) e;
            for (int i = 0; i < parent.getChildCount(); i++) {
                markReadOnElement(parent.getChildAt(i));
            }
        }
    }

    /**
     * Asks for confirmation of a chat export with yes and no buttons; the no button just dismisses
     * the dialog.
     */
    private void onExportClick () {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(Strings.get("chat_export_confirmation"));
        builder.setTitle(Strings.get("chat_export_confirmation_title"));
        builder.setNegativeButton(R.string.no, null);
        builder.setPositiveButton(R.string.yes, (dialogInterface, i) -> {

        });

        builder.show();
    }

    private void onFileClick() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);

        String[] mimeTypes = {"application/pdf", "image/*"};

        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);

        try {
            startActivityForResult(Intent.createChooser(intent, Strings.get("pick_files_intent")), REQUEST_PICK_FILE);
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(getContext(), Strings.get("no_files_manager"), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Creates the photo target first, because onActivityResult copies the picked image into the
     * path stored under CURRENTLY_TAKEN_PHOTO. The chooser lists GET_CONTENT handlers and adds an
     * ACTION_PICK on the media store as an extra initial option. If the file cannot be prepared,
     * no picker is started.
     */
    private void onGalleryClick() {
        File image = null;
        try {
            image = createImageFile();
        } catch (IOException e) {
            Log.e(TAG, "error by configuring temp image file: " + e.getMessage());
        }

        if (image != null) {
            Intent getIntent = new Intent(Intent.ACTION_GET_CONTENT);
            getIntent.setType("image/*");

            Intent pickIntent = new Intent(Intent.ACTION_PICK);
            pickIntent.setDataAndType(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    "image/*");

            Intent chooserIntent = Intent.createChooser(getIntent, Strings.get("take_from_gallery"));
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{pickIntent});

            startActivityForResult(chooserIntent, REQUEST_PICK_IMAGE);
        }
    }

    /**
     * Passes a FileProvider content URI for the prepared file as EXTRA_OUTPUT, so the camera app
     * writes the picture there and onActivityResult finds it through the stored path. If the file
     * cannot be prepared, the camera is not started.
     */
    private void onPhotoClick() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Create the File where the photo should go
        File image = null;
        try {
            image = createImageFile();
        } catch (IOException e) {
            Log.e(TAG, "error by configuring temp image file: " + e.getMessage());
        }

        // Continue only if the File was successfully created
        if (image != null) {
            Uri photoURI = FileProvider.getUriForFile(getActivity(),
                    "com.elbetec.praxis_app.kinat.fileprovider",
                    image
            );

            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
        }
    }

    /**
     * Starts video capture into a prepared cache file through a FileProvider URI.
     * EXTRA_VIDEO_QUALITY 0 requests the low-quality setting, and the size and 45-second duration
     * extras ask the camera app to stop at those limits. onActivityResult recompresses the result
     * either way.
     */
    private void onVideoClick() {
        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        File video = null;

        takeVideoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
        takeVideoIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 5491520L);
        takeVideoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 45); // set 45 secs limit

        try {
            video = createVideoFile(false);
        } catch (IOException e) {
            Log.e(TAG, "error by configuring temp image file: " + e.getMessage());
        }

        // Continue only if the File was successfully created
        if (video != null) {
            Uri videoURI = FileProvider.getUriForFile(getActivity(),
                    "com.elbetec.praxis_app.kinat.fileprovider",
                    video
            );

            takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, videoURI);

            startActivityForResult(takeVideoIntent, REQUEST_VIDEO_CAPTURE);
        }
    }

    private static void print (String text) {
        Log.d(TAG, text);
    }

    private void showToast(String text) {
        Toast toast = Toast.makeText(getContext(), text, Toast.LENGTH_SHORT);

        toast.show();
    }

    /**
     * Reloads every chat row through ChatService.loadAll on the calling thread and rebuilds the
     * whole adapter content. It returns early while listView is null, before onCreateView, so
     * timers and account callbacks can call it at any point. Each caller runs it on the main
     * thread, since it touches the adapter.
     */
    private void update () {
        if (listView == null) {
            return;
        }

        ChatService chatService = ServiceLocator.instance().getService(ChatService.class);
        List<Chat> dbChatItems = chatService.loadAll();

        this.items = dbChatItems;

        List<ListInfo> infos = makeListInfos(dbChatItems);

        adapter.setItems(infos);
        adapter.notifyDataSetChanged();

        Log.d(TAG, "items updated");
    }

    /**
     * Builds the view tree in code, wires the UI subscriptions into disposables, and returns the
     * root view. The children of rootLayout are, in order: status banner, list, divider, input
     * bar, fly-out, disabled bar, encryption bar. The input bar and banner start hidden and the
     * disabled notice starts visible until applyAccount sets the final state.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {


        Log.d(TAG, "onCreateView");

        rootLayout = new LayoutNode(getContext());

        statusBar = new ChatStatusBar(getContext());
        statusBar.setText("---");
        rootLayout.appendChild(statusBar);

        statusBar.setDisplay(YogaDisplay.NONE);

        listView = new ListView(getContext());
        listView.setDividerHeight(0);
        listView.setDivider(null);
        listView.setCacheColorHint(0);
        // An empty StateListDrawable selector removes the row press highlight; divider height 0
        // and a null divider remove row separators.
        listView.setSelector(new StateListDrawable());

        // Stacking from the bottom with normal transcript mode keeps the newest messages at the
        // bottom and scrolls to new data while the last row is on screen.
        listView.setStackFromBottom(true);
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);

        LayoutNode listViewWrapper = new LayoutNode(listView);

        // Flex 1 lets the list take all height the bars leave over.
        listViewWrapper.setFlex(1);

        rootLayout.appendChild(listViewWrapper);

        LayoutNode divider = new LayoutNode(getContext());
        rootLayout.appendChild(divider);
        divider.setPosition(YogaEdge.HORIZONTAL, 0);
        divider.setHeight(LayoutUtils.hairline());
        divider.applyStyles(".lightGrayBackground");

        enabledBar = new LayoutNode(getContext());
        rootLayout.appendChild(enabledBar);

        // Hidden until applyAccount decides the chat is usable.
        enabledBar.setDisplay(YogaDisplay.NONE);
        enabledBar.setPosition(YogaEdge.BOTTOM, 0);
        enabledBar.setPosition(YogaEdge.HORIZONTAL, 0);

        enabledBar.setFlexDirection(YogaFlexDirection.ROW);
        enabledBar.setAlignItems(YogaAlign.FLEX_START);
        enabledBar.setPadding(YogaEdge.LEFT, LayoutUtils.dp(10));
        enabledBar.setPadding(YogaEdge.TOP, LayoutUtils.dp(10));
        enabledBar.setPadding(YogaEdge.BOTTOM, LayoutUtils.dp(10));
        enabledBar.setPadding(YogaEdge.RIGHT, LayoutUtils.dp(10));

        enabledBar.view.setBackgroundColor(Color.WHITE);


        IconButton buttonCamera = new IconButton(getContext());
        buttonCamera.setCaption("\uE145");
        buttonCamera.applyCaptionStyles("label.icon.iconMaterial.colored");


        LayoutNode buttonCameraNode = buttonCamera.getLayout();

        buttonCameraNode.setWidth(LayoutUtils.dp(30));
        buttonCameraNode.setHeight(LayoutUtils.dp(30));

        buttonCameraNode.setMargin(YogaEdge.RIGHT, LayoutUtils.dp(10));

        enabledBar.appendChild(buttonCameraNode);

        // The fly-out is a child of rootLayout, not the input bar, and stays hidden until the
        // attachment button shows it through FlyOut.
        FlyOutView flyOut = new FlyOutView(getContext());

        flyOut.hide();
        rootLayout.appendChild(flyOut);

        buttonCamera.setOnClickListener(view -> {
            if (isAllowed()) {
                new FlyOut(flyOut).show();
            } else {
                Toast.makeText(getContext(), "chat not enabled", Toast.LENGTH_SHORT).show();
            }
        });

        // Each action string emitted by the fly-out goes to onFlyOutSelected on the thread the
        // subject emits on.
        Disposable flyOutSubscription = flyOut.getSubject()
                .subscribe((action) -> onFlyOutSelected(flyOut, action));
        disposables.add(flyOutSubscription);

        LayoutNode wrapper = new LayoutNode();
        wrapper.setFlex(1);


        // textfield / node
        int textHeight = 0;
        int horizontalMargin = 0;

        textField = new EditText(getContext());
        horizontalMargin = LayoutUtils.dp(5);

        // Multi-line text with sentence capitalisation; the watcher's height logic depends on
        // getLineCount growing as the text wraps.
        textField.setInputType(
                InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                        | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

        textField.setFocusable(true);
        textField.setFocusableInTouchMode(true);

        textField.setId(0);


        textField.setHint(Strings.get("max_500_char"));

        textField.setPadding(horizontalMargin, 0, horizontalMargin, 0);

        textHeight = textField.getLineHeight();

        int vertPaddingWithBorder = LayoutUtils.dp(12);

        textLayout = new LayoutNode(textField);

        textLayout.applyStyles("text-field.searchField");

        // A flex of 10000 against the fixed-size buttons makes the field take nearly all free
        // width in the row, within its 100 to 300 dp bounds.
        textLayout.setFlex(10000);

        // Minimum height is one text line plus 12 dp for padding and the drawn border.
        textLayout.setMinHeight(textHeight + vertPaddingWithBorder);
        textLayout.setMaxWidth(LayoutUtils.dp(300));
        textLayout.setMinWidth(LayoutUtils.dp(100));

        textLayout.setMargin(YogaEdge.RIGHT, LayoutUtils.dp(12));

        ShadowImage shadow = new ShadowImage();
        shadow.borderRadius = LayoutUtils.dp(8);
        shadow.borderWidth = LayoutUtils.dp(1);
        shadow.borderColor = StyleManager.getInstance().resolve(".colored", "color");

        // ShadowImage draws the rounded border in the accent colour resolved from the .colored
        // style.
        textLayout.view.setBackground(shadow);

        enabledBar.appendChild(textLayout);

        // Copied into a final local so the TextWatcher below can use it.
        final int paddingFinal = vertPaddingWithBorder;

        // Button & Counter holder
        LayoutNode sendHolder = new LayoutNode(getContext());
        enabledBar.appendChild(sendHolder);

        sendHolder.setFlexDirection(YogaFlexDirection.COLUMN);

        // Button
        IconButton buttonSend = new IconButton(getContext());
        buttonSend.setCaption("\ue5d8");
        buttonSend.applyCaptionStyles("label.iconMaterial.white.middleIcon");
        buttonSend.setPadding(1, 0, 0, 0);

        ShadowImage sendBg = new ShadowImage();
        sendBg.backgroundColor = StyleManager.getInstance().resolve(".colored", "color");
        // A radius of half the 30 dp size makes the send button a circle.
        sendBg.borderRadius = LayoutUtils.dp(30 / 2);

        buttonSend.setBackground(sendBg);

        LayoutNode sendLayoutBtn = new LayoutNode(buttonSend);

        sendLayoutBtn.setWidth(LayoutUtils.dp(30));
        sendLayoutBtn.setHeight(LayoutUtils.dp(30));

        sendHolder.appendChild(sendLayoutBtn);

        // Counter below the send button, hidden until the text nears the limit.
        LabelView charCountTV = new LabelView(getContext());
        charCountTV.setText("500/500");
        charCountTV.setDisplay(YogaDisplay.NONE);

        sendHolder.appendChild(charCountTV);

        // reset height on every edit
        textField.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable text) {
                // Height follows the line count up to four lines and then stays fixed. Example: a
                // 40 px line height and 36 px of padding give 76 px for one line, 156 px for
                // three, and 196 px for four or more.
                int lines = textField.getLineCount();
                int lineHeight = textField.getLineHeight();
                int textLength = textField.getText().length();

                if (lines >= 4) {
                    textLayout.setHeight(lineHeight * 4 + paddingFinal);
                } else {
                    textLayout.setHeight(lines * lineHeight + paddingFinal);
                }

                // From 420 characters on, the counter shows length/500; it is red once the length
                // passes 500 and orange otherwise. Example: 430 characters show 430/500 in orange,
                // 510 show 510/500 in red.
                if (textLength >= 420) {
                    charCountTV.setText(textLength + "/500");
                    charCountTV.setDisplay(YogaDisplay.FLEX);
                } else {
                    charCountTV.setDisplay(YogaDisplay.NONE);
                }

                if (textLength > 500) {
                    charCountTV.applyStyles("label.red.verysmall");
                } else {
                    charCountTV.applyStyles("label.orange.verysmall");
                }

                // Applied on every change so the new height and counter visibility show at once.
                rootLayout.applyToChildren();
            }

            @Override

            public void beforeTextChanged(CharSequence s,
                                          int start, int count, int after) {

            }

            @Override

            public void onTextChanged(CharSequence s,
                                      int start, int before, int count) {

            }
        });


        // Send pipeline: each click goes through sendMessage, which emits only valid text.
        // combineLatest pairs that text with the latest ready account, and loadMarkChoice may wait
        // for a mark dialog. submitChat then writes and syncs on an io thread, after which the
        // field is cleared and the list refreshed on the main thread. combineLatest needs a value
        // from each source, so nothing is sent before AccountSource has emitted a ready account.
        Disposable buttonSubscription = Observable.combineLatest(buttonSend.onClick()
                .flatMap(this::sendMessage),
                ServiceLocator.instance().getService(AccountSource.class).getLastReadyAccount(),
                (e, a) -> {
                    // put mutates the ActionResult built by sendMessage, so later steps read acc
                    // from that same object.
                    e.put("acc", a);

                    return e;
                })
                .flatMap(result -> loadMarkChoice(sendLayoutBtn, result))
                .observeOn(Schedulers.io())
                .doOnNext(
                        actionResult -> {
                            this.submitChat(actionResult);
                        }
                )
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        result -> {
                            textField.setText("");
                            update();
                        },
                        e -> {
                            Log.e(TAG, e.getMessage());
                            e.printStackTrace();
                        }
                );

        disposables.add(buttonSubscription);

        disabledBar = new LayoutNode(getContext());
        rootLayout.appendChild(disabledBar);
        // Visible by default, so the unavailable text shows until applyAccount runs.
        disabledBar.setDisplay(YogaDisplay.FLEX);
        disabledBar.setPosition(YogaEdge.BOTTOM, 0);
        disabledBar.setPosition(YogaEdge.HORIZONTAL, 0);
        disabledBar.setJustifyContent(YogaJustify.CENTER);
        disabledBar.setMinHeight(LayoutUtils.dp(64));
        disabledBar.view.setBackgroundColor(Color.WHITE);

        information = new LabelView(getContext());
        information.setText(Strings.get("chat_is_unavailable"));
        information.applyStyles("label.centered");
        // Grow and shrink let the label wrap within the bar's width.
        information.configure((lv) -> {
            lv.setFlexGrow(1);
            lv.setFlexShrink(1);
        });
        disabledBar.appendChild(information);

        listView.setAdapter(adapter);

        // Appended last; its visibility is left to applyAccount.
        checkEncryptionBar = new CheckEncryptionBar(getContext());
        rootLayout.appendChild(checkEncryptionBar);

        // on focus - close keyboard
        listView.setOnFocusChangeListener((view1, isFocused) -> {
            Log.d(TAG, "OnFocusChange: " + isFocused);
            if (isFocused) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // A NullPointerException here, for example when getView() returns null, is logged
                // as a chat analytics event instead of crashing.
                try {
                    imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                } catch (NullPointerException e) {
                    // log that the keyboard could not be closed
                    Bundle bundle = new Bundle();
                    bundle.putString("error", "by closing keyboard");

                    FirebaseService firebaseService = ServiceLocator.instance().getService(FirebaseService.class);
                    firebaseService.logEvent("chat", bundle);
                }
            }
        });

        // on keyboard show -- scroll to last position
        listView.addOnLayoutChangeListener((view1, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // ! IMPORTANT ! Warning: bottom, top, right, left -- MEANS THOSE NUMBERS FOR NEW LAYOUT, NOT THE OLD
            if (bottom < oldBottom) {
                // A smaller bottom than before means the list got shorter, as when the keyboard
                // opens. Posting defers the jump to the last row until after this layout pass.
                // Example: a bottom going from 1200 to 700 scrolls; going from 700 to 1200 does
                // not.
                listView.post(() -> listView.setSelection(adapter.getCount() - 1));
            }
        });

        // App-wide messages of type chat trigger a list refresh on the main thread. An upstream
        // error is swallowed into an empty stream, which completes this subscription.
        Disposable appMessageSubscription = ServiceLocator.instance().getService(AppMessageService.class)
                .getSubject()
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorResumeNext(e -> {
                    Log.e(TAG, "error in appMessageService");

                    return Observable.empty();
                })
                .subscribe(
                        message -> {
                            if (message.type.equals("chat")) {
                                update();
                            }

                            message.message.equals("chat_push_received");
                        }, error -> {
                            Log.e(TAG, "some error in appmessage listener:" + error.getMessage());
                        }, () -> {
                            Log.d(TAG, "appMessageListener is disposed");
                        }
                );

        disposables.add(appMessageSubscription);

        // Every account emission runs applyAccount on the main thread, so the bars follow account
        // changes while the view exists.
        Disposable accountSourceSubscription = ServiceLocator.instance().getService(AccountSource.class).getSubject()
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorResumeNext(e -> {
                    Log.e(TAG, "error in AccountSource");

                    return Observable.empty();
                })
                .subscribe(account -> {
                            applyAccount(account);
                        },
                        e -> {
                            Log.d(TAG, "some error in account listener: " + e.getMessage());
                        }, () -> {
                            Log.d(TAG, "account listener is disposed");
                        }
                );
        disposables.add(accountSourceSubscription);

        // Recalculates the Yoga layout against the container whenever its size differs from the
        // last seen size. Unchanged sizes are skipped, so ordinary global layout events do not
        // cause a full re-layout.
        rootLayout.view.getViewTreeObserver().addOnGlobalLayoutListener(
                () -> {
                    if (oldH != container.getHeight() || oldW != container.getWidth()) {
                        oldH = container.getHeight();
                        oldW = container.getWidth();

                        rootLayout.calculateLayout(
                                container.getWidth(),
                                container.getHeight()
                        );

                        rootLayout.applyToChildren();
                    }
                }
        );

        // Initial pass with the container's current size. That size can be 0 before the container
        // is measured; the global layout listener then redoes the pass once a non-zero size
        // appears.
        if (container != null) {
            rootLayout.calculateLayout(
                    container.getWidth(),
                    container.getHeight()
            );

            rootLayout.applyToChildren();
        }

        return rootLayout.view;
    }

    /**
     * Validates the trimmed input. Empty text or more than 500 characters shows an alert and
     * returns an empty Observable, so flatMap emits nothing and no message is sent. Example: 501
     * characters after trimming are rejected, while 500 characters with surrounding spaces pass.
     * Valid text is wrapped in a SUCCESS ActionResult under the key text.
     */
    private ObservableSource<ActionResult> sendMessage(ClickEvent e) {
        // get text
        // check length (more than 500 chars)
        String text = textField.getText().toString().trim();

        if (text.equals("")) {
            getTabActivity().showAlert(
                    Strings.get("chat_error"),
                    Strings.get("chat_text_is_empty")
            );

            return Observable.empty();
        }

        if (text.length() > 500) {
            getTabActivity().showAlert(
                    Strings.get("chat_error"),
                    Strings.get("chat_text_is_too_long")
            );
            return Observable.empty();
        }

        ActionResult actionResult = new ActionResult("", ActionResult.Status.SUCCESS);
        actionResult.put("text", text);

        return Observable.just(actionResult);
    }

    /**
     * Lets the user pick a chat mark before sending when the doctor defines more than one. With
     * zero or one mark, or no doctor, the ActionResult passes straight through. The confirm button
     * starts disabled, and the container gets a weak reference to the alert. On CONFIRM, the
     * selected colour and title go under mark as a JSON string. Any other action yields an empty
     * stream, and the message is dropped. Expects acc to be a non-null Account.
     */
    private ObservableSource<ActionResult> loadMarkChoice(LayoutNode sendBtn, ActionResult actionResult) {
        Account account = (Account) actionResult.get("acc");
        Doctor doctor = account.doctor;

        if (doctor != null && doctor.chatMarks.size() > 1) {
            // Hides the keyboard before the dialog opens.
            sendBtn.hideKeyboard();

            ChatMarkButtonContainer marksContainer = new ChatMarkButtonContainer(getContext());
            marksContainer.setMinHeight(LayoutUtils.dp(100));

            for (DoctorChatMark mark : account.doctor.chatMarks) {
                ChatMarkButton markBtn = new ChatMarkButton(getContext());
                marksContainer.appendChild(markBtn);

                markBtn.setData(mark.color, mark.label);
            }

            Alert alertDialog = new Alert();

            alertDialog.type = AlertView.Style.CONFIRM;
            alertDialog.view = marksContainer;
            alertDialog.confirmLabel = Strings.get("next");

            alertDialog.setConfirmButtonEnabled(false);

            getTabActivity().showAlert(alertDialog);

            marksContainer.alert = new WeakReference<>(alertDialog);

            return alertDialog.subject
                    .flatMap(result -> {
                        if (result == AlertView.Action.CONFIRM) {
                            actionResult.put("mark", JsonBuilder.create()
                                    .put("color", marksContainer.selectedValue)
                                    .put("title", marksContainer.selectedMessage)
                                    .build().toString());

                            return Observable.just(actionResult);
                        }

                        return Observable.empty();
                    });
        }

        return Observable.just(actionResult);
    }

    /**
     * Writes the outgoing text message on an io thread. It builds a Chat with the current time, id
     * 0, isDoctor 0 and the optional mark JSON, inserts and saves it through the chat DAO, then
     * calls ChatService.sync. Missing text does nothing. Any exception is printed and swallowed,
     * so the pipeline still clears the field and refreshes.
     */
    private void submitChat(ActionResult actionResult) {
        String text = (String) actionResult.get("text");
        String mark = (String) actionResult.get("mark");

        if (text != null) {
            try {
                Date date = Calendar.getInstance().getTime();
                AbstractDao dao = DBHolder.getInstance().getDefSession().getChatDao();

                Chat chat = new Chat();
                chat.text = text;

                if (mark != null) {
                    chat.mark = mark;
                }

                chat.date = date;
                chat.id = 0L;
                chat.isDoctor = 0;

                dao.insert(chat);
                dao.save(chat);

                ChatService chatService = ServiceLocator.instance().getService(ChatService.class);
                chatService.sync();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles the video, photo or gallery, and file flows, each only when the result code is
     * RESULT_OK.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Compression runs on an io thread. On return code 0, the path under
        // CURRENTLY_TAKEN_VIDEO, which compressVideo replaced with its output file, is queued for
        // upload and the list refreshed. Other codes are only logged.
        if (requestCode == REQUEST_VIDEO_CAPTURE && resultCode == Activity.RESULT_OK) {
            String filePath = (String) ServiceLocator.instance().getValue(CURRENTLY_TAKEN_VIDEO);
            print("video, ok, with preset filepath: " + filePath);

            Disposable videoCompressSubscription = Observable.just(filePath)
                    .subscribeOn(Schedulers.io())
                    .map(this::compressVideo)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            rc -> {
                                if (rc == 0) {
                                    Log.d(TAG, "save compressed video file: success: " + rc);
                                    chatAttachmentSync((String) ServiceLocator.instance().getValue(CURRENTLY_TAKEN_VIDEO));
                                    update();
                                } else {
                                    Log.d(TAG, "save compressed video file: failed");
                                }
                            },
                            e -> {
                                Log.e(TAG, "save compressed video file:  " + e.getMessage());

                            }, () -> {
                            }
                    );

            disposables.add(videoCompressSubscription);
        }

        // Camera and gallery share one path. The image ends up in the file prepared under
        // CURRENTLY_TAKEN_PHOTO, is shown in a preview, and is uploaded only after the user
        // confirms.
        if ((requestCode == REQUEST_IMAGE_CAPTURE || requestCode == REQUEST_PICK_IMAGE) && resultCode == Activity.RESULT_OK) {
            Log.d(TAG, "image, ok");
            String filePath = (String) ServiceLocator.instance().getValue(CURRENTLY_TAKEN_PHOTO);

            // gallery, saving gallery file to
            if (requestCode == REQUEST_PICK_IMAGE) {
                // For a gallery pick, the chosen content is copied into the prepared file; a
                // result without a URI ends handling here. Copy errors are only printed, and the
                // existence check below then decides whether a preview appears.
                if (data != null) {
                    Uri uri = data.getData();

                    if (uri != null) {
                        try {
                            Context context = getActivity().getApplicationContext();
                            InputStream inStream = context.getContentResolver().openInputStream(uri);

                            File targetFile = new File(filePath);
                            PreferenceStore.copyToFile(inStream, targetFile);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        return;
                    }
                }
            }

            // A file that does not exist ends handling without any dialog.
            if (filePath != null) {
                File file = new File(filePath);
                if (!file.exists()) {
                    return;
                }

                Log.d(TAG, "got saved image!");

                LinearLayout previewLayout = new LinearLayout(getActivity());
                previewLayout.setGravity(Gravity.CENTER);

                // If building the preview fails, an error dialog with the exception text appears
                // and the exception goes to Crashlytics; no upload is offered.
                try {
                    ImageView imageView = new ImageView(getActivity());
                    Uri imageUri = Uri.fromFile(file);

                    imageView.setImageURI(imageUri);

                    // The preview is 300 dp high with wrap-content width.
                    LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LayoutUtils.dp(300));
                    imageParams.weight = 1;

                    imageView.setLayoutParams(imageParams);
                    previewLayout.addView(imageView);
                } catch (Exception exception) {
                    AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
                    adb.setTitle("Fehler beim Bildhochladen");
                    adb.setMessage(Strings.get("image_upload_error") + "\nTechnische Meldung: "+exception.getMessage());
                    adb.setNegativeButton(R.string.ok, null);
                    adb.show();
                    Log.e("ImageLoading", "Error loading image: "+exception.getMessage());
                    FirebaseCrashlytics.getInstance().recordException(exception);
                    return;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(Strings.get("chat_upload_confirmation"));
                builder.setView(previewLayout);

                builder.setNegativeButton(R.string.no, null);
                // Confirming runs uploadPhoto with the file path; declining leaves the file in the
                // cache.
                builder.setPositiveButton(R.string.yes, (dialogInterface, i) -> {
                    uploadPhoto(filePath, dialogInterface, i);
                });

                builder.show();
            }
        }

        // File pick: reads the display name through a content query, accepts only MIME types
        // containing image or pdf, copies the content to a unique cache file, and asks for upload
        // confirmation showing that file's name.
        if (requestCode == REQUEST_PICK_FILE && resultCode == Activity.RESULT_OK) {
            if (data == null)
                return;

            // Get the Uri of the selected file
            Uri uri = data.getData();
            if (uri == null)
                return;

            Log.d(TAG, "File Uri: " + uri.toString());

            // Get the path
            String path = null;
            String filename = null;

            ContentResolver contentResolver = getContext().getContentResolver();
            Cursor cursor = contentResolver.query(uri, null, null, null, null);
            if (cursor != null) {
                // The display name is the base for the cache file name; without one, nothing is
                // copied.
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                try {
                    if (cursor.moveToFirst()) {
                        filename = cursor.getString(nameIndex);
                        Log.d(TAG, "got filename: " + filename);
                    }
                } finally {
                    // Closed in finally so a failing read still releases the cursor.
                    cursor.close();
                }
            }

            String type = contentResolver.getType(uri);

            // The MIME type is checked again after the pick; a type containing neither image nor
            // pdf gets a toast, and nothing is copied.
            if (type != null && (type.contains("image") || type.contains("pdf"))) {


                // Get the file
                if (filename != null) {
                    try {
                        InputStream inputStream = contentResolver.openInputStream(data.getData());
                        File targetFile = createFile(filename);

                        // The confirmation appears only if copyToFile reports success.
                        if (PreferenceStore.copyToFile(inputStream, targetFile)) {
                            path = targetFile.getPath();

                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setMessage(Strings.get("chat_upload_confirmation") + "\n" + targetFile.getName());

                            builder.setNegativeButton(R.string.no, null);

                            String finalPath = path;
                            builder.setPositiveButton(R.string.yes, (dialogInterface, i) -> {
                                uploadFile(finalPath, dialogInterface, i);
                            });

                            builder.show();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }

            } else {
                Toast.makeText(getContext(), Strings.get("pick_files_intent"), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Sets a fixed header title, then adds one entry per text-processing activity.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle("Select The Action");

        onInitializeMenu(menu);
    }

    /**
     * Each item carries an explicit intent to one PROCESS_TEXT activity with the literal text
     * textToShare, ordered by its position in the query result.
     */
    public void onInitializeMenu(Menu menu) {
        PackageManager packageManager = getContext().getPackageManager();

        List<ResolveInfo> supportedActivities = getSupportedActivities();
        for (int i = 0; i < supportedActivities.size(); i++) {
            ResolveInfo resolveInfo = supportedActivities.get(i);
            menu.add(Menu.NONE, Menu.NONE, i, resolveInfo.loadLabel(packageManager))
                    .setIntent(createProcessTextIntentForResolveInfo(resolveInfo, "textToShare"))
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
    }

    /**
     * Disposes every subscription in disposables before the base teardown.
     */
    @Override
    public void onDestroy() {
        this.disposables.dispose();

        super.onDestroy();
    }

    /**
     * Stops the connectivity listener started in onResume; the next onResume creates a fresh one.
     */
    @Override
    public void onPause() {
        super.onPause();

        Log.d(TAG, "chat screen paused");

        networkListener.dispose();
    }

    /**
     * Goes on only when every entry of grantResults is granted, then starts the waiting action
     * chosen by the request code.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {


        for (int r : grantResults) {
            if (r != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }

        if (requestCode == REQUEST_GRANT_PHOTO_PERMISSIONS) {
            onPhotoClick();
        }
        if (requestCode == REQUEST_GRANT_FILE_PERMISSIONS) {
            onFileClick();
        }
        if (requestCode == REQUEST_GRANT_VIDEO_PERMISSIONS) {
            onVideoClick();
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    }

    /**
     * Re-checks encryption, then applies the last ready account and refreshes the list, so the
     * bars reflect the new isEncryptionEnabled. The flatMap switches from the check result to
     * AccountSource, and the account step runs on the main thread.
     */
    @Override
    public void onResume() {
        super.onResume();

        CryptoService cryptoService = ServiceLocator.instance().getService(CryptoService.class);

        // check capabilities
        cryptoService
                .check(null)
                .doOnNext(
                        actionResult -> {
                            print("cry: chat: got parcel in chat controller " + actionResult.status + " :: " + actionResult.message);

                            // Only SUCCESS enables encryption; any other status disables it.
                            if (actionResult.status == ActionResult.Status.SUCCESS) {
                                isEncryptionEnabled = true;
                            } else {
                                isEncryptionEnabled = false;
                            }
                        }
                )
                .doOnComplete(
                        () -> {
                            print("cry: chat: checking completed " + isEncryptionEnabled);
                        }
                )
                .flatMap((e) -> {
                       return ServiceLocator.instance().getService(AccountSource.class).getLastReadyAccount();
                })
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(
                        account -> {
                            applyAccount(account);
                            update();
                        }
                )
                .subscribe();

        Log.d(TAG, "chat screen resumed is chat visible? " + MyApplication.instance.isChatVisible);

        ConnectivityService connectivityService = ServiceLocator.instance().getService(ConnectivityService.class);

        // Status emissions are handled on an io thread; an online status calls ChatService.sync so
        // locally queued messages are sent.
        networkListener = connectivityService.observeStatus()
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(
                        status -> {
                            if (status.isOnline()) {
                                Log.d(TAG, "chat - app is online, try to sync messages");
                                ChatService chatService = ServiceLocator.instance().getService(ChatService.class);
                                chatService.sync();
                            }
                        },
                        e -> {
                            Log.e(TAG, "error in reachability listener");
                        },
                        () -> {
                            Log.d(TAG, "reachability listener is finished");
                        }
                );
    }

    /**
     * Stores the visibility flag on MyApplication. On becoming visible, it refreshes the list,
     * marks the doctor cells on screen as read, and restarts the reload timer; on becoming hidden,
     * it stops the timer.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Log.d(TAG, "chat visibility changed to " + isVisibleToUser);
        MyApplication.instance.isChatVisible = isVisibleToUser;

        if (isVisibleToUser) {
            update();

            // Reaches only rows attached at this moment.
            markReadOnElement(listView);

            if (scheduledListener != null) {
                scheduledListener.dispose();
            }

            scheduledListener = this.createPeriodicScheduler();
        } else {
            if (scheduledListener != null) {
                scheduledListener.dispose();
            }
        }
    }

    /**
     * Shows a popup anchored at view with one item per text-processing activity, each passing
     * toShare as read-only text.
     */
    public void showPopup(View view, CharSequence toShare) {
        PopupMenu popup = new PopupMenu(getContext(), view);

        PackageManager packageManager = getContext().getPackageManager();

        List<ResolveInfo> supportedActivities = getSupportedActivities();
        for (int i = 0; i < supportedActivities.size(); i++) {
            ResolveInfo resolveInfo = supportedActivities.get(i);

            Log.d(TAG, "popUp: " + resolveInfo.toString());

            popup
                    .getMenu()
                    .add(Menu.NONE, Menu.NONE, i, resolveInfo.loadLabel(packageManager))
                    .setIntent(createProcessTextIntentForResolveInfo(resolveInfo, toShare))
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        }

        popup.show();
    }

    /**
     * Panel shown when encryption cannot be used. It holds a problem text, check log rows filled
     * from CryptoService.logObservable, and a button that reruns the check. As an inner class it
     * adds its subscriptions to the fragment's disposables, writes isEncryptionEnabled, and
     * updates the bars through applyAccount.
     */
    private final class CheckEncryptionBar extends LayoutNode {
        public CheckEncryptionBar(Context context) {
            super(context);

            configure((self) -> {
                self.setPadding(YogaEdge.HORIZONTAL, LayoutUtils.dp(16));
                self.setPadding(YogaEdge.VERTICAL, LayoutUtils.dp(10));
                self.setMinHeight(LayoutUtils.dp(30));
            });

            view.setBackgroundColor(Color.WHITE);

            LabelView problemLabel = new LabelView(context);
            problemLabel.applyStyles("label.darkGray.centered");
            problemLabel.setText(Strings.get("chat_encryption_problem"));

            appendChild(problemLabel);

            // The log row area stays hidden until the first log entry arrives.
            LayoutNode logRows = new LayoutNode();
            logRows.configure((self) -> {
                self.setMargin(YogaEdge.HORIZONTAL, LayoutUtils.dp(16));
                self.setMargin(YogaEdge.TOP, LayoutUtils.dp(10));

                self.setMaxWidth(LayoutUtils.dp(400));
                self.setWidthPercent(100);

                self.setAlignSelf(YogaAlign.CENTER);
                self.setDisplay(YogaDisplay.NONE);
            });
            appendChild(logRows);

            CryptoService cryptoService = ServiceLocator.instance().getService(CryptoService.class);
            disposables.add(cryptoService.logObservable
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext((log) -> {
                        // Each emitted log map replaces all rows. Status ok marks a row as success
                        // and fail as error. An empty status gets its own icon with no log level.
                        // Any other value appends the cry_msg_ text for that status, and counts as
                        // an error when it starts with error_. Example: status error_x shows the
                        // label, a colon, a newline and the cry_msg_error_x text with the error
                        // icon.
                        logRows.removeChildren();

                        for (String key : log.keySet()) {
                            EncryptionLogRow row = new EncryptionLogRow(getContext());

                            String rowStatus = log.get(key);
                            String icon = "";
                            row.setText(Strings.get("cry_log_" + key));

                            if (rowStatus.equals("ok")) {
                                row.setLogLevel(CryptoService.LogLevel.SUCCESS);
                                icon = "\ue876";
                            } else if (rowStatus.equals("fail")) {
                                icon = "\ue88e";
                                row.setLogLevel(CryptoService.LogLevel.ERROR);
                            } else if (rowStatus.equals("")) {
                                icon = "\ue8b5";
                            } else {
                                row.setText(row.getText() + ":\n" + Strings.get("cry_msg_" + rowStatus));

                                if (rowStatus.startsWith("error_")) {
                                    row.setLogLevel(CryptoService.LogLevel.ERROR);
                                    icon = "\ue88e";
                                }
                            }

                            row.setIcon(icon);
                            logRows.setDisplay(YogaDisplay.FLEX);
                            logRows.appendChild(row);
                        }

                        // Re-applies the layout only once rootLayout has been applied.
                        if (rootLayout.applied) {
                            rootLayout.applyToChildren();
                        }
                    })
                    .subscribe(
                            (l) -> {
                            },
                            (e) -> {
                                Log.d(TAG, "cry: chat: error: " + e.getMessage());
                                e.printStackTrace();
                            }
                    ));

            // refresh button
            GreenButtonNew refreshBtn = new GreenButtonNew(context, "button.green");
            refreshBtn.setCaption(Strings.get("chat_check_encryption"));
            refreshBtn.configure((self) -> {
                self.setMargin(YogaEdge.TOP, LayoutUtils.dp(10));
                self.setAlignSelf(YogaAlign.CENTER);
                self.setWidthPercent(100);
                self.setMaxWidth(LayoutUtils.dp(400));
            });

            appendChild(refreshBtn);

            // check
            Disposable refreshSubscription = Observable.combineLatest(refreshBtn.onClick()
                            .flatMap(
                                    button -> {
                                        Log.d(TAG, "cry: chat: click!");

                                        // The button goes busy and is stored in the ActionResult
                                        // passed to check, so the result handler can clear the
                                        // busy state on that same button.
                                        button.setBusy(true);

                                        ActionResult actionResult = new ActionResult("", ActionResult.Status.SUCCESS);
                                        actionResult.put("button", button);

                                        return ServiceLocator.instance().getService(CryptoService.class)
                                                .check(actionResult, true);

                                    }
                            ),
                    ServiceLocator.instance().getService(AccountSource.class).getLastReadyAccount(),
                    (e, a) -> {
                        // combineLatest attaches the latest ready account under account, which the
                        // handler passes to applyAccount.
                        e.put("account", a);
                        return e;
                    }
            )
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            actionResult -> {
                                // A SUCCESS status enables encryption, which applyAccount then
                                // uses to swap the encryption bar for the input bar.
                                isEncryptionEnabled = actionResult.status == ActionResult.Status.SUCCESS;

                                // get button to stop
                                GreenButtonNew buttonSrc = (GreenButtonNew) actionResult.get("button");
                                if (buttonSrc != null) {
                                    buttonSrc.setBusy(false);
                                }

                                Account account = (Account) actionResult.get("account");

                                applyAccount(account);
                            }
                    );
            disposables.add(refreshSubscription);
        }
    }

    /**
     * Banner with an icon and a flexible text label in a row capped at 500 dp; its elevation
     * raises it above the list.
     */
    private static final class ChatStatusBar extends LayoutNode {
        private final LabelView textLabel;

        public ChatStatusBar(Context context) {
            super(context);

            applyStyles("chat_statusbar");

            view.setElevation(LayoutUtils.dp(3));

            this.configure((self) -> {
                self.setPadding(YogaEdge.HORIZONTAL, LayoutUtils.dp(16));
                self.setPadding(YogaEdge.VERTICAL, LayoutUtils.dp(10));
                self.setAlignItems(YogaAlign.CENTER);
            });

            // row
            LayoutNode wrapper = new LayoutNode();
            this.appendChild(wrapper);

            wrapper.configure((self) -> {
                self.setWidthPercent(100);
                self.setMaxWidth(LayoutUtils.dp(500));
                self.setFlexDirection(YogaFlexDirection.ROW);
            });

            // icon
            LabelView icon = new LabelView(context);
            icon.applyStyles("label.iconMaterial.bigIcon");
            icon.setText("\ue88f");

            icon.configure((self) -> {
                self.setWidth(LayoutUtils.dp(32));
                self.setHeight(LayoutUtils.dp(32));
                self.setMargin(YogaEdge.RIGHT, LayoutUtils.dp(10));
            });

            wrapper.appendChild(icon);

            // text
            this.textLabel = new LabelView(context);
            this.textLabel.applyStyles("label");

            this.textLabel.configure((self) -> {
                self.setFlexGrow(1);
                self.setFlexShrink(1);
            });

            wrapper.appendChild(this.textLabel);
        }

        public String getText() {
            return this.textLabel.getText();
        }

        /**
         * dirty() marks the label for remeasuring, so the next layout pass accounts for the new
         * text length.
         */
        public void setText(String text) {
            this.textLabel.setText(text);
            this.textLabel.dirty();
        }
    }
}
