package com.elbetec.praxis_app.utils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * Request parameters in insertion order, sent as an url-encoded query or form (build(),
 * toString()) or as multipart form data with file parts (buildMultipartBody()).
 */
public class HttpQueryBuilder {

    /**
     * A file part: the file at absPath, sent under fileName.
     */
    public static class Attachment {
        public String absPath;
        public String fileName;

        public Attachment(String absPath, String fileName) {
            this.absPath = absPath;
            this.fileName = fileName;
        }
    }

    private final Map<String, Object> params = new LinkedHashMap<>();

    /**
     * A null value is sent as "".
     */
    public HttpQueryBuilder param(String key, String value) {
        params.put(key, value != null ? value : "");
        return this;
    }

    public HttpQueryBuilder param(String key, Attachment attachment) {
        params.put(key, attachment);
        return this;
    }

    public boolean hasParam(String key) {
        return params.containsKey(key);
    }

    public HttpQueryBuilder remove(String key) {
        params.remove(key);
        return this;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    /**
     * Adds every entry; Attachments stay files, other values become their text.
     */
    public HttpQueryBuilder setParams(HashMap<String, Object> values) {
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (e.getValue() instanceof Attachment) param(e.getKey(), (Attachment) e.getValue());
            else param(e.getKey(), e.getValue() != null ? String.valueOf(e.getValue()) : null);
        }
        return this;
    }

    /**
     * The already encoded query "k=v&k2=v2", without file parts.
     */
    public String build() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> e : params.entrySet()) {
            if (e.getValue() instanceof Attachment) continue;
            if (sb.length() > 0) sb.append('&');
            sb.append(encode(e.getKey())).append('=').append(encode((String) e.getValue()));
        }
        return sb.toString();
    }

    public RequestBody buildMultipartBody() {
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Map.Entry<String, Object> e : params.entrySet()) {
            if (e.getValue() instanceof Attachment) {
                Attachment a = (Attachment) e.getValue();
                String mime = URLConnection.guessContentTypeFromName(a.fileName);
                builder.addFormDataPart(e.getKey(), a.fileName, RequestBody.create(MediaType.parse(mime != null ? mime : "application/octet-stream"), new File(a.absPath)));
            } else {
                builder.addFormDataPart(e.getKey(), (String) e.getValue());
            }
        }
        return builder.build();
    }

    /**
     * The encoded query, so that a transport which sends unknown objects as their text sends
     * these parameters form-encoded.
     */
    @Override
    public String toString() {
        return build();
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
