/*
 * Acts both as the settings list entry and as the screen that entry opens. As an entry it returns
 * one row and starts this activity when that row is clicked. As a screen it builds a three-field
 * form with its own validators plus a save button inside a scroll view. save validates the form,
 * calls AccountSource.changePassword off the main thread, and either confirms and closes the
 * screen or shows the error.
 */
package com.elbetec.praxis_app.settings.activities;

import common.ActionResult;
import common.ServiceLocator;
import common.Strings;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaOverflow;
import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.dialogs.ProgressDialogHelper;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.field.StringField;
import com.elbetec.praxis_app.form.validator.LengthValidator;
import com.elbetec.praxis_app.form.validator.NotemptyValidator;
import com.elbetec.praxis_app.form.validator.TrimValidator;
import com.elbetec.praxis_app.services.ServiceListItem;
import com.elbetec.praxis_app.ui.GreenButton;

import de.monks.libs.layout.LayoutNode;
import de.monks.libs.layout.LayoutUtils;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings entry "changePassword" (offered when the account has a password): the current
 * password and a new one, sent through AccountSource.changePassword.
 */
public class SettingsChangePasswordActivity extends ToolbarActivity implements ServiceListItem {

    /**
     * Shared by onCreate, which builds the fields, and save, which validates them and reads the
     * values.
     */
    private final Form frm = new Form();
    private ProgressDialog progressDialog;

    /**
     * Exactly one row, placed in the "section_security" group; its classname is this class's name.
     */
    @Override
    public List<ListInfo> getListInfos() {
        ListInfo item = new ListInfo();
        item.icon = "\uE897";
        item.name = "change_password";
        item.group = "section_security";
        item.classname = getClass().getName();
        List<ListInfo> ret = new ArrayList<>();
        ret.add(item);
        return ret;
    }

    /**
     * Returns true with no condition; this method does not look at the account.
     */
    @Override
    public boolean isAllowed() {
        return true;
    }

    /**
     * The clicked ListInfo is ignored; the click always opens this activity from the fragment's
     * host activity.
     */
    @Override
    public void onItemClick(Fragment fragment, ListInfo li) {
        fragment.startActivity(new Intent(fragment.getActivity(), SettingsChangePasswordActivity.class));
    }

    /**
     * Long clicks do nothing for this entry.
     */
    @Override
    public void onItemLongClick(Fragment fragment, ListInfo li) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toolbar.setTitle(Strings.get("change_password"));

        LayoutNode sv = new LayoutNode(new ScrollView(this));
        root.appendChild(sv);
        sv.setFlex(1);
        sv.setFlexDirection(YogaFlexDirection.COLUMN);
        sv.setOverflow(YogaOverflow.SCROLL);

        // The new password must be non-empty and pass TrimValidator and a length check from 8 to
        // 200. The repeat field returns null when it equals the new password and the key
        // "not_match" otherwise; for example, "secret12" against "secret13" yields "not_match".
        frm.addField(new StringField("current_password", "")
                        .addValidator(new NotemptyValidator()))
                .addField(new StringField("password", "")
                        .setCaption(Strings.get("new_password"))
                        .addValidator(new NotemptyValidator())
                        .addValidator(new TrimValidator())
                        .addValidator(new LengthValidator(8, 200)))
                .addField(new StringField("repeat_password", "")
                        .addValidator(new NotemptyValidator())
                        .addValidator((f, form) -> {
                            if (form.getValue("password").equals(f.value)) return null;
                            return "not_match";
                        }));
        LayoutNode formLayout = frm.createYlayouts(this);
        sv.appendChild(formLayout);

        // The button is appended to the form's own layout node, so it scrolls together with the
        // fields and gets a 16 dp horizontal margin.
        GreenButton saveButton = new GreenButton(this);
        saveButton.setCaption(Strings.get("save"));
        LayoutNode saveNode = new LayoutNode(saveButton);
        saveNode.setMargin(YogaEdge.HORIZONTAL, LayoutUtils.dp(16));
        formLayout.appendChild(saveNode);
        saveButton.setOnClickListener(v -> save());

        attachLayoutListeners();
        addContentView(root.view, new YogaLayout.LayoutParams(YogaLayout.LayoutParams.MATCH_PARENT, YogaLayout.LayoutParams.MATCH_PARENT));
    }

    private void save() {
        frm.validate();
        if (!frm.isValid()) {
            // The first validation error is shown with the "change_password_" key prefix, and no
            // request is made.
            showError(frm.getFirstErrorString("change_password_"));
            return;
        }
        progressDialog = ProgressDialogHelper.show(this, Strings.get("progress_dialog_generic_message"));
        // The arguments are the new password first and the current one second; swapping them would
        // send the wrong values.
        disposables.add(ServiceLocator.getInstance().get(AccountSource.class)
                .changePassword(frm.getValue("password"), frm.getValue("current_password"))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(res -> {
                    ProgressDialogHelper.dismiss(progressDialog);
                    if (res.status == ActionResult.ResultStatus.SUCCESS) {
                        // Only a SUCCESS result shows the toast and closes the screen. Any other
                        // status or an error keeps the form filled in and shows a message.
                        Toast.makeText(this, Strings.get("password_changed"), Toast.LENGTH_LONG).show();
                        finish();
                    } else {
                        showError(res.message);
                    }
                }, error -> {
                    ProgressDialogHelper.dismiss(progressDialog);
                    showError(error.getMessage());
                }));
    }

    @Override
    protected void onFirstLayoutPass(int width, int height) {
        super.onFirstLayoutPass(width, height);
        // Both layout callbacks recompute the Yoga tree for the given size and apply it.
        root.calculateLayout(width, height);
        root.apply();
    }

    @Override
    protected void onLayoutChange(int width, int height) {
        super.onLayoutChange(width, height);
        root.calculateLayout(width, height);
        root.apply();
    }
}
