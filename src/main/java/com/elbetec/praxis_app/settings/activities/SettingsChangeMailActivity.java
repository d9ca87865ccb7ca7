/*
 * Runs the settings screen for changing the account email and is also the settings-menu entry that
 * opens it. onCreate builds a Yoga layout with status labels, a resend-instruction button, a
 * new-email form and an optional confirmation-code form. Button presses run RxJava chains on the
 * io scheduler: wait for a ready account, check reachability once, call the account action, then
 * show the result in a dialog on the main thread. Success sets emailSent and fires trigger. That
 * re-runs the combineLatest subscription, which re-renders through the consumer using the fields
 * originalEmail, displayedEmail and emailSent that updateAccountViews reads and writes.
 */
package com.elbetec.praxis_app.settings.activities;

import common.ActionResult;
import common.ServiceLocator;
import common.Strings;
import network.ConnectivityService;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaOverflow;
import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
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

import de.monks.libs.layout.ClickableCaptionBox;
import de.monks.libs.layout.LabelView;
import de.monks.libs.layout.LayoutNode;
import de.monks.libs.layout.LayoutUtils;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;

public class SettingsChangeMailActivity extends ToolbarActivity implements ServiceListItem {

  protected static final String TAG = "che:";
  /**
   * Shared by both button handlers, but only the change-email button creates it, so each handler
   * dismisses it only when it is non-null.
   */
  private ProgressDialog progressDialog;
  /**
   * Holds only the account re-render subscription and is disposed in onDestroy; the button
   * requests are added to disposables instead.
   */
  private CompositeDisposable disposable = new CompositeDisposable();
  /**
   * Forces a re-render with the latest account; as a PublishSubject it keeps no value, so only
   * emissions after the combineLatest subscription count.
   */
  private PublishSubject<Boolean> trigger = PublishSubject.create();

  /**
   * Acts as a first-render flag for updateAccountViews: while null, that method seeds emailSent,
   * displayedEmail and the form from the account.
   */
  private String originalEmail = null;
  /**
   * Address named in the instruction texts: the pending email, else the current one, and after a
   * successful change the newly entered address.
   */
  private String displayedEmail = null;
  /**
   * Chooses between the "email sent" layout and the verified layout in updateAccountViews; the
   * no-code link resets it to false.
   */
  private boolean emailSent = false;
  private boolean currentConfirmed = false;
  private boolean newConfirmed = false;

  private String currentConfirmedEmail = "";
  private String shouldBeConfirmedEmail = "";

  public static int FORCE_CONFIRM_EMAIL = 5472;

  @Override
  public List<ListInfo> getListInfos() {
    // Builds the single menu entry for this screen in the security section; classname records this
    // activity's class for the entry.
    ListInfo item = new ListInfo();
    item.icon = "\uE0BE";
    item.name = "change_email_menuitem";
    item.group = "section_security";
    item.classname = getClass().getName();

    List<ListInfo> ret = new ArrayList<>();
    ret.add(item);
    return ret;
  }

  @Override
  public boolean isAllowed() {
    // The entry is offered to every user, with no account check.
    return true;
  }

  @Override
  public void onItemLongClick(Fragment fragment, ListInfo li) {
  }

