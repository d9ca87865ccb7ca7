/*
 * Builds a patient form whose set of fields depends on the intent extras, the role and the
 * "requiresInsurance" string, and pre-fills it when an existing patient is edited. One Form
 * instance is shared by onCreate, showInsuranceName, onActivityResult and save, and each of them
 * reaches fields through their string keys. The insurance picker's answer arrives in
 * onActivityResult, which inserts or removes the insurance-number field. save validates the form,
 * copies the values into a new Patient, picks updatePatient or addPatient depending on whether
 * patient is null, and handles the answer on the main thread. A progress dialog is shown during
 * the request and is dismissed on both success and error.
 */
package com.elbetec.praxis_app.settings.activities;

import common.ActionResult;
import common.ServiceLocator;
import common.Strings;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ScrollView;

import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaOverflow;
import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.account.model.Insurance;
import com.elbetec.praxis_app.account.model.Patient;
import com.elbetec.praxis_app.core.activities.TabActivity;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.dialogs.ProgressDialogHelper;
import com.elbetec.praxis_app.core.services.NetworkingService;
import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.control.Control;
import com.elbetec.praxis_app.form.control.list.InsurancesSource;
import com.elbetec.praxis_app.form.field.CaptionField;
import com.elbetec.praxis_app.form.field.DateField;
import com.elbetec.praxis_app.form.field.Field;
import com.elbetec.praxis_app.form.field.ListField;
import com.elbetec.praxis_app.form.field.RadioField;
import com.elbetec.praxis_app.form.field.StringField;
import com.elbetec.praxis_app.form.validator.NotInFutureValidator;
import com.elbetec.praxis_app.form.validator.NotInPastValidator;
import com.elbetec.praxis_app.form.validator.NotemptyValidator;
import com.elbetec.praxis_app.ui.YToolbarTextButton;
import com.elbetec.praxis_app.utils.DateHelper;

import de.monks.libs.layout.LayoutNode;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import network.ParamsBuilder;

import storage.PreferenceStore;

import java.util.Arrays;
import java.util.Date;

/**
 * Adds a patient (kid) to the account, or edits one given in "extra_children": name, birthday,
 * sex, the due date for role u0_patient, and insurance with its number where "requiresInsurance"
 * is set. Editing saves through AccountSource.updatePatient (PUT kids/{id}); adding posts the same
 * values to patient_api/v1/kids. Result 322 means done. After registration
 * ("start_next_activity") the tabs open next.
 */
public class PatientDataInputActivity extends ToolbarActivity {

    public static final int FORCE_ADD_PATIENT = 1238;
    public static final int FORCE_ADD_INSURANCE_NR = 1239;
    /**
     * Set only after a successful save; leaving the screen any other way keeps Android's default
     * result, RESULT_CANCELED.
     */
    public static final int RESULT_DONE = 322;

    /**
     * Field keys such as "insurance", "insuranceNumber" and "estimatedBirthday" must match across
     * all methods here, because each method looks fields up by these strings.
     */
    private final Form frm = new Form();
    /**
     * null means adding a new patient; a non-null value switches the title, the pre-fill and the
     * request in save to editing.
     */
    private Patient patient;
    /**
     * Taken from "extra_role" when that extra is present, otherwise from the account; it decides
     * whether the due-date field exists.
     */
    private String role;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cached account supplies both the patient to edit and the fallback role.
        Account account = ServiceLocator.getInstance().get(AccountSource.class).lastKnownAccount;
        String patientId = getIntent().getStringExtra("extra_children");
        patient = patientId != null ? account.getPatientById(patientId) : null;
        role = getIntent().getStringExtra("extra_role");
        if (role == null) {
            role = account.role;
        }

        toolbar.setTitle(Strings.get(patient != null ? "patient_edit" : "patient_add"));
        YToolbarTextButton saveBtn = new YToolbarTextButton(this);
        saveBtn.setCaption(Strings.get("save"));
        toolbar.addRightButton(saveBtn);
        saveBtn.setOnClickListener(v -> save());

        LayoutNode sv = new LayoutNode(new ScrollView(this));
        root.appendChild(sv);
        sv.setFlex(1);
        sv.setFlexDirection(YogaFlexDirection.COLUMN);
        sv.setOverflow(YogaOverflow.SCROLL);

