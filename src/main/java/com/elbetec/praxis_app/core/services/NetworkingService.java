/*
 * Sends requests to the app backend and reports each outcome through an ActionResult, which serves
 * as both input and output. Callers put the body under "request" and an optional token under
 * "new_access_token". The methods fill in status, message and "code", plus "json", "xml",
 * "response" or "response_raw_data" depending on the path. The Observable variants take one
 * emission of the connectivity stream and then run the same synchronous logic, which refuses to
 * run on the Android main thread. The 401-handling variants resolve an access token, log every
 * call, retry once with a refreshed token on 401, and post account events on 410 and 503. The JSON
 * variants choose a JSON or XML parser by Content-Type, while the plain variants always parse the
 * body as XML.
 */
package com.elbetec.praxis_app.core.services;

import common.ActionResult;
import common.ServiceLocator;
import common.Strings;

import json.JsonObject;

import android.net.TrafficStats;
import android.os.Looper;
import android.util.Log;

import network.BaseService;
import network.ConnectivityService;
import network.HttpResponse;

import com.elbetec.praxis_app.account.model.AuthToken;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.utils.XMLHelper;

import xml.FormTemplate;

import dates.DateFormatter;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import io.reactivex.rxjava3.core.Observable;

import okhttp3.Credentials;

public class NetworkingService extends BaseService {

    /**
     * Single funnel for every backend call, using doSyncronousRequest from BaseService. The
     * "api_base_url" string resource is joined to urlPart with no separator, so urlPart must carry
     * any leading slash the base lacks. The TrafficStats tag stays set on the calling thread after
     * this returns, so later traffic on that thread is counted under the same tag.
     */
    private HttpResponse performInternalSyncBackendRequest(final String method, final String urlPart, final Map<String, String> headers, final Object request) {
        TrafficStats.setThreadStatsTag(100501);
        String baseUrl = Strings.get("api_base_url");
        String finalUrl = baseUrl + urlPart;
        HttpResponse response = doSyncronousRequest(method, finalUrl, headers, request, null);
        return response;
    }

    /**
     * Basic credentials come from string resources named after authType. For example, authType
     * "Basic" reads "auth_basic_login" and "auth_basic_password". A null authType sends no
     * Authorization header, and a token type is never recognised here.
     */
    public Observable<ActionResult> performBackendJSONRequest(final String method, final String urlPart, final String authType, final ActionResult result) {
        ConnectivityService conn = ServiceLocator.getInstance().get(ConnectivityService.class);
        // take(1) uses only the current or next connectivity state and then completes, so each
        // subscription makes at most one request.
        return conn.getApiObservable().take(1L).flatMap(value -> {
            ConnectivityService.NetworkState ns = (ConnectivityService.NetworkState) value;
            if(ns.isConnected()) {
                Log.d("nw:", "starting request. " + Thread.currentThread());
                // The flatMap body runs on whichever thread emits the network state. The caller
                // must arrange for that to be a background thread, or the request is skipped with
                // message "on_main_thread" and code 0.
                if(Looper.myLooper() == Looper.getMainLooper()) {
                    Log.d("nw:", "is on main thread! this is an error");
                    result.message = "on_main_thread";
                    result.status = ActionResult.ResultStatus.ERROR;
                    result.put("code",0);
                    return Observable.just(result);
                } else {
                    Object body = result.get("request");
                    Map<String, String> headers = new HashMap<>();
                    if (authType != null) {
                        String auth_login = "auth_" + authType.toLowerCase() + "_login";
                        String auth_password = "auth_" + authType.toLowerCase() + "_password";
                        headers.put("Authorization", Credentials.basic(Strings.get(auth_login), Strings.get(auth_password)));
                    }
                    HttpResponse response_result = performInternalSyncBackendRequest(method, urlPart, headers, body);
                    // A transport failure has no HTTP status, so code is 0 and an empty JsonObject
                    // is stored, letting callers read "json" without a null check.
                    if (response_result.error != null) {
                        result.message = response_result.error.getMessage();
                        result.status = ActionResult.ResultStatus.ERROR;
                        result.put("code",0);
                        result.put("json",new JsonObject());
                    } else {
                        result.put("code", response_result.code);
                        result.message = response_result.message;
                        result.put("response",response_result);
                        // The whole body is parsed as JSON whatever the HTTP status or
                        // Content-Type. Status is ERROR only when parsing yields a NULL JSON
                        // value, so a 500 with a JSON body still reports SUCCESS with code 500.
                        JsonObject json = JsonObject.parse(response_result.toString());
                        result.put("json",json);

                        if(json.type == JsonObject.JsonType.NULL) result.status = ActionResult.ResultStatus.ERROR;
                        else result.status = ActionResult.ResultStatus.SUCCESS;
                    }
                    return Observable.just(result);
                }
            } else {
                // With no connection nothing is sent; the result mirrors the transport-error
                // shape, with code 0 and an empty "json".
                result.message = Strings.get("error_no_internet_connection");
                result.status = ActionResult.ResultStatus.ERROR;
                result.put("code", 0);
                result.put("json",new JsonObject());
                return Observable.just(result);
            }
        });
    }

