/*
 * Shows the parent's U+E contract and, when one exists, the kid's, each with its state and a
 * button that opens its document, plus one sign button while either is unsigned. Both come from
 * the last loaded account; without a parent contract the screen closes at once with a toast.
 * Signing runs in SignActivity, and onActivityResult turns its result code into a toast and, on
 * success, RESULT_OK for the caller. isPatientContractSigned lets other code check the parent's
 * state without opening the screen.
 */
package com.elbetec.praxis_app.settings.activities;

import common.ServiceLocator;
import common.Strings;

import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.widget.Toast;

import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.account.model.ContractStatement;
import com.elbetec.praxis_app.account.model.Patient;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.activities.ViewPdfActivity;
import com.elbetec.praxis_app.signatures.SignActivity;
import com.elbetec.praxis_app.ui.GreenButton;

import de.monks.libs.layout.LabelView;
import de.monks.libs.layout.LayoutNode;
import de.monks.libs.layout.LayoutUtils;

/**
 * The U+E participation contracts of the parent (contract "3") and the kid (contract "2"). Both
 * are signed with one signature: SignActivity gets the parent's statement and the kid's in
 * "ue_kid_contract_id_extra".
 */
public class UPlusEContractActivity extends ToolbarActivity {

    /**
     * Identifies the signing request when its result comes back in onActivityResult.
     */
    private static final int REQUEST_SIGN = 1240;

    /**
     * Whether the parent's U+E contract is signed; null while no account is loaded.
     */
    public static Boolean isPatientContractSigned() {
        // Three answers: null when there is no account or it is not ready, false when the parent
        // contract is missing or unsigned, and true only when it exists and is signed. Callers
        // must handle null.
        Account account = ServiceLocator.getInstance().get(AccountSource.class).lastKnownAccount;
        if (account == null || !account.isReady) {
            return null;
        }
        Pair<Patient, ContractStatement> pair = account.findUEPatientContract();
        return pair != null && pair.second.signed;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both lookups wait for isReady; an account that is not ready yields no parent contract
        // and so leads to the early close below.
        Account account = ServiceLocator.getInstance().get(AccountSource.class).lastKnownAccount;
        Pair<Patient, ContractStatement> parent = account.isReady ? account.findUEPatientContract() : null;
        Pair<Patient, ContractStatement> kid = account.isReady ? account.findUEKidContract() : null;
        // The parent contract is required and the kid's is optional. Without the parent there is
        // nothing to sign, so the screen finishes before building any layout.
        if (parent == null) {
            Toast.makeText(this, Strings.get("contract_load_failed"), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        toolbar.setTitle(Strings.get("ue_contract_title"));

        LayoutNode content = new LayoutNode(this);
        content.setPadding(YogaEdge.ALL, LayoutUtils.dp(16));
        root.appendChild(content);

        // The parent's contract is always listed first, the kid's below it.
        addContract(content, parent.second);
        if (kid != null) {
            addContract(content, kid.second);
        }

        // The button appears while at least one listed contract is unsigned. A signed parent with
        // an unsigned kid shows it, two signed contracts hide it, and with no kid only the parent
        // counts.
        if (!parent.second.signed || (kid != null && !kid.second.signed)) {
            GreenButton signButton = new GreenButton(this);
            signButton.setCaption(Strings.get("sign_contract"), true);
            LayoutNode signNode = new LayoutNode(signButton);
            signNode.setMargin(YogaEdge.TOP, LayoutUtils.dp(20));
            content.appendChild(signNode);
            signButton.setOnClickListener(v -> {
                Intent intent = new Intent(this, SignActivity.class);
                // The place is passed empty, and the kid extra is left out entirely when there is
                // no kid contract.
                intent.putExtra("praxis_app_contract_id_extra", parent.second.id);
                intent.putExtra("praxis_app_contract_place_extra", "");
                if (kid != null) {
                    intent.putExtra("ue_kid_contract_id_extra", kid.second.id);
                }
                startActivityForResult(intent, REQUEST_SIGN);
            });
        }

        attachLayoutListeners();
        addContentView(root.view, new YogaLayout.LayoutParams(YogaLayout.LayoutParams.MATCH_PARENT, YogaLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * The contract's name and state, and a button that shows its document.
     */
    private void addContract(LayoutNode content, ContractStatement contract) {
        // Each contract adds three nodes in order: the bold name, a state line (gray when signed,
        // red otherwise) and a read button.
        LabelView name = new LabelView(this);
        name.applyStyles("label.bold.black");
        name.setText(contract.name);
        name.setMargin(YogaEdge.TOP, LayoutUtils.dp(12));
        content.appendChild(name);

        LabelView state = new LabelView(this);
        state.applyStyles(contract.signed ? "label.gray" : "label.red");
        state.setText(Strings.get(contract.signed ? "contract_signed" : "contract_not_yet_signed"));
        content.appendChild(state);

        GreenButton showButton = new GreenButton(this);
        showButton.setCaption(Strings.get("pls_read_contract"));
        LayoutNode showNode = new LayoutNode(showButton);
        showNode.setMargin(YogaEdge.TOP, LayoutUtils.dp(8));
        content.appendChild(showNode);
        // The document viewer gets only the contract id, under the same extra key that
        // SignActivity uses for the parent contract.
        showButton.setOnClickListener(v -> {
            Intent intent = new Intent(this, ViewPdfActivity.class);
            intent.putExtra("praxis_app_contract_id_extra", contract.id);
            startActivity(intent);
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SIGN) {
            // 123 counts as a completed upload: a toast confirms it, RESULT_OK goes to the caller
            // and the screen closes. 321 only warns that the contract is still unsigned and keeps
            // the screen open; other codes change nothing.
            if (resultCode == 123) {
                Toast.makeText(this, Strings.get("contract_upload_success"), Toast.LENGTH_SHORT).show();
                setResult(RESULT_OK);
                finish();
            } else if (resultCode == 321) {
                Toast.makeText(this, Strings.get("contract_not_yet_signed"), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Recomputes the hand-built layout for the first window size and applies it to the views.
     */
    @Override
    protected void onFirstLayoutPass(int width, int height) {
        super.onFirstLayoutPass(width, height);
        root.calculateLayout(width, height);
        root.apply();
    }

    /**
     * A size change needs the same recomputation, or the nodes keep their old sizes.
     */
    @Override
    protected void onLayoutChange(int width, int height) {
        super.onLayoutChange(width, height);
        root.calculateLayout(width, height);
        root.apply();
    }
}
