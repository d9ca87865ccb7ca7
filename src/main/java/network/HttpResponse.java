package network;

import okhttp3.Headers;

/**
 * The answer to one request: code, reason phrase, headers and body text, or the transport error
 * with code 0.
 */
public class HttpResponse {

    public Throwable error;
    public int code;
    public String message;
    Headers headers;
    String body;

    /**
     * The header's value, or null.
     */
    public String header(String name) {
        return headers == null ? null : headers.get(name);
    }

    /**
     * The body text.
     */
    @Override
    public String toString() {
        return body == null ? "" : body;
    }
}
