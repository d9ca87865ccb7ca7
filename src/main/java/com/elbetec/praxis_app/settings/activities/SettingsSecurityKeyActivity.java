/*
 * Shows the stored security key as a QR code and as Base64 text, and offers actions to save it as
 * an image, send it by e-mail, recheck it with the server, scan or type in a key, or create a new
 * one. onCreate builds a Yoga layout tree with every key view and button hidden, then subscribes
 * on the main thread to the KeystoreService subject. handleKeystoreEvent, reached through the
 * static onKeystoreEvent, hides all of them on each event and reveals only the views that match
 * the event's state. Button handlers run RxJava chains on the io scheduler and return to the main
 * thread for dialogs and toasts. The activity also acts as a ServiceListItem: it adds one entry to
 * a settings list and opens itself when that entry is clicked.
 */
package com.elbetec.praxis_app.settings.activities;

import static de.monks.libs.layout.LayoutUtils.dp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import common.ActionResult;
import common.ServiceLocator;
import common.Strings;
import codec.Base64Codec;
import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaOverflow;
import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.activities.ReloginActivity;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.dialogs.ProgressDialogHelper;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.services.ServiceListItem;
import com.elbetec.praxis_app.telemed.TeleMedOVSService;
import com.elbetec.praxis_app.ui.GreenButton;
import com.elbetec.praxis_app.utils.KeystoreService;
import network.ConnectivityService;

