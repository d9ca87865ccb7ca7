/*
 * Shows a web booking page for one patient in a WebView, after fetching a per-patient access token
 * from the backend. onCreate reads the patient id from the launching Intent and builds the WebView
 * with its clients. When a network is available, it requests the token on an IO thread and reduces
 * the result to one string with getOtvTokenFromXml. On the main thread it then clears cookies and
 * loads the page URL with that token appended. Without connectivity a message dialog is shown
 * instead, and the Yoga root node is recalculated on the first layout pass and on every size
 * change.
 */
package com.elbetec.praxis_app.home.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.ContextCompat;

import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.account.AccountInfo;
import com.elbetec.praxis_app.account.UserCredentials;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.services.NetworkingService;

import de.monks.libs.layout.LayoutNode;

import common.ActionResult;
import common.ServiceLocator;
import common.Strings;

import network.ParamsBuilder;

import xml.FormTemplate;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class OTVActivity extends ToolbarActivity {

    private static final String TAG = "OTV";
    /**
     * The token is concatenated straight onto this URL, so it must end with the query key; an
     * empty token yields the URL with an empty value.
     */
    private static final String OTV_URL = "https://booking.practice-portal.example/patient/termine/anlegen?mobileToken=";
    /**
     * Set once in onCreate from the "patient_id" Intent extra; it is null if the extra is absent,
     * and then no child entry can match.
     */
    private String patient_id;
    /**
     * Relative backend path passed to NetworkingService, not a full URL.
     */
    private static final String OTV_TOKEN_PRAXIS_URL = "patient_api/v1/patients/otv_token";

    /**
     * Returns the "token" of the "kids" child whose "id" equals patient_id, or else the top-level
     * "token" unless patient_kid_model is "true"; "" when neither exists. Example: kids with ids
     * "5" and "7" and patient_id "7" give the second child's token, while no match with the kid
     * model off gives the root token.
     */
    private String getOtvTokenFromXml(FormTemplate xml_template) {
        String otv_token = "";
        FormTemplate kids_node = xml_template.getChild("kids");

        if(kids_node != null) {
            Collection<FormTemplate> children_nodes = kids_node.getChildren();
            for(FormTemplate child : children_nodes) {

                String cid = child.getString("id");
                // cid is null-checked first, so equals is called on a non-null value; a null
                // patient_id matches nothing.
                if(cid != null && cid.equals(patient_id)){
                    String token = child.getString("token");
                    if(token != null) {
                        otv_token = child.getString("token");
                        // The first matching child that has a token wins; a matching child without
                        // a token is skipped and the search goes on.
                        break;
                    }
                }
            }
        }
        // The top-level token is only a fallback when no child token was found; in kid-model mode
        // the result stays empty.
        if(otv_token.isEmpty() && !Strings.get("patient_kid_model").equals("true")) {
            String token = xml_template.getString("token");
            if(token != null) {
                otv_token = xml_template.getString("token");
            }
        }
        return otv_token;
    }

    /**
     * JSON variant of the lookup: a non-empty "kids" array means only a kid with a matching id
     * supplies the token, and an empty array means the root "token" is used. A missing key or
     * malformed JSON throws JSONException, which is printed and leaves the result as last set,
     * usually "".
     */
    private String getOtvToken(String response) {
        String otv_token = "";
        try {
            JSONObject jsonObject = new JSONObject(response);
            JSONArray kids = jsonObject.getJSONArray("kids");

            if(kids.length() > 0) {
                for (int i = 0; i < kids.length(); i++) {
                    JSONObject kid = kids.getJSONObject(i);
                    if(kid.getString("id").equals(patient_id)){
                        otv_token = kid.getString("token");
                        break;
                    }
                }
            } else {
                otv_token = jsonObject.getString("token");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Logs only whether a token was found, never the token itself.
        Log.d(TAG, "for patient id: "+ patient_id+" token found: "+ !otv_token.isEmpty());
        return otv_token;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        patient_id = getIntent().getStringExtra("patient_id");
        Log.d(TAG, "selected patient id: "+ patient_id);

        toolbar.setTitle(Strings.get("app_name"));
        toolbar.view.setBackgroundColor(Color.parseColor("#3b7d8b"));

        // Stays visible until the no-connection branch or doFinally dismisses it.
        ProgressDialog progressDialog = ProgressDialog.show(OTVActivity.this, "",
                "Bitte warten Sie einen Moment...");

        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.banana_dark));

        // clear the webview local storage
        WebStorage.getInstance().deleteAllData();

        WebView webView = new WebView(this);
        WebSettings webSettings = webView.getSettings();
        // JavaScript and DOM storage are needed by the page; the two window settings route its
        // popup requests to onCreateWindow instead of loading them in place.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(true);

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog,
                                          boolean isUserGesture, Message resultMsg) {
                // Handles a popup by handing a new child WebView back through the WebViewTransport
                // in resultMsg; sendToTarget completes that handshake, and returning true reports
                // the window as created.
                WebView childView = new WebView(OTVActivity.this);
                view.addView(childView);
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(childView);
                resultMsg.sendToTarget();

                // Every URL the popup tries to load is sent to an external ACTION_VIEW activity,
                // and returning true stops the child view from navigating itself.
                childView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Handle the url with your other app browser
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                        return true;
                    }
                });
                return true;
            }
        });

        LayoutNode webviewLayout = new LayoutNode(webView);
        // Flex 1 lets the WebView take all remaining space in the root node.
        webviewLayout.configure(params -> {
            params.setFlex(1f);
        });
        root.appendChild(webviewLayout);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                Log.d("WebViewAuth", "Host: " + host + " realm: " + realm);
                if(host.equals("booking.practice-portal.example")) {
                    Log.d("WebViewAuth", "using credentials");
                    handler.proceed("staging", "PASSWORD_PLACEHOLDER");
                } else {
                    Log.d("WebViewAuth", "using NO credentials");
                    super.onReceivedHttpAuthRequest(view, handler, host, realm);
                }
            }
        });

        UserCredentials credentials = AccountInfo.getInstance().getCredentials();


        // The network counts as unavailable when the service is missing or there is no active
        // network, so both null cases fall into the dialog branch.
        ConnectivityManager cm =
                (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork;
        if (cm != null) {
            activeNetwork = cm.getActiveNetworkInfo();
        } else {
            activeNetwork = null;
        }
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnected();

        if (isConnected) {
            // The user id and token from the stored credentials are sent as request parameters.
            ParamsBuilder params = new ParamsBuilder()
                    .put("id", credentials.getUserId())
                    .put("patient[token]", credentials.getToken());

            ActionResult request = new ActionResult("get_otv_token", ActionResult.ResultStatus.WAIT)
                    .setParam("request", params);

            NetworkingService net_service = ServiceLocator.getInstance().get(NetworkingService.class);
            // The request runs on the IO scheduler; flatMap turns its result into zero or one
            // token strings, and only after that does work move to the main thread for UI.
            Disposable network_action = net_service.performBackendRequestWith401ErrorHandling("GET",
                    OTV_TOKEN_PRAXIS_URL, "new_access_token", request)
                    .subscribeOn(Schedulers.io())
                    .flatMap((ActionResult result) -> {
                        // A token is produced only by a SUCCESS result that carries an "xml"
                        // FormTemplate. Any other outcome returns Observable.empty().
                        if (result.status == ActionResult.ResultStatus.SUCCESS) {
                            FormTemplate xml_template = (FormTemplate) result.get("xml");
                            if( xml_template != null ){
                                String otv_token = getOtvTokenFromXml(xml_template);
                                return Observable.just(otv_token);
                            }
                        }
                        return Observable.empty();
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .doFinally(() -> progressDialog.dismiss())
                    .subscribe((String otv_token) -> {
                        Log.d(TAG, "otv link with token received");
                        // Cookies are removed and flushed before loading, so together with the
                        // deleted web storage the page starts without data from an earlier
                        // session.
                        CookieManager cookieManager = CookieManager.getInstance();
                        cookieManager.removeAllCookies(null);
                        cookieManager.flush();
                        progressDialog.dismiss();
                        // otv_token may be "" when no token was found, and the page is loaded
                        // anyway.
                        webView.loadUrl(OTV_URL + otv_token);
                    });

            // Held in the inherited disposables container with the activity's other subscriptions.
            disposables.add(network_action);
        } else {
            progressDialog.dismiss();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(Strings.get("error_no_internet_connection"));
            builder.setPositiveButton("ok", null);
            builder.show();
        }

        attachLayoutListeners();
        addContentView(root.view, new YogaLayout.LayoutParams(
                YogaLayout.LayoutParams.MATCH_PARENT, YogaLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onFirstLayoutPass(int w, int h) {
        super.onFirstLayoutPass(w, h);
        // Computes the Yoga layout of the root for the given size and applies it to the views.
        root.calculateLayout(w, h);
        root.apply();
    }

    @Override
    protected void onLayoutChange(int w, int h) {
        super.onLayoutChange(w, h);
        // Recomputed on each size change so the WebView follows the window size.
        root.calculateLayout(w, h);
        root.apply();
    }

}
