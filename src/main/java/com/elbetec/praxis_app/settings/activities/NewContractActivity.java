/*
 * Builds the screen for one unsigned patient contract, found by the id in the intent extra
 * "praxis_app_contract_id_extra", and lets the user sign it or agree to it. onCreate looks up the
 * contract, redirects to ViewPdfActivity if it is already signed, then builds a Yoga layout tree
 * under the inherited root: a scrolling column with intro text, attachment buttons, the date and a
 * rendered form, plus a sign or agree button below it. Both buttons first commit and check the
 * shared form field. Signing hands off to SignActivity, whose result code is handled by
 * activityResultLaunch; agreeing uploads directly through AccountSource on an io thread, tracked
 * in disposables so onDestroy can cancel it.
 */
package com.elbetec.praxis_app.settings.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Toast;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaOverflow;
import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.ContractStatement;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.activities.ViewPdfActivity;
import com.elbetec.praxis_app.core.views.ShadowImage;
import com.elbetec.praxis_app.signatures.SignActivity;
import com.elbetec.praxis_app.ui.GreenButton;
import com.elbetec.praxis_app.ui.formrenderer.PALayoutRenderer;

import de.monks.libs.forms.FormModel;
import de.monks.libs.layout.ClickableCaptionBox;
import de.monks.libs.layout.LabelView;
import de.monks.libs.layout.LayoutNode;
import de.monks.libs.layout.LayoutUtils;
import de.monks.libs.layout.StyleManager;

import dates.DateFormatter;
import formatting.HtmlText;
import json.JsonObject;
import links.LinkClickMovement;
import common.ServiceLocator;
import common.Strings;
import storage.PreferenceStore;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import static de.monks.libs.layout.LayoutUtils.dp;

/**
 * Shows an unsigned contract together with its attached documents and a form.
 * <p>
 * Depending on the contract, the user either signs it in the SignActivity or
 * agrees to it, in which case it is uploaded without a signature.
 * Already signed contracts are opened in the ViewPdfActivity instead.
 */
public class NewContractActivity extends ToolbarActivity {

