/*
 * Loads the list of doctors, optionally narrowed by a doctor type, as an RxJava Observable of
 * parsed DoctorShortInfo lists, with an XML file as a local cache. loadRX checks connectivity
 * once, then either reads the cached file or fetches from the backend. A fetch stores the response
 * and then reads the same file back, so parsing always starts from the file's text.
 * forceLoadRemotely skips the checks and always fetches first, while loadDoctorShortInfo fetches
 * and parses a single doctor.
 */
package com.elbetec.praxis_app.doctors.providers;

import common.ActionResult;
import common.ServiceLocator;
import common.Strings;

import android.util.Log;

import network.ConnectivityService;
import network.ParamsBuilder;

import com.elbetec.praxis_app.core.services.NetworkingService;
import com.elbetec.praxis_app.doctors.DoctorShortInfo;
import com.elbetec.praxis_app.utils.DateHelper;
import com.elbetec.praxis_app.utils.LocalStorage;
import com.elbetec.praxis_app.utils.XMLHelper;

import xml.FormTemplate;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;

public class DoctorListProvider {
    static String TAG = "doc:: list";

    /**
     * The holder class defers creating the single instance until getInstance first runs, and the
     * JVM's class initialization makes that thread-safe.
     */
    private static class InstanceHolder {
        public final static DoctorListProvider instance = new DoctorListProvider();
    }

    private DoctorListProvider() {}

    public static DoctorListProvider getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * For example, "" gives "doctors.xml" and "a" gives "doctors_a.xml", so each path value has
     * its own cache file.
     */
    private String getDoctorsFilename(final String path) {
        return "doctors" + (path.equals("") ? "" : "_" + path) + ".xml";
    }

    public Observable forceLoadRemotely(final String path) {
        return loadRemotely(path, true).flatMap(e -> parseRX((String) e));
    }

    /**
     * Always sends client_id, and sends doctor_type only when path is non-empty; consumers read
     * status, code and xml from the emitted ActionResult.
     */
    private static ObservableSource requestDoctors(final String path) {
        ActionResult result = new ActionResult("get_doctors");
        ParamsBuilder pb = new ParamsBuilder().add("client_id", Strings.get("client_id"));
        if (!path.isEmpty()) pb.add("doctor_type", path);
        result.put("request", pb);
        return ServiceLocator.getInstance().get(NetworkingService.class)
                .performBackendRequest("GET", "patient_api/v1/doctors", null, result);
    }

    /**
     * Throws on each failure so the Observable ends with onError; any code above 200 counts as a
     * failure, and an error in the XML body also sets status and message on the result.
     */
    private static DoctorShortInfo parseDoctorShortInfo(ActionResult result) {
        if (result.status == ActionResult.ResultStatus.ERROR) {
            throw new RuntimeException("network error");
        }
        int rc = result.get("code");
        if (rc > 200) {
            result.status = ActionResult.ResultStatus.ERROR;
            throw new RuntimeException("request failed with code " + rc);
        }
        FormTemplate xml = result.get("xml");
        if (xml == null) {
            throw new RuntimeException("cannot parse xml");
        }

        Throwable err = XMLHelper.responseError(xml);
        if (err != null) {
            result.status = ActionResult.ResultStatus.ERROR;
            result.message = err.getMessage();
            throw XMLHelper.responseError(xml);
        }
        return DoctorShortInfo.parse(xml);

    }

    private static ObservableSource requestDoctorShortInfo(String doctorId, String learnMoreLink) {
        ActionResult result = new ActionResult("get_a_doctor");
        return ServiceLocator.getInstance().get(NetworkingService.class)
                .performBackendRequest("GET", "patient_api/v1/doctors/" + doctorId, null, result);
    }

    public Observable loadDoctorShortInfo(String url) {
        // The given string is appended to the doctors endpoint path as the doctor id.
        return Observable.just(url).flatMap(s -> requestDoctorShortInfo(url, (String) s))
                .map(e -> parseDoctorShortInfo((ActionResult) e));
    }