        // The caption is added only when the caller asks for an insurance update, and it comes
        // before every other field.
        if (getIntent().getBooleanExtra("update_insurance_required", false)) {
            frm.addField(new CaptionField("insurance_update"));
        }
        // Birthday must be non-empty and not in the future. Gender is one of four fixed keys, and
        // setUseValues(true) is set on it.
        frm.addField(new StringField("firstName", "")
                        .addValidator(new NotemptyValidator()))
                .addField(new StringField("lastName", "")
                        .addValidator(new NotemptyValidator()))
                .addField(new DateField("birthday", "")
                        .addValidator(new NotemptyValidator())
                        .addValidator(new NotInFutureValidator()))
                .addField(new RadioField("gender", "")
                        .addSource(Arrays.asList("male", "female", "diverse", "misc"))
                        .setUseValues(true)
                        .addValidator(new NotemptyValidator()));
        // Only role "u0_patient" gets a due-date field, which must not lie in the past. For other
        // roles save never sets edited.dueDate.
        if ("u0_patient".equals(role)) {
            frm.addField(new DateField("estimatedBirthday", "")
                    .addValidator(new NotemptyValidator())
                    .addValidator(new NotInPastValidator()));
        }
        // The flag is a string resource compared with "true"; addPatient checks the same flag to
        // decide whether to send insurance parameters. refreshSource is called before the field is
        // created.
        if (Strings.get("requiresInsurance").equals("true")) {
            InsurancesSource insurances = new InsurancesSource();
            insurances.refreshSource();
            frm.addField(new ListField("insurance", "", false)
                    .addListSource(insurances)
                    .setPickerTitle(Strings.get("insurance"))
                    .setFilterTitle(Strings.get("insurance_hint"))
                    .addValidator(SettingsPersonalDataActivity.createCustomInsuranceValidator()));
        }

        // Only the insurance id is copied here. The caption shown for it is set later by
        // showInsuranceName once the insurance list arrives.
        if (patient != null) {
            frm.setValue("firstName", patient.firstName);
            frm.setValue("lastName", patient.lastName);
            frm.setValue("birthday", patient.birthDay);
            frm.setValue("gender", patient.gender);
            frm.setValue("estimatedBirthday", patient.dueDate);
            frm.setValue("insurance", patient.insuranceId);
        }

        sv.appendChild(frm.createYlayouts(this));

        // Called after createYlayouts, so the callback can refresh the insurance control if one
        // was created.
        if (patient != null && frm.hasField("insurance")) {
            showInsuranceName(patient.insuranceId, patient.insuranceNumber);
        }

