/*
 * Shows the overview screen for one form of one study and sends that form's answers. onCreate
 * finds the study and form from the intent extras, renders the form's group rows (each opens
 * FormContentController) and builds the send pipeline. That pipeline validates, asks for
 * confirmation, uploads on an IO thread and updates the screen on the main thread. onResume copies
 * the stored form content into the shared FormModel, decrypting it first when it is stored
 * encrypted. On the plain path it also listens once for a "set_form_as_sent" app message, which
 * uploads the form. The fields frm, sendButton, completedHint and scoresTV are set in onCreate and
 * read by these later callbacks, so onCreate has to build them before any click or resume handler
 * runs.
 */
package com.elbetec.praxis_app.studies.controller;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaJustify;
import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.core.activities.TextViewActivity;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.core.services.AppMessageService;
import com.elbetec.praxis_app.core.services.CryptoService;
import com.elbetec.praxis_app.core.services.crypto.CryptoKeyBundle;
import com.elbetec.praxis_app.settings.activities.UPlusEContractActivity;
import com.elbetec.praxis_app.studies.StudiesService;
import com.elbetec.praxis_app.studies.model.Form;
import com.elbetec.praxis_app.studies.model.Study;
import com.elbetec.praxis_app.ui.DialogHelper;
import com.elbetec.praxis_app.ui.GreenButtonNew;
import com.elbetec.praxis_app.ui.ScrollViewWithPanel;
import com.elbetec.praxis_app.ui.formrenderer.FormOverviewLayoutRenderer;
import com.elbetec.praxis_app.utils.Utils;

import collections.ListUtils;
import collections.MapUtils;
import common.ActionResult;
import common.ServiceLocator;
import common.Strings;
import codec.Base64Codec;
import de.monks.libs.forms.FormModel;
import de.monks.libs.layout.BusyButton;
import de.monks.libs.layout.IconButton;
import de.monks.libs.layout.LabelView;
import de.monks.libs.layout.LayoutNode;
import de.monks.libs.layout.LayoutUtils;
import json.JsonObject;
import storage.PreferenceStore;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * Activity for a single study form. Its fields are shared between the subscriptions made in
 * onCreate and the work done on every onResume.
 */
public class FormOverviewController extends ToolbarActivity {

    private final String TAG = "study";
    /**
     * Parsed form model built in onCreate from the template XML. Its renderer is always a
     * FormOverviewLayoutRenderer, which the casts below rely on. Validation, completeness checks,
     * setValues and score calculation all read this model.
     */
    private FormModel frm;
    /**
     * Both labels are created near the end of onCreate, after the send subscription whose success
     * step uses them. This works because a click can only arrive once onCreate has returned.
     */
    private LabelView completedHint, scoresTV;
    /**
     * Taken from the "set_form_as_sent" extra. When true, each onResume that takes the unencrypted
     * path posts a set_form_as_sent app message for this form.
     */
    private boolean setFormAsSent = false;
    GreenButtonNew sendButton;
    /**
     * Stays null until the first unencrypted onResume subscribes to the app message service. It is
     * never reset, so later resumes do not add a second subscription, even after take(1) has
     * completed the first one.
     */
    private Disposable amsDisposable = null;
    /**
     * Replaced each time the send flow needs a confirmation or contract dialog.
     */
    private DialogHelper dialogHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Missing extras default to -1. Only a positive kid_id switches the study lookup to kidId,
        // and study 8 is exempt from that switch.
        final long kid_id = getIntent().getLongExtra("kid_id", -1);
        final long template_id = getIntent().getLongExtra("template_id", -1);
        final int study_id = getIntent().getIntExtra("study_id", -1);

        StudiesService studiesService = ServiceLocator.getInstance().get(StudiesService.class);
        List<Study> studies = studiesService.loadStudiesFromFile();