import de.monks.libs.layout.LabelView;
import de.monks.libs.layout.LayoutNode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import storage.PreferenceStore;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class SettingsSecurityKeyActivity extends ToolbarActivity implements ServiceListItem {

    /**
     * Request code sent with the camera permission request for scanning;
     * onRequestPermissionsResult matches it and then starts the scan.
     */
    private static final int REQUEST_GRANT_QRCODESCAN_PERMISSIONS = 1245;
    protected static final String TAG = "ks:";
    /**
     * Shared by the e-mail, recheck and new-key actions; each click replaces it, so each result
     * handler dismisses whatever dialog the field holds when its result arrives.
     */
    private ProgressDialog progressDialog;
    /**
     * Collects the keystore subscription and each new-key creation so that onDestroy can dispose
     * them together.
     */
    private final CompositeDisposable disposable = new CompositeDisposable();

    // forwards keystore events from the subscription to the activity
    public static void onKeystoreEvent(SettingsSecurityKeyActivity self, LayoutNode newScanButtonLayout,
        LayoutNode manualInputKeystoreLayout, LayoutNode newKeyLayout, LayoutNode nochmalNachfragenButtonLayout,
        LayoutNode saveButtonLayout, LayoutNode emailButtonLayout, LabelView infoText2, LayoutNode imageview,
        LabelView keyText, KeystoreService keystore, int size, KeystoreService.Event evt) {
        // The static form takes the activity explicitly as self, so code holding only a reference
        // to it can reach the private handler; size is the target edge of the QR image in pixels,
        // passed on as qrcodeImageSize.
        self.handleKeystoreEvent(newScanButtonLayout, manualInputKeystoreLayout, newKeyLayout,
            nochmalNachfragenButtonLayout, saveButtonLayout, emailButtonLayout, infoText2, imageview, keyText,
            keystore, size, evt);
    }

    private void inputSecureKeyAsText() {
        // Opens the screen for typing a key in; it uses request code 100, the same as the QR
        // scanner.
        Intent qrScannerIntent = new Intent(this, SettingsSecurityKeyManualInputActivity.class);
        startActivityForResult(qrScannerIntent, 100);
    }

    /**
     * Writes bm as a PNG to images/qr_code.png under the app cache, replacing the file from any
     * earlier save, and returns a FileProvider content URI that other apps can read once given the
     * grant flag. Returns null when writing throws an IOException, which is only logged.
     */
    private Uri saveImage(Bitmap bm) {
        Uri imagefilePath = null;
        File imageFolder = new File(getCacheDir(), "images");
        try {
            // If the folder cannot be created, opening the stream below throws IOException and the
            // method returns null.
            imageFolder.mkdirs();
            File file = new File(imageFolder, "qr_code.png");
            FileOutputStream outputStream = new FileOutputStream(file);
            bm.compress(Bitmap.CompressFormat.PNG, 90, outputStream);
            outputStream.flush();
            outputStream.close();

            // getUriForFile needs this authority to match a FileProvider declared by the app and
            // the file to lie under one of its configured paths.
            imagefilePath = FileProvider.getUriForFile(this, "com.elbetec.praxis_app.kinat.fileprovider", file);
        } catch (IOException e) {
            Log.d(TAG, "IOException while trying to write file for sharing: " + e.getMessage());
        }
        return imagefilePath;
    }

    /**
     * Rebuilds the screen from scratch on every event: all state-dependent views are hidden and
     * the info text is cleared, then only the views for evt.state are shown again. Because of this
     * reset, CORRUPT and any state with no branch below leave the info text empty and hidden. The
     * red hint is never touched here, so it stays visible.
     */
    private void handleKeystoreEvent(LayoutNode newScanButtonLayout, LayoutNode manualInputKeystoreLayout,
        LayoutNode newKeyLayout, LayoutNode nochmalNachfragenButtonLayout, LayoutNode saveButtonLayout,
        LayoutNode emailButtonLayout, LabelView infoText2, LayoutNode imageview, LabelView keyText,
        KeystoreService keystore, int qrcodeImageSize, KeystoreService.Event evt) {

        Log.d(TAG, "got keystore event");
        newScanButtonLayout.setDisplay(YogaDisplay.NONE);
        manualInputKeystoreLayout.setDisplay(YogaDisplay.NONE);
        newKeyLayout.setDisplay(YogaDisplay.NONE);
        nochmalNachfragenButtonLayout.setDisplay(YogaDisplay.NONE);
        saveButtonLayout.setDisplay(YogaDisplay.NONE);
        emailButtonLayout.setDisplay(YogaDisplay.NONE);
        infoText2.setDisplay(YogaDisplay.NONE);
        infoText2.setText("");
        imageview.setDisplay(YogaDisplay.NONE);
        keyText.setDisplay(YogaDisplay.NONE);

        // The QR image and key text need both a non-empty key and the state OK or OKOLD; in any
        // other state the key stays hidden even if one is present.
        byte[] key = keystore.secureKey;
        if (key != null && key.length != 0) {
            // keystore is ok, display the key as qrcode image
            if (evt.state == KeystoreService.State.OK ||
                evt.state == KeystoreService.State.OKOLD) {
                Log.d(TAG, "got key, displaying image");
                Bitmap unscaledQrCode = keystore.keyAsQRCode();

                // Example: qrcodeImageSize 600 px and QR height 29 px give 20.69, rounded up to
                // 21, so the bitmap becomes 609 px and CENTER_INSIDE fits it down into the view.
                // The whole-number factor, with filtering off, keeps every module a sharp square.
                // A QR that is already larger than the target gives a factor below 1, which rounds
                // up to 1, so the bitmap keeps its size.
                float width = unscaledQrCode.getHeight();
                float faktor = qrcodeImageSize / width;
                int scale = (int) Math.ceil(faktor);
                Log.d(TAG, "scale factor: " + qrcodeImageSize + " / " + width + " = " + scale);

                Bitmap qrCode = Bitmap.createScaledBitmap(unscaledQrCode, unscaledQrCode.getWidth() * scale,
                    unscaledQrCode.getHeight() * scale, false);
                ImageView i = (ImageView) imageview.view;
                i.setImageBitmap(qrCode);
                imageview.setDisplay(YogaDisplay.FLEX);


                // The label and the clipboard get the same Base64 string; tapping the label copies
                // it under the clip label "kopiert".
                String txt = Base64Codec.encode(key);
                keyText.setText(txt);
                keyText.getTextView().setOnClickListener(
                    view -> {
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("kopiert",
                            txt);
                        clipboard.setPrimaryClip(clip);
                    }
                );

                // Marks the label for re-measuring so the next layout pass sizes it to the new
                // text.
                keyText.dirty();
                keyText.setDisplay(YogaDisplay.FLEX);
            }
        }

        // OK offers saving and e-mailing; if this state arrives with an empty key, the screen
        // closes because there is nothing to save or send.
        if (evt.state == KeystoreService.State.OK) {
            infoText2.setText(Strings.get("ks_kestore_is_ok"));
            infoText2.setDisplay(YogaDisplay.FLEX);
            saveButtonLayout.setDisplay(YogaDisplay.FLEX);
            emailButtonLayout.setDisplay(YogaDisplay.FLEX);

            if (key == null || key.length == 0) {
                Log.d(TAG, "KeystoreService.State.OK but key==null || key.length == 0");
                finish();
            }
        }

        // OKOLD shows what OK shows plus the recheck button, and when evt.justCreated is set it
        // starts keystore.checkStatus.
        if (evt.state == KeystoreService.State.OKOLD) {
            infoText2.setText(Strings.get("ks_kestore_can_be_old"));
            infoText2.setDisplay(YogaDisplay.FLEX);

            nochmalNachfragenButtonLayout.setDisplay(YogaDisplay.FLEX);
            saveButtonLayout.setDisplay(YogaDisplay.FLEX);
            emailButtonLayout.setDisplay(YogaDisplay.FLEX);

            if (evt.justCreated) {
                keystore.checkStatus();
            }
        }

        // SECRETKEYMISSING and SECRETKEYPRESENT lead to the same text and offer only the recheck.
        if (evt.state == KeystoreService.State.SECRETKEYMISSING) {
            infoText2.setText(Strings.get("ks_wo_internet"));
            infoText2.setDisplay(YogaDisplay.FLEX);
            nochmalNachfragenButtonLayout.setDisplay(YogaDisplay.FLEX);
        }

        if (evt.state == KeystoreService.State.SECRETKEYPRESENT) {
            infoText2.setText(Strings.get("ks_wo_internet"));
            infoText2.setDisplay(YogaDisplay.FLEX);
            nochmalNachfragenButtonLayout.setDisplay(YogaDisplay.FLEX);
        }

        // CANNOTDECRYPT is the only state that offers ways to replace the key: scanning it, typing
        // it in, or creating a new one.
        if (evt.state == KeystoreService.State.CANNOTDECRYPT) {
            infoText2.setText(Strings.get("ks_cannot_decrypt"));
            infoText2.setDisplay(YogaDisplay.FLEX);

            newScanButtonLayout.setDisplay(YogaDisplay.FLEX);
            manualInputKeystoreLayout.setDisplay(YogaDisplay.FLEX);
            newKeyLayout.setDisplay(YogaDisplay.FLEX);
        }

        // CANNOTDECRYPTOLD and CORRUPTOLD show the same text and the same recheck button.
        if (evt.state == KeystoreService.State.CANNOTDECRYPTOLD) {
            infoText2.setText(Strings.get("ks_cannot_decrypt_old"));
            infoText2.setDisplay(YogaDisplay.FLEX);
            nochmalNachfragenButtonLayout.setDisplay(YogaDisplay.FLEX);
        }

        // CORRUPT offers only the new-key button, with no info text.
        if (evt.state == KeystoreService.State.CORRUPT) {
            newKeyLayout.setDisplay(YogaDisplay.FLEX);
        }

        if (evt.state == KeystoreService.State.CORRUPTOLD) {
            infoText2.setText(Strings.get("ks_cannot_decrypt_old"));
            infoText2.setDisplay(YogaDisplay.FLEX);
            nochmalNachfragenButtonLayout.setDisplay(YogaDisplay.FLEX);
        }

        // Display changes on the nodes take effect only after the layout is calculated and applied
        // again.
        refreshLayout();
    }

    private void refreshLayout() {
        // Recalculates the Yoga tree at the root view's current size, the same path as a real
        // layout change.
        onLayoutChange(root.view.getWidth(), root.view.getHeight());
    }

    private void startQRScan() {
        // Request code 100 is shared with manual input.
        Intent qrScannerIntent = new Intent(this, SettingsSecurityKeyScanActivity.class);
        startActivityForResult(qrScannerIntent, 100);
    }

    @Override
    public List<ListInfo> getListInfos() {
        // Contributes exactly one entry, filed under the security section and carrying this
        // class's name.
        List<ListInfo> result = new ArrayList<>();
        ListInfo listInfo = new ListInfo();
        listInfo.icon = "\uE0DA";
        listInfo.name = "security_key";
        listInfo.group = "section_security";
        listInfo.classname = getClass().getName();
        result.add(listInfo);
        return result;
    }

    @Override
    public boolean isAllowed() {
        // The entry is offered with no condition.
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toolbar.setTitle(Strings.get("security_key"));
        // The pixel size of 200 dp, used for the QR view and as the scaling target in
        // handleKeystoreEvent.
        int qrcodeImageSize = dp(200);

        // this view takes the focus away from other views
        root.view.setBackgroundColor(Color.WHITE);
        // Being focusable in touch mode is what lets requestFocus succeed on a plain view.
        LayoutNode focusGrabberView = new LayoutNode(this);
        root.appendChild(focusGrabberView);
        focusGrabberView.view.setFocusable(true);
        focusGrabberView.view.setFocusableInTouchMode(true);
        focusGrabberView.view.requestFocus();

        //
        // create ScrollView and its layout node
        //
        ScrollView scrollview = new ScrollView(this);
        // With flex 1 the scroll view takes the height left over, so the buttons container
        // appended to root after it stays below it, outside the scroll area.
        LayoutNode scrollviewLayout = new LayoutNode(scrollview);
        root.appendChild(scrollviewLayout);
        scrollviewLayout.setFlex(1);
        scrollviewLayout.setFlexDirection(YogaFlexDirection.COLUMN);
        scrollviewLayout.setAlignItems(YogaAlign.STRETCH);
        scrollviewLayout.setOverflow(YogaOverflow.SCROLL);

        LayoutNode centered = new LayoutNode(this);
        scrollviewLayout.appendChild(centered);
        centered.setAlignItems(YogaAlign.STRETCH);
        centered.setPadding(YogaEdge.VERTICAL, dp(25));

        LayoutNode wrapperView = new LayoutNode(this);
        centered.appendChild(wrapperView);
        wrapperView.view.setBackgroundColor(Color.WHITE);
        wrapperView.setAlignItems(YogaAlign.CENTER);
        wrapperView.setPadding(YogaEdge.HORIZONTAL, dp(16));
        wrapperView.setPadding(YogaEdge.VERTICAL, dp(30));

        // ImageView
        ImageView view = new ImageView(this);
        view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        LayoutNode imageview = new LayoutNode(view);
        wrapperView.appendChild(imageview);
        imageview.setWidth(qrcodeImageSize);
        imageview.setHeight(qrcodeImageSize);
        imageview.setDisplay(YogaDisplay.NONE); // we can only display the keycode when the keystore is ok.


        // Holds the per-state message; its text is set only in handleKeystoreEvent.
        LabelView infoText2 = new LabelView(this);
        infoText2.setMargin(YogaEdge.TOP, dp(4));
        infoText2.setDisplay(YogaDisplay.NONE);
        wrapperView.appendChild(infoText2);

        // Shows the key as Base64 at full width, capped at 600 dp and centered.
        LabelView keystoreKeyTextView = new LabelView(this);
        wrapperView.appendChild(keystoreKeyTextView);
        keystoreKeyTextView.applyStyles("label." + "black" + ".centered");
        keystoreKeyTextView.setWidthPercent(100);
        keystoreKeyTextView.setMaxWidth(dp(600));
        keystoreKeyTextView.setAlignSelf(YogaAlign.CENTER);
        keystoreKeyTextView.setMargin(YogaEdge.TOP, dp(10));
        keystoreKeyTextView.setDisplay(YogaDisplay.NONE);

        // Stays visible in every state, because handleKeystoreEvent never changes it.
        LabelView importantInfo = new LabelView(this);
        wrapperView.appendChild(importantInfo);
        importantInfo.applyStyles("label.red");
        importantInfo.setText(Strings.get("security_key_important_hint"));
        importantInfo.setMargin(YogaEdge.TOP, dp(10));

        // Buttons sit in root rather than in the scroll view, so they stay on screen however tall
        // the content is; the width is 100% capped at 392 dp.
        LayoutNode buttonsContainer = new LayoutNode(this);
        root.appendChild(buttonsContainer);
        buttonsContainer.setAlignSelf(YogaAlign.CENTER);
        buttonsContainer.setWidthPercent(100);
        buttonsContainer.setMaxWidth(dp(392));
        buttonsContainer.setPadding(YogaEdge.HORIZONTAL, dp(16));

        // Save button
        GreenButton saveButton = new GreenButton(this);
        LayoutNode saveButtonLayout = new LayoutNode(saveButton);
        buttonsContainer.appendChild(saveButtonLayout);
        saveButtonLayout.setMargin(YogaEdge.BOTTOM, dp(13));
        saveButtonLayout.setDisplay(YogaDisplay.NONE); // will be displayed once a key is present
        saveButton.setCaption(Strings.get("ks_save_key"), false);
        saveButton.setOnClickListener(
            view2 -> {
                // Fetches the unscaled QR from the keystore again rather than using the displayed
                // bitmap; null means no key is available yet, so only the retry-later toast is
                // shown.
                Bitmap qrCode = ServiceLocator.getInstance()
                    .get(KeystoreService.class).keyAsQRCode();
                if (qrCode == null) {
                    Toast.makeText(this, "Versuchen Sie bitte später nochmal", Toast.LENGTH_LONG).show();
                    return;
                }
                // Scaling and writing run on the io scheduler with a fixed factor of 10, so a 29
                // px code becomes a 290 px image on every screen. A null from saveImage becomes
                // Uri.EMPTY because RxJava 3 forbids null values in map.
                Observable.just(qrCode)
                    .subscribeOn(Schedulers.io())
                    .map(bm -> Bitmap.createScaledBitmap(bm, bm.getWidth() * 10, bm.getHeight() * 10, false))
                    .map(bm -> { Uri u = saveImage(bm); return u != null ? u : Uri.EMPTY; })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        uri -> {
                            // A reference comparison works here because the failure case always
                            // returns the same Uri.EMPTY instance; on success the PNG is offered
                            // through a chooser with read permission granted.
                            if (uri != Uri.EMPTY) {
                                Intent shareIntent = new Intent();
                                shareIntent.setAction(Intent.ACTION_SEND);
                                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                shareIntent.setType("image/png");
                                // The flag is written before the chooser opens, so it records that
                                // sharing was offered, not that the image was stored anywhere;
                                // commit writes synchronously.
                                PreferenceStore.getSharedPreferences().edit()
                                    .putBoolean("qrcode_already_saved", true).commit();
                                startActivity(Intent.createChooser(shareIntent, null));
                            } else {
                                Toast.makeText(this, "Versuchen Sie bitte später nochmal", Toast.LENGTH_LONG)
                                    .show();
                                // A failed write shows the toast and closes the screen, while an
                                // exception inside the chain only shows the toast.
                                finish();
                            }
                        },
                        throwable -> {
                            // an error while scaling or saving is shown like a failed save
                            Toast.makeText(this, "Versuchen Sie bitte später nochmal", Toast.LENGTH_LONG).show();
                        }
                    );
            }
        );

        // E-Mail button
        GreenButton emailButton = new GreenButton(this);
        LayoutNode emailButtonLayout = new LayoutNode(emailButton);
        buttonsContainer.appendChild(emailButtonLayout);
        emailButtonLayout.setMargin(YogaEdge.BOTTOM, dp(13));
        emailButtonLayout.setDisplay(YogaDisplay.NONE);
        emailButton.setCaption(Strings.get("ks_send_email"), false);
        // you can only send by EMail when the account is verified.
        emailButton.setOnClickListener(
            view2 -> {
                // The e-mail flow waits for a ready account, fails if it is unverified, waits for
                // connectivity and fails if offline, then sends the key.
                progressDialog = ProgressDialogHelper.show(this, Strings.get("progress_dialog_generic_message"));

                final AccountSource accountSource = ServiceLocator.getInstance()
                    .get(AccountSource.class);

                // Any exception thrown in a map stage ends the stream, and its message appears in
                // the error dialog below.
                accountSource.getSubject()
                    .subscribeOn(Schedulers.io())
                    .filter(acc -> acc.isReady)
                    .map(
                        (acc) -> {
                            // The error text is the title and the explanation joined by a newline,
                            // shown together as the alert message.
                            if (!acc.isVerified) {
                                throw new Exception(Strings.get("ks_send_email_account_not_verified_title")
                                    + "\n" + Strings.get("ks_send_email_account_not_verified"));
                            }
                            Log.d(TAG, "account is verified");
                            return acc;
                        }
                    )
                    .flatMap(
                        acc -> {
                            final ConnectivityService connectivityService = ServiceLocator
                                .getInstance()
                                .get(ConnectivityService.class);
                            // Each ready account switches to the connectivity stream; an offline
                            // status throws at once instead of waiting to come online.
                            return connectivityService.observeStatus()
                                .map(status -> {
                                        Log.d(TAG, "got status: " + status.isOnline());
                                        if (!status.isOnline()) {
                                            throw new RuntimeException(Strings.get("ks_no_internet"));
                                        }
                                        return acc;
                                    }
                                );
                        }
                    )
                    .take(1L)
                    .flatMap(
                        property -> {
                            // take(1L) above lets only the first verified, online result through
                            // and disposes the upstreams, so sendSecurityKey runs at most once per
                            // click.
                            final KeystoreService keystore = ServiceLocator.getInstance()
                                .get(KeystoreService.class);

                            // Sends keystore.secureKey as read at this moment, not the value that
                            // was displayed.
                            return ServiceLocator.getInstance()
                                .get(AccountSource.class).sendSecurityKey(keystore.secureKey);
                        }
                    )
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        element -> {
                            // A SUCCESS status shows the fixed sent text; any other status shows
                            // the result's own message.
                            ProgressDialogHelper.dismiss(progressDialog);
                            AlertDialog.Builder alertd = new AlertDialog.Builder(view2.getContext());
                            String msg = "";
                            if (element.status == ActionResult.ResultStatus.SUCCESS) {
                                msg = Strings.get("ks_key_sent_title") + "\n" +
                                    Strings.get("ks_key_sent");
                            } else {
                                msg = element.message;
                            }
                            alertd.setMessage(msg);
                            alertd.setPositiveButton(R.string.alert_dialog_ok,
                                (di, arg) -> di.dismiss());
                            alertd.show();
                        },
                        throwable -> {
                            // Unverified accounts, missing connectivity and send errors all end
                            // here, each showing its exception message.
                            ProgressDialogHelper.dismiss(progressDialog);
                            AlertDialog.Builder alertd = new AlertDialog.Builder(view2.getContext());
                            alertd.setMessage(throwable.getMessage());
                            alertd.setPositiveButton(R.string.alert_dialog_ok,
                                (di, arg) -> di.dismiss());
                            alertd.show();
                        }
                    )
                ;
            }
        );


        // Recheck button
        GreenButton nochmalNachfragenButton = new GreenButton(this);
        LayoutNode nochmalNachfragenButtonLayout = new LayoutNode(nochmalNachfragenButton);
        buttonsContainer.appendChild(nochmalNachfragenButtonLayout);
        nochmalNachfragenButtonLayout.setMargin(YogaEdge.BOTTOM, dp(13));
        nochmalNachfragenButtonLayout.setDisplay(YogaDisplay.NONE);
        nochmalNachfragenButton.setCaption(Strings.get("ks_recheck_keystore"), false);
        nochmalNachfragenButton.setOnClickListener(
            view2 -> {
                // The recheck uses only the first connectivity status; offline fails at once, and
                // online calls checkRemoteStatusRX.
                progressDialog = ProgressDialogHelper.show(this, Strings.get("progress_dialog_generic_message"));

                final ConnectivityService connectivityService = ServiceLocator.getInstance()
                    .get(ConnectivityService.class);
                connectivityService.observeStatus()
                    .take(1).subscribeOn(Schedulers.io())
                    .map(status -> {
                            if (!status.isOnline()) {
                                throw new RuntimeException(Strings.get("ks_no_internet"));
                            }
                            return ServiceLocator.getInstance().get(KeystoreService.class);
                        }
                    )
                    .flatMap(ks -> ks.checkRemoteStatusRX())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        result -> {
                            // Success only closes the progress dialog; this handler changes no
                            // views itself.
                            Log.d(TAG, "rx: normal result: " + result);
                            ProgressDialogHelper.dismiss(progressDialog);
                        },
                        throwable -> {
                            Log.d(TAG, "rx: error result: " + throwable.getMessage());
                            ProgressDialogHelper.dismiss(progressDialog);

                            // Every error, offline included, ends in this dialog, which offers a
                            // re-login and appends the technical message.
                            AlertDialog.Builder alertd = new AlertDialog.Builder(view2.getContext());
                            alertd.setTitle(
                                "Sie müssen sich möglicherweise erneut anmelden");
                            alertd.setMessage(
                                "Davor sollen Sie den Sicherungsschlüssel speichern, falls er vorhanden ist.\n" +
                                    "Technische meldung:" +
                                    throwable.getMessage());
                            // The re-login screen opens only when the last known account is ready,
                            // but this screen finishes either way; the null negative listener just
                            // closes the dialog.
                            alertd.setPositiveButton(R.string.reload_log_in, (dialog, which) -> {
                                final AccountSource accountRepository = ServiceLocator.getInstance()
                                    .get(AccountSource.class);
                                if (accountRepository.lastKnownAccount.isReady) {
                                    Intent intent = new Intent(SettingsSecurityKeyActivity.this,
                                        ReloginActivity.class);
                                    startActivity(intent);
                                }
                                dialog.dismiss();
                                finish();
                            });
                            alertd.setNegativeButton(R.string.alert_dialog_abort,
                                null);
                            alertd.show();
                        }
                    )
                ;

            }
        );

        // Scan button
        GreenButton newScanButton = new GreenButton(this);
        LayoutNode newScanButtonLayout = new LayoutNode(newScanButton);
        buttonsContainer.appendChild(newScanButtonLayout);
        newScanButtonLayout.setMargin(YogaEdge.BOTTOM, dp(13));
        newScanButtonLayout.setDisplay(YogaDisplay.NONE);
        newScanButton.setCaption(Strings.get("ks_scan_new_key"), false);
        newScanButton.setOnClickListener(
            view2 -> {
                // Without the QR permissions the scan is deferred: it starts from
                // onRequestPermissionsResult, not here.
                if (!MyApplication.instance.isPermitted(
                    TeleMedOVSService.QRCODE_PERMISSIONS)) {
                    requestPermissionsOld(TeleMedOVSService.QRCODE_PERMISSIONS,
                        REQUEST_GRANT_QRCODESCAN_PERMISSIONS);
                    return;
                }
                startQRScan();
            }
        );

        // manually input
        GreenButton manualInputKeystore = new GreenButton(this);
        LayoutNode manualInputKeystoreLayout = new LayoutNode(manualInputKeystore);
        buttonsContainer.appendChild(manualInputKeystoreLayout);
        manualInputKeystoreLayout.setMargin(YogaEdge.BOTTOM, dp(13));
        manualInputKeystoreLayout.setDisplay(YogaDisplay.NONE);
        manualInputKeystore.setCaption(Strings.get("ks_input_key_btn"), false);
        manualInputKeystore.setOnClickListener(
            view2 -> {
                inputSecureKeyAsText();
            }
        );

        // new key creation
        GreenButton newKeyBtn = new GreenButton(this);
        LayoutNode newKeyLayout = new LayoutNode(newKeyBtn);
        buttonsContainer.appendChild(newKeyLayout);
        newKeyLayout.setMargin(YogaEdge.BOTTOM, dp(13));
        newKeyLayout.setDisplay(YogaDisplay.NONE);
        newKeyBtn.setCaption(Strings.get("ks_create_new_key"), false);
        newKeyBtn.setOnClickListener(
            view2 -> {
                // Creating a key first asks for confirmation; only the positive button starts the
                // creation.
                Log.d(TAG, "ks: create new key button clicked");

                AlertDialog.Builder alertd = new AlertDialog.Builder(view2.getContext());
                alertd.setMessage(Strings.get("ks_confirm_key_creation_title") + "\n" +
                    Strings.get("ks_confirm_key_creation"));
                alertd.setPositiveButton(R.string.alert_dialog_ok,
                    (di, arg) -> {
                        di.dismiss();
                        // Shown directly rather than through ProgressDialogHelper, and stored in
                        // the shared field that the handlers below read.
                        progressDialog = ProgressDialog.show(view2.getContext(), "",
                            Strings.get("ks_creating_new_key"));
                        // Only the first created key is taken before completing; adding the
                        // subscription to the composite lets onDestroy cancel a creation still in
                        // progress.
                        Disposable d = ServiceLocator.getInstance()
                            .get(KeystoreService.class)
                            .createNewKey()
                            .take(1L)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                secretKey -> {
                                    Log.d(TAG, "ks: creating new key result: " + secretKey);
                                    // Dismisses only when the field holds a dialog that is still
                                    // showing.
                                    if (progressDialog != null && progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }
                                },
                                throwable -> {
                                    if (progressDialog != null && progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }
                                    AlertDialog.Builder builder = new AlertDialog.Builder(
                                        view2.getContext());
                                    builder.setTitle(Strings.get("ks_create_key_error"));
                                    builder.setMessage(throwable.getMessage());
                                    builder.setPositiveButton(Strings.get("ok"),
                                        (dialog, which) -> {
                                            dialog.dismiss();
                                        });
                                    builder.show();
                                },
                                () -> {
                                    Log.d(TAG, "ks: creating new key finished");
                                }
                            )
                            ;
                        disposable.add(d);
                    }
                );

                alertd.setNegativeButton(R.string.alert_dialog_abort ,
                    null);
                alertd.show();
            }
        );

        // observe the keystore service
        final KeystoreService keystoreService = ServiceLocator.getInstance()
            .get(KeystoreService.class);
        // Observed on the main thread because the consumer ends in handleKeystoreEvent, which
        // changes views; it is given every state-dependent view plus the keystore and the QR size.
        Disposable keystoreSubscription =
            keystoreService.getSubject()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    new KeystoreStateConsumer(
                        SettingsSecurityKeyActivity.this,
                        newScanButtonLayout, manualInputKeystoreLayout, newKeyLayout,
                        nochmalNachfragenButtonLayout, saveButtonLayout, emailButtonLayout,
                        keystoreKeyTextView, imageview, infoText2, keystoreService, qrcodeImageSize
                    )
                );
        disposable.add(keystoreSubscription);

        attachLayoutListeners();
        // MATCH_PARENT makes the Yoga root fill the window below the toolbar content.
        this.addContentView(root.view,
            new YogaLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "disposing...");
        // Disposing ends the keystore subscription and any pending key creation, so no later event
        // updates the views of a destroyed activity.
        disposable.dispose();
    }

    @Override
    protected void onFirstLayoutPass(int screenWidth, int screenHeight) {
        super.onFirstLayoutPass(screenWidth, screenHeight);
        // Calculates the Yoga tree at the screen size, then applies the computed frames to the
        // Android views.
        root.calculateLayout((float) screenWidth, (float) screenHeight);
        root.apply();
    }

    @Override
    public void onItemClick(Fragment fragment, ListInfo listInfo) {
        // Opens this screen from the list fragment's activity; listInfo is not used.
        Intent intent = new Intent(fragment.getActivity(), this.getClass());
        fragment.startActivity(intent);
    }

    @Override
    public void onItemLongClick(Fragment fragment, ListInfo listInfo) {

    }

    @Override
    protected void onLayoutChange(int screenWidth, int screenHeight) {
        super.onLayoutChange(screenWidth, screenHeight);
        // Runs on every size change, and refreshLayout calls it directly after each keystore
        // event.
        root.calculateLayout((float) screenWidth, (float) screenHeight);
        root.apply();
    }

    /**
     * handle grant request of permissions
     */
    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        String permissions[],
        int[] grantResults
    ) {
        // Starts the scan only if every entry in grantResults is granted; an empty array also
        // passes the loop. Other request codes go straight to the superclass.
        if (requestCode == REQUEST_GRANT_QRCODESCAN_PERMISSIONS) {
            for (int permitted : grantResults) {
                if (permitted != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }
            startQRScan();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


}