  @Override
  public void onItemClick(Fragment fragment, ListInfo li) {
    // Starts this activity from the host fragment's activity, so a tap always opens a new screen
    // instance.
    fragment.startActivity(new Intent(fragment.getActivity(), SettingsChangeMailActivity.class));
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.toolbar.setTitle(Strings.get("app_name"));

    // Empty focusable node that takes the initial focus
    LayoutNode dummy = new LayoutNode(this);
    this.root.appendChild(dummy);
    dummy.view.setFocusable(true);
    dummy.view.setFocusableInTouchMode(true);
    dummy.view.requestFocus();

    ScrollView scrollView = new ScrollView(this);
    LayoutNode ylayout = new LayoutNode(scrollView);
    this.root.appendChild(ylayout);

    // flex 1 lets the scroll view fill the space below the toolbar; children are centred
    // horizontally and scroll when taller than the screen.
    ylayout.setFlex(1);
    ylayout.setFlexDirection(YogaFlexDirection.COLUMN);
    ylayout.setAlignItems(YogaAlign.CENTER);
    ylayout.setPadding(YogaEdge.HORIZONTAL, LayoutUtils.dp(16));
    ylayout.setOverflow(YogaOverflow.SCROLL);

    LayoutNode yform = new LayoutNode(this);
    ylayout.appendChild(yform);
    yform.setAlignItems(YogaAlign.STRETCH);
    yform.setAlignSelf(YogaAlign.CENTER);
    // Full width up to 360dp, so on wide screens the form stays a centred column.
    yform.setWidthPercent(100);
    yform.setMaxWidth(LayoutUtils.dp(360));
    yform.setPadding(YogaEdge.VERTICAL, LayoutUtils.dp(36));

    LabelView statusHeader = new LabelView(this);
    yform.appendChild(statusHeader);
    statusHeader.applyStyles("label.bold.black");
    statusHeader.setText(Strings.get("email_status").toUpperCase());
    statusHeader.setMargin(YogaEdge.BOTTOM, LayoutUtils.dp(10));

    LabelView currentEmail = new LabelView(this);
    yform.appendChild(currentEmail);
    currentEmail.applyStyles("label");
    currentEmail.setText(Strings.get("current_email"));
    currentEmail.setMargin(YogaEdge.BOTTOM, LayoutUtils.dp(10));

    LabelView pendingEmail = new LabelView(this);
    yform.appendChild(pendingEmail);
    pendingEmail.applyStyles("label.red");
    pendingEmail.setText(Strings.get("pending_email"));
    pendingEmail.setMargin(YogaEdge.BOTTOM, LayoutUtils.dp(10));
    // Hidden until updateAccountViews finds a non-empty pending email on the account.
    pendingEmail.setDisplay(YogaDisplay.NONE);

    final LabelView instructionText = new LabelView(this);
    yform.appendChild(instructionText);
    instructionText.applyStyles("label.red");
    instructionText.setText(Strings.get("email_confirm_instruction"));
    instructionText.setMargin(YogaEdge.BOTTOM, LayoutUtils.dp(10));

    GreenButton sendInstructionEmailButton = new GreenButton(this);
    sendInstructionEmailButton.setCaption(Strings.get("send_instruction_email"));
    LayoutNode sendInstructionEmailButtonLayout = new LayoutNode(sendInstructionEmailButton);
    sendInstructionEmailButtonLayout.setMargin(YogaEdge.TOP, LayoutUtils.dp(10));
    yform.appendChild(sendInstructionEmailButtonLayout);
    // Resends the confirmation instruction. The target is the pending email when it is set and
    // non-empty, otherwise the current email.
    sendInstructionEmailButton.setOnClickListener((v) -> {

      Disposable disp =
          ServiceLocator.getInstance().get(AccountSource.class)
              .getLastReadyAccount()
              .subscribeOn(Schedulers.io())
              .flatMap(
                  (acc) ->
                      ServiceLocator.getInstance().get(ConnectivityService.class)
                          .observeReachability()
                          .take(1)
                          .map(
                              (isReachable) -> {
                                // take(1) above means reachability is read once per click; when
                                // offline, the thrown exception ends the chain in the error
                                // handler, which shows its message.
                                if (isReachable.isConnected()) {
                                  return acc;
                                }
                                throw new RuntimeException(
                                    Strings.get("error_no_internet_connection"));
                              }))
              .flatMap((acc) -> acc.sendInstructionTo(acc.pendingEmail != null && !acc.pendingEmail.isEmpty() ? acc.pendingEmail : acc.email))
              .map(
                  (res) -> {
                    // Runs on the io thread before the result reaches the UI, so the account
                    // subject can emit the refreshed state and re-render the screen.
                    ServiceLocator.getInstance().get(AccountSource.class).reload();
                    return res;
                  })
              .observeOn(AndroidSchedulers.mainThread())
              .subscribe(
                  (res) -> {
                    Log.d("che:", "in subscribe");

                    if (progressDialog != null) {
                      ProgressDialogHelper.dismiss(progressDialog);
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    // An ERROR result is reported with its own message and leaves emailSent
                    // unchanged; any other status switches the screen to the sent state.
                    if (res.status == ActionResult.ResultStatus.ERROR) {
                      builder.setTitle(Strings.get("error"));
                      builder.setMessage(res.message);
                    } else {
                      builder.setMessage(Strings.get("confirmation_link_sent"));
                      emailSent = true;
                      // Re-renders at once without waiting for the reload to emit a new account.
                      trigger.onNext(true);
                    }
                    builder.setPositiveButton(
                        Strings.get("ok"),
                        (signupDialog, which) -> {
                          signupDialog.cancel();
                        });
                    builder.show();

                  },
                  (e) -> {

                    if (progressDialog != null) {
                      ProgressDialogHelper.dismiss(progressDialog);
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(Strings.get("error"));
                    builder.setMessage(e.getMessage());
                    builder.setPositiveButton(
                        Strings.get("ok"),
                        (signupDialog, which) -> {
                          signupDialog.cancel();
                        });
                    builder.show();
                  });
      disposables.add(disp);
    });

    LabelView instructions = new LabelView(this);
    yform.appendChild(instructions);
    // A single space instead of empty text; updateAccountViews replaces it on each render.
    instructions.setText(" ");
    instructions.applyStyles("label.colored");
    instructions.setMargin(YogaEdge.BOTTOM, LayoutUtils.dp(10));

    LayoutNode line = new LayoutNode(this);
    line.setWidthPercent(100);
    line.setHeight(LayoutUtils.dp(1));
    line.applyStyles(".darkHlBar");
    line.setMargin(YogaEdge.VERTICAL, LayoutUtils.dp(12));
    yform.appendChild(line);

    LabelView newEmailInstruction = new LabelView(this);
    newEmailInstruction.setText(Strings.get("email_addr_verified_text"));
    yform.appendChild(newEmailInstruction);
    newEmailInstruction.applyStyles("label");
    newEmailInstruction.setMargin(YogaEdge.VERTICAL, LayoutUtils.dp(10));

    // Collects the new email and the current password. Email must be non-empty and pass
    // EmailValidator; the password must be non-empty, pass TrimValidator and be 6 to 200
    // characters long.
    Form fm = new Form();
    fm.controlset = "whitefields";
    fm.addField(
            new StringField("email", "")
                .setCaption("")
                .setPlaceholder(Strings.get("new_email"))
                .addValidator(new NotemptyValidator())
                .addValidator(new EmailValidator()))
        .addField(
            new StringField("password", "")
                .setPlaceholder(Strings.get("current_password"))
                .addValidator(new NotemptyValidator())
                .addValidator(new TrimValidator())
                .addValidator(new LengthValidator(6, 200)));

    LayoutNode ylayoutForm = fm.createYlayouts(this);
    ylayoutForm.setPadding(YogaEdge.TOP, LayoutUtils.dp(1));
    yform.appendChild(ylayoutForm);

    // The confirmation-code form starts hidden, and updateAccountViews sets it to NONE on every
    // render.
    Form confirm = new Form();
    confirm.controlset = "whitefields";
    confirm.addField(
        new StringField("email_confirmation_code", "")
            .setCaption("")
            .setPlaceholder(Strings.get("email_confirmation_code"))
            .addValidator(new NotemptyValidator()));

    LayoutNode ylayoutConfirm = confirm.createYlayouts(this);
    ylayoutConfirm.setPadding(YogaEdge.TOP, LayoutUtils.dp(1));
    ylayoutConfirm.setDisplay(YogaDisplay.NONE);
    yform.appendChild(ylayoutConfirm);

    GreenButton sendEmail = new GreenButton(this);
    sendEmail.setCaption(Strings.get("change_email"));
    sendEmail.setOnClickListener(
        (v) -> {
          Log.d("che:", "click on send email button");

          // validate() must run before isValid() so the check reflects the field values at click
          // time.
          fm.validate();

          if (!fm.isValid()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(Strings.get("error"));
            // Error strings are looked up with the changeEmail_ prefix, so this screen can word
            // them differently from other forms.
            builder.setMessage(fm.getFirstErrorString("changeEmail_"));
            builder.setPositiveButton(
                Strings.get("ok"),
                (signupDialog, which) -> {
                  signupDialog.cancel();
                });
            builder.show();
            return;
          }

          progressDialog =
              ProgressDialogHelper.show(this, Strings.get("progress_dialog_generic_message"));

          // The email is trimmed here before sending, so surrounding spaces never reach
          // changeEmail or the success message.
          String email = fm.getValue("email").trim();
          String pw = fm.getValue("password");

          Log.d("che:", "got email to change: " + email);

          // Waits for the first account with isReady true, then stops listening, so each click
          // sends changeEmail at most once even if the account emits again.
          disposables.add(ServiceLocator.getInstance().get(AccountSource.class)
              .getSubject()
              .filter((acc) -> acc.isReady == true)
              .take(1)
              .subscribeOn(Schedulers.io())
              .flatMap(
                  (acc) -> {
                    Log.d("che:", "got account");
                    return ServiceLocator.getInstance().get(ConnectivityService.class)
                        .observeReachability()
                        .take(1)
                        .map(
                            (isReachable) -> {
                              Log.d("che:", "got reachability: " + isReachable.isConnected());

                              if (isReachable.isConnected()) {
                                return acc;
                              }
                              Log.e("che:", "emitting error");
                              throw new RuntimeException(
                                  Strings.get("error_no_internet_connection"));
                            });
                  })
              .flatMap((acc) -> acc.changeEmail(email, pw))
              .observeOn(AndroidSchedulers.mainThread())
              .subscribe(
                  (res) -> {
                    Log.d("che:", "in subscribe");

                    if (progressDialog != null) {
                      ProgressDialogHelper.dismiss(progressDialog);
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    // ERROR results show the server message and leave the state alone. Any other
                    // status names the entered address in the confirmation text.
                    if (res.status == ActionResult.ResultStatus.ERROR) {
                      builder.setTitle(Strings.get("error"));
                      builder.setMessage(res.message);
                    } else {
                      builder.setMessage(Strings.format("confirmation_code_sent", new String[]{email}));
                    }
                    builder.setPositiveButton(
                        Strings.get("ok"),
                        (signupDialog, which) -> {
                          signupDialog.cancel();
                        });
                    builder.show();
                    if (res.status != ActionResult.ResultStatus.ERROR) {
                    this.displayedEmail = email;
                    emailSent = true;
                    trigger.onNext(true);
                    }
                  },
                  (e) -> {
                    if (progressDialog != null) {
                      ProgressDialogHelper.dismiss(progressDialog);
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(Strings.get("error"));
                    builder.setMessage(e.getMessage());
                    builder.setPositiveButton(
                        Strings.get("ok"),
                        (signupDialog, which) -> {
                          signupDialog.cancel();
                        });
                    builder.show();
                  }));
        });
    LayoutNode ylayoutSendEmailButton = new LayoutNode(sendEmail);
    ylayoutSendEmailButton.setMargin(YogaEdge.TOP, LayoutUtils.dp(10));
    yform.appendChild(ylayoutSendEmailButton);

    ClickableCaptionBox iHaveNoCode = new ClickableCaptionBox(this);
    iHaveNoCode.setCaption(Strings.get("i_have_no_code"), false);
    iHaveNoCode.applyCaptionStyles("label.darkColored.centered");
    LayoutNode ylayoutIHaveNoCodeButton = iHaveNoCode.getLayout();
    ylayoutIHaveNoCodeButton.setAlignSelf(YogaAlign.CENTER);
    ylayoutIHaveNoCodeButton.setWidthPercent(100);
    ylayoutIHaveNoCodeButton.setMaxWidth(LayoutUtils.dp(360));
    ylayoutIHaveNoCodeButton.setHeight(LayoutUtils.dp(40));
    ylayoutIHaveNoCodeButton.setMargin(YogaEdge.TOP, LayoutUtils.dp(40));
    // Hidden until a render finds emailSent true.
    ylayoutIHaveNoCodeButton.setDisplay(YogaDisplay.NONE);
    yform.appendChild(ylayoutIHaveNoCodeButton);
    iHaveNoCode.setOnClickListener(
        (v) -> {
          Log.d("che:", "click on it");
          emailSent = false;
          trigger.onNext(true);
        });

    attachLayoutListeners();
    // The root view is added here, so layout callbacks start only after every node above is
    // appended.
    addContentView(root.view, new YogaLayout.LayoutParams(YogaLayout.LayoutParams.MATCH_PARENT, YogaLayout.LayoutParams.MATCH_PARENT));

    // Re-render the account views whenever the account changes or the trigger fires
    Disposable disp =
        Observable.combineLatest(
                ServiceLocator.getInstance().get(AccountSource.class).getSubject(),
                trigger,
                (s1, s2) -> s1)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                new SettingsChangeMailAccountConsumer(
                        this,
                        fm,
                        currentEmail,
                        ylayoutConfirm,
                        ylayoutIHaveNoCodeButton,
                        pendingEmail,
                        instructions,
                        newEmailInstruction,
                        ylayoutForm,
                        ylayoutSendEmailButton,
                        sendEmail,
                        instructionText,
                        sendInstructionEmailButtonLayout));
    disposable.add(disp);
    // Needed because trigger emitted nothing before the subscription; without it no render happens
    // until a button succeeds.
    trigger.onNext(true);
  }

 /**
  * Renders the account into the views passed in and writes the screen state on act. It runs on the
  * main thread as the combineLatest subscriber chain delivers it.
  */
 public static void updateAccountViews(
          SettingsChangeMailActivity act,
          Form fm,
          LabelView currentEmail,
          LayoutNode ylayoutConfirm,
          LayoutNode ylayoutIHaveNoCodeButton,
          LabelView pendingEmail,
          LabelView instructions,
          LabelView newEmailInstruction,
          LayoutNode ylayoutForm,
          LayoutNode ylayoutSendEmailButton,
          GreenButton sendEmail,
          LabelView instructionText,
          LayoutNode sendInstructionEmailButtonLayout,
          Account account) {
       Log.d(
        "che:",
        "got account in SettingsChangeMailActivity, email_confirmed: "
                + account.isConfirmed
                + ", verified: "
                + account.isVerified
                + ", pendingEmail: "
                + account.pendingEmail
        );

        if (act.originalEmail == null) {
          act.emailSent = !(account.pendingEmail == null || account.pendingEmail.equals(""));
          act.displayedEmail = account.pendingEmail;

          if (act.displayedEmail == null || act.displayedEmail.equals("")) {
            act.displayedEmail = account.email;
          }
          if (!account.isVerified) {
            fm.setValue("email", account.pendingEmail);
          }
        }
        // While account.email is null this stays null, so the seeding block above runs again on
        // the next render.
        act.originalEmail = account.email;

        currentEmail.setText(Strings.get("current_email") + ":\n" + account.email);
        // Every render first hides the optional views, then shows again only the ones the current
        // state needs, so no view keeps a visibility from an earlier state.
        ylayoutConfirm.setDisplay(YogaDisplay.NONE);
        ylayoutIHaveNoCodeButton.setDisplay(YogaDisplay.NONE);
        pendingEmail.setDisplay(YogaDisplay.NONE);

        // Shown again only while the account has a pending email.
        if (account.pendingEmail != null && !account.pendingEmail.isEmpty()) {
          pendingEmail.setText(Strings.get("pending_email") + ":\n" + account.pendingEmail);
          pendingEmail.setDisplay(YogaDisplay.FLEX);
        }

        // Sent state: shows the no-code link and clears both texts before refilling them below.
        // The verified case uses the verified wording, while the unverified case keeps the resend
        // button visible.
        if (act.emailSent) {
          ylayoutIHaveNoCodeButton.setDisplay(YogaDisplay.FLEX);

          instructions.setText("");
          newEmailInstruction.setText("");

          ylayoutForm.setDisplay(YogaDisplay.FLEX);
          ylayoutSendEmailButton.setDisplay(YogaDisplay.FLEX);

          if (account.isVerified) {
            instructions.setText("Die E-Mail-Adresse " + account.email + " ist erfolgreich verifiziert.");
            newEmailInstruction.setText(
                Strings.format("email_addr_verified_text", new String[]{act.displayedEmail}));
            sendEmail.setCaption(Strings.get("change_verified_email"));

            instructionText.setDisplay(YogaDisplay.NONE);
            sendInstructionEmailButtonLayout.setDisplay(YogaDisplay.NONE);

          } else {
            instructions.setText("");
            newEmailInstruction.setText(
                Strings.format("email_addr_text", new String[]{act.displayedEmail}));
            sendEmail.setCaption(Strings.get("change_email"));

            sendInstructionEmailButtonLayout.setDisplay(YogaDisplay.FLEX);

          }
        } else if (account.isVerified) {
          instructions.setText("Die E-Mail-Adresse " + account.email + " ist erfolgreich verifiziert.");
          newEmailInstruction.setText(
              Strings.format("email_addr_verified_text", new String[]{act.displayedEmail}));
          sendEmail.setCaption(Strings.get("change_verified_email"));

          instructionText.setDisplay(YogaDisplay.NONE);
          sendInstructionEmailButtonLayout.setDisplay(YogaDisplay.NONE);

        }

        // Marking the changed labels dirty makes Yoga measure their new text again, and
        // refreshLayout then recomputes and applies the tree.
        instructions.dirty();
        newEmailInstruction.dirty();
        currentEmail.dirty();
        act.refreshLayout();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    Log.d("che:", "disposing...");
    // Stops the account re-render subscription, so no later emission touches views of a destroyed
    // activity.
    disposable.dispose();
  }

  @Override
  protected void onFirstLayoutPass(int width, int height) {
    super.onFirstLayoutPass(width, height);
    // The Yoga tree must be calculated for the current size before apply() moves its computed
    // positions onto the Android views.
    root.calculateLayout(width, height);
    root.apply();
  }

  @Override
  protected void onLayoutChange(int width, int height) {
    super.onLayoutChange(width, height);
    root.calculateLayout(width, height);
    root.apply();
  }

  private void refreshLayout() {
    // Reuses the current root size to redo layout after content changes with no size change, e.g.
    // label text updated by updateAccountViews.
    this.onLayoutChange(root.view.getWidth(), root.view.getHeight());
  }
}