    /**
     * Observable form of the token-aware JSON call. The stored or saved access token is resolved
     * only when authType is "new_access_token"; other auth types go straight to the request.
     * Because the synchronous call does the work inside flatMap, the main-thread rule of
     * performSyncBackendJSONRequest still applies.
     */
    public Observable<ActionResult> performBackendJSONRequestWith401ErrorHandling(final String method, final String urlPart, final String authType, final ActionResult result) {
        ConnectivityService conn = ServiceLocator.getInstance().get(ConnectivityService.class);
        return conn.getApiObservable().take(1L).flatMap(value -> {
            ConnectivityService.NetworkState ns = (ConnectivityService.NetworkState) value;
            if (ns.isConnected()) {
                if(authType != null && authType.equals("new_access_token")) {
                    String access_token = (String)result.get("new_access_token");
                    // A token already on the result wins; otherwise the token held by
                    // AuthTokenService is used and then cached on the result for the request and
                    // any retry.
                    if(access_token == null || access_token.isEmpty()) {
                        AuthTokenService authService = ServiceLocator.getInstance().get(AuthTokenService.class);
                        AuthToken auth = authService.getAuthToken();
                        if(auth != null) access_token = auth.accessToken;
                        // With no token anywhere, no request is made: listeners get a "401_error"
                        // account event, and a log line
                        // "<timestamp>;<urlPart>;no_token_logout;<method name>" is sent.
                        if(access_token == null || access_token.isEmpty()) {
                            result.status = ActionResult.ResultStatus.ERROR;
                            result.message = "no_token_logout";
                            result.put("code", 0);
                            AppMessageEvent event = new AppMessageEvent("401_error");
                            event.type = "account";
                            AppMessageService bus = ServiceLocator.getInstance().get(AppMessageService.class);
                            bus.post(event);
                            String params_for_logger = DateFormatter.format(
                                    new Date(),
                                    "yyyyMMddHHmmss"
                            );
                            params_for_logger += ";"+urlPart+";no_token_logout;performSyncBackendRequestWith401ErrorHandling";
                            LogService logger = ServiceLocator.getInstance().get(LogService.class);
                            logger.send(new ActionResult(params_for_logger));
                            return Observable.just(result);
                        }
                        result.put("new_access_token",access_token);
                    }
                }

                //use original request
                ActionResult ret = performSyncBackendJSONRequest(method, urlPart, authType, result);
                // The cast is safe because performSyncBackendJSONRequest puts an integer "code" on
                // every path it takes.
                int code = (int)ret.get("code");
                String params_for_logger = DateFormatter.format(
                        new Date(),
                        "yyyyMMddHHmmss"
                );
                // Log line format is "<yyyyMMddHHmmss>;<urlPart>;<message>;<code>", sent once for
                // the first attempt only.
                params_for_logger += ";"+urlPart+";"+ret.message+";"+code;
                LogService logger = ServiceLocator.getInstance().get(LogService.class);
                logger.send(new ActionResult(params_for_logger));

                // Retries exactly once with a Bearer header built from the refreshed token. The
                // retry's result is returned as is, even if it is another 401. The refreshed token
                // also stays on the shared result for later calls that reuse it.
                if(code == 401) {
                    //Refresh token and try again
                    String new_token = ServiceLocator.getInstance().get(AuthTokenService.class).getRefreshedAccessToken();
                    result.put("new_access_token", new_token);
                    ret = performSyncBackendJSONRequest(method, urlPart, "new_access_token", result);

                } else if(code == 410) {
                    AppMessageEvent event = new AppMessageEvent("410_error");
                    event.type = "account";
                    AppMessageService bus = ServiceLocator.getInstance().get(AppMessageService.class);
                    bus.post(event);
                } else if(code == 503) {
                    AppMessageEvent event = new AppMessageEvent("503_error");
                    event.description = ret.message;
                    event.type = "account";
                    AppMessageService bus = ServiceLocator.getInstance().get(AppMessageService.class);
                    bus.post(event);
                }
                return Observable.just(ret);
            } else {
                result.message = Strings.get("error_no_internet_connection");
                result.status = ActionResult.ResultStatus.ERROR;
                result.put("code", 0);
                result.put("json",new JsonObject());
                return Observable.just(result);
            }
        });
    }

