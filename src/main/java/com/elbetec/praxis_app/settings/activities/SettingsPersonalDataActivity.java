/*
 * Shows a form for entering or editing a user's personal data, used both to register a new account
 * and to update the logged-in one. onCreate picks the mode from the login state and builds the
 * form's fields from string settings (app_var, patient_kid_model), the role and the doctor group.
 * In update mode it fills the fields from the cached account through loadData. The toolbar button
 * validates the form and calls saveInput, which creates or updates the account in the background
 * and on success finishes or moves on through startNextActivity. onActivityResult applies picker
 * results and adds or removes the insurance-number field, and form values survive recreation
 * through the saved-state callbacks.
 */
package com.elbetec.praxis_app.settings.activities;

import common.ServiceLocator;
import common.ActionResult;
import common.Strings;
import storage.PreferenceStore;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaOverflow;
import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.account.AccountInfo;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.activities.LoginActivity;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.account.model.Doctor;
import com.elbetec.praxis_app.account.model.Insurance;
import com.elbetec.praxis_app.core.activities.TabActivity;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.dialogs.ProgressDialogHelper;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.doctors.DoctorShortInfo;
import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.control.Control;
import com.elbetec.praxis_app.form.control.list.InsurancesSource;
import com.elbetec.praxis_app.form.control.list.StringsSource;
import com.elbetec.praxis_app.form.field.CaptionField;
import com.elbetec.praxis_app.form.field.CheckboxField;
import com.elbetec.praxis_app.form.field.DateField;
import com.elbetec.praxis_app.form.field.Field;
import com.elbetec.praxis_app.form.field.InfoField;
import com.elbetec.praxis_app.form.field.ListField;
import com.elbetec.praxis_app.form.field.RadioField;
import com.elbetec.praxis_app.form.field.SpacerField;
import com.elbetec.praxis_app.form.field.StringField;
import com.elbetec.praxis_app.form.validator.CustomValidator;
import com.elbetec.praxis_app.form.validator.EmailValidator;
import com.elbetec.praxis_app.form.validator.LengthValidator;
import com.elbetec.praxis_app.form.validator.NotInFutureValidator;
import com.elbetec.praxis_app.form.validator.NotInPastValidator;
import com.elbetec.praxis_app.form.validator.NotcheckedValidator;
import com.elbetec.praxis_app.form.validator.NotemptyValidator;
import com.elbetec.praxis_app.form.validator.TrimValidator;
import com.elbetec.praxis_app.register.RegisterDispatcher;
import com.elbetec.praxis_app.services.ServiceListItem;
import com.elbetec.praxis_app.ui.DialogHelper;
import com.elbetec.praxis_app.ui.YToolbarTextButton;
import com.elbetec.praxis_app.utils.DateHelper;
import com.elbetec.praxis_app.utils.XMLHelper;