        attachLayoutListeners();
        addContentView(root.view, new YogaLayout.LayoutParams(YogaLayout.LayoutParams.MATCH_PARENT, YogaLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Shows the name of the stored insurance and, for a public one, the number field.
     */
    private void showInsuranceName(String insuranceId, String number) {
        // take(1) uses only the first list emitted, so later updates of the insurance list do not
        // change the form. Errors are swallowed, which leaves the caption unset. The subscription
        // is added to disposables.
        disposables.add(Insurance.getObservable()
                .take(1)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(list -> {
                    ListField field = (ListField) frm.getField("insurance");
                    for (Insurance insurance : list) {
                        // Example: if the stored id matches an entry whose isPrivate is "false",
                        // the number field is inserted and filled with the stored number. A match
                        // with any other isPrivate value only sets the caption.
                        if (insurance.id.equals(insuranceId)) {
                            field.valueCaption = insurance.name;
                            if (insurance.isPrivate.equals("false")) {
                                insertInsuranceNumberField();
                                frm.setValue("insuranceNumber", number);
                            }
                            // Stops at the first matching id, so a duplicate id in the list is
                            // ignored.
                            break;
                        }
                    }
                    // Runs whether or not a match was found: it rebinds the control to the field
                    // and lays out the tree again, so that an inserted number field appears.
                    if (field.control != null) field.control.setField(field);
                    root.applyToChildren();
                }, error -> {
                }));
    }

    /**
     * Delegates to the helper in SettingsPersonalDataActivity so that both screens build the
     * number field the same way.
     */
    private void insertInsuranceNumberField() {
        SettingsPersonalDataActivity.insertInsuranceNumberField(frm);
    }

    /**
     * The answer of the insurance picker: "value" is "id_isPrivate"; a public insurance needs a
     * number.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the picker. The "field" extra names which form field the answer
        // belongs to.
        if (requestCode == 1 && data != null) {
            Field fld = frm.getField(data.getStringExtra("field"));
            if (fld instanceof ListField && data.hasExtra("value")) {
                ((ListField) fld).valueCaption = data.getStringExtra("caption");
                // Example: "17_false" sets the value to "17" and inserts the number field.
                // "17_true" or a plain "17" removes it.
                String[] value = data.getStringExtra("value").split("_");
                fld.value = value[0];
                if (value.length > 1 && value[1].equals("false")) {
                    insertInsuranceNumberField();
                } else {
                    // Removing the field keeps a private insurance from carrying an old number.
                    // save then treats a null number as an empty string.
                    frm.removeField("insuranceNumber");
                }
                // The control may be null; the tree is laid out again in either case, so an
                // inserted or removed number field shows up.
                Control c = fld.control;
                if (c != null) c.setField(fld);
                root.applyToChildren();
            }
        }
    }

    /**
     * Nothing is sent unless every validator passes. The first error is shown using the
     * "personal_data_" key prefix.
     */
    private void save() {
        frm.validate();
        if (!frm.isValid()) {
            showError(frm.getFirstErrorString("personal_data_"));
            return;
        }
        // A fresh Patient is built. When editing, ID, relationship and properties are carried over
        // so the update keeps them. For a new patient they stay at their defaults, and addPatient
        // sends relationship as it is.
        Patient edited = new Patient();
        if (patient != null) {
            edited.ID = patient.ID;
            edited.relationship = patient.relationship;
            edited.properties = patient.properties;
        }
        edited.firstName = frm.getValue("firstName");
        edited.lastName = frm.getValue("lastName");
        edited.birthDay = frm.getValue("birthday");
        edited.gender = frm.getValue("gender");
        // Only fields that exist are read, which keeps the due date and the insurance untouched
        // for forms without them.
        if (frm.hasField("estimatedBirthday")) {
            edited.dueDate = frm.getValue("estimatedBirthday");
        }
        if (frm.hasField("insurance")) {
            edited.insuranceId = frm.getValue("insurance");
            String number = frm.getValue("insuranceNumber");
            // An absent or null number is sent as "" rather than null.
            edited.insuranceNumber = number != null ? number : "";
        }

        progressDialog = ProgressDialogHelper.show(this, Strings.get("progress_saveChild_text"));
        // A non-null patient means editing and goes through updatePatient with a null second
        // argument. Otherwise the POST in addPatient is used.
        Observable<ActionResult> request = patient != null
                ? ServiceLocator.getInstance().get(AccountSource.class).updatePatient(edited, null)
                : addPatient(edited);
        // The request runs on the io scheduler and the result is handled on the main thread,
        // because the dialog, the result code and the activity start all touch the UI.
        disposables.add(request
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(res -> {
                    ProgressDialogHelper.dismiss(progressDialog);
                    if (res.status == ActionResult.ResultStatus.SUCCESS) {
                        // The date is stored as day.month.year text in UTC with a fixed POSIX
                        // locale, so the stored text does not depend on the device's locale or
                        // time zone.
                        if (frm.hasField("insurance")) {
                            // the home tab's insurance reminder stays away for six months
                            PreferenceStore.getDefault().edit().putString("insurance_data_update_last_mod",
                                    DateHelper.format(new Date(), "dd.MM.yyyy", DateHelper.locale_en_US_POSIX, DateHelper.timezone_UTC)).apply();
                        }
                        setResult(RESULT_DONE);
                        // NEW_TASK together with CLEAR_TASK clears the back stack, so the tabs
                        // become the only screen. finish then closes this one.
                        if (getIntent().getBooleanExtra("start_next_activity", false)) {
                            Intent intent = new Intent(this, TabActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        }
                        finish();
                    } else {
                        // A failed save keeps the screen open with everything entered so far.
                        showError(res.message);
                    }
                }, error -> {
                    ProgressDialogHelper.dismiss(progressDialog);
                    showError(error.getMessage());
                }));
    }

    /**
     * POST patient_api/v1/kids with the values updatePatient sends; a 2xx answer reloads the
     * account.
     */
    private Observable<ActionResult> addPatient(Patient kid) {
        // Parameters are nested under "kid[...]". first_name, last_name, birthday, sex and
        // patient_relation are always sent.
        ParamsBuilder params = new ParamsBuilder()
                .add("kid[first_name]", kid.firstName)
                .add("kid[last_name]", kid.lastName)
                .add("kid[birthday]", kid.birthDay)
                .add("kid[sex]", kid.gender)
                .add("kid[patient_relation]", kid.relationship);
        if (Strings.get("requiresInsurance").equals("true")) {
            params.add("kid[insurance_id]", kid.insuranceId);
            params.add("kid[insurance_number]", kid.insuranceNumber);
        }
        // The due date is sent only when it is non-empty, which covers every role without the
        // estimatedBirthday field.
        if (kid.dueDate != null && !kid.dueDate.isEmpty()) {
            params.add("kid[due_date]", kid.dueDate);
        }
        // The ActionResult starts in WAIT status and carries the parameters under "request" for
        // the networking service.
        ActionResult result = new ActionResult("add_patient", ActionResult.ResultStatus.WAIT);
        result.put("request", params);
        // The account reload is triggered in doOnNext, before the result is passed on to save's
        // subscriber, and only for a SUCCESS result.
        return ServiceLocator.getInstance().get(NetworkingService.class)
                .performBackendRequestWith401ErrorHandling("POST", "patient_api/v1/kids", "new_access_token", result)
                .doOnNext(r -> {
                    if (r.status == ActionResult.ResultStatus.SUCCESS) {
                        ServiceLocator.getInstance().get(AccountSource.class).reload();
                    }
                });
    }

    @Override
    protected void onFirstLayoutPass(int width, int height) {
        super.onFirstLayoutPass(width, height);
        // Both the first layout pass and every later size change recompute the whole Yoga tree for
        // the new size and apply it to the views.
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
