/*
 * Keeps the studies, each with its forms and their entered values, in the local file studies.json
 * and exchanges them with the server. loadStudiesFromFile and saveStudies read and write the whole
 * file at once and synchronize on the service, so readers and writers take turns. reload fetches
 * the studies from the server and merges them with the stored ones before saving, keeping the
 * local values of forms not yet sent. uploadFormData posts one form's values and does not touch
 * the file.
 */
package com.elbetec.praxis_app.studies;

import android.util.Log;

import com.elbetec.praxis_app.core.services.NetworkingService;
import com.elbetec.praxis_app.studies.model.Form;
import com.elbetec.praxis_app.studies.model.Study;
import com.elbetec.praxis_app.utils.LocalStorage;

import common.ActionResult;
import common.ServiceLocator;
import json.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * Keeps the studies the user takes part in, with their forms and entered values, in a local file, and
 * sends form values to the server.
 */
public class StudiesService {
    private static final String TAG = "StudiesService";
    private static final String FILE = "studies.json";

    /**
     * The stored studies; an empty list when there are none.
     */
    public synchronized List<Study> loadStudiesFromFile() {
        // An IOException is only logged, so an unreadable file looks to callers the same as no
        // file: an empty list.
        List<Study> studies = new ArrayList<>();
        try {
            if (LocalStorage.fileExists(FILE)) {
                for (JsonObject s : JsonObject.parse(LocalStorage.readString(FILE)).get("studies").asList())
                    studies.add(Study.fromJson(s));
            }
        } catch (IOException e) {
            Log.e(TAG, "cannot read studies: " + e.getMessage());
        }
        return studies;
    }

    /**
     * The whole file is replaced with the given list; a write failure is logged and not reported
     * back.
     */
    public synchronized void saveStudies(List<Study> studies) {
        List<Object> list = new ArrayList<>();
        for (Study study : studies) list.add(study.toMap());
        Map<String, Object> root = new HashMap<>();
        root.put("studies", list);
        try {
            LocalStorage.saveString(FILE, new JsonObject(root).toString());
        } catch (IOException e) {
            Log.e(TAG, "cannot save studies: " + e.getMessage());
        }
    }

    /**
     * Removes the stored studies, so the next load returns an empty list.
     */
    public void clean() {
        LocalStorage.delete(FILE);
    }

    /**
     * Loads the studies from GET patient_api/v1/studies into the file. The values entered on this
     * device stay for every form the server doesn't report as sent.
     */
    public Observable<ActionResult> reload() {
        // The work moves to an io thread before the request. The networking result carries the
        // HTTP status under "code" and the parsed body under "json".
        return Observable.just(new ActionResult("studies")).observeOn(Schedulers.io())
                .flatMap(r -> ServiceLocator.getInstance().get(NetworkingService.class)
                        .performBackendJSONRequestWith401ErrorHandling("GET", "patient_api/v1/studies", "new_access_token", r))
                .map(r -> {
                    int code = r.get("code");
                    JsonObject json = r.get("json");
                    // A status outside 200 to 299, such as 404, or a body whose studies entry is
                    // not an array marks the result as ERROR and leaves the file unchanged.
                    if (code < 200 || code > 299 || json.get("studies").type != JsonObject.JsonType.ARRAY) {
                        r.status = ActionResult.ResultStatus.ERROR;
                        return r;
                    }
                    // Loading, merging and saving run under the service lock, so no saveStudies
                    // from elsewhere can land between reading the old list and writing the new
                    // one.
                    synchronized (this) {
                        List<Study> old = loadStudiesFromFile();
                        List<Study> studies = new ArrayList<>();
                        for (JsonObject s : json.get("studies").asList()) {
                            Study study = Study.fromJson(s);
                            for (Study o : old) {
                                // A stored study counts as the same one only when both id and
                                // kidId match, so one study held for two kids keeps each kid's
                                // values apart.
                                if (o.id == study.id && o.kidId == study.kidId) keepLocalValues(study, o);
                            }
                            studies.add(study);
                        }
                        saveStudies(studies);
                    }
                    r.status = ActionResult.ResultStatus.SUCCESS;
                    return r;
                });
    }

    /**
     * For each server form not marked sent, the stored form with the same template_id supplies
     * content, encryption state, key bundle and completion, and its id replaces a server id of 0
     * or less. Example: a server form with template 7, id 0 and sent false, next to a stored form
     * with template 7 and id 42, ends up with id 42 and the stored values. A sent form keeps the
     * server's values. If several stored forms share a template id, the last one wins.
     */
    private static void keepLocalValues(Study study, Study old) {
        for (Form form : study.formulars) {
            for (Form o : old.formulars) {
                if (o.template_id == form.template_id && !form.sent) {
                    form.content = o.content;
                    form.encrypted = o.encrypted;
                    form.keyBundleId = o.keyBundleId;
                    form.completed = o.completed;
                    if (form.id <= 0) form.id = o.id;
                }
            }
        }
    }

    /**
     * Sends a form's values: POST patient_api/v1/form_contents (JSON body, see the note). The result
     * carries the HTTP status as Integer "code" (0 without an answer).
     */
    public Observable<ActionResult> uploadFormData(JsonObject content, long formId, long templateId, long kidId, boolean send, boolean complete, boolean encrypted, ActionResult res) {
        // Builds the body {"form_content": {...}} from the ids, the three flags and the content
        // entries. It is put into res under "request" before res is handed to the POST, which runs
        // on an io thread.
        Map<String, Object> formContent = new HashMap<>();
        formContent.put("id", formId);
        formContent.put("form_template_id", templateId);
        formContent.put("kid_id", kidId);
        formContent.put("sent", send);
        formContent.put("completed", complete);
        formContent.put("encrypted", encrypted);
        formContent.put("content", content.entries());
        Map<String, Object> body = new HashMap<>();
        body.put("form_content", formContent);
        res.put("request", new JsonObject(body));
        return Observable.just(res).observeOn(Schedulers.io())
                .flatMap(r -> ServiceLocator.getInstance().get(NetworkingService.class)
                        .performBackendJSONRequestWith401ErrorHandling("POST", "patient_api/v1/form_contents", "new_access_token", r));
    }
}
