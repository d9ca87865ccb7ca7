package com.elbetec.praxis_app.messages.model;

/**
 * A file attached to a message. The url is relative to api_base_url.
 */
public class Attachment {
    private String name;
    private String url;

    public Attachment(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
