/*
 * Builds and sends HTTP requests with OkHttp through chained setters, each storing state on the
 * instance and returning it; a perform method then calls makeCall to assemble the URL, body, auth
 * header and client. Clients are shared by all instances in a static map keyed only by whether
 * pinning was requested, so the first configuration built for each key is the one reused. GET and
 * DELETE carry parameters in the query string, while other methods send them as a multipart body
 * unless a raw JSON body replaces it. Results return through NetworkManager.Callback, an
 * Observable, or a blocking Response or String.
 */
package com.elbetec.praxis_app.core.services;

import android.content.Context;
import android.net.TrafficStats;
import android.util.Log;

import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.utils.CertificatePinningHelper;
import com.elbetec.praxis_app.utils.HttpQueryBuilder;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.CipherSuite;
import okhttp3.ConnectionSpec;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.TlsVersion;

import org.apache.http.conn.ssl.StrictHostnameVerifier;

import io.reactivex.rxjava3.core.Observable;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;

@Deprecated
public class RequestBuilder {
    /**
     * Holds at most two clients, under "cert" and "nocert"; a client keeps whatever settings were
     * chosen when it was first built, including the branch picked from that first request's URL.
     */
    private static Map<String, OkHttpClient> clientPool = new HashMap<>();
    private static final String TAG = "services.RequestBuilder";
    private NetworkManager.Callback callback;
    /**
     * Compared case-insensitively in makeCall and uppercased before sending, so "post" and "POST"
     * behave alike.
     */
    private String method = "get";
    private String url;
    /**
     * When non-empty, handed to querybuilder.setParams in makeCall; a null map skips parameter
     * handling entirely.
     */
    private HashMap<String, Object> parameters = new HashMap<>();
    private HttpQueryBuilder querybuilder;
    private String username;
    private String password;
    @Deprecated
    private int cacheSeconds = 0;
    private String rawBody;
    @Deprecated
    private Boolean loadFromCacheOnFailure = false;
    private Boolean usePraxisUrl = false;
    private Boolean useOurCertificate = false;

    /**
     * Replaces the whole map instead of merging into it.
     */
    public RequestBuilder parameters(HashMap<String, Object> parameters){
        this.parameters = parameters;
        return this;
    }

    /**
     * Can be combined with the map overload: makeCall passes the map's entries to this same
     * builder.
     */
    public RequestBuilder parameters(HttpQueryBuilder builder){
        this.querybuilder = builder;
        return this;
    }

    /**
     * Resolves a string resource by name at runtime; an unknown name gives identifier 0, getString
     * throws, and the method logs and returns null instead.
     */
    private String getResourceString(String key){
        Context c = MyApplication.getAppContext();
        try {
            return c.getResources().getString(c.getResources().getIdentifier(key, "string", c.getPackageName()));
        }catch (Exception ex){
            Log.e(TAG, "error by accessing string resources: "+ex.getMessage());
            return null;
        }
    }