        Study study;
        // Study lookup rule: with a positive kid_id the study is matched by kidId, except study 8,
        // which is always matched by its id. onResume, getRefreshedStudy and the send button's
        // success step repeat this rule, so keep them in step.
        if (kid_id > 0 && study_id != 8)
            study = ListUtils.find(studies, study1 -> study1.kidId == kid_id);
        else
            study = ListUtils.find(studies, study1 -> study1.id == study_id);

        // Without a matching study, or a matching form below, the screen closes. The return keeps
        // the rest of onCreate from dereferencing null.
        if (study == null) {
            this.finish();
            return;
        }

        // The form is chosen by template_id among the study's forms. This template_id is also
        // passed on to FormContentController and to the upload.
        final Form clickedForm = ListUtils.find(study.formulars, form -> form.template_id == template_id);

        if(clickedForm == null){
            this.finish();
            return;
        }

        this.setFormAsSent = getIntent().getBooleanExtra("set_form_as_sent", false);

        /*
         * dark box
         */
        LayoutNode darkBox = new LayoutNode(this);
        // The dark bar is the first child of root, so it sits above the scroll view appended
        // later.
        root.appendChild(darkBox);
        darkBox.view.setElevation(LayoutUtils.dp(4));
        darkBox.applyStyles(".darkBar");
        darkBox.setFlexDirection(YogaFlexDirection.ROW);
        darkBox.setJustifyContent(YogaJustify.SPACE_BETWEEN);
        darkBox.setPadding(YogaEdge.HORIZONTAL, LayoutUtils.dp(10));
        darkBox.setPadding(YogaEdge.VERTICAL, LayoutUtils.dp(5));

        IconButton einwillIcon = new IconButton(this);
        LayoutNode layout = einwillIcon.getLayout();

        // The icon is only placed in the bar when the study id is not 2. Its click listener is
        // still set up in every case.
        if (study.id != 2)
            darkBox.appendChild(layout);