    /**
     * Unlike parseDoctorShortInfo, this returns false instead of throwing, so the chain goes on to
     * read the cache, which may hold an older list or fail if no file exists.
     */
    private Boolean storeDoctorsResponse(final String path, ActionResult result) throws FileNotFoundException {
        if (result.status == ActionResult.ResultStatus.ERROR) return false;
        int rc = result.get("code");
        if (rc > 200) {
            result.status = ActionResult.ResultStatus.ERROR;
            return false;
        }
        FormTemplate xml = result.get("xml");
        if (xml == null) {
            result.status = ActionResult.ResultStatus.ERROR;
            result.message = "cannot parse server response";
            return false;
        }

        Throwable err = XMLHelper.responseError(xml);
        if (err != null) {
            result.status = ActionResult.ResultStatus.ERROR;
            result.message = err.getMessage();
            return false;
        }
        LocalStorage.saveString(getDoctorsFilename(path), xml.toString());
        return true;
    }

    /**
     * Reads the cached file whether or not the store succeeded.
     */
    private ObservableSource logRemoteLoad(final String path, Boolean loaded) {
        Log.d(TAG, "loaded from internet: " + loaded);
        return loadLocal(path);
    }

    private Observable loadRemotely(final String path, boolean force) {
        return Observable.just(path)
                .flatMap(s -> requestDoctors((String) s))
                .map(result -> storeDoctorsResponse(path, (ActionResult) result))
                .flatMap(loaded -> logRemoteLoad(path, (Boolean) loaded));
    }

    private String readLocalDoctors(final String path, String e) throws IOException {
        String fn = getDoctorsFilename(path);
        // A missing file becomes an onError on the Observable.
        if (!LocalStorage.fileExists(fn)) throw new RuntimeException("cannot load doctors");
        return LocalStorage.readString(fn);
    }

    private Observable loadLocal(final String path) {
        return Observable.just(path)
                .map(s -> readLocalDoctors(path, (String) s));
    }

    /**
     * Offline reads the cache, and online with no cache file fetches. Otherwise a file under 60
     * minutes old is read: at 45 minutes the cache is used, while at 90 minutes a fetch is
     * triggered.
     */
    private ObservableSource loadRXResult(final String path, ConnectivityService.ApiResponse accessResult) {
        if (!accessResult.isConnected()) {
            return loadLocal(path);
        }
        else {
            // we have connection
            Date lastmod = LocalStorage.getLastmod(getDoctorsFilename(path));
            if (lastmod == null) {
                // no local file yet
                return loadRemotely(path, false);
            }
            long dtDiff = DateHelper.getDateDiff(lastmod , new Date(), TimeUnit.MINUTES);
            Log.d(TAG, "got date diff: " + dtDiff);
            if (dtDiff < 60) {
                return loadLocal(path);
            }
            else return loadRemotely(path, false);
        }
    }

    private ObservableSource loadRXSource(final String path) {
        // Only the first connectivity response is used, so the decision is made once per load.
        return ServiceLocator.getInstance().get(ConnectivityService.class)
                .getResponses().take(1L).flatMap(e -> loadRXResult(path, e));
    }

    private static List parseDoctorsXml(final String path, String xmlStr) {
        List result = new ArrayList();
        // replace line break tags with newlines
        xmlStr = xmlStr.replace("&lt;br&gt;", "\n")
                .replace("<br>", "\n")
                .replace("<br />", "\n")
                .replace("<br/>", "\n");
        FormTemplate xml = FormTemplate.parse(xmlStr, "UTF-8");
        // Text that cannot be parsed yields an empty list instead of an error.
        if (xml != null) {
            List<FormTemplate> nodes = xml.findAll("doctor");
            Log.d(TAG, "got doctor nodes: " + nodes.size());
            for (FormTemplate e : nodes) result.add(DoctorShortInfo.parse(e));
        }

        return result;
    }


    private Observable parseRX(String p) {
        return Observable.just(p).map(s -> parseDoctorsXml(p, (String) s));
    }

    /**
     * Each string reaching parseRX is cache file text, parsed into a list of DoctorShortInfo.
     */
    public Observable loadRX(final String path) {
        return Observable.just(path).flatMap(s -> loadRXSource((String) s))
                .flatMap(s -> parseRX((String) s));
    }

    public void clear() {
    }

}
