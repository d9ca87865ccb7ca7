package com.elbetec.praxis_app.core.events;

/**
 * One event on the app bus (AppMessageService). type names the area ("account", "push", "chat",
 * ...), message the event itself ("logged_in", "401_error", ...). Listeners compare type and
 * message with equals, so neither is ever null.
 */
public class AppMessageEvent {

    public String type = "";
    public String message;
    public String description = "";
    public String code = "";

    public AppMessageEvent(String message) {
        this.message = message != null ? message : "";
    }

    public AppMessageEvent type(String type) {
        this.type = type != null ? type : "";
        return this;
    }

    public AppMessageEvent desc(String description) {
        this.description = description;
        return this;
    }

    public AppMessageEvent code(String code) {
        this.code = code;
        return this;
    }
}
