package com.elbetec.praxis_app.studies.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import json.JsonObject;

/**
 * A study the user (or one kid, kidId) takes part in, with its forms and status codes.
 */
public class Study {
    public int id;
    public long kidId;
    public List<Integer> status = new ArrayList<>();
    public List<Form> formulars = new ArrayList<>();

    public boolean hasStatus(int s) {
        return status.contains(s);
    }

    /**
     * A study from its JSON object: {"id", "kid_id", "status": [..], "formulars": [..]}.
     */
    public static Study fromJson(JsonObject json) {
        Study study = new Study();
        study.id = json.get("id").asInt();
        study.kidId = json.get("kid_id").asLongOr(0);
        for (JsonObject s : json.get("status").asList()) study.status.add(s.asInt());
        for (JsonObject f : json.get("formulars").asList()) study.formulars.add(Form.fromJson(f));
        return study;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", id);
        map.put("kid_id", kidId);
        map.put("status", status);
        List<Object> forms = new ArrayList<>();
        for (Form form : formulars) forms.add(form.toMap());
        map.put("formulars", forms);
        return map;
    }
}
