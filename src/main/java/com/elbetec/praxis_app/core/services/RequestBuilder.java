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

import p4.d_2;

import r5.b_2;
import r5.c_2;
import r5.j_2;
import r5.o_2;

@Deprecated
public class RequestBuilder {
    private static Map<String, o_2> clientPool = new HashMap<>();
    private static final String TAG = "services.RequestBuilder";
    private NetworkManager.Callback callback;
    private String method = "get";
    private String url;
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

    public RequestBuilder parameters(HashMap<String, Object> parameters){
        this.parameters = parameters;
        return this;
    }

    public RequestBuilder parameters(HttpQueryBuilder builder){
        this.querybuilder = builder;
        return this;
    }

    private String getResourceString(String key){
        Context c = MyApplication.getAppContext();
        try {
            return c.getResources().getString(c.getResources().getIdentifier(key, "string", c.getPackageName()));
        }catch (Exception ex){
            Log.e(TAG, "error by accessing string resources: "+ex.getMessage());
            return null;
        }
    }

    private b_2 makeCall(){
        Context c = MyApplication.getAppContext();

        String baseUrl = url;
        if(usePraxisUrl){
            baseUrl = c.getResources().getString(R.string.url_base)+this.url;
        }
        String poolKey = useOurCertificate ? "cert" : "nocert";
        o_2 client;
        if (!clientPool.containsKey(poolKey)){
            o_2.a_2 builder = new o_2.a_2();
            ConnectionSpec cs = new ConnectionSpec.Builder(ConnectionSpec.i)
                    .tlsVersions(TlsVersion.TLS_1_2)
                    .cipherSuites(
                            CipherSuite.a1, CipherSuite.e1,
                            CipherSuite.b1, CipherSuite.l0)
                    .build();

            Log.d(TAG, "using conn specs");
            builder.d(Collections.singletonList(cs));

            if (useOurCertificate) {
                try {
                    CertificatePinningHelper helper = new CertificatePinningHelper();
                    if (baseUrl.contains("192.168.0")) {
                        helper.allowUntrusted();
                        builder.I((hostname, session) -> {
                            Log.d(TAG, "hostname verifier called: " + hostname);
                            return true;
                        });
                        Log.d(TAG, "using custom certificate allowing all");
                    } else {
                        helper.pin(c.getAssets().open("ca_cert.pem"));
                        builder.I(new StrictHostnameVerifier());
                        Log.d(TAG, "using custom certificate");
                    }
                    builder.L(helper.getSslContext().getSocketFactory(), helper.getTrustManager());
                } catch (GeneralSecurityException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // timeouts
            builder.c(10, TimeUnit.SECONDS);
            builder.M(5, TimeUnit.SECONDS);
            builder.J(30, TimeUnit.SECONDS);
            client = builder.b();
            clientPool.put(poolKey, client);
        } else {
            client = clientPool.get(poolKey);
        }

        RequestBody requestBody = null;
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
                requestBody = RequestBody.create(MediaType.f("application/json; charset=utf-8"), this.rawBody);
            }
        } else {
            if (this.parameters != null && this.parameters.size() > 0){
                if (this.querybuilder == null){
                    this.querybuilder = new HttpQueryBuilder();
                }
                this.querybuilder.setParams(this.parameters);
            }
            if (this.querybuilder != null) {
                HttpUrl.Builder builder = HttpUrl.l(baseUrl).newBuilder();
                builder.d(this.querybuilder.build());
                baseUrl = builder.build().toString();
            }
        }

        Request.Builder requestBuilder = new Request.Builder();

        if (username != null && password != null){
            requestBuilder.d("Authorization", j_2.a(username, password));
        }

        requestBuilder.h(baseUrl);
        requestBuilder.method(method.toUpperCase(), requestBody);

        return client.b(requestBuilder.build());
    }

    public RequestBuilder auth(String key){
        username = getResourceString("auth_"+key.toLowerCase()+"_login");
        password = getResourceString("auth_"+key.toLowerCase()+"_password");
        return this;
    }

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

    public void perform(){
        try {
            TrafficStats.setThreadStatsTag(NetworkManager.getRandomNumberInRange(1000, 9999));
        }catch (Exception ignored){
            ignored.printStackTrace();
        }
        this.makeCall().j(new c_2() {
            @Override
            public void onFailure(b_2 call, IOException e) {
                callback.onFailure(e);
            }

            @Override
            public void onResponse(b_2 call, Response response) throws IOException {
                for (int i = 0, size = response.z().size(); i < size; i++) {
                }
                String responseResult = response.a().n();
                response.a().close();

                callback.onResponse(responseResult);
            }
        });
    }

    public d_2 performAsObservable(){
        return d_2.j(() -> {
            try {
                TrafficStats.setThreadStatsTag(NetworkManager.getRandomNumberInRange(1000, 9999));

                Response response = makeCall().a();
                return d_2.F(response);

            }catch (Exception ex){
                return d_2.s(ex);
            }
        });
    }

    public Response performSync(){
        try {
            TrafficStats.setThreadStatsTag(NetworkManager.getRandomNumberInRange(1000, 9999));

            Response response = makeCall().a();
            return response;
        } catch (IOException e) {
            Log.e("nw:", "got error: "+e.getMessage());
            return null;
        }
    }

    public String performSyncAsString(){
        Response response = performSync();
        if (response != null) {
            try {
                String responseResult = response.a().n();
                return responseResult;
            }catch (Exception e){
                e.printStackTrace();
                response.close();
            }
        }
        return null;
    }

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

    public RequestBuilder useOurCertificate(){
        this.useOurCertificate = true;
        return this;
    }
}
