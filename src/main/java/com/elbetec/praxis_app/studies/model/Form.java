package com.elbetec.praxis_app.studies.model;

import java.util.LinkedHashMap;
import java.util.Map;

import json.JsonObject;

/**
 * One form of a study: its template (form XML), the stored values and its state. An encrypted form
 * keeps its values as {"encrypted": "<Base64 of iv and ciphertext>"} under the key bundle keyBundleId.
 */
public class Form {
    public long id;
    public long template_id;
    public String title = "";
    public String xml_template = "";
    public boolean sent, completed, encrypted;
    public JsonObject content = new JsonObject();
    public long keyBundleId;

    static Form fromJson(JsonObject json) {
        Form form = new Form();
        form.id = json.get("id").asLongOr(0);
        form.template_id = json.get("template_id").asLongOr(0);
        form.title = json.get("title").asString("");
        form.xml_template = json.get("xml_template").asString("");
        form.sent = json.get("sent").asBoolean(false);
        form.completed = json.get("completed").asBoolean(false);
        form.encrypted = json.get("encrypted").asBoolean(false);
        form.keyBundleId = json.get("key_bundle_id").asLongOr(0);
        if (json.get("content").type == JsonObject.JsonType.OBJECT) form.content = json.get("content");
        return form;
    }

    Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", id);
        map.put("template_id", template_id);
        map.put("title", title);
        map.put("xml_template", xml_template);
        map.put("sent", sent);
        map.put("completed", completed);
        map.put("encrypted", encrypted);
        map.put("key_bundle_id", keyBundleId);
        map.put("content", content.entries());
        return map;
    }
}
