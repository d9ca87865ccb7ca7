/*
 * Lets a user whose account has no password choose one, reached from the settings list or opened
 * directly. onCreate builds a scrolling column with a hint, a three-field form and two buttons.
 * save validates the form, calls AccountSource.createPassword and reports the answer through
 * showMessage, which closes the screen only on success. The "later" button instead records the
 * current time in the preferences and closes. The Yoga layout tree is measured by hand, so
 * onFirstLayoutPass and onLayoutChange must keep recomputing and applying it.
 */
package com.elbetec.praxis_app.settings.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaOverflow;
import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.dialogs.ProgressDialogHelper;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.field.StringField;
import com.elbetec.praxis_app.form.validator.EmailValidator;
import com.elbetec.praxis_app.form.validator.LengthValidator;
import com.elbetec.praxis_app.form.validator.NotemptyValidator;
import com.elbetec.praxis_app.form.validator.TrimValidator;
import com.elbetec.praxis_app.services.ServiceListItem;
import com.elbetec.praxis_app.ui.GreenButton;
import com.elbetec.praxis_app.utils.DateHelper;

import common.ActionResult;
import common.ServiceLocator;
import common.Strings;
import de.monks.libs.layout.ClickableCaptionBox;
import de.monks.libs.layout.LabelView;
import de.monks.libs.layout.LayoutNode;
import de.monks.libs.layout.LayoutUtils;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;
import storage.PreferenceStore;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Sets a password for an account that has none (AccountSource.createPassword). "Later" stores the
 * time of the skip in dateSetPasswordQuestion; TabActivity asks again a week after it. While no
 * password is set, the settings list offers this screen too.
 */
public class SettingsSetPasswordActivity extends ToolbarActivity implements ServiceListItem {

    protected static final String TAG = "setpw:";
    /**
     * Kept as a field so that both the success and the error callback of save can dismiss the same
     * dialog; each save replaces it with a new one.
     */
    private ProgressDialog progressDialog;

    /**
     * Returns a one-element list, so the settings list shows this screen as a single entry in the
     * section_security group.
     */
    @Override
    public List<ListInfo> getListInfos() {
        ListInfo item = new ListInfo();
        item.icon = "\uE0DA";
        item.name = "set_password_menuitem";
        item.group = "section_security";
        item.classname = getClass().getName();

        List<ListInfo> ret = new ArrayList<>();
        ret.add(item);
        return ret;
    }

    @Override
    public boolean isAllowed() {
        return true;
    }

    @Override
    public void onItemLongClick(Fragment fragment, ListInfo li) {
    }

