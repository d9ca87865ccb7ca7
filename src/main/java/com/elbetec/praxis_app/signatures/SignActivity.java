/*
 * Lets the user draw a signature for a contract and uploads it. onCreate places a
 * SignatureDrawView in the drawable layout and wires three buttons: one clears and leaves with
 * result 321, one only clears, and OK captures the layout as a bitmap. An unchanged capture is
 * rejected; otherwise it is written as a PNG in the cache directory and uploaded through
 * AccountSource for the contract id extra, then for the optional ue_kid id. On code 200 the cached
 * contract statement is marked signed, the account is reloaded and the activity finishes with
 * result 123.
 */
package com.elbetec.praxis_app.signatures;

import common.ServiceLocator;
import common.Strings;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.account.model.ContractStatement;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import dates.DateFormatter;
import json.JsonObject;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class SignActivity extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.sign_contract_activity);

        LinearLayout drawlayout = findViewById(R.id.drawable_layout);
        final SignatureDrawView drawView = new SignatureDrawView(this);
        drawlayout.addView(drawView);

        // The button with id btn_ok acts as cancel: it clears the drawing and finishes with result
        // code 321.
        Button btnCancel = findViewById(R.id.btn_ok);
        btnCancel.setOnClickListener(v -> {
            // Disabling the drawing cache discards the old capture, so the next OK builds a fresh
            // one from the cleared view.
            drawlayout.setDrawingCacheEnabled(false);
            drawView.clear();
            setResult(321, new Intent());
            finish();
        });

        // Button "Eraser"
        Button btnEraser = findViewById(R.id.btn_eraser);
        btnEraser.setOnClickListener(v -> {
            drawlayout.setDrawingCacheEnabled(false);
            drawView.clear();
        });

        // Ort
        String place = getIntent().getStringExtra("praxis_app_contract_place_extra");
        if (place != null && !place.isEmpty()) {
            TextView placeLbl = findViewById(R.id.sign_place_date);
            // The header reads "place, dd.MM.yyyy", using today's date in the device locale and
            // time zone.
            placeLbl.setText(place + ", " +
                    DateFormatter.format(new Date(), "dd.MM.yyyy",
                            Locale.getDefault(), TimeZone.getDefault())
            );
        }

        // Button "OK"
        Button btnOk = findViewById(R.id.btn_ok_1);
        btnOk.setOnClickListener(v -> {

            // The long wait toast is cancelled on the handled outcomes below before another
            // message appears or the activity finishes.
            Toast toast = Toast.makeText(this,
                    Strings.get("wait_message"), Toast.LENGTH_LONG);
            toast.show();

            drawlayout.setDrawingCacheEnabled(true);
            // With the cache enabled, getDrawingCache renders the whole layout into a bitmap.
            Bitmap bitmap = drawlayout.getDrawingCache();
            // Counts as unsigned when the capture equals a new, fully transparent bitmap of the
            // draw view's size; sameAs compares size, config and pixels, so any stroke makes the
            // two differ.
            if (bitmap.sameAs(Bitmap.createBitmap(drawView.getWidth(),
                    drawView.getHeight(), Bitmap.Config.ARGB_8888))) {
                toast.cancel();
                Toast.makeText(this,
                        Strings.get("contract_not_yet_signed"),
                        Toast.LENGTH_LONG).show();
                drawlayout.setDrawingCacheEnabled(false);
                drawView.clear();
            } else {
                // Each signing writes the same file in the cache directory, replacing the previous
                // image.
                File file = getFileName();
                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(file);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                // PNG is lossless, so the compressor ignores the quality value of 95.
                bitmap.compress(Bitmap.CompressFormat.PNG, 95, out);
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // The canvas is reset right after saving; the upload then works from the file
                // alone.
                drawlayout.setDrawingCacheEnabled(false);
                drawView.clear();

                // Contract ID
                String contractId = getIntent().getStringExtra(
                        "praxis_app_contract_id_extra");

                // ue_kid Contract ID
                String ue_kid_contract_id = getIntent().getStringExtra(
                        "ue_kid_contract_id_extra");

                if (contractId != null && !contractId.isEmpty()) {
                    Disposable disposable = ServiceLocator.getInstance().get(AccountSource.class)
                            .uploadContractSignature(contractId, file, place)
                            .subscribeOn(Schedulers.io())

                            .flatMap(actionResult -> {
                                // The second upload runs only when the first answered code 200 and
                                // a ue_kid id is present; it reuses the same file and place, and
                                // its result replaces the first one downstream.
                                if ((Integer) actionResult.get("code") == 200)
                                {
                                    if (ue_kid_contract_id != null && !ue_kid_contract_id.isEmpty()) {
                                        return ServiceLocator.getInstance().get(AccountSource.class)
                                                .uploadContractSignature(ue_kid_contract_id, file, place);
                                    }
                                }
                                // otherwise the first result is passed on
                                return Observable.just(actionResult);
                            })

                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe( result -> {
                                        // The code here comes from the last upload that ran, so
                                        // 200 means every upload attempted succeeded.
                                        if ((Integer) result.get("code") == 200) {
                                            // mark the uploaded contract as signed
                                            ContractStatement contractStatement = null;
                                            Account account = ServiceLocator.getInstance()
                                                    .get(AccountSource.class).lastKnownAccount;
                                            // The statement is looked up only when the last known
                                            // account is ready; findPatientContractById yields a
                                            // pair whose second part is the statement, and only
                                            // the contractId contract is marked, not the ue_kid
                                            // one.
                                            if (account.isReady) {
                                                contractStatement = account.findPatientContractById(contractId).second;
                                            }
                                            if (contractStatement == null) {
                                                toast.cancel();
                                                Toast.makeText(this, Strings.get("contract_load_failed"), Toast.LENGTH_SHORT).show();
                                            } else {
                                                // get signed url
                                                String signedContractUrl = JsonObject.parse((String) result.get("response_raw_data"))
                                                        .get("signed-document-url").getString("");

                                                // The cached statement is updated in place first,
                                                // and only then is a reload of the account
                                                // requested.
                                                contractStatement.signed = true;
                                                contractStatement.signedPlace = place;
                                                contractStatement.signedDate = new Date();
                                                contractStatement.signedContractUrl = signedContractUrl;

                                                // set result on success uploading
                                                setResult(123, new Intent());

                                                ServiceLocator.getInstance()
                                                        .get(AccountSource.class).reload();
                                                toast.cancel();
                                                finish();
                                            }
                                        } else {
                                            // On failure the server message is shown and the
                                            // activity stays open with the drawing already
                                            // cleared.
                                            Log.d("ToolbarActivity","Upload Signature failed: " + result.message);
                                            toast.cancel();
                                            Toast.makeText(this, result.message, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                            );
                    disposables.add(disposable);
                } else {
                    // Without a contract id nothing is uploaded, although the signature file has
                    // already been written.
                    toast.cancel();
                    Toast.makeText(this, Strings.get("contractId_not_found"), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Draws v into a new ARGB_8888 bitmap sized from its layout params, which must hold explicit
     * positive sizes: MATCH_PARENT and WRAP_CONTENT are negative, and createBitmap rejects widths
     * or heights that are not above zero.
     */
    public static Bitmap loadBitmapFromView(View v) {

        Bitmap b = Bitmap.createBitmap( v.getLayoutParams().width, v.getLayoutParams().height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        v.layout(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
        v.draw(c);
        return b;
    }

    private File getFileName() {

        // Datei wird im Cache Verzeichnis gespeichert.
        File file = getCacheDir();
        // The path is built by joining the cache directory's absolute path with a fixed file name.
        return new File(file.getAbsolutePath() + "/signature.png");
    }
}