    /**
     * Defers the synchronous call until subscription, so it runs on the subscribing thread; that
     * thread must not be the main thread. There is no Observable connectivity gate here, since
     * performSyncBackendRequest checks the current network state itself.
     */
    public Observable<ActionResult> performBackendRequest(final String method, final String urlPart, final String authType, final ActionResult result) {
        return Observable.just(result).flatMap(r -> Observable.just(this.performSyncBackendRequest(method, urlPart, authType, (ActionResult) r)));
    }

    /**
     * Same deferral as performBackendRequest, wrapping the token-aware synchronous variant.
     */
    public Observable<ActionResult> performBackendRequestWith401ErrorHandling(final String method, final String urlPart, final String authType, final ActionResult result) {
        return Observable.just(result).flatMap(r -> Observable.just(this.performSyncBackendRequestWith401ErrorHandling(method, urlPart, authType, (ActionResult) r)));
    }

    /**
     * Calls an absolute url with caller-supplied headers and body. There is no base URL, auth
     * handling, main-thread check or body parsing; the raw HttpResponse is stored under "response"
     * on success.
     */
    public Observable<ActionResult> performRequest(final String method, final String url, final Map<String, String> headers, final Object body) {
        ConnectivityService conn = ServiceLocator.getInstance().get(ConnectivityService.class);
        return conn.getApiObservable().take(1L).flatMap(value -> {
            ConnectivityService.NetworkState ns = (ConnectivityService.NetworkState) value;
            // A fresh result starting in WAIT is made per emission, so the caller never passes or
            // shares state.
            ActionResult result = new ActionResult("", ActionResult.ResultStatus.WAIT);
            if(ns.isConnected()) {
                HttpResponse response_result = doSyncronousRequest(method, url, headers, body, null);
                // The code is stored before the error check, so a transport failure keeps whatever
                // code the HttpResponse carries.
                result.put("code", response_result.code);
                if (response_result.error != null) {
                    result.message = response_result.error.getMessage();
                    result.status = ActionResult.ResultStatus.ERROR;
                } else {
                    result.status = ActionResult.ResultStatus.SUCCESS;
                    result.message = response_result.message;
                    result.put("response", response_result);
                }
            } else {
                // Offline is reported as code 404 here, whereas the other methods use 0 for the
                // same case.
                result.put("code", 404);
                result.status = ActionResult.ResultStatus.ERROR;
                result.message = Strings.get("error_no_internet_connection");
            }
            return Observable.just(result);
        });
    }