import de.monks.libs.layout.LayoutNode;
import de.monks.libs.layout.LabelView;
import de.monks.libs.layout.LayoutUtils;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SettingsPersonalDataActivity extends ToolbarActivity implements ServiceListItem {

    /**
     * Log tag used by the static insurance-number validator; most other log calls in the class
     * pass literal tags instead.
     */
    static final String TAG = "acc:";
    /**
     * Spinner shown while saving; the toolbar button handler sets it just before calling
     * saveInput, and the create or update result handler dismisses it on the main thread.
     */
    @Deprecated
    ProgressDialog progressDialog;
    /**
     * The screen's single form. onCreate adds its fields, loadData and onActivityResult change its
     * values, and saveInput reads them back by field name, so the names must match across all of
     * them.
     */
    private Form frm = new Form();
    /**
     * role comes from the logged-in account in update mode or from the registration dispatcher
     * otherwise, and defaults to "myself". group is the doctor's type or "", and it decides
     * whether the risk fields appear.
     */
    private String role, group;
    /**
     * True when the user was logged in at onCreate. It switches between editing the existing
     * account (no password fields, a confirmation before saving, the update call) and creating a
     * new one.
     */
    boolean inUpdateMode = false;
    /**
     * Boolean intent extra; when set, the estimated-birthday field is added even if the role is
     * not u0_patient.
     */
    public static final String DUE_DATE_EXTRA = "pa_due_date_needs_to_be_added" ;
    /**
     * Set from the intent extra in onCreate, and also by loadData when the default patient already
     * has a due date. saveInput copies the estimated birthday into dueDate only when this flag or
     * the u0_patient role holds.
     */
    boolean needToAddDueDate = false;

    /**
     * Holds the insurance-list subscription from loadData so that onStop can drop it.
     */
    private CompositeDisposable disposable = new CompositeDisposable();

    /**
     * Kept in a field so the click callbacks in saveInput can close the dialog that emitted the
     * click.
     */
    private DialogHelper dialogHelper;

    /**
     * Validator for the insurance picker: the returned string is an error key, and null means
     * valid. An empty selection gives "is_empty", the two ids "210" and "218" give
     * "insurance_not_eligible", and any other id passes. It is static so it can be used without an
     * instance.
     */
    static CustomValidator createCustomInsuranceValidator() {
        return new CustomValidator((field, form) -> {
            if (field.value == null || field.value.isEmpty()) {
                return "is_empty";
            }
            else if (field.value.equals("210") || field.value.equals("218")) {
                return "insurance_not_eligible";
            } else {
                return null;
            }
        });
    }

    /**
     * Instance shortcut that inserts the field into this screen's own form.
     */
    private void insertInsuranceNumberField() {
        insertInsuranceNumberField(frm);
    }

    /**
     * Adds the "insuranceNumber" text field directly after the "insurance" field of the given
     * form, requiring a non-empty value that passes the checksum below. Callers must call
     * root.applyToChildren() afterwards for the layout to show it, and removal goes by the same
     * field name.
     */
    static void insertInsuranceNumberField(Form frm) {
        frm.addFieldAfter(new StringField("insuranceNumber", "")
                        .setPlaceholder(Strings.get(""))
                        .setCaption(Strings.get("insurance_number"))
                        .addValidator(new NotemptyValidator())
                        .addValidator(new CustomValidator((field, form) -> {
                            Log.d(TAG, "vn: validating insurance number");

                            // A null value falls through to "is_empty". An empty string fails the
                            // pattern and gives "invalid_format".
                            if (field.value != null) {
                                // checksum logic of the insurance number
                                String nr = field.value.toUpperCase();

                                // first check upper case alphabet...then pad it with leading zeros!!!
                                String checkPattern = "[A-Z][0-9]{9}";

                                // After upper-casing, the value must be one letter followed by
                                // exactly nine digits, so a lowercase letter is accepted.
                                if (nr.matches(checkPattern)) {
                                    Log.i(TAG, "vn: matches");

                                    // convert 1st placeholder (legacy: alphabet)
                                    Integer asciiCharCode = ((int)nr.charAt(0)) - 64;

                                    // The letter becomes its alphabet position written as two
                                    // digits ('A' is 65-64=1, so "01"; 'Z' gives "26"), which
                                    // makes an 11-digit string. For example, "A123456789" becomes
                                    // "01123456789". Positions 0 to 9 feed the sum and position 10
                                    // is the check digit.
                                    String initialInt = String.format(Locale.US, "%02d", asciiCharCode) + nr.substring(1);

                                    Log.d(TAG, "vn: first character is " + initialInt.charAt(0) + " code: " + asciiCharCode + " resulting: " + initialInt);

                                    int sum = 0;
                                    // Digits at odd positions are doubled, and a result above 9
                                    // has 9 subtracted, which equals the sum of its two digits.
                                    // For "01123456789" the even positions give 0+1+3+5+7=16, the
                                    // odd positions 1,2,4,6,8 give 2+4+8+3+7=24, and the total is
                                    // 40.
                                    for (int i = 0; i < 10; i++) {
                                        int tempNr =  Integer.parseInt(initialInt.charAt(i) + "" );
                                        if (i % 2 == 1) tempNr *= 2;

                                        if (tempNr > 9) tempNr -= 9;
                                        sum += tempNr;
                                    }

                                    int modulo = sum % 10;
                                    Log.d(TAG, "vn: checksum: " + modulo);

                                    // The number is valid only when the sum's last digit equals
                                    // the check digit. In the example 40 % 10 = 0 but the check
                                    // digit is 9, so "checksum_failed" is returned, while
                                    // "A123456780" would pass.
                                    if (modulo==Integer.parseInt(initialInt.charAt(10)+"")) {
                                        return null;
                                    }
                                    return "checksum_failed";
                                } else {
                                    Log.e(TAG, "vn: not matches");
                                    return "invalid_format";
                                }
                            }
                            return "is_empty";
                        })),
                "insurance");
    }

    @Override
    public boolean isAllowed() {
        // The entry is offered to every user without condition.
        return true;
    }

    @Override
    public List<ListInfo> getListInfos() {
        // Builds the single settings-list entry in the "Account" group. classname points at this
        // activity, and onItemClick opens it.
        List<ListInfo> tmp = new ArrayList<>();
        ListInfo infoPersonalData = new ListInfo();
        infoPersonalData.icon = "\ue8b8";
        infoPersonalData.name = "change_personal_data";
        infoPersonalData.group = "Account";
        infoPersonalData.classname = getClass().getName();
        tmp.add(infoPersonalData);

        return tmp;
    }

    /**
     * Handles a picker result sent with request code 1. The "field" extra names the form field.
     * For list fields the result may carry a display "caption" and, when adding is allowed, an
     * "updatedlist" whose entries are joined by the literal " [§|§] " (escaped for the regex
     * split). A "value" extra has the form "<id>_<flag>": "12_false" sets the field to "12" and
     * inserts the insurance-number field, while "12_true" removes it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d("ins:", "on result");

        if (requestCode == 1) {
            if (data != null) {
                Field fld = frm.getField(data.getStringExtra("field"));
                if (fld instanceof ListField) {
                    ListField lfld = (ListField) fld;
                    if (data.hasExtra("caption")) {
                        lfld.valueCaption = data.getStringExtra("caption");
                        Log.d("ins:", "got caption: " + lfld.valueCaption);
                    }

                    if (lfld.canAdd) {
                        String updatedList = data.getStringExtra("updatedlist");
                        // Replaces the list source with the returned entries so newly added items
                        // show in the picker.
                        ArrayList items = new ArrayList<>(Arrays.asList(updatedList.split(" \\[§\\|§\\] ")));
                        lfld.addListSource(new StringsSource(items));
                    }
                }

                if (data.hasExtra("value")) {
                    fld.value = data.getStringExtra("value").split("_")[0];

                    boolean showField = data.getStringExtra("value").split("_")[1].equals("true") ? true : false;
                    Log.d("showField", showField + "");

                    if (!showField) {
                        insertInsuranceNumberField();
                    } else {
                        frm.removeField("insuranceNumber"); // Always clean up after yourself
                    }

                    // Rebuilds the child layouts because the set of fields may have changed.
                    root.applyToChildren();
                }

                // Rebinding the field to its control makes it display the new value and caption.
                Control c = fld.control;
                if (c != null) c.setField(fld);

            }
        }
    }

    /**
     * The order matters: decide the mode, set up the save button, resolve role and group, add the
     * fields in display order, fill them in update mode, and only then create the layouts.
     * Everything added before createYlayouts shows up directly; fields inserted later need
     * root.applyToChildren().
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        inUpdateMode = AccountInfo.getInstance().isLoggedIn();

        RegisterDispatcher dispatcher = RegisterDispatcher.getInstance();

        // load account data
        AccountSource accSrc = ServiceLocator.getInstance().get(AccountSource.class);
        // Takes only the first emitted account and only logs it. The form reads lastKnownAccount
        // synchronously instead.
        accSrc.getSubject().take(1).subscribe(account -> {
            Log.d("acc", "got account here: " + account.email);
        });


        toolbar.setTitle(Strings.get("app_name"));
        YToolbarTextButton textBtn = new YToolbarTextButton(this);

        Intent intent = getIntent();
        // "from_registration" only changes the button caption here, to "register" instead of
        // "save".
        boolean start_next_activity = intent.getBooleanExtra("from_registration", false);
        String caption = Strings.get(start_next_activity ? "register" : "save");
        needToAddDueDate = getIntent().getBooleanExtra(DUE_DATE_EXTRA, false);

        textBtn.setCaption(caption);
        toolbar.addRightButton(textBtn);
        textBtn.setOnClickListener(v -> {
            if (frm != null) {
                frm.validate();
                // Every field is validated first. In update mode the user must confirm a message
                // about changes dropping the verification state, and only "yes" shows the progress
                // dialog and saves; a new registration saves straight away.
                if (frm.isValid()) {
                    if (inUpdateMode) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage(Strings.get("verify_changes_will_drop_verification_state_android"))
                                .setNegativeButton(Strings.get("no"), (dialoginterface, i) -> {
                                    dialoginterface.cancel();
                                })
                                .setPositiveButton(Strings.get("yes"), (dialoginterface, i) -> {
                                    progressDialog = ProgressDialogHelper.show(this, Strings.get("progress_saveChild_text"));
                                    saveInput();
                                    dialoginterface.cancel();
                                });
                        builder.show();
                    } else {
                        progressDialog = ProgressDialogHelper.show(this, Strings.get("progress_saveChild_text"));
                        saveInput();
                    }

                } else {
                    // Invalid input shows only the first error, with its text looked up under the
                    // "personal_data_" prefix.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(Strings.get("error"));
                    builder.setMessage(frm.getFirstErrorString("personal_data_"))
                            .setPositiveButton(Strings.get("ok"), (dialoginterface, i) -> {
                                dialoginterface.cancel();
                            });
                    builder.show();
                }
            }
        });

        String app_var = Strings.get("app_var");

        String patientDataHintText;
        // In update mode role comes from the account and group from its doctor's type. Without a
        // doctor, group stays null here and becomes "" below.
        if(inUpdateMode){
            Account account = accSrc.lastKnownAccount;
            role = account.role;
            Doctor doctor = account.doctor;
            if(doctor != null){
                group = doctor.type;
            }
        }
        else{
            role = (String) dispatcher.getValue("selected_role");
            group = (String) dispatcher.getValue("selected_doctor_group");
        }

        // These defaults keep the later equals() calls on role and group from meeting null.
        if(role == null){
            role = "myself";
        }
        if(group == null){
            group = "";
        }

        Log.d("reg:", "initialized with role: " + role + " and doctor group: " + group);

        // The scroll view takes the remaining height (flex 1) and holds the whole form, stretched
        // to full width.
        ScrollView scrollView = new ScrollView(this);
        LayoutNode sv = new LayoutNode(scrollView);
        root.appendChild(sv);
        sv.setFlex(1);
        sv.setFlexDirection(YogaFlexDirection.COLUMN);
        sv.setAlignItems(YogaAlign.STRETCH);
        sv.setOverflow(YogaOverflow.SCROLL);

        frm.addField(new CaptionField("personalData"));

        frm.addField(new StringField("firstName", "")
                        .addValidator(new NotemptyValidator()))
                .addField(new StringField("lastName", "")
                        .addValidator(new NotemptyValidator()));

        // Unless patient_kid_model is "true", the account holder's birthday, estimated birthday,
        // gender and insurance are asked here. Otherwise these fields are absent, and loadData and
        // saveInput skip them under the same check.
        if (!Strings.get("patient_kid_model").equals("true")) {
            frm.addField(new DateField("birthday", "")
                            .addValidator(new NotemptyValidator())
                            .addValidator(new NotInFutureValidator())
                    );


            Account tmpAccount = ServiceLocator.getInstance().get(AccountSource.class).lastKnownAccount;

            // When editing with app_var "fin" and the cached default patient already has a due
            // date, the estimated-birthday field is shown but disabled.
            boolean needIncludeEstBd = (inUpdateMode && Strings.get("app_var").equals("fin")
                    && tmpAccount != null
                    && tmpAccount.getDefaultPatient() != null
                    && !tmpAccount.getDefaultPatient().dueDate.isEmpty());

            // The field appears for the u0_patient role, when the due-date extra is set, or in the
            // locked case above. Its value must be a non-empty date that is not in the past.
            if ((role.equals("u0_patient") || needToAddDueDate) || needIncludeEstBd) {
                Field estimatedBirthdayField = new DateField("estimatedBirthday", "")
                        .addValidator(new NotemptyValidator())
                        .addValidator(new NotInPastValidator());

                if ( needIncludeEstBd ) {
                    estimatedBirthdayField.enabled = Boolean.FALSE;
                }

                frm.addField(estimatedBirthdayField);
            }

            // app_var "fin" gets no gender field, and saveInput fixes the gender to "female"
            // there.
            if (!app_var.equals("fin" )) {
                List<String> genders = new ArrayList<>();
                genders.add("male");
                genders.add("female");
                genders.add("diverse");
                genders.add("misc");
                frm.addField(new RadioField("gender", "")
                        .addSource(genders)
                        .setUseValues(true)
                        .setCaption(Strings.get("gender"))
                        .addValidator(new NotemptyValidator()));
            }

            // Refreshes the insurance entries before the picker field that uses them is created.
            InsurancesSource is = new InsurancesSource();
            is.refreshSource();
            frm.addField(new ListField("insurance", "", false)
                    .addListSource(is)
                    .setPickerTitle(Strings.get("insurance"))
                    .setFilterTitle(Strings.get("insurance_hint"))
                    .addValidator(createCustomInsuranceValidator()));
        }

        // A cached account that already has an email gets a read-only email field. Otherwise the
        // user types one in, and it must be a valid address.
        if (!ServiceLocator.getInstance().get(AccountSource.class).lastKnownAccount.email.isEmpty()) {
            frm.addField(new StringField("email", "")
                    .addValidator(new NotemptyValidator())
                    .setEnabled(false));
        } else {
            frm.addField(new StringField("email", "")
                    .setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
                    .addValidator(new NotemptyValidator())
                    .addValidator(new EmailValidator())
                    .setEnabled(true));
        }
        frm.addField(new StringField("phone", "")
                        .addValidator(new NotemptyValidator()));


        // The risk question appears only for app_var "ains" with doctor group "2" or "3", the same
        // condition saveInput uses to write props "risk".
        if(app_var.equals("ains")){
            if(group.equals("2") || group.equals("3")){
                List<String> risk = new ArrayList<>();
                risk.add("risky_0");
                risk.add("risky_1");

                frm.addField(new SpacerField("spacer0"))
                        .addField(new CaptionField(Strings.get("risk_person")))
                        .addField(new RadioField("risk_patient", "")
                                .addSource(risk)
                                .setUseValues(true)
                                .addValidator(new NotemptyValidator()))
                        .addField(new InfoField("risk_info", Strings.get("risk_info")));
            }
        }

        // Registration only: a password checked for trimming and a length of 8 to 200, a repeat
        // that must match it, and two checkboxes that must be ticked.
        if(!inUpdateMode){
            frm.addField(new SpacerField("spacer1"))
                    .addField(new CaptionField("passwordCaption"))
                    .addField(new StringField("password", "")
                            .addValidator(new NotemptyValidator())
                            .addValidator(new TrimValidator())
                            .addValidator(new LengthValidator(8, 200)))
                    .addField(new StringField("repeat_password", "")
                            .setCaption(Strings.get("repeat_password"))
                            .setPlaceholder(Strings.get("repeat_password"))
                            .addValidator(new NotemptyValidator())
                            .addValidator((f, frm) -> {
                                // Compares against the password field's value at validation time,
                                // so editing either field is caught.
                                if (frm.getValue("password").equals(f.value)) return null;
                                return "not_match";
                            }))
                    .addField(new CheckboxField("pass_rules", "false")
                            .isRequired(true)
                            .setCaption(Strings.get("password_rules_accept_text"))
                            .addValidator(new NotcheckedValidator()))
                    .addField(new SpacerField("spacer2"))
                    .addField(new CheckboxField("agb", "false")
                            .isRequired(true)
                            .setCaption(Strings.get("agb_accept_text"))
                            .addValidator(new NotcheckedValidator()));
        }

        // The hint is added before loadData, and loadData must run before createYlayouts so the
        // layout is built from the filled values.
        if (inUpdateMode) {
            if (Strings.get("patient_kid_model").equals("true")) {
                patientDataHintText = Strings.get("patient_data_hint");
                InfoField infoField = new InfoField("patientDataHint", patientDataHintText);
                frm.addField(infoField);
            }
            loadData();
        }

        LayoutNode formLayout = frm.createYlayouts(this);
        sv.appendChild(formLayout);

        // add info block if register on praxis-app
        if (Strings.get("app_var").equals("hap") && !inUpdateMode) {

            // add info block if register on praxis-app

            LayoutNode infoBlock = new LayoutNode(this);

            // A light yellow block below the form, added only when registering with app_var "hap",
            // carries the next-step text.
            infoBlock.view.setBackgroundColor(Color.rgb(0xff, 0xff, 0xE0));
            root.appendChild(infoBlock);

            LabelView infoText = new LabelView(this);
            infoText.applyStyles("label.black");
            infoText.setText(Strings.get("registration_next_step"));
            infoText.setMargin(YogaEdge.ALL, LayoutUtils.dp(16));

            infoBlock.appendChild(infoText);

        }

        attachLayoutListeners();

        // root fills the whole window; the layout callbacks below size it.
        addContentView(root.view, new YogaLayout.LayoutParams(YogaLayout.LayoutParams.MATCH_PARENT,
                YogaLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Copies the cached account into the form fields created in onCreate. The insurance caption is
     * resolved asynchronously: the id is set at once and the caption cleared. When the insurance
     * list arrives on the main thread, the matching entry supplies the name, and a non-private
     * entry also inserts the number field, prefilled with the stored number when one exists.
     */
    private void loadData(){
        Account account = ServiceLocator.getInstance().get(AccountSource.class).lastKnownAccount;
        String role = account.role;
        String app_var = Strings.get("app_var");

        frm.setValue("firstName", account.firstName);
        frm.setValue("lastName", account.lastName);
        frm.setValue("email", account.email);
        frm.setValue("phone", account.phone);

        if (!Strings.get("patient_kid_model").equals("true")) {
            frm.setValue("birthday", account.birthDay);

            if (!app_var.equals("fin")) {
                Log.d("acc:", "setting gender: " + account.getDefaultPatient().gender);
                frm.setValue("gender", account.getDefaultPatient().gender);
            }

            // The cast holds because onCreate adds "insurance" as a ListField whenever
            // patient_kid_model is not "true", the same check as above.
            ListField ifld = (ListField) frm.getField("insurance");
            ifld.value = account.getDefaultPatient().insuranceId;
            frm.setValue("insurance", ifld.value);
            ifld.valueCaption = "";
            Disposable sub = Insurance.getObservable()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe( inslist -> {
                        Log.d("ins:", "got insurances list: " + inslist.size());
                        for (Insurance i : inslist) {
                            Log.d("ifldValue", i.id + " " + ifld.value);
                            if (i.id.equals(ifld.value)) {
                                ifld.valueCaption = i.name;
                                Log.d("ifldCaption", ifld.valueCaption);
                                // isPrivate is a string, so only the exact text "false" counts as
                                // non-private.
                                if (i.isPrivate.equals("false")) {
                                    insertInsuranceNumberField();
                                    if(account.getDefaultPatient().insuranceNumber != null && !account.getDefaultPatient().insuranceNumber.isEmpty()){
                                        frm.setValue("insuranceNumber", account.getDefaultPatient().insuranceNumber);
                                    }
                                    // Refresh needed because the number field was inserted after
                                    // the layouts were built.
                                    root.applyToChildren();
                                }
                                break;
                            }
                        }
                        Log.d("controlIfld", String.valueOf(ifld.control));
                        Control c = ifld.control;
                        // Rebinding after the loop shows the resolved caption, or the empty one
                        // when no id matched.
                        if (c != null) c.setField(ifld);

                    });

            Log.d("defaultPatientPersonalData", account.getDefaultPatient().toString());

            // Tracked so onStop can cancel the lookup if the screen stops before the list arrives.
            disposable.add(sub);
            // An existing due date turns on due-date handling, so saveInput keeps writing it back.
            if ( !account.getDefaultPatient().dueDate.isEmpty() ) {
                needToAddDueDate = true;
            }

            if ((role.equals("u0_patient") || needToAddDueDate) && account.getDefaultPatient().getDueDateAsDate() != null) {
                // Formatted as dd.MM.yyyy, the same form in which the date fields hold their
                // values.
                frm.setValue("estimatedBirthday", DateHelper.format(account.getDefaultPatient().getDueDateAsDate(), "dd.MM.yyyy"));
            }

        }

        if (app_var.equals("ains")) {
            // Only for doctor type "2" or "3" with a stored risk: "1" selects "risky_1", and any
            // other value selects "risky_0".
            if(account.props.get("risk")!=null && account.doctor != null && (account.doctor.type.equals("2") || account.doctor.type.equals("3"))){
                if(account.props.get("risk").equals("1")){
                    frm.setValue("risk_patient", "risky_1");
                }
                else{
                    frm.setValue("risk_patient", "risky_0");
                }
            }
        }
    }

    @Override
    protected void onFirstLayoutPass(int width, int height) {
        super.onFirstLayoutPass(width, height);
        // Recomputes the Yoga tree for the given size and applies it to the views; onLayoutChange
        // does the same for later size changes.
        root.calculateLayout(width, height);
        root.apply();
    }

    @Override
    public void onItemClick(Fragment fragment, ListInfo ii) {
        // Opens a new instance of this screen without extras, so its mode follows the current
        // login state.
        Intent intent = new Intent(fragment.getContext(), SettingsPersonalDataActivity.class);
        fragment.startActivity(intent);
    }

    @Override
    public void onItemLongClick(Fragment fragment, ListInfo ii) {

    }

    @Override
    protected void onLayoutChange(int width, int height) {
        super.onLayoutChange(width, height);
        // Same recalculation as on the first pass, so the form follows rotation and resizing.
        root.calculateLayout(width, height);
        root.apply();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // onRestoreInstanceState runs after onCreate, so the fields already exist and the restored
        // values replace those set by loadData.
        String fd = savedInstanceState.getString("frm");
        if (fd != null) {
            Map<String, String> savedMap = XMLHelper.XMLtoMap(fd);
            frm.setValues(savedMap);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Copies the values into a HashMap and stores them as one XML string under "frm", which
        // onRestoreInstanceState reads back.
        Map<String, String> map = new HashMap(frm.getValues());
        // only the keys are logged, the values may hold the password
        Log.d("acc:","to store: " + map.keySet());
        String fd = XMLHelper.mapToXML(map);
        outState.putString("frm", fd);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // clear() disposes the tracked subscriptions but leaves the container usable for later
        // subscriptions.
        disposable.clear();
    }

    /**
     * Builds a new Account only from the form values, not from the cached one. Updating also
     * carries over the role and the cached doctor. Registering needs the doctor chosen earlier in
     * the flow plus the password, and both paths report results on the main thread.
     */
    protected void saveInput() {

        Account account = new Account();

        String app_var = Strings.get("app_var");

        account.firstName = frm.getValue("firstName");
        account.lastName = frm.getValue("lastName");
        account.email = frm.getValue("email");
        account.phone = frm.getValue("phone");
        if (!Strings.get("patient_kid_model").equals("true")) {
            account.birthDay = frm.getValue("birthday");
            // The birthday is stored on both the account and its default patient.
            account.getDefaultPatient().birthDay = account.birthDay;
            Log.d("insurancePersonalData", frm.getValue("insurance"));
            account.getDefaultPatient().insuranceId = frm.getValue("insurance");
            String insuranceNumber = frm.getValue("insuranceNumber");
            // An empty string is stored when the number field is absent.
            account.getDefaultPatient().insuranceNumber = insuranceNumber != null ? insuranceNumber : "";

            if (app_var.equals("fin")) {
                account.getDefaultPatient().gender = "female";
            } else {
                account.getDefaultPatient().gender = frm.getValue("gender");
            }

            if (app_var.equals("ains") && (group.equals("2") || group.equals("3"))) {
                Log.d("acc:", "risiko: " + frm.getValue("risk_patient"));
                // Any value other than the two risk keys leaves props unchanged.
                switch (frm.getValue("risk_patient")) {
                    case "risky_0":
                        account.props.put("risk", "0");
                        break;
                    case "risky_1":
                        account.props.put("risk", "1");
                        break;
                }
            }

            if ( frm.hasField("estimatedBirthday")) {
                // we have the estimatedBirthday field in these two cases:
                // the role is u0_patient or needToAddDueDate
                if (frm.getValue("estimatedBirthday") != null && (role.equals("u0_patient") || needToAddDueDate)) {
                    account.getDefaultPatient().dueDate = frm.getValue("estimatedBirthday");
                }
            }
        }

        // Today's date as dd.MM.yyyy in UTC with the POSIX locale; it is stored as
        // "data_update_last_mod" after a successful save.
        String todayStr = DateHelper.format(new Date(), "dd.MM.yyyy", DateHelper.locale_en_US_POSIX, DateHelper.timezone_UTC);

        if (inUpdateMode) {
            account.role = role;
            account.doctor = ServiceLocator.getInstance().get(AccountSource.class).lastKnownAccount.doctor;

            // Runs the update on the io scheduler and handles the result on the main thread.
            // Success stores the date, returns RESULT_OK and finishes; failure shows the server
            // message.
            ServiceLocator.getInstance().get(AccountSource.class).update(account, null)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext(res -> {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        if (res.status == ActionResult.ResultStatus.SUCCESS) {
                            PreferenceStore.getDefault().edit().putString("data_update_last_mod", todayStr).apply();
                            setResult(RESULT_OK);
                            finish();
                        }
                        else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setMessage(res.message)
                                    .setPositiveButton(R.string.ok, null);
                            // Skips the dialog when the activity is already finishing, since a
                            // window cannot be shown for it then.
                            if (!isFinishing()) {
                                builder.show();
                            }
                        }
                    })
                    .subscribe();
        } else {
            // Registration needs the doctor chosen earlier in the flow. Without one, the spinner
            // is dismissed, a toast is shown and nothing is sent.
            DoctorShortInfo selectedDoc = (DoctorShortInfo) RegisterDispatcher.getInstance().getValue("selected_doctor");

            if (selectedDoc == null) {
                ProgressDialogHelper.dismiss(progressDialog);
                Toast.makeText(getApplicationContext(), getString(R.string.no_doctor_selected), Toast.LENGTH_LONG).show();
                return;
            }

            account.doctor = new Doctor();
            account.doctor.userID = selectedDoc.user_id;

            account.role = role;
            account.password = frm.getValue("password");

            ServiceLocator.getInstance().get(AccountSource.class).create(account)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .flatMap(result -> {
                        Log.d("acc:", "got register result: " + result.status);
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        if (result.status == ActionResult.ResultStatus.ERROR) {
                            // Error code 400 offers to log in: OK opens LoginActivity in a fresh
                            // task that clears the back stack, and cancel only closes the dialog.
                            // Other errors show the message with a single OK.
                            int code = (int) result.getValue("code");
                            Log.d("acc:", "got error by register: " + result.message + " code: " + code);
                            if (code == 400) {
                                dialogHelper = new DialogHelper(this, "", result.message, Strings.get("login"), Strings.get("cancel"));
                                return dialogHelper.getObservable().flatMap(clickedOn -> {
                                    if (clickedOn == DialogHelper.ClickType.OK) {
                                        dialogHelper.close();
                                        // transfer to LoginActivity with Intent flags
                                        Intent intent = new Intent(this, LoginActivity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(intent);
                                    }
                                    return Observable.empty();
                                });
                            } else {
                                dialogHelper = new DialogHelper(this, "", result.message, Strings.get("ok"), null);
                                return dialogHelper.getObservable().flatMap(clickedOn -> {
                                    dialogHelper.close();
                                    return Observable.empty();
                                });
                            }
                        } else if (result.status == ActionResult.ResultStatus.SUCCESS) {
                            // On success the saved search text is cleared, the date is stored, and
                            // the user is marked logged in before moving on.
                            PreferenceStore.forContext(this).edit().putString("lastSearchText", "").apply();
                            PreferenceStore.forContext(this).edit().putString("data_update_last_mod", todayStr).apply();
                            AccountInfo.getInstance().logIn();
                            startNextActivity(account);
                        }

                        // Error branches return before this line and emit nothing after their
                        // dialogs, so only non-error results are passed on.
                        return Observable.just(result);
                    })
                    .subscribe();
        }
    }

    /**
     * With the kid model the next step is PatientDataInputActivity, which gets a start flag and
     * the role, and this screen stays on the back stack. Otherwise TabActivity starts in a cleared
     * task, so back does not return to registration.
     */
    protected void startNextActivity(Account account) {
        Intent intent;
        if (Strings.get("patient_kid_model").equals("true")) {
            intent = new Intent(this, PatientDataInputActivity.class);
            intent.putExtra("start_next_activity", true);
            intent.putExtra("extra_role", account.role);
        } else {
            intent = new Intent(this, TabActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        startActivity(intent);
    }
}