    /**
     * Added to the content but hidden with YogaDisplay.NONE in onCreate; it is sized 300x200 dp so
     * it has fixed dimensions if made visible.
     */
    protected LayoutNode imageV;
    /**
     * Built in onCreate and read by both button listeners, so it must exist before either button
     * can be clicked.
     */
    private FormModel form;
    /**
     * Holds the pending agree-upload subscription so onDestroy can dispose it and its callback
     * does not run on a destroyed activity.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    // register the contract activity for getting the result from SignActivity
    ActivityResultLauncher<Intent> activityResultLaunch = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                // Result code 123 shows the upload-success toast and closes this screen; 321 shows
                // the not-yet-signed toast and keeps the form open; any other code, such as
                // RESULT_CANCELED, is ignored.
                if (result.getResultCode() == 123) {
                    Toast.makeText(this, Strings.get("contract_upload_success"), Toast.LENGTH_SHORT).show();
                    finish();
                } else if (result.getResultCode() == 321) {
                    Toast.makeText(this, Strings.get("contract_not_yet_signed"), Toast.LENGTH_LONG).show();
                }
            });

    /**
     * Creates an outlined caption button (transparent fill, hairline border in the
     * label.darkColored colour, 5 dp corners) and appends its layout node to the given parent. It
     * is returned without caption or click listener, so the caller must set both.
     */
    private ClickableCaptionBox createAttachmentBtn(LayoutNode root) {
        var attachmentBtn = new ClickableCaptionBox(this);

        var shadow = new ShadowImage();
        shadow.backgroundColor = Color.TRANSPARENT;
        shadow.borderColor = StyleManager.getInstance().getColor("label.darkColored", "color");
        shadow.borderRadius = dp(5);
        shadow.borderWidth = LayoutUtils.hairlineWidth();
        attachmentBtn.applyCaptionStyles("label.darkColored");
        attachmentBtn.setBackground(shadow);

        var layoutNode = attachmentBtn.getLayout();
        layoutNode.setMargin(YogaEdge.TOP, dp(10));
        layoutNode.setPadding(YogaEdge.VERTICAL, dp(5));
        layoutNode.setPadding(YogaEdge.HORIZONTAL, dp(10));

        // The node is attached here, so buttons appear in the parent in the order this method is
        // called.
        root.appendChild(layoutNode);
        return attachmentBtn;
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locks the screen to portrait orientation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        var contractId = getIntent().getStringExtra("praxis_app_contract_id_extra");
        var accountSrc = ServiceLocator.getInstance().get(AccountSource.class);
        var account = accountSrc.lastKnownAccount;
        // The contract is only looked up once the last known account is ready; otherwise pair
        // stays null and the screen closes with a load-failed toast.
        Pair<?, ?> pair = account.isReady ? account.findPatientContractById(contractId) : null;
        // The contract is the pair's second element, cast to ContractStatement.
        var contract = pair != null ? (ContractStatement) pair.second : null;
        if (contract == null) {
            Toast.makeText(this, Strings.get("contract_load_failed"), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Signed contracts get the same id passed to ViewPdfActivity, and this activity finishes,
        // so it never shows a signed contract.
        if(contract.signed){ // already signed: show the document instead
            var intent = new Intent(this, ViewPdfActivity.class);
            intent.putExtra("praxis_app_contract_id_extra", contractId);
            startActivity(intent);
            finish();
            return;
        }

        // A null or empty contract name falls back to the generic "unsigned_contract" title.
        if (contract.name == null || contract.name.isEmpty()) {
            toolbar.setTitle(Strings.get("unsigned_contract"));
        } else {
            toolbar.setTitle(contract.name);
        }

        // scroll root node
        var scroll = new ScrollView(this);
        // The ScrollView wrapper takes all free space (flex 1) and stacks its children in a
        // stretched column.
        LayoutNode scrollRoot = new LayoutNode(scroll);
        scrollRoot.setFlex(1f);
        scrollRoot.setOverflow(YogaOverflow.SCROLL);
        scrollRoot.setFlexDirection(YogaFlexDirection.COLUMN);
        scrollRoot.setAlignItems(YogaAlign.STRETCH);
        root.appendChild(scrollRoot);

        // content root node
        LayoutNode contentRoot = new LayoutNode(this);
        // All content nodes below are children of this padded node, so they scroll together inside
        // scrollRoot.
        contentRoot.setOverflow(YogaOverflow.SCROLL);
        contentRoot.setPadding(YogaEdge.ALL, dp(16));
        scrollRoot.appendChild(contentRoot);

        {
            // label contract headline
            var label = new LabelView(this);
            label.applyStyles("label.bold.header1.darkColored");
            label.setText(contract.sectionName);
            contentRoot.appendChild(label);

            // label contract description
            label = new LabelView(this);
            label.setMargin(YogaEdge.TOP, dp(12));
            label.applyStyles("label.black");
            contentRoot.appendChild(label);
            // The link movement method lets links inside the HTML intro react to taps.
            label.getTextView().setMovementMethod(LinkClickMovement.getInstance());
            // The regex matches the two characters backslash and n, and the replacement yields a
            // newline, so escaped line breaks in the intro become real newline characters before
            // HTML parsing.
            label.setText(HtmlText.fromHtml(contract.intro.replaceAll("\\\\n", "\\\n")));

            // documents section
            var listRoot = new LayoutNode(this);
            contentRoot.appendChild(listRoot);
            listRoot.setFlexDirection(YogaFlexDirection.COLUMN);
            listRoot.setAlignItems(YogaAlign.FLEX_START);
            listRoot.setPadding(YogaEdge.VERTICAL, dp(10));

            // One button per extra document, opening its url through
            // ViewPdfActivity.PDF_URL_INTENT; an empty list adds no buttons.
            for (var doc : contract.extraDocs) {
                var button = createAttachmentBtn(listRoot);
                button.setCaption(doc.name + " anzeigen \u2794", false);
                button.setOnClickListener(v -> {
                    var intent = new Intent(this, ViewPdfActivity.class);
                    intent.putExtra(ViewPdfActivity.PDF_URL_INTENT, doc.url);
                    startActivity(intent);
                });
            }

            {
                // add "View Pdf" button as last item in the list layout
                var button = createAttachmentBtn(listRoot);
                button.setCaption(Strings.get("pls_read_contract"), false);
                button.setOnClickListener(v -> {
                    var intent = new Intent(this, ViewPdfActivity.class);
                    intent.putExtra("praxis_app_contract_id_extra", contractId);
                    startActivity(intent);
                });
            }

            // label with the current date
            label = new LabelView(this);
            label.applyStyles("label.grayLabel.rightAligned");
            label.setMargin(YogaEdge.RIGHT, dp(15));
            label.setMargin(YogaEdge.BOTTOM, dp(8));
            // Today's date as dd.MM.yyyy in the device's default locale and time zone.
            String dateString = DateFormatter.format(new Date(), "dd.MM.yyyy", Locale.getDefault(), TimeZone.getDefault());
            label.setText(dateString);
            contentRoot.appendChild(label);

            // needsSignature picks the form with a location field or the one without, and the same
            // flag decides below whether the sign or the agree button is shown.
            var formPath = contract.needsSignature ?
                    "forms/contract_form.xml" :
                    "forms/contract_form_wo_location.xml";
            // formPath is reused: it now holds what PreferenceStore.loadText returns for that
            // path, and this text is what FormModel is built from.
            formPath = PreferenceStore.loadText(this, formPath);
            form = new FormModel(formPath);
            form.renderer = new PALayoutRenderer();
            // The renderer is given the activity root before renderForm is called.
            form.renderer.setRootView(root);
            LayoutNode formRoot = form.renderer.renderForm(form, this);
            contentRoot.appendChild(formRoot);

            // hidden image node
            imageV = new LayoutNode(new ImageView(this));
            imageV.setWidth(dp(300));
            imageV.setHeight(dp(200));
            contentRoot.appendChild(imageV);
            // Hidden only after being appended; with display NONE the node takes no space in the
            // column.
            imageV.setDisplay(YogaDisplay.NONE);
        }

        // Appended to root after scrollRoot rather than inside contentRoot, so the button box is
        // not part of the scrolled content; it is centred, full width up to 392 dp.
        var signBox = new LayoutNode(this);
        root.appendChild(signBox);
        signBox.setAlignSelf(YogaAlign.CENTER);
        signBox.setWidthPercent(100);
        signBox.setMaxWidth(dp(392));
        signBox.setPadding(YogaEdge.HORIZONTAL, dp(16));
        signBox.setPadding(YogaEdge.TOP, dp(20));
        signBox.setFlexDirection(YogaFlexDirection.COLUMN);

        var signContractBtn = new GreenButton(this);
        var layoutNodeSignBtn = new LayoutNode(signContractBtn);
        layoutNodeSignBtn.setMargin(YogaEdge.BOTTOM, dp(14));
        signContractBtn.setCaption(Strings.get("sign_contract"), true);

        var agreeContractBtn = new GreenButton(this);
        var layoutNodeAgreeBtn = new LayoutNode(agreeContractBtn);
        layoutNodeAgreeBtn.setMargin(YogaEdge.BOTTOM, dp(14));
        agreeContractBtn.setCaption(Strings.get("contract_agree_btn"), true);
        // Both buttons are built and given listeners, but only the one matching needsSignature is
        // attached, so only that one can be clicked.
        if (contract.needsSignature) {
            signBox.appendChild(layoutNodeSignBtn);
        } else {
            signBox.appendChild(layoutNodeAgreeBtn);
        }

        signContractBtn.setOnClickListener(view -> {
            // take over the pending input values of the form
            form.commitValues();

            if (form.isComplete()) { // true if there are no values missing / all values are set
                Log.d("ToolbarActivity", "contract signing: got values: " + new JsonObject(form.getValues()));
                // signedDate and signedPlace are set on the in-memory contract before SignActivity
                // runs; the place, read from the "signing_place" form value, is also passed as an
                // extra.
                contract.signedDate = new Date();
                contract.signedPlace = form.getValue("signing_place");
                var intent = new Intent(this, SignActivity.class);
                intent.putExtra("praxis_app_contract_id_extra", contractId);
                intent.putExtra("praxis_app_contract_place_extra", contract.signedPlace);

                // Launched through the registered launcher, so SignActivity's result code is
                // handled by activityResultLaunch.
                activityResultLaunch.launch(intent);
            } else {
                // An incomplete form gets renderer.markErrors(false) and a dialog with a close
                // button; nothing is launched.
                form.renderer.markErrors(false);
                AlertDialog.Builder builder = new AlertDialog.Builder(NewContractActivity.this);
                builder.setMessage(Strings.get("contract_form_incomplete"));
                builder.setPositiveButton(R.string.close, null);
                builder.show();
            }
        });


        agreeContractBtn.setOnClickListener(view -> {
            form.commitValues();
            if (form.isComplete()) { // true if there are no values missing / all values are set
                Log.d("ToolbarActivity", "contract signing: got values: " + new JsonObject(form.getValues()));
                contract.signedDate = new Date();
                // The toast variable is kept so every outcome of the upload can cancel it before
                // showing its own message or closing.
                var toast = Toast.makeText(this, Strings.get("ue_contract_signing"), Toast.LENGTH_LONG);
                toast.show();
                var request = ServiceLocator.getInstance().get(AccountSource.class)
                        .uploadContractWoSignature(contract.id)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(result -> {
                            // Only a response code of 200 counts as success; any other code logs
                            // and shows result.message.
                            if (((Integer) result.get("code")) == 200) {
                                // The contract is looked up again by id on the account captured in
                                // onCreate, and a missing match shows the load-failed toast
                                // instead of finishing.
                                Pair<?, ?> pair2 = account.isReady ? account.findPatientContractById(contractId) : null;
                                var contract2 = pair2 != null ? (ContractStatement) pair2.second : null;
                                if (contract2 == null) {
                                    toast.cancel();
                                    Toast.makeText(this, Strings.get("contract_load_failed"), Toast.LENGTH_SHORT).show();
                                } else {
                                    // The signed document url is read from the raw response JSON
                                    // key "signed-document-url", defaulting to an empty string.
                                    String urlContract = JsonObject.parse((String) result.get("response_raw_data"))
                                            .get("signed-document-url").asString("");
                                    // mark the in-memory contract as signed
                                    contract2.signed = true;
                                    contract2.signedDate = new Date();
                                    contract2.signedContractUrl = urlContract;
                                    // reload the account
                                    ServiceLocator.getInstance().get(AccountSource.class).reload();
                                    toast.cancel();
                                    finish();
                                }
                            } else {
                                Log.d("ToolbarActivity", "Upload Agreement failed: " + result.message);
                                toast.cancel();
                                Toast.makeText(this, result.message, Toast.LENGTH_SHORT).show();
                            }
                        });
                // Each agree click adds one more subscription to the shared container.
                disposables.add(request);
            } else {
                form.renderer.markErrors(false);
                AlertDialog.Builder builder = new AlertDialog.Builder(NewContractActivity.this);
                builder.setMessage(Strings.get("contract_form_incomplete"));
                builder.setPositiveButton(R.string.close, null);
                builder.show();
            }
        });

        attachLayoutListeners();
        addContentView(root.view, new YogaLayout.LayoutParams(YogaLayout.LayoutParams.MATCH_PARENT, YogaLayout.LayoutParams.MATCH_PARENT));
    }

    @Override protected void onDestroy() {
        // Disposing cancels any upload still running, so its callback cannot finish or toast on a
        // dead activity.
        if (!disposables.isDisposed()) {
            disposables.dispose();
        }
        super.onDestroy();
    }
    
    @Override protected void onFirstLayoutPass(int width, int height) {
        super.onFirstLayoutPass(width, height);
        // The Yoga tree is recalculated for the given size and then applied to the views;
        // onLayoutChange below repeats this for each new size.
        root.calculateLayout(width, height);
        root.apply();
    }

    @Override protected void onLayoutChange(int width, int height) {
        super.onLayoutChange(width, height);
        root.calculateLayout(width, height);
        root.apply();
    }
}