    /**
     * Synchronous core of the JSON calls. It does no connectivity check, so callers gate on the
     * network first. authType "new_access_token" sends "Bearer <token>" from the result; any other
     * non-null value sends Basic credentials from string resources.
     */
    public ActionResult performSyncBackendJSONRequest(final String method, final String urlPart, final String authType, final ActionResult result) {
        Log.d("nw:", "starting request. " + Thread.currentThread());
        if(Looper.myLooper() == Looper.getMainLooper()) {
            Log.d("nw:", "is on main thread! this is an error");
            result.message = "on_main_thread";
            result.status = ActionResult.ResultStatus.ERROR;
            result.put("code",0);
            return result;
        } else {
            Object body = result.get("request");
            Map<String, String> headers = new HashMap<>();
            if (authType != null) {
                if(authType.equals("new_access_token")) {
                    headers.put("Authorization", "Bearer "+(String) result.get("new_access_token"));
                } else {
                    String auth_login = "auth_" + authType.toLowerCase() + "_login";
                    String auth_password = "auth_" + authType.toLowerCase() + "_password";
                    headers.put("Authorization", Credentials.basic(Strings.get(auth_login), Strings.get(auth_password)));
                }
            }
            HttpResponse response_result = performInternalSyncBackendRequest(method, urlPart, headers, body);
            // Both header spellings are tried, and any parameters are dropped. For example,
            // "application/json; charset=utf-8" becomes "application/json". The length check
            // matters because splitting ";" alone yields an empty array, which would make index 0
            // fail.
            String content_type = response_result.header("Content-Type");
            if (content_type == null) content_type = response_result.header("content-type");
            if(content_type == null) content_type = "";
            else if(content_type.split(";").length > 0) {
                content_type = content_type.split(";")[0].trim();
                Log.d("nw:", "Content-Type: " + content_type+", for urlPart: "+urlPart);
            }
            if (response_result.error != null) {
                result.message = response_result.error.getMessage();
                result.status = ActionResult.ResultStatus.ERROR;
                result.put("code",0);
                result.put("json",new JsonObject());
            } else {
                result.put("code", response_result.code);
                result.message = response_result.message;
                result.put("response",response_result);

                // Only an exact "application/json" media type takes the JSON path; a missing
                // header becomes "" and falls through to XML.
                if(content_type.equals("application/json")) {
                    JsonObject json = JsonObject.parse(response_result.toString());
                    result.put("json",json);
                    if(json.type == JsonObject.JsonType.NULL) result.status = ActionResult.ResultStatus.ERROR;
                    else result.status = ActionResult.ResultStatus.SUCCESS;
                } else {
                    // Non-JSON responses are parsed as XML
                    try {
                        FormTemplate xml_response = FormTemplate.parse(response_result.toString());
                        if(xml_response != null) {
                            // An error found inside the XML replaces the HTTP code in "code" with
                            // the XML error code and uses its message.
                            XMLHelper.XmlException errors = XMLHelper.responseError(xml_response);
                            if(errors != null) {
                                result.put("code", errors.code);
                                result.message = errors.getMessage();
                                result.status = ActionResult.ResultStatus.ERROR;
                            } else {
                                result.status = ActionResult.ResultStatus.SUCCESS;
                                result.put("xml", xml_response);
                            }
                        } else {
                            // An unparseable XML body keeps the HTTP code and uses the
                            // "response_error" string resource as the message.
                            result.put("code", response_result.code);
                            result.message = Strings.get("response_error");
                            result.status = ActionResult.ResultStatus.ERROR;
                        }
                        // HTTP status has the final say on status, but not on code or message. For
                        // example, a 200 whose XML carries an error ends as SUCCESS with the XML
                        // error code, and any code of 400 or above ends as ERROR even if the XML
                        // was clean. Codes 300 to 399 keep the XML-derived status.
                        if(response_result.code >= 200 && response_result.code <= 299) result.status = ActionResult.ResultStatus.SUCCESS;
                        else if(response_result.code >= 400) result.status = ActionResult.ResultStatus.ERROR;
                    } catch (Exception e) {
                        // Any exception from parsing or error extraction becomes ERROR with the
                        // HTTP code and the exception's message.
                        result.put("code", response_result.code);
                        result.message = e.getMessage();
                        result.status = ActionResult.ResultStatus.ERROR;
                    }
                }
            }

        }
        return result;
    }

