/*
 * Resolves the document URL, sets up a scroll view of page images under the toolbar, then
 * downloads the file on an io thread through NetworkManager.downloadFileRx and draws it on the
 * main thread. No URL and a download error each show the same toast and finish. show renders every
 * page into a bitmap before adding any view, so a failure part way leaves the list empty and hands
 * the file to openExternally, which also finishes.
 */
package com.elbetec.praxis_app.core.activities;

import common.ActionResult;
import common.ServiceLocator;
import common.Strings;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.util.Pair;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.account.model.ContractStatement;
import com.elbetec.praxis_app.account.model.Patient;
import com.elbetec.praxis_app.core.services.NetworkManager;

import de.monks.libs.layout.LayoutNode;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows a PDF: the URL in PDF_URL_INTENT, or the document of the contract statement in
 * "praxis_app_contract_id_extra" (the signed document once signed, else the template). Relative
 * URLs are on api_base_url. The file is downloaded into the cache and its pages are drawn one
 * below the other; where pages cannot be drawn, a PDF viewer app is asked to open it.
 */
public class ViewPdfActivity extends ToolbarActivity {

    public static final String PDF_URL_INTENT = "pdf_url";
    private static final String TAG = "pdf:";

    private LinearLayout pages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toolbar.setTitle(Strings.get("app_name"));
        String url = getIntent().getStringExtra(PDF_URL_INTENT);
        String contractId = getIntent().getStringExtra("praxis_app_contract_id_extra");
        // An explicit URL wins over the contract id; the contract is looked up only for a ready
        // account, otherwise pair stays null and the check below closes the screen.
        if (url == null && contractId != null) {
            Account account = ServiceLocator.getInstance().get(AccountSource.class).lastKnownAccount;
            Pair<Patient, ContractStatement> pair = account.isReady ? account.findPatientContractById(contractId) : null;
            if (pair != null) {
                // A signed statement uses signedContractUrl, an unsigned one templateUrl.
                url = pair.second.signed ? pair.second.signedContractUrl : pair.second.templateUrl;
            }
        }
        if (url == null || url.isEmpty()) {
            Toast.makeText(this, Strings.get("contract_load_failed"), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // Anything not starting with "http" is taken as relative, e.g. "/docs/a.pdf" becomes the
        // api_base_url string followed by "/docs/a.pdf".
        String fullUrl = url.startsWith("http") ? url : Strings.get("api_base_url") + url;

        ScrollView scroll = new ScrollView(this);
        pages = new LinearLayout(this);
        pages.setOrientation(LinearLayout.VERTICAL);
        // The gray shows between pages through the bottom margin each page gets.
        pages.setBackgroundColor(Color.LTGRAY);
        scroll.addView(pages);
        LayoutNode scrollNode = new LayoutNode(scroll);
        scrollNode.setFlex(1);
        root.appendChild(scrollNode);

        attachLayoutListeners();
        addContentView(root.view, new YogaLayout.LayoutParams(YogaLayout.LayoutParams.MATCH_PARENT, YogaLayout.LayoutParams.MATCH_PARENT));

        // The second argument is the hex of the URL's hashCode, so the same URL gives the same
        // value each time; the file opened later is named by the result's "hash" entry. Only the
        // first SUCCESS result passes the filter, and take(1) ends the stream after it.
        disposables.add(NetworkManager.downloadFileRx(fullUrl, Integer.toHexString(fullUrl.hashCode()))
                .filter(r -> ((ActionResult) r).status == ActionResult.ResultStatus.SUCCESS)
                .take(1)
                .map(r -> new File(getCacheDir(), (String) ((ActionResult) r).get("hash")))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(file -> show((File) file), error -> {
                    Log.d(TAG, "cannot load pdf: " + ((Throwable) error).getMessage());
                    Toast.makeText(this, Strings.get("contract_load_failed"), Toast.LENGTH_SHORT).show();
                    finish();
                }));
    }

    private void show(File file) {
        int width = getResources().getDisplayMetrics().widthPixels;
        List<Bitmap> bitmaps = new ArrayList<>();
        // Runs on the main thread, after observeOn, and closes the renderer and each page through
        // try-with-resources.
        try (PdfRenderer renderer = new PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY))) {
            for (int i = 0; i < renderer.getPageCount(); i++) {
                try (PdfRenderer.Page page = renderer.openPage(i)) {
                    // Each page is scaled to the screen width keeping its aspect in integer math,
                    // e.g. a 612x792 page on a 1080 px screen gives 1080*792/612 = 1397 px;
                    // Math.max keeps a very wide page from giving height 0, which createBitmap
                    // rejects.
                    Bitmap bitmap = Bitmap.createBitmap(width, Math.max(1, width * page.getHeight() / page.getWidth()), Bitmap.Config.ARGB_8888);
                    // White first, since render draws onto what the bitmap already holds and areas
                    // the page leaves transparent would otherwise stay clear.
                    bitmap.eraseColor(Color.WHITE);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    bitmaps.add(bitmap);
                }
            }
        } catch (Exception | LinkageError e) {
            Log.d(TAG, "cannot render pdf: " + e.getMessage());
            openExternally(file);
            return;
        }
        for (Bitmap bitmap : bitmaps) {
            ImageView page = new ImageView(this);
            page.setAdjustViewBounds(true);
            page.setImageBitmap(bitmap);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // 8 is in pixels, not dp.
            params.bottomMargin = 8;
            pages.addView(page, params);
        }
    }

    private void openExternally(File file) {
        try {
            // getUriForFile throws IllegalArgumentException when the authority or the file's
            // location does not match a configured FileProvider, which lands in the catch below.
            Uri uri = FileProvider.getUriForFile(this, "com.elbetec.praxis_app.kinat.fileprovider", file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/pdf");
            // Grants the viewer app read access to this one URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        } catch (ActivityNotFoundException | IllegalArgumentException e) {
            Toast.makeText(this, Strings.get("contract_load_failed"), Toast.LENGTH_SHORT).show();
        }
        // Finishes whether or not a viewer started, so this screen does not stay open empty after
        // a render failure.
        finish();
    }

    @Override
    protected void onFirstLayoutPass(int width, int height) {
        super.onFirstLayoutPass(width, height);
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
