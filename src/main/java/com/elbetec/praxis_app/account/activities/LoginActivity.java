/*
 * Builds a centered, scrollable login form with e-mail and password fields, a login button and a
 * link to registration. Pressing login validates the form locally and shows the first error
 * without sending anything. Otherwise it shows a progress dialog and subscribes to
 * AccountSource.login, delivering the result on the main thread. The result either opens the main
 * screen in a fresh task or shows the message; ReloginActivity reuses this screen and changes the
 * fields hint, form and registerButtonLayout.
 */
package com.elbetec.praxis_app.account.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.ScrollView;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaOverflow;
import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.core.activities.TabActivity;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.dialogs.ProgressDialogHelper;
import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.field.StringField;
import com.elbetec.praxis_app.form.validator.NotemptyValidator;
import com.elbetec.praxis_app.form.validator.TrimValidator;
import com.elbetec.praxis_app.register.RegisterActivity;
import com.elbetec.praxis_app.ui.GreenButton;

import common.ActionResult;
import common.ServiceLocator;
import common.Strings;
import de.monks.libs.layout.ClickableCaptionBox;
import de.monks.libs.layout.LabelView;
import de.monks.libs.layout.LayoutNode;
import de.monks.libs.layout.LayoutUtils;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;

/**
 * Log in with e-mail and password through AccountSource.login. On success the main screen opens as
 * a new task; errors are shown in a dialog. New users go on to the registration.
 */
public class LoginActivity extends ToolbarActivity {

    protected static final String TAG = "login:";

    /**
     * These three are protected so that a subclass can replace the hint, prefill the e-mail and
     * hide the register link after onCreate.
     */
    protected Form form;
    protected LabelView hint;
    protected LayoutNode registerButtonLayout;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toolbar.setDisplayHomeAsUpEnabled(false);
        toolbar.setTitle(Strings.get("login"));

        // The content sits in a ScrollView so the form can still be scrolled when it does not fit
        // the screen height.
        ScrollView scrollView = new ScrollView(this);
        LayoutNode scrollLayout = new LayoutNode(scrollView);
        root.appendChild(scrollLayout);
        scrollLayout.setFlex(1);
        scrollLayout.setOverflow(YogaOverflow.SCROLL);

        LayoutNode content = new LayoutNode(this);
        scrollLayout.appendChild(content);
        // The column is full width up to 360 dp and centered, and its children stretch to its
        // width.
        content.setAlignItems(YogaAlign.STRETCH);
        content.setAlignSelf(YogaAlign.CENTER);
        content.setWidthPercent(100);
        content.setMaxWidth(LayoutUtils.dp(360));
        content.setPadding(YogaEdge.VERTICAL, LayoutUtils.dp(36));

        hint = new LabelView(this);
        content.appendChild(hint);
        hint.applyStyles("label.black.centered");
        hint.setText(Strings.get("login_hint"));
        hint.setMargin(YogaEdge.HORIZONTAL, LayoutUtils.dp(16));

        form = new Form();
        form.controlset = "whitefields";
        form.addField(new StringField("email", "")
                        .setPlaceholder(Strings.get("email"))
                        .setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
                        .addValidator(new TrimValidator())
                        .addValidator(new NotemptyValidator()))
                .addField(new StringField("password", "")
                        .setPlaceholder(Strings.get("password"))
                        .addValidator(new NotemptyValidator()));
        // The field views come from the form itself, so the values read later by form.getValue
        // belong to these views.
        content.appendChild(form.createYlayouts(this));

        GreenButton loginButton = new GreenButton(this);
        loginButton.setCaption(Strings.get("login"));
        loginButton.setOnClickListener(v -> login());
        LayoutNode loginButtonLayout = new LayoutNode(loginButton);
        content.appendChild(loginButtonLayout);
        loginButtonLayout.setMargin(YogaEdge.HORIZONTAL, LayoutUtils.dp(16));

        ClickableCaptionBox registerButton = new ClickableCaptionBox(this);
        registerButton.setCaption(Strings.get("register"), false);
        registerButton.applyCaptionStyles("label.darkColored.centered");
        // Registration opens on top of login, so Back returns here.
        registerButton.setOnClickListener(v -> startActivity(new Intent(this, RegisterActivity.class)));
        registerButtonLayout = registerButton.getLayout();
        content.appendChild(registerButtonLayout);
        registerButtonLayout.setHeight(LayoutUtils.dp(40));
        registerButtonLayout.setMargin(YogaEdge.TOP, LayoutUtils.dp(30));

        attachLayoutListeners();
        addContentView(root.view, new YogaLayout.LayoutParams(YogaLayout.LayoutParams.MATCH_PARENT, YogaLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * The result of login is that of its last request, the push token upload; the login itself
     * succeeded when the account was put into it.
     */
    private void login() {
        // Validation runs first, so no request is sent with empty fields.
        form.validate();
        if (!form.isValid()) {
            showError(form.getFirstErrorString("login_"));
            return;
        }

        // The dialog is kept in a field because both the success callback and the error callback
        // must dismiss it.
        progressDialog = ProgressDialogHelper.show(this, Strings.get("wait"));
        // Results are observed on the main thread because both callbacks touch views and start
        // activities.
        Disposable disposable = ServiceLocator.getInstance().get(AccountSource.class)
                .login(form.getValue("email"), form.getValue("password"))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(res -> {
                    ProgressDialogHelper.dismiss(progressDialog);
                    // A failed last request still counts as a login when the result carries "acc":
                    // for example, if the token upload fails after the account is set, the status
                    // is not SUCCESS but the main screen still opens.
                    if (res.status == ActionResult.ResultStatus.SUCCESS || res.get("acc") != null) {
                        Intent intent = new Intent(this, TabActivity.class);
                        // NEW_TASK together with CLEAR_TASK empties the back stack, so Back from
                        // the main screen cannot return to login.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    } else {
                        showError(res.message);
                    }
                }, e -> {
                    ProgressDialogHelper.dismiss(progressDialog);
                    // Errors raised by the stream itself, as opposed to a failed result, show the
                    // exception's message.
                    showError(e.getMessage());
                });
        // The subscription is kept with the activity's disposables instead of being dropped.
        disposables.add(disposable);
    }

    @Override
    protected void onFirstLayoutPass(int width, int height) {
        super.onFirstLayoutPass(width, height);
        // The tree is recomputed for the new size and applied, in the same way on the first pass
        // and on later changes.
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
