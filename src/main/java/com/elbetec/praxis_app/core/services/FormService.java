/*
 * Deprecated backend access for forms: it fetches a form template by id, fetches a patient's saved
 * values for a template, and posts filled-in values. Each method turns the id into a string and
 * moves to the io scheduler. It then issues a JSON request through NetworkingService and passes
 * the resulting ActionResult on, checking its "json" entry for a true "success" flag. The two
 * value methods first join the id with the latest account from AccountSource. They then send the
 * patient token and id taken from the AccountInfo credentials as request parameters.
 */
package com.elbetec.praxis_app.core.services;

import common.ServiceLocator;
import common.ActionResult;

import json.JsonObject;

import android.util.Log;

import com.elbetec.praxis_app.account.AccountInfo;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.UserCredentials;

import java.util.HashMap;
import java.util.Map;

import xml.FormTemplate;
import io.reactivex.rxjava3.schedulers.Schedulers;

import io.reactivex.rxjava3.core.Observable;

/**
 * Loads form templates and form values from the backend and uploads filled form values.
 */
@Deprecated
public class FormService {

    /**
     * With a successful reply and parseable content, status becomes SUCCESS and "form" holds the
     * FormTemplate, while an unparseable template sets ERROR. A null json or a false success
     * leaves the result as the networking layer returned it.
     */
    public Observable getFormById(int formId) {

        // observeOn moves the request and the template parsing to an io thread, even when the
        // caller subscribes from the main thread.
        return Observable.just("" + formId).observeOn(Schedulers.io()).flatMap((given)->{

            String givenFormId = (String)given;
            ActionResult request = new ActionResult("");
            return ServiceLocator.getInstance().getService(NetworkingService.class).performBackendJSONRequest(
                    "GET", "form_templates/"+givenFormId+".json",null,request);

        }).flatMap((given)->{
            ActionResult given_result = (ActionResult) given;
            JsonObject json = (JsonObject) given_result.get("json");
            if(json!=null&&json.get("success").asBooleanOr(false))
            {
                FormTemplate template = FormTemplate.parse(json.get("form_template").get("content").asStringOr(""));
                if(template!=null)
                {
                    given_result.status = ActionResult.ResultStatus.SUCCESS;
                    given_result.put("form", template);
                }
                else
                {
                    given_result.status = ActionResult.ResultStatus.ERROR;
                }
            }

            return Observable.just(given_result);
        });

    }

    /**
     * Requests form_contents/by_template with the patient's token and id and the template id. The
     * reply is only logged on success and is passed on unchanged either way.
     */
    public Observable getFormValues(int formId) {

        return Observable.just("" + formId).observeOn(Schedulers.io())
                .doOnNext((givenIdStr)->{
                    Log.d("nw:", "got form id: " + givenIdStr);
                }).withLatestFrom(ServiceLocator.getInstance().getService(AccountSource.class).getLastReadyAccount(), (givenIdStr, givenUserObj)->{
                    Log.d("nw:", "combined with user");
                    ActionResult internalResult = new ActionResult("");
                    internalResult.put("formId", givenIdStr);
                    internalResult.put("acc", givenUserObj);
                    return internalResult;
                }).flatMap((given)->{

                    ActionResult internalResult = (ActionResult) given;

                    String givenFormId = (String)internalResult.get("formId");

                    // Credentials are read from AccountInfo, not from the account object joined
                    // above.
                    UserCredentials credentials=AccountInfo.getInstance().getCredentials();
                    String u_token=credentials.getToken();
                    String u_id=credentials.getUserId();

                    Map<String, Object> paramsMap = new HashMap<String, Object>();
                    paramsMap.put("patient_token", u_token);
                    paramsMap.put("patient_id", u_id);
                    paramsMap.put("form_template_id", givenFormId);

                    internalResult.put("request",paramsMap);

                    Log.d("nw:", "trying to request");

                    return ServiceLocator.getInstance().getService(NetworkingService.class).performBackendJSONRequest(
                            "GET", "form_contents/by_template.json",null,internalResult);

                }).flatMap((given)->{
                    ActionResult given_result = (ActionResult) given;
                    JsonObject json = (JsonObject) given_result.get("json");
                    if(json!=null&&json.get("success").asBooleanOr(false))
                    {
                        Log.d("nw:", "got json: " + json);
                    }
                    return Observable.just(given_result);
                });
    }

    /**
     * Posts filled values to form_contents.json. The caller must put a mutable Map under "request"
     * in object, and this method adds patient_token and patient_id to it. The caller's object is
     * mutated, and it is what gets emitted, not the networking result.
     */
    public Observable uploadFormValues(int formId, ActionResult object) {

        return Observable.just("" + formId).observeOn(Schedulers.io())
                .doOnNext((givenIdStr)->{
                    Log.d("nw:", "got form id: " + givenIdStr);
                }).withLatestFrom(ServiceLocator.getInstance().getService(AccountSource.class).getLastReadyAccount(), (givenIdStr, givenUserObj)->{
                    Log.d("nw:", "combined with user");
                    object.put("formId", givenIdStr);
                    object.put("acc", givenUserObj);
                    return object;
                }).flatMap((given)->{
                    ActionResult internalResult = (ActionResult) given;

                    UserCredentials credentials=AccountInfo.getInstance().getCredentials();
                    String u_token=credentials.getToken();
                    String u_id=credentials.getUserId();

                    // the request parameters are expected to be set by the caller
                    Map<String, Object> paramsMap = (Map<String, Object>) internalResult.get("request");

                    paramsMap.put("patient_token", u_token);
                    paramsMap.put("patient_id", u_id);

                    internalResult.put("request",paramsMap);

                    Log.d("nw:", "trying to request");

                    return ServiceLocator.getInstance().getService(NetworkingService.class).performBackendJSONRequest(
                            "POST", "form_contents.json",null,internalResult);

                }).flatMap((given)->{
                    // Checks the caller's object rather than the emitted response, and emits that
                    // object.
                    JsonObject json = (JsonObject) object.get("json");
                    if(json!=null&&json.get("success").asBooleanOr(false))
                    {
                        Log.d("nw:", "got json: " + json);
                    }
                    return Observable.just(object);
                });
    }


}