    /**
     * XML-only synchronous call. Unlike the JSON version, it checks the ConnectivityService
     * networkState field directly, so it can run outside an Observable chain.
     */
    public ActionResult performSyncBackendRequest(final String method, final String urlPart, final String authType, final ActionResult result) {
        ConnectivityService conn = ServiceLocator.getInstance().get(ConnectivityService.class);
        if(conn.networkState.isConnected()) {
            Log.d("nw:", "starting request. " + Thread.currentThread());
            if(Looper.myLooper() == Looper.getMainLooper()) {
                Log.d("nw:", "is on main thread! this is an error");
                result.message = "on_main_thread";
                result.status = ActionResult.ResultStatus.ERROR;
                result.put("code",0);
                return result;
            } else {
                Object body = result.get("request");
                Map<String, String> headers = new HashMap<>();
                if (authType != null) {
                    if(authType.equals("new_access_token")) {
                        headers.put("Authorization", "Bearer "+(String) result.get("new_access_token"));
                    } else {
                        String auth_login = "auth_" + authType.toLowerCase() + "_login";
                        String auth_password = "auth_" + authType.toLowerCase() + "_password";
                        headers.put("Authorization", Credentials.basic(Strings.get(auth_login), Strings.get(auth_password)));
                    }
                }
                HttpResponse response_result = performInternalSyncBackendRequest(method, urlPart, headers, body);
                String content_type = response_result.header("Content-Type");
                if (content_type == null) content_type = response_result.header("content-type");
                // Logging happens only when the exact "Content-Type" header exists, which
                // guarantees content_type is non-null for the split.
                if(response_result.header("Content-Type") != null)
                    Log.d("nw:", "Content-Type: " + content_type.split(";")[0].trim()+", for urlPart: "+urlPart);
                if (response_result.error != null) {
                    result.message = response_result.error.getMessage();
                    result.status = ActionResult.ResultStatus.ERROR;
                    result.put("code",0);
                } else {
                    // The body text is kept under "response_raw_data" so callers can still read it
                    // when XML parsing fails.
                    result.put("response_raw_data", response_result.toString());

                    result.put("code", response_result.code);
                    result.message = response_result.message;

                    FormTemplate xml_response = FormTemplate.parse(response_result.toString());
                    if (xml_response != null) {
                        XMLHelper.XmlException errors = XMLHelper.responseError(xml_response);
                        if(errors != null) {
                            // Unlike the JSON variant, the parsed XML is kept even on an
                            // XML-reported error, so callers can inspect the error document.
                            result.put("code", errors.code);
                            result.put("xml", xml_response);
                            result.message = errors.getMessage();
                            result.status = ActionResult.ResultStatus.ERROR;
                        } else {
                            result.status = ActionResult.ResultStatus.SUCCESS;
                            result.put("xml", xml_response);
                        }
                    } else {
                        result.put("code", response_result.code);
                        result.message = Strings.get("response_error");
                        result.status = ActionResult.ResultStatus.ERROR;
                    }


                    // As in the JSON variant, 2xx forces SUCCESS and 400 or above forces ERROR. In
                    // addition, an error response whose parsed root key is "message" replaces the
                    // message with that element's value.
                    if(response_result.code >= 200 && response_result.code <= 299) result.status = ActionResult.ResultStatus.SUCCESS;
                    else if(response_result.code >= 400) {
                        result.status = ActionResult.ResultStatus.ERROR;
                        if(xml_response != null && xml_response.key.equals("message")) {
                            result.message = xml_response.value;
                        }
                    }

                }

            }
        } else {
            result.message = Strings.get("error_no_internet_connection");
            result.status = ActionResult.ResultStatus.ERROR;
            result.put("code",0);
        }
        return result;
    }