    /**
     * Starts this screen from the fragment that hosts the list; the ListInfo argument goes unused
     * because only one entry exists.
     */
    @Override
    public void onItemClick(Fragment fragment, ListInfo li) {
        fragment.startActivity(new Intent(fragment.getActivity(), SettingsSetPasswordActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toolbar.setTitle(Strings.get("set_password"));

        // The scroll view takes the remaining height (flex 1) and scrolls its content, so the form
        // stays reachable on screens shorter than the column.
        ScrollView scrollView = new ScrollView(this);
        LayoutNode scrollLayout = new LayoutNode(scrollView);
        root.appendChild(scrollLayout);
        scrollLayout.setFlex(1);
        scrollLayout.setOverflow(YogaOverflow.SCROLL);

        // The column stretches its children to its own width, which is the full width capped at
        // 360 dp and centred; on a 600 dp wide screen it is 360 dp with 120 dp free on each side.
        LayoutNode content = new LayoutNode(this);
        scrollLayout.appendChild(content);
        content.setAlignItems(YogaAlign.STRETCH);
        content.setAlignSelf(YogaAlign.CENTER);
        content.setWidthPercent(100);
        content.setMaxWidth(LayoutUtils.dp(360));
        content.setPadding(YogaEdge.VERTICAL, LayoutUtils.dp(36));

        LabelView hint = new LabelView(this);
        content.appendChild(hint);
        hint.applyStyles("label.black.centered");
        hint.setText(Strings.get("set_password_hint"));
        hint.setMargin(YogaEdge.HORIZONTAL, LayoutUtils.dp(16));

        // When the last loaded account already has an address, the email field shows it but is
        // disabled, so the password goes with that address; only an empty address lets the user
        // type one.
        String email = ServiceLocator.getInstance().get(AccountSource.class).lastKnownAccount.email;
        Form form = new Form();
        form.controlset = "whitefields";
        // Email is trimmed, required and checked for format; the password needs 8 to 200
        // characters, so "1234567" fails and "12345678" passes; the repeat field must equal the
        // password.
        form.addField(new StringField("email", email)
                        .setPlaceholder(Strings.get("email"))
                        .setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
                        .setEnabled(email.isEmpty())
                        .addValidator(new TrimValidator())
                        .addValidator(new NotemptyValidator())
                        .addValidator(new EmailValidator()))
                .addField(new StringField("password", "")
                        .setPlaceholder(Strings.get("password"))
                        .addValidator(new NotemptyValidator())
                        .addValidator(new TrimValidator())
                        .addValidator(new LengthValidator(8, 200)))
                .addField(new StringField("repeat_password", "")
                        .setPlaceholder(Strings.get("repeat_password"))
                        .addValidator(new NotemptyValidator())
                        .addValidator((f, frm) -> {
                            // Reads the password field of the same form at validation time;
                            // "not_match" is the error key when they differ, for example
                            // "secret12" against "secret13".
                            if (frm.getValue("password").equals(f.value)) return null;
                            return "not_match";
                        }));
        content.appendChild(form.createYlayouts(this));

        GreenButton saveButton = new GreenButton(this);
        saveButton.setCaption(Strings.get("save"));
        // The listener captures the form, so every tap validates the values as they stand at that
        // moment.
        saveButton.setOnClickListener(v -> save(form));
        LayoutNode saveButtonLayout = new LayoutNode(saveButton);
        content.appendChild(saveButtonLayout);
        saveButtonLayout.setMargin(YogaEdge.HORIZONTAL, LayoutUtils.dp(16));

        ClickableCaptionBox laterButton = new ClickableCaptionBox(this);
        laterButton.setCaption(Strings.get("later"), false);
        laterButton.applyCaptionStyles("label.darkColored.centered");
        laterButton.setOnClickListener(v -> {
            // Stores the skip time as text in the pattern dd.MM.yyyy HH:mm:ss in the default time
            // zone; code that parses dateSetPasswordQuestion must use the same pattern. The screen
            // then closes without setting a password.
            PreferenceStore.getPrefs().edit().putString("dateSetPasswordQuestion", DateHelper.format(new Date(), "dd.MM.yyyy HH:mm:ss", Locale.GERMANY, TimeZone.getDefault())).apply();
            finish();
        });
        LayoutNode laterButtonLayout = laterButton.getLayout();
        content.appendChild(laterButtonLayout);
        laterButtonLayout.setHeight(LayoutUtils.dp(40));
        laterButtonLayout.setMargin(YogaEdge.TOP, LayoutUtils.dp(30));

        // Hooks up the callbacks that drive onFirstLayoutPass and onLayoutChange, then adds the
        // Yoga root as a content view filling the window.
        attachLayoutListeners();
        addContentView(root.view, new YogaLayout.LayoutParams(YogaLayout.LayoutParams.MATCH_PARENT, YogaLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Validation runs before any request; an invalid form shows one error message, looked up with
     * the prefix setPassword_, and sends nothing.
     */
    private void save(Form form) {
        form.validate();
        if (!form.isValid()) {
            showMessage(Strings.get("error"), form.getFirstErrorString("setPassword_"), false);
            return;
        }

        // The progress dialog covers the screen while the request runs; results are moved to the
        // main thread because dismissing dialogs and showing the answer touch views.
        progressDialog = ProgressDialogHelper.show(this, Strings.get("wait"));
        Disposable disposable = ServiceLocator.getInstance().get(AccountSource.class)
                .createPassword(form.getValue("email"), form.getValue("password"))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(res -> {
                    // Both outcomes dismiss the dialog first. SUCCESS confirms and closes the
                    // screen once OK is pressed; any other status shows the server's message and
                    // leaves the form for another try.
                    ProgressDialogHelper.dismiss(progressDialog);
                    if (res.status == ActionResult.ResultStatus.SUCCESS) {
                        showMessage("", Strings.get("password_set"), true);
                    } else {
                        showMessage(Strings.get("error"), res.message, false);
                    }
                }, e -> {
                    // A failed stream is reported with the exception's message, and the screen
                    // stays open.
                    ProgressDialogHelper.dismiss(progressDialog);
                    showMessage(Strings.get("error"), e.getMessage(), false);
                });
        // The subscription is collected in disposables, the set the base activity holds.
        disposables.add(disposable);
    }

    /**
     * With done the screen closes once the dialog is confirmed.
     */
    private void showMessage(String title, String message, boolean done) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(Strings.get("ok"), (dialog, which) -> {
                    dialog.cancel();
                    if (done) finish();
                })
                .show();
    }

    /**
     * Android does not lay out the Yoga tree by itself: the first pass computes every node for the
     * window size and apply() pushes the results onto the views.
     */
    @Override
    protected void onFirstLayoutPass(int width, int height) {
        super.onFirstLayoutPass(width, height);
        root.calculateLayout(width, height);
        root.apply();
    }

    /**
     * Any size change needs the same recomputation, otherwise the nodes keep their old sizes.
     */
    @Override
    protected void onLayoutChange(int width, int height) {
        super.onLayoutChange(width, height);
        root.calculateLayout(width, height);
        root.apply();
    }
}
