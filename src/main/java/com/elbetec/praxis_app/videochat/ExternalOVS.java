package com.elbetec.praxis_app.videochat;

import common.ActionResult;
import common.ServiceLocator;
import common.Strings;

import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.account.model.Patient;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.core.services.NetworkingService;
import com.elbetec.praxis_app.home.ListInfoOVS;
import com.elbetec.praxis_app.services.ServiceListItem;
import com.elbetec.praxis_app.videochat.activities.ExternalOVSSelectPatientActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import network.ParamsBuilder;

import xml.FormTemplate;

/**
 * The practice's new video consultation, held in the browser. The server hands out a TAN for a
 * patient (GET patient_api/v1/patients/ovs_token, patient_id → &lt;r&gt;&lt;token&gt;TAN&lt;/token&gt;&lt;/r&gt;); the
 * consultation page is opened with the TAN and the patient's name.
 */
public class ExternalOVS implements ServiceListItem {
    private static final String OVS_TOKEN_URL = "patient_api/v1/patients/ovs_token";

    /**
     * patientOrNull null picks the account's patient; with several patients and a role other
     * than "myself" the result is an ERROR "there_is_more_patients". SUCCESS carries "token" (the
     * TAN), "acc" and "patient"; any other ERROR carries the error text as its message.
     */
    public static Observable<ActionResult> getObservable(Patient patientOrNull) {
        return ServiceLocator.getInstance().get(AccountSource.class).getLastReadyAccount()
                .flatMap(acc -> {
                    if (patientOrNull == null && acc.patients.size() > 1 && !acc.role.equals("myself")) {
                        return Observable.just(new ActionResult("there_is_more_patients", ActionResult.ResultStatus.ERROR));
                    }
                    Patient patient = patientOrNull != null ? patientOrNull
                            : (acc.patients.isEmpty() ? new Patient() : acc.patients.get(0));
                    ActionResult request = new ActionResult("get_ovs_token", ActionResult.ResultStatus.WAIT);
                    request.put("request", new ParamsBuilder().add("patient_id", patient.ID));
                    return ServiceLocator.getInstance().get(NetworkingService.class)
                            .performBackendRequestWith401ErrorHandling("GET", OVS_TOKEN_URL, "new_access_token", request)
                            .map(result -> {
                                FormTemplate xml = result.get("xml");
                                String tan = xml != null ? xml.getString("token") : "";
                                if (result.status == ActionResult.ResultStatus.SUCCESS && !tan.isEmpty()) {
                                    return result.put("token", tan).put("acc", acc).put("patient", patient);
                                }
                                // An answer without a TAN, or a failure without a text, shows the
                                // generic text.
                                if (result.status == ActionResult.ResultStatus.SUCCESS || result.message == null) {
                                    result.message = Strings.get("ovs_external_no_token");
                                }
                                result.status = ActionResult.ResultStatus.ERROR;
                                return result;
                            });
                });
    }

    /**
     * The consultation page for a SUCCESS of getObservable, built as PraxisFragment builds it.
     */
    public static String getUrl(ActionResult result) throws UnsupportedEncodingException {
        Account acc = result.get("acc");
        Patient patient = result.get("patient");
        String name = acc.getFullName();
        if (!acc.role.equals("myself")) {
            name += ", " + patient.getFullName();
        }
        return "https://video.clinic.example/videosprechstunde/patient/direct?userTAN=" + result.get("token")
                + "&name=" + URLEncoder.encode(name, "UTF-8") + "&agb=1";
    }

    /**
     * Fetches the TAN for the patient (null: as getObservable) and opens the consultation in the
     * browser; several patients lead to the patient choice, other errors to an alert.
     */
    public static Disposable open(ToolbarActivity activity, Patient patient) {
        activity.showBusy(null, Strings.get("ovs_external_getting_token"));
        return getObservable(patient).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    activity.hideBusy();
                    if (result.status == ActionResult.ResultStatus.ERROR) {
                        if (result.message.equals("there_is_more_patients")) {
                            activity.startActivity(new Intent(activity, ExternalOVSSelectPatientActivity.class));
                        } else {
                            activity.showAlert("error", result.message);
                        }
                        return;
                    }
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getUrl(result))));
                }, err -> activity.hideBusy());
    }

    @Override
    public boolean isAllowed() {
        Account acc = ServiceLocator.getInstance().get(AccountSource.class).lastKnownAccount;
        return acc != null && acc.isReady && acc.isOVSAllowed && acc.doctor != null && acc.doctor.hasNewOVS;
    }

    @Override
    public List<ListInfo> getListInfos() {
        ListInfoOVS item = new ListInfoOVS();
        item.isExternal = true;
        item.classname = getClass().getName();
        List<ListInfo> ret = new ArrayList<>();
        ret.add(item);
        return ret;
    }

    @Override
    public void onItemClick(Fragment fragment, ListInfo info) {
        ToolbarActivity activity = (ToolbarActivity) fragment.getActivity();
        if (activity == null || activity.isBusy()) return;
        MyApplication.instance.disposables.add(open(activity, null));
    }

    @Override
    public void onItemLongClick(Fragment fragment, ListInfo info) {
    }
}