    private Call makeCall(){
        Context c = MyApplication.getAppContext();

        String baseUrl = url;
        // praxisUrl treats url as a path appended to the url_base resource, while url() uses it as
        // a complete address.
        if(usePraxisUrl){
            baseUrl = c.getResources().getString(R.string.url_base)+this.url;
        }
        String poolKey = useOurCertificate ? "cert" : "nocert";
        OkHttpClient client;
        // Only the first request for a pool key builds a client; later requests with that key
        // reuse it unchanged.
        if (!clientPool.containsKey(poolKey)){
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            // Limits connections to TLS 1.2 and the four listed suites, so a server offering only
            // other versions or suites fails the handshake.
            ConnectionSpec cs = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                    .tlsVersions(TlsVersion.TLS_1_2)
                    .cipherSuites(
                            CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256, CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,
                            CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384, CipherSuite.TLS_DHE_RSA_WITH_AES_128_GCM_SHA256)
                    .build();

            Log.d(TAG, "using conn specs");
            builder.connectionSpecs(Collections.singletonList(cs));

            if (useOurCertificate) {
                try {
                    CertificatePinningHelper helper = new CertificatePinningHelper();
                    // Both branches pin the same asset; the local-network branch differs only by
                    // logging each hostname before strict verification.
                    if (baseUrl.contains("192.168.0")) {
                        helper.pin(c.getAssets().open("ca_cert.pem"));
                        builder.hostnameVerifier((hostname, session) -> {
                            Log.d(TAG, "hostname verifier called: " + hostname);
                            return new StrictHostnameVerifier().verify(hostname, session);
                        });
                        Log.d(TAG, "using custom certificate on the local network");
                    } else {
                        helper.pin(c.getAssets().open("ca_cert.pem"));
                        builder.hostnameVerifier(new StrictHostnameVerifier());
                        Log.d(TAG, "using custom certificate");
                    }
                    // Installs the helper's SSL socket factory and trust manager on the client
                    // being built.
                    builder.sslSocketFactory(helper.getSslContext().getSocketFactory(), helper.getTrustManager());
                } catch (GeneralSecurityException e) {
                    // On a key or asset error the trace is only printed; the client is still built
                    // and pooled under "cert" with OkHttp's default trust settings.
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // timeouts
            builder.connectTimeout(10, TimeUnit.SECONDS);
            builder.writeTimeout(5, TimeUnit.SECONDS);
            builder.readTimeout(30, TimeUnit.SECONDS);
            // The connect, write and read timeouts are fixed into the pooled client, so they apply
            // to every later request that reuses it.
            client = builder.build();
            clientPool.put(poolKey, client);
        } else {
            client = clientPool.get(poolKey);
        }

        RequestBody requestBody = null;
        // Any method other than GET or DELETE gets a body: parameters become a multipart body, and
        // a raw body, assigned last, replaces it as JSON.
        if (!method.equalsIgnoreCase("get") && !method.equalsIgnoreCase("delete")){
            if (this.parameters != null && this.parameters.size() > 0){
                if (this.querybuilder == null){
                    this.querybuilder = new HttpQueryBuilder();
                }
                this.querybuilder.setParams(this.parameters);
            }
            if (this.querybuilder != null) {
                requestBody = this.querybuilder.buildMultipartBody();
            }
            if (this.rawBody != null){
                requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), this.rawBody);
            }
        } else {
            // DELETE may carry a JSON raw body while its parameters still go into the query
            // string; GET never gets a body.
            if (this.rawBody != null && method.equalsIgnoreCase("delete")) requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), this.rawBody);
            if (this.parameters != null && this.parameters.size() > 0){
                if (this.querybuilder == null){
                    this.querybuilder = new HttpQueryBuilder();
                }
                this.querybuilder.setParams(this.parameters);
            }
            if (this.querybuilder != null) {
                // HttpUrl.get throws IllegalArgumentException on a malformed URL, and encodedQuery
                // replaces any query string already present in baseUrl.
                HttpUrl.Builder builder = HttpUrl.get(baseUrl).newBuilder();
                builder.encodedQuery(this.querybuilder.build());
                baseUrl = builder.build().toString();
            }
        }

        Request.Builder requestBuilder = new Request.Builder();

        // Basic auth is added only when auth() resolved both resources.
        if (username != null && password != null){
            requestBuilder.header("Authorization", Credentials.basic(username, password));
        }

        requestBuilder.url(baseUrl);
        // For a method such as POST with no parameters, query builder or raw body, requestBody
        // stays null and OkHttp rejects the method with IllegalArgumentException.
        requestBuilder.method(method.toUpperCase(), requestBody);

        return client.newCall(requestBuilder.build());
    }

    /**
     * Resource names come from the lowercased key: auth("Api") reads auth_api_login and
     * auth_api_password, and either may end up null.
     */
    public RequestBuilder auth(String key){
        username = getResourceString("auth_"+key.toLowerCase()+"_login");
        password = getResourceString("auth_"+key.toLowerCase()+"_password");
        return this;
    }

    /**
     * Kept only so existing callers compile; it has no effect.
     */
    @Deprecated
    public RequestBuilder doNotLoadFromCacheOnFailure(){
        return this;
    }

    @Deprecated
    public RequestBuilder loadFromCacheOnFailure(){
        return this;
    }

    public RequestBuilder method(String method){
        this.method = method;
        return this;
    }

    /**
     * Tags the calling thread's traffic stats with a number from getRandomNumberInRange, then
     * enqueues; useCallback must be called first, since both callbacks dereference the field.
     */
    public void perform(){
        try {
            TrafficStats.setThreadStatsTag(NetworkManager.getRandomNumberInRange(1000, 9999));
        }catch (Exception ignored){
            ignored.printStackTrace();
        }
        this.makeCall().enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Runs on OkHttp's background thread, not the caller's.
                callback.onFailure(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Non-2xx responses also arrive here rather than in onFailure; string() reads the
                // whole body into memory.
                String responseResult = response.body().string();
                response.body().close();

                callback.onResponse(responseResult);
            }
        });
    }

    public Observable<Response> performAsObservable(){
        // defer postpones makeCall and execute until subscription, so each subscriber sends its
        // own request on the subscribing thread and must close the emitted Response.
        return Observable.defer(() -> {
            try {
                TrafficStats.setThreadStatsTag(NetworkManager.getRandomNumberInRange(1000, 9999));

                Response response = makeCall().execute();
                return Observable.just(response);

            }catch (Exception ex){
                // Any failure, including one from makeCall, is delivered as an error event rather
                // than thrown.
                return Observable.error(ex);
            }
        });
    }

    /**
     * Blocks the calling thread; an HTTP error status still returns a Response, while an
     * IOException yields null. The caller owns and must close the Response.
     */
    public Response performSync(){
        try {
            TrafficStats.setThreadStatsTag(NetworkManager.getRandomNumberInRange(1000, 9999));

            Response response = makeCall().execute();
            return response;
        } catch (IOException e) {
            Log.e("nw:", "got error: "+e.getMessage());
            return null;
        }
    }

    /**
     * Returns null when the request failed or the body could not be read; string() consumes the
     * body.
     */
    public String performSyncAsString(){
        Response response = performSync();
        if (response != null) {
            try {
                String responseResult = response.body().string();
                return responseResult;
            }catch (Exception e){
                e.printStackTrace();
                response.close();
            }
        }
        return null;
    }

    /**
     * Switches to base-URL mode; the last of praxisUrl or url called decides.
     */
    public RequestBuilder praxisUrl(String url){
        this.usePraxisUrl = true;
        this.url = url;
        return this;
    }

    public RequestBuilder rawBody(String body){
        this.rawBody = body;
        return this;
    }

    public RequestBuilder url(String url) {
        this.usePraxisUrl = false;
        this.url = url;
        return this;
    }

    @Deprecated
    public RequestBuilder useCacheForSeconds(int seconds) {
        return this;
    }

    public RequestBuilder useCallback(NetworkManager.Callback callback){
        this.callback = callback;
        return this;
    }

    /**
     * There is no setter to turn this flag back off on the same instance.
     */
    public RequestBuilder useOurCertificate(){
        this.useOurCertificate = true;
        return this;
    }
}
