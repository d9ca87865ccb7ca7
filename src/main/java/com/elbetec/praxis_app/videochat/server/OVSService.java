package com.elbetec.praxis_app.videochat.server;

import common.ActionResult;
import common.ServiceLocator;

import com.elbetec.praxis_app.core.services.NetworkingService;

import java.util.concurrent.TimeUnit;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import xml.FormTemplate;

/**
 * Client of the practice's own video consultation server. While the patient waits in the lobby, it
 * asks every 5 seconds whether the practice calls: GET patient_api/v1/ovs/call answers
 * &lt;call&gt;&lt;room&gt;R&lt;/room&gt;&lt;/call&gt;, with an empty room while nobody calls.
 */
public class OVSService {
    private static final String CALL_URL = "patient_api/v1/ovs/call";

    /**
     * Emits the room of the first call, then completes. Failed requests count as "no call yet".
     */
    public Observable<String> waitForCall() {
        return Observable.interval(0, 5, TimeUnit.SECONDS, Schedulers.io())
                .map(tick -> requestRoom())
                .filter(room -> !room.isEmpty())
                .take(1);
    }

    private String requestRoom() {
        ActionResult result = ServiceLocator.getInstance().get(NetworkingService.class)
                .performBackendRequestWith401ErrorHandling("GET", CALL_URL, "new_access_token",
                        new ActionResult("get_ovs_call", ActionResult.ResultStatus.WAIT))
                .blockingFirst();
        FormTemplate xml = result.get("xml");
        if (result.status != ActionResult.ResultStatus.SUCCESS || xml == null) return "";
        return xml.getString("room");
    }
}