        einwillIcon.setCaption("\ue88f");
        einwillIcon.applyCaptionStyles("label.icon.bigIcon.white");
        einwillIcon.setOnClickListener(v -> {
            String input = "study" + study.id + "_consent_url";
            String link = Strings.get(input);

            // This is the same key as input, so the check below catches a lookup that returned its
            // own key.
            String default_string = "study" + study.id + "_consent_url";

            // no localized consent link: fall back to the study's consent document
            if (link.equals(default_string))
                link = "https://portal.example/system/einwilligung_studie_"+study.id+".pdf";

            // For studies 7 and 8 this replaces whatever link was chosen above, including the
            // fallback.
            if (study.id == 7 || study.id == 8)
                link = Strings.get("ue_info_url");

            Uri uri = Uri.parse(link);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);

            // When no installed app can open the URI, the click only logs and nothing else
            // happens.
            try {
                v.getContext().startActivity(intent);
            } catch(ActivityNotFoundException e) {
                Log.d(TAG, "No application can handle the link");
            }
        });

        ScrollViewWithPanel scrollView = new ScrollViewWithPanel(this);
        root.appendChild(scrollView);
        scrollView.panel.setPadding(YogaEdge.BOTTOM, LayoutUtils.dp(40));

        toolbar.setTitle(clickedForm.title);

        // form preparations
        frm = new FormModel(clickedForm.xml_template);

        FormOverviewLayoutRenderer formRenderer = new FormOverviewLayoutRenderer();
        formRenderer.setRootView(root);

        frm.renderer = formRenderer;

        LayoutNode formGroupRowsPanel = formRenderer.renderForm(frm, this);
        scrollView.panel.appendChild(formGroupRowsPanel);

        ///// subscribe form rows click
        Disposable formRowsDisposable = formRenderer.rowClick().doOnNext(formGroupRow -> {
            Log.d("ss:", "clicked group: " + formGroupRow.group.id);
            Intent intent = new Intent(this, FormContentController.class);
            intent.putExtra("group", formGroupRow.group.id);
            intent.putExtra("kid_id", kid_id);
            intent.putExtra("template_id", template_id);
            intent.putExtra("study_id", study_id);
            startActivity(intent);
            Toast.makeText(this, "Bitte warten Sie einen Moment...", Toast.LENGTH_SHORT).show();
        }).subscribe();

        disposables.add(formRowsDisposable);

        sendButton = new GreenButtonNew(this, "button.green");
        sendButton.setCaption(Strings.get("send"));

        sendButton.setAlignSelf(YogaAlign.CENTER);
        sendButton.setWidthPercent(100);
        sendButton.setMaxWidth(LayoutUtils.dp(360));
        sendButton.setMargin(YogaEdge.TOP, LayoutUtils.dp(15));

        scrollView.panel.appendChild(sendButton);

        // A form already flagged as sent never shows the send button on this screen.
        if (clickedForm.sent)
            sendButton.setDisplay(YogaDisplay.NONE);

        // send button subscription
        Disposable sendButtonDisposable = sendButton.onClickWithBusyCheck()
                .throttleFirst(2, TimeUnit.SECONDS)
                .flatMap(busyView -> {
                    frm.renderer.clearErrors();
                    frm.validate();

                    // The completion state is stored under "form_completed_" plus the form id, but
                    // only for positive ids. The hint logic near the end of onCreate reads it
                    // back.
                    if(clickedForm.id > 0)
                        PreferenceStore.getPreferences().edit().putBoolean("form_completed_"+clickedForm.id, frm.isComplete()).apply();

                    // For an incomplete form, error marking is switched on, the busy state is
                    // cleared and a dialog is shown. Returning an empty observable ends this
                    // click's chain, so nothing is uploaded.
                    if (!frm.isComplete()) {
                        ((FormOverviewLayoutRenderer) frm.renderer).markAsErrors = true;
                        frm.renderer.markErrors();
                        busyView.setBusy(false);

                        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(busyView.getContext());
                        builder.setMessage(Strings.get("error_is_incomplete"));
                        builder.setPositiveButton(Strings.get("ok"), null);
                        builder.show();

                        return Observable.empty();
                    }

                    return Observable.just(busyView);
                })
                .flatMap(busyView -> buildSendObservable(template_id, study, clickedForm, busyView))

                .observeOn(Schedulers.io())

                .flatMap(clickType -> buildSubmitObservable(kid_id, template_id, study, clickType))

                .flatMap(res -> {

                    // buildSubmitObservable stored the reloaded Form under "form". Its content, id
                    // and encrypted flag are what gets uploaded, and the same result object is
                    // handed on to uploadFormData.
                    Form form = (Form) res.get("form");

                    return ServiceLocator.getInstance().get(StudiesService.class)
                            .uploadFormData(form.content, form.id, template_id, kid_id, true, frm.isComplete(), form.encrypted, res);
                })

                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(res -> {

                    Log.d(TAG, "ss: got upload form result: " + res.message + " " + res.status);
                    // Any "code" from 200 to 299 counts as success, whatever status the service
                    // set. For example, 201 becomes SUCCESS, while 500 keeps the status the
                    // service returned.
                    int code = (int) res.get("code");
                    if(code >= 200 && code <= 299)
                        res.status = ActionResult.ResultStatus.SUCCESS;


                    // The busy state is cleared on both success and error.
                    sendButton.setBusy(false);

                    if (res.status == ActionResult.ResultStatus.SUCCESS) {

                        // On success, the send button and the completed hint are hidden and the
                        // scores from the current answers are shown. applyToChildren then pushes
                        // the display changes into the laid-out views.
                        sendButton.setDisplay(YogaDisplay.NONE);
                        completedHint.setDisplay(YogaDisplay.NONE);
                        JsonObject scores = Utils.calculateScores(frm);
                        StringBuilder builder = Utils.getScoreStringBuilder(scores);
                        scoresTV.setText(builder.toString());
                        scoresTV.setDisplay(YogaDisplay.FLEX);
                        root.applyToChildren();

                        // mark the stored form as sent
                        StudiesService service = ServiceLocator.getInstance().get(StudiesService.class);
                        List<Study> studyList = service.loadStudiesFromFile();
                        Study sentStudy = ListUtils.find(studyList, s -> kid_id > 0 && study_id != 8 ? s.kidId == kid_id : s.id == study_id);
                        if (sentStudy != null) {
                            Form sentForm = ListUtils.find(sentStudy.formulars, f -> f.template_id == template_id);
                            if (sentForm != null) {
                                sentForm.sent = true;
                                service.saveStudies(studyList);
                            }
                        }

                        //show alert dialog for some studies form upload
                        if (Strings.has("study_sent_confirmation_" + clickedForm.template_id)) {
                            androidx.appcompat.app.AlertDialog.Builder dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(sendButton.view.getContext());
                            dialogBuilder.setTitle(Strings.get("study_sent_confirmation_title"));
                            dialogBuilder.setMessage(Strings.get("study_sent_confirmation_" + clickedForm.template_id));
                            dialogBuilder.setPositiveButton(Strings.get("ok"), null);
                            dialogBuilder.show();
                        }

                    } else {
                        // On failure only an error dialog is shown. The send button stays visible,
                        // so the user can try again.
                        androidx.appcompat.app.AlertDialog.Builder dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(sendButton.view.getContext());
                        dialogBuilder.setMessage(Strings.get("study_form_upload_error"));
                        dialogBuilder.setPositiveButton(Strings.get("ok"), null);
                        dialogBuilder.show();
                    }
                });

        disposables.add(sendButtonDisposable);

        // The info button is added to the toolbar only when the matching .html asset exists.
        // TextViewActivity is given the name without the extension.
        String assetFilename = "study_form_" + template_id + "_info";
        IconButton infoIcon = new IconButton(this);
        infoIcon.applyCaptionStyles(".whiteColored");
        infoIcon.setCaption("\ue88f");
        infoIcon.setOnClickListener(v -> {
            Log.d(TAG, "ss: info clicked");
            Intent intent = new Intent(this, TextViewActivity.class);
            intent.putExtra("view_url", assetFilename);
            startActivity(intent);
        });

        if (PreferenceStore.assetExists(this, assetFilename + ".html")) {
            Log.d(TAG, "ss: got info asset, displaying button");
            toolbar.addRightButton(infoIcon.getLayout());
        }

        ((FormOverviewLayoutRenderer) frm.renderer).markAsErrors = false;
        frm.renderer.clearErrors();
        frm.validate();
        frm.renderer.markErrors();

        completedHint = new LabelView(this);
        completedHint.setText(Strings.get("form_completed_hint"));
        completedHint.applyStyles("label.darkColored");
        completedHint.setMargin(YogaEdge.ALL, LayoutUtils.dp(16));
        scrollView.panel.appendChild(completedHint);

        // Forms with an id of zero or less were never stored by the send path, so they count as
        // not completed here.
        boolean completed_for_db = clickedForm.id > 0 ? PreferenceStore.getPreferences().getBoolean("form_completed_"+clickedForm.id, false)  : false;

        // The hint shows only for an unsent form that is completed by its own flag or by the
        // stored preference. For example, completed false, preference true and sent false shows
        // it, while sent true hides it in every case.
        if(!(clickedForm.completed || completed_for_db) || clickedForm.sent)
            completedHint.setDisplay(YogaDisplay.NONE);
        else
            completedHint.setDisplay(YogaDisplay.FLEX);

        // The label starts hidden and is only added to the panel when study.hasStatus(2). The
        // success handlers still set its text and display either way.
        scoresTV = new LabelView(this);
        scoresTV.applyStyles("label.darkColored");
        scoresTV.setMargin(YogaEdge.ALL, LayoutUtils.dp(16));
        scoresTV.setText("IHRE PUNKTWERTE:\n\nhave been not calculated yet\n, because form is not completed\n or/and not sent yet");
        scoresTV.setDisplay(YogaDisplay.NONE);
        if(study.hasStatus(2))
            scrollView.panel.appendChild(scoresTV);

        if(study.id == 8){
            ImageView upluseImage = new ImageView(this);
            upluseImage.setImageResource(R.drawable.ue_logo);

            LayoutNode imageNode = new LayoutNode(upluseImage);
            imageNode.setWidth(LayoutUtils.dp(80));
            imageNode.setHeight(LayoutUtils.dp(80));
            imageNode.setMargin(YogaEdge.VERTICAL, LayoutUtils.dp(20));
            imageNode.setAlignSelf(YogaAlign.CENTER);
            scrollView.panel.appendChild(imageNode);
        }


        // Layout listeners are attached before the root view is added. The -1, -1 layout params
        // are the platform's MATCH_PARENT value for both width and height.
        attachLayoutListeners();

        addContentView(root.view, new YogaLayout.LayoutParams(-1, -1));
    }

    @Override
    protected void onFirstLayoutPass(int w, int h) {
        super.onFirstLayoutPass(w, h);
        // The Yoga tree is measured for the given size and the resulting frames are applied to the
        // Android views. onLayoutChange repeats this on every size change.
        root.calculateLayout(w, h);
        root.apply();
    }

    @Override
    protected void onLayoutChange(int w, int h) {
        super.onLayoutChange(w, h);
        root.calculateLayout(w, h);
        root.apply();
    }

    @Override
    protected void onResume() {
        // Each resume repeats onCreate's lookup and reloads the stored form. Unlike onCreate, it
        // just returns when no study or form matches, without finishing the activity.
        super.onResume();

        final long kid_id = getIntent().getLongExtra("kid_id", -1);
        final long template_id = getIntent().getLongExtra("template_id", -1);
        final int study_id = getIntent().getIntExtra("study_id", -1);

        StudiesService studiesService = ServiceLocator.getInstance().get(StudiesService.class);
        List<Study> studies = studiesService.loadStudiesFromFile();

        Study study;
        if (kid_id > 0 && study_id != 8)
            study = ListUtils.find(studies, study1 -> study1.kidId == kid_id);
        else
            study = ListUtils.find(studies, study1 -> study1.id == study_id);

        if (study == null) {
            return;
        }

        final Form clickedForm = ListUtils.find(study.formulars, form -> form.template_id == template_id);

        if(clickedForm == null){
            return;
        }

        Log.d(TAG, "ss: is form encrypted? " + clickedForm.encrypted);

        // The "encrypted" entry of the stored content holds the ciphertext. Decryption is tried
        // only when the form is flagged encrypted and that entry is non-null.
        final String encrypted = clickedForm.content.get("encrypted").asString();
        if(clickedForm.encrypted && encrypted != null){

            Log.d(TAG, "ss: encryted "+clickedForm.keyBundleId+" "+encrypted);

            CryptoService cryptoService = ServiceLocator.getInstance().get(CryptoService.class);

            // decrypt the stored form content with the key bundle, then show the values
            Observable<ActionResult> decryptObservable =
            cryptoService.getKeyBundle(clickedForm.keyBundleId, null)
                    .doOnNext(res -> {
                        if (res.status == ActionResult.ResultStatus.SUCCESS) {

                            CryptoKeyBundle keyBundle = (CryptoKeyBundle) res.get("key_bundle");
                            if (keyBundle != null) {
                                byte[] key = keyBundle.getKey();
                                if (key != null) {

                                    Base64Codec.DecryptResult result = Base64Codec.decrypt(encrypted, key);
                                    if (result != null) {

                                        JsonObject json = JsonObject.parse(result.getText());
                                        res.put("form_values", json);

                                        clickedForm.content = json;
                                        clickedForm.encrypted = false;

                                        StudiesService studiesService1 = ServiceLocator.getInstance().get(StudiesService.class);
                                        studiesService1.saveStudies(studies);

                                    } else {
                                        res.status = ActionResult.ResultStatus.ERROR;
                                        res.message = "cannot_decrypt";
                                    }

                                } else {
                                    res.status = ActionResult.ResultStatus.ERROR;
                                    res.message = "cannot_get_key";
                                }
                            } else {
                                res.status = ActionResult.ResultStatus.ERROR;
                                res.message = "no_key_bundle";
                            }

                            Log.d(TAG, "ss: got key bundle" );
                        }
                    })

                    .observeOn(AndroidSchedulers.mainThread())

                    .doOnNext(res -> {
                        if(res.status == ActionResult.ResultStatus.SUCCESS){
                            setValues(clickedForm);
                        }
                    });

            // This branch only loads values. The app-message subscription, the setFormAsSent post
            // and the score display below are not done for an encrypted form.
            decryptObservable.subscribe();

        } else {

            setValues(clickedForm);

            // A new dialog is made on every plain resume. The subscription's callbacks only ever
            // use the one created in the resume that made the subscription.
            final ProgressDialog progressDialog = new ProgressDialog(FormOverviewController.this);

            if(amsDisposable == null){
                AppMessageService appMessageService = ServiceLocator.getInstance().get(AppMessageService.class);

                // Only app messages of type "study" with the text "set_form_as_sent" pass. take(1)
                // handles just the first one and then completes, which dismisses the progress
                // dialog.
                amsDisposable = appMessageService.getSubject()
                        .filter(msg ->  msg.type.equals("study") && msg.message.equals("set_form_as_sent") )

                        .take(1)

                        .doOnNext(msg -> {
                            progressDialog.setTitle(Strings.get("wait_message"));
                            progressDialog.show();
                        })

                        .observeOn(Schedulers.io())

                        // uploads the form when the message names its id
                        .flatMap(msg -> buildSetAsSentObservable(template_id, study, kid_id, msg))

                        .observeOn(AndroidSchedulers.mainThread())

                        .subscribe(
                                res -> {
                                    // The same 2xx rule as the send button applies here. For
                                    // example, a code of 204 is treated as SUCCESS.
                                    int code = (int) res.get("code");
                                    if(code >= 200 && code <= 299)
                                        res.status = ActionResult.ResultStatus.SUCCESS;
                                    if(res.status == ActionResult.ResultStatus.SUCCESS) {

                                        final AlertDialog.Builder questionDialog = new AlertDialog.Builder(FormOverviewController.this);
                                        questionDialog.setMessage(Strings.get("study_sent_confirmation_" + template_id));
                                        questionDialog.setPositiveButton(Strings.get("ok"), (dialog, which) -> {
                                            dialog.cancel();
                                        });

                                        questionDialog.show();

                                        // On success the send button and hint are hidden, the
                                        // model is flagged as submitted, and the scores are shown,
                                        // matching the send button's success step.
                                        sendButton.setDisplay(YogaDisplay.NONE);
                                        frm.submitted = true;
                                        completedHint.setDisplay(YogaDisplay.NONE);
                                        JsonObject scores = Utils.calculateScores(frm);
                                        StringBuilder builder = Utils.getScoreStringBuilder(scores);
                                        scoresTV.setText(builder.toString());
                                        scoresTV.setDisplay(YogaDisplay.FLEX);
                                        root.applyToChildren();
                                    } else {
                                        Log.d(TAG, "set Form as Sent failed: " + res.message);
                                        Toast.makeText(FormOverviewController.this, Strings.get("ue_able_to_upload_form"), Toast.LENGTH_LONG).show();
                                    }
                                    // The progress dialog is dismissed on a result, on an error
                                    // and on completion.
                                    progressDialog.dismiss();
                                }, throwable -> {
                                    progressDialog.dismiss();
                                    Log.e(TAG, "error by updating account in praxisfragment: " + throwable.getMessage());
                                }, progressDialog::dismiss
                        );

                disposables.add(amsDisposable);
            }



            // The message carries the form id as its code, which buildSetAsSentObservable compares
            // against the reloaded form. It is posted after the subscription above is in place.
            if(setFormAsSent) {
                AppMessageService appMessageService = ServiceLocator.getInstance().get(AppMessageService.class);
                AppMessageEvent event = new AppMessageEvent("set_form_as_sent")
                        .type("study")
                        .code(String.valueOf(clickedForm.id));
                appMessageService.post(event);
            }

            // Scores are shown only when they are non-empty and not a JSON null, the form is sent
            // and study.hasStatus(2). Otherwise the label stays hidden.
            JsonObject scores = Utils.calculateScores(frm);

            if(!(scores.keys().isEmpty() || scores.type == JsonObject.JsonType.NULL)) {

                if(clickedForm.sent && study.hasStatus(2)) {
                    StringBuilder builder = Utils.getScoreStringBuilder(scores);
                    scoresTV.setText(builder.toString());
                    scoresTV.setDisplay(YogaDisplay.FLEX);
                    root.applyToChildren();
                }
            } else {
                scoresTV.setText("IHRE PUNKTWERTE:\n\nhave been not calculated yet, because form is not completed or/and not sent yet");
                scoresTV.setDisplay(YogaDisplay.NONE);
            }
        }
    }

    private void setValues(Form clickedForm) {
        // Each content value is cast to String. Any value that is not a String falls back to
        // toString, so numbers and nested JSON become their text form.
        Map<String, String> res = MapUtils.mapValues(clickedForm.content.entries(), obj -> {
            try {
                return (String) obj;
            } catch(ClassCastException e){
                return obj.toString();
            }
        });
        // After the values are loaded, the model is validated again with error marking off, so
        // rows are not flagged in red only because the screen was reopened.
        frm.setValues(res);
        ((FormOverviewLayoutRenderer) frm.renderer).markAsErrors = false;
        frm.renderer.clearErrors();
        frm.validate();
        frm.renderer.markErrors();
    }

    /**
     * Loads the stored studies again and applies the same lookup rule as onCreate. It returns null
     * when nothing matches.
     */
    private Study getRefreshedStudy() {
        final long kid_id = getIntent().getLongExtra("kid_id", -1);
        final int study_id = getIntent().getIntExtra("study_id", -1);

        StudiesService studiesService = ServiceLocator.getInstance().get(StudiesService.class);
        List<Study> studies = studiesService.loadStudiesFromFile();

        Study study;
        if (kid_id > 0 && study_id != 8)
            study = ListUtils.find(studies, study1 -> study1.kidId == kid_id);
        else
            study = ListUtils.find(studies, study1 -> study1.id == study_id);

        return study;
    }

    ////// send button steps ////////
    private ObservableSource<DialogHelper.ClickType> buildSendObservable(long template_id, Study study, Form form, BusyButton startView) {
        // The key "study_form_<template_id>_confirmation" selects an optional confirmation dialog.
        // Its header text uses the same key with "_header" added.
        final String input = "study_form_" + template_id + "_confirmation";
        if(study.id == 8) {

            // A null result is treated like an unsigned contract.
            Boolean isContractSigned = UPlusEContractActivity.isPatientContractSigned();

            Log.d(TAG, "upluse form id before contract check: " + form.id);
            // A form with no id yet borrows the id of the stored study 8 form with the same
            // template. The contract screen can then be given a positive "ue_formular_id".
            if(form.id <= 0) {
                // form has no id yet: take it from the stored study
                StudiesService studiesService = ServiceLocator.getInstance().get(StudiesService.class);
                List<Study> studies = studiesService.loadStudiesFromFile();
                Study uestudy = ListUtils.find(studies, s -> s.id == 8);
                Form f = ListUtils.find(uestudy.formulars, f1 -> f1.template_id == template_id);
                if(f != null && f.id > 0)
                    form.id = f.id;
            }
            Log.d(TAG, "upluse form id before after check: " + form.id);

            // Without a signed contract, the dialog's filter always returns false, so this click
            // never reaches the upload. OK only opens the contract screen, and both choices clear
            // the busy state.
            if(isContractSigned == null || !isContractSigned) {
                dialogHelper = new DialogHelper(startView.getContext(), "", Strings.get("ue_need_to_add_info_first"), Strings.get("to_ue_contract"), Strings.get("cancel"));
                Observable<DialogHelper.ClickType> ue_contract_observable = dialogHelper.getObservable()
                        .filter(t -> {
                            if (t == DialogHelper.ClickType.OK) {
                                Intent uePatientContractIntent = new Intent(this, UPlusEContractActivity.class);
                                uePatientContractIntent.putExtra("ue_origin_trigger_extra", "MainFormActivity");
                                uePatientContractIntent.putExtra("ue_formular_id", form.id);
                                startActivity(uePatientContractIntent);
                            }
                            Log.d(TAG, "ss:got dialog event: " + t);
                            sendButton.setBusy(false);
                            return false;
                        });

                return ue_contract_observable;
            }
            // With a signed contract, study 8 proceeds straight away as if OK had been pressed.
            return Observable.just(startView).map(b -> DialogHelper.ClickType.OK);
        }
        // For other studies, OK is emitted directly unless a confirmation text exists. With a
        // dialog, only OK passes on, and cancel clears the busy state and stops the chain.
        if (!Strings.has(input)) {
            return Observable.just(startView).map(b -> DialogHelper.ClickType.OK);
        } else {
            dialogHelper = new DialogHelper(startView.getContext(), Strings.get(input + "_header"), Strings.get(input), Strings.get("send"), Strings.get("cancel"));
            return dialogHelper.getObservable()
                .filter(t -> {
                    if (t == DialogHelper.ClickType.OK) {
                        return true;
                    } else {
                        // on cancel
                        Log.d(TAG, "ss:got dialog event: " + t);
                        sendButton.setBusy(false);
                        return false;
                    }
                });
        }
    }

    /**
     * The form is looked up by the rule of getRefreshedStudy. For studies 7 and 8 each score is
     * written into form.content, overwriting any entry with the same key.
     */
    private ObservableSource<ActionResult> buildSubmitObservable(long kid_id, long template_id, Study study, DialogHelper.ClickType t) {
        Log.d(TAG, "ss: clicked " + t);
        // The result starts in WAIT state and carries the reloaded form under "form" for the
        // upload step. When the study or form cannot be found, the source is empty and the click's
        // chain ends.
        ActionResult res = new ActionResult("", ActionResult.ResultStatus.WAIT);
        Study st = getRefreshedStudy();

        if (st != null) {
            Form form = ListUtils.find(st.formulars, f -> f.template_id == template_id);
            if (form != null) {
                if (study.id == 7 || study.id == 8) {
                    JsonObject scores = Utils.calculateScores(frm);
                    Set<String> keys = scores.keys();
                    for (String key : keys) {
                        form.content.put(key, scores.get(key).getValue());
                    }
                }
                res.put("form", form);
                return Observable.just(res);
            }
        }

        return Observable.empty();
    }

    private ObservableSource<ActionResult> buildSetAsSentObservable(long template_id, Study study, long kid_id, AppMessageEvent event) {

        // The form is reloaded by template_id from the study found by getRefreshedStudy. Its id is
        // what the event code must match, for example code "42" with form.id 42 and sent false
        // leads to an upload.
        Study refreshed = getRefreshedStudy();

        Form form = ListUtils.find(refreshed.formulars, f -> f.template_id == template_id);

        String code = event.code;
        if(code != null && code.equals(String.valueOf(form.id)) && !form.sent){

            // For study 8 the current scores are merged into the content before uploading,
            // overwriting any entry with the same key.
            if(study.id == 8){
                JsonObject scores = Utils.calculateScores(frm);
                Set<String> keys = scores.keys();
                for(String key : keys){
                    form.content.put(key, scores.get(key).getValue());
                }
            }

            ActionResult res = new ActionResult("set_form_as_sent");

            StudiesService uploadStudyService = ServiceLocator.getInstance().get(StudiesService.class);
            // A "set_form_as_sent" result object travels through uploadFormData. The subscriber
            // then reads its "code" to decide whether the upload succeeded.
            return uploadStudyService.uploadFormData(form.content, form.id, template_id, kid_id, true, frm.isComplete(), form.encrypted, res);
        }

        return Observable.empty();
    }

}
