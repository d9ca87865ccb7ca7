/*
 * Builds one OkHttp request from a method, URL, headers and body object, and runs it on the
 * calling thread with a shared client. It copies the code, message, headers and body text into an
 * HttpResponse. withQuery and requestBody pick the encoding from the body's runtime type.
 */
package network;

import android.util.Log;

import json.JsonObject;

import java.io.IOException;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import startup.StartupHelper;

/**
 * Makes synchronous HTTP calls. GET and DELETE put the parameters into the query; other methods
 * send a map or ParamsBuilder form-encoded, a JsonObject as JSON, a RequestBody as it is and
 * anything else as its text, form-encoded.
 */
public class BaseService {

    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final MediaType FORM = MediaType.get("application/x-www-form-urlencoded");

    public HttpResponse doSyncronousRequest(String method, String url, Map<String, String> headers, Object body, Object extra) {
        HttpResponse result = new HttpResponse();
        try {
            if (body instanceof ParamsBuilder) {
                // Turned into whatever its build returns before the type checks below, so those
                // checks see the built value rather than the builder.
                body = ((ParamsBuilder) body).build();
            }
            Request.Builder request = new Request.Builder();
            // Matched exactly, so only upper-case GET and DELETE take the query path.
            if (method.equals("GET") || method.equals("DELETE")) {
                request.url(withQuery(url, body)).method(method, null);
            } else {
                request.url(url).method(method, requestBody(body));
            }
            if (headers != null) {
                for (Map.Entry<String, String> h : headers.entrySet()) {
                    request.header(h.getKey(), h.getValue());
                }
            }
            if (StartupHelper.isDebug()) {
                Log.d("BaseService", method + " " + url);
            }
            // try-with-resources closes the response after its body has been read fully into a
            // string.
            try (Response response = CLIENT.newCall(request.build()).execute()) {
                result.code = response.code();
                result.message = response.message();
                result.headers = response.headers();
                result.body = response.body() == null ? "" : response.body().string();
            }
        } catch (IOException | IllegalArgumentException e) {
            // A failed connection or a malformed URL ends here with code 0 and the exception kept;
            // other exceptions reach the caller.
            result.error = e;
            result.code = 0;
        }
        return result;
    }

    private static String withQuery(String url, Object params) {
        if (params instanceof Map) {
            HttpUrl.Builder u = HttpUrl.get(url).newBuilder();
            for (Map.Entry<?, ?> p : ((Map<?, ?>) params).entrySet()) {
                // HttpUrl encodes each name and value, and a null value is sent as an empty one.
                u.addQueryParameter(String.valueOf(p.getKey()), p.getValue() == null ? "" : String.valueOf(p.getValue()));
            }
            return u.build().toString();
        }
        if (params == null || params.toString().isEmpty()) {
            return url;
        }
        // Text is appended as it is, without encoding: the url p?b=2 with a=1 gives p?b=2&a=1.
        return url + (url.contains("?") ? "&" : "?") + params;
    }

    private static RequestBody requestBody(Object body) {
        if (body instanceof RequestBody) {
            return (RequestBody) body;
        }
        if (body instanceof JsonObject) {
            return RequestBody.create(body.toString(), JSON);
        }
        if (body instanceof Map) {
            FormBody.Builder form = new FormBody.Builder();
            for (Map.Entry<?, ?> p : ((Map<?, ?>) body).entrySet()) {
                form.add(String.valueOf(p.getKey()), p.getValue() == null ? "" : String.valueOf(p.getValue()));
            }
            return form.build();
        }
        // A null body becomes an empty form-typed body, so methods such as POST still get a body.
        return RequestBody.create(body == null ? "" : body.toString(), FORM);
    }
}