    /**
     * Synchronous token-aware call. Unlike the Observable JSON variant, it resolves the token
     * whatever authType is, so a missing token triggers the logout event for every call. The first
     * attempt still uses the caller's authType, so the stored token is sent only when that is
     * "new_access_token"; the retry always uses Bearer.
     */
    public ActionResult performSyncBackendRequestWith401ErrorHandling(final String method, final String urlPart, final String authType, final ActionResult result) {

        //Use saved token
        String access_token = (String)result.get("new_access_token");
        if(access_token == null || access_token.isEmpty()) {
            AuthTokenService authService = ServiceLocator.getInstance().get(AuthTokenService.class);
            AuthToken auth = authService.getAuthToken();
            if(auth != null) access_token = auth.accessToken;
            // With no usable token the request is abandoned, listeners get a "401_error" account
            // event, and the abandonment is logged with the method name as its last field.
            if(access_token == null || access_token.isEmpty()) {
                result.status = ActionResult.ResultStatus.ERROR;
                result.message = "no_token_logout";
                result.put("code", 0);
                AppMessageEvent event = new AppMessageEvent("401_error");
                event.type = "account";
                AppMessageService bus = ServiceLocator.getInstance().get(AppMessageService.class);
                bus.post(event);
                String params_for_logger = DateFormatter.format(
                        new Date(),
                        "yyyyMMddHHmmss"
                );
                params_for_logger += ";"+urlPart+";no_token_logout;performSyncBackendRequestWith401ErrorHandling";
                LogService logger = ServiceLocator.getInstance().get(LogService.class);
                logger.send(new ActionResult(params_for_logger));
                return result;
            }
            result.put("new_access_token",access_token);
        }

        //use original request
        ActionResult ret = performSyncBackendRequest(method, urlPart, authType, result);
        // The cast is safe because performSyncBackendRequest writes an integer "code" on every
        // path, including offline and main-thread refusal.
        int code = (int)ret.get("code");
        String params_for_logger = DateFormatter.format(
                new Date(),
                "yyyyMMddHHmmss"
        );
        params_for_logger += ";"+urlPart+";"+ret.message+";"+code;
        LogService logger = ServiceLocator.getInstance().get(LogService.class);
        logger.send(new ActionResult(params_for_logger));

        // One refresh and one retry only. The retry writes into the same result object, so its
        // fields overwrite those of the first attempt, and the retry itself is not logged.
        if(code == 401) {
            //Refresh token and try again
            String new_token = ServiceLocator.getInstance().get(AuthTokenService.class).getRefreshedAccessToken();
            result.put("new_access_token", new_token);
            ret = performSyncBackendRequest(method, urlPart, "new_access_token", result);
        } else if(code == 410) {
            AppMessageEvent event = new AppMessageEvent("410_error");
            event.type = "account";
            AppMessageService bus = ServiceLocator.getInstance().get(AppMessageService.class);
            bus.post(event);
        } else if(code == 503) {
            AppMessageEvent event = new AppMessageEvent("503_error");
            event.description = ret.message;
            event.type = "account";
            AppMessageService bus = ServiceLocator.getInstance().get(AppMessageService.class);
            bus.post(event);
        }
        return ret;
    }



}
