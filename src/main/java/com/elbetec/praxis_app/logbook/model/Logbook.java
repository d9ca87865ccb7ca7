package com.elbetec.praxis_app.logbook.model;

import xml.FormTemplate;

import android.util.Log;

import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.logbook.LogbookSource;
import com.elbetec.praxis_app.lzd.LogbookComponentFactory;
import com.elbetec.praxis_app.utils.DateHelper;
import com.elbetec.praxis_app.utils.LocalStorage;
import com.elbetec.praxis_app.utils.XMLHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A logbook (a journal on the server). Logbooks are kept in the file LogbookSource.LZD_FILENAME,
 * one {@code <map>} of XMLHelper.mapToXML per logbook inside {@code <logbooks>}. uid is the local
 * id the events point to, remote_id the server's journal id ("" until it is uploaded).
 */
public class Logbook {

    private static final String TAG = "logbook";
    private static final String LASTMOD_PATTERN = "yyyy-MM-dd HH:mm:ss Z";

    public String uid = "";
    public String remote_id = "";
    public String name = "";
    /**
     * The kind of logbook; "encrypted" while its server metadata could not be decrypted.
     */
    public String type = "";
    /**
     * The logbook's own data as JSON text, e.g. the LZD ranges under longterm.range_from/range_to.
     */
    public String metadata = "";
    public String patient_id = "";
    public String lzd_password = "";
    public String lzd_token = "";
    public Date lastMod = new Date();
    /**
     * Whether the LZD server has confirmed this logbook; kept on this device only.
     */
    public boolean confirmed = false;

    public Logbook() {
    }

    /**
     * Logbooks have only ever been kept in LZD_FILENAME, so there is nothing to migrate.
     */
    public static boolean needsToMigrate() {
        return false;
    }

    public static void migrateLogbooksToDatabase() {
    }

    public static String generateUniqueId() {
        return UUID.randomUUID().toString();
    }

    public static synchronized List<Logbook> loadLZDLogbooks() {
        List<Logbook> logbooks = new ArrayList<>();
        if (!LocalStorage.fileExists(LogbookSource.LZD_FILENAME)) {
            return logbooks;
        }
        FormTemplate root;
        try {
            root = FormTemplate.parse(LocalStorage.readString(LogbookSource.LZD_FILENAME));
        } catch (Exception e) {
            Log.e(TAG, "cannot read logbooks: " + e.getMessage());
            return logbooks;
        }
        if (root == null) {
            return logbooks;
        }
        for (FormTemplate node : root.children("map")) {
            Map<String, String> map = XMLHelper.XMLtoMap(node.toString());
            Logbook logbook = new Logbook();
            logbook.uid = value(map, "uid");
            logbook.remote_id = value(map, "remote_id");
            logbook.name = value(map, "name");
            logbook.type = value(map, "type");
            logbook.metadata = value(map, "metadata");
            logbook.patient_id = value(map, "patient_id");
            logbook.lzd_password = value(map, "lzd_password");
            logbook.lzd_token = value(map, "lzd_token");
            logbook.lastMod = DateHelper.parse(value(map, "lastMod"), LASTMOD_PATTERN, DateHelper.locale_en_US_POSIX, DateHelper.timezone_UTC);
            logbook.confirmed = value(map, "confirmed").equals("true");
            logbooks.add(logbook);
        }
        return logbooks;
    }

    private static String value(Map<String, String> map, String key) {
        String value = map.get(key);
        return value != null ? value : "";
    }

    /**
     * The stored logbook with this uid, or null.
     */
    public static Logbook loadLZDLogbook(String uid) {
        for (Logbook logbook : loadLZDLogbooks()) {
            if (logbook.uid.equals(uid)) {
                return logbook;
            }
        }
        return null;
    }

    private static void saveAll(List<Logbook> logbooks) {
        StringBuilder sb = new StringBuilder("<logbooks>");
        for (Logbook logbook : logbooks) {
            Map<String, String> map = new LinkedHashMap<>();
            map.put("uid", logbook.uid);
            map.put("remote_id", logbook.remote_id);
            map.put("name", logbook.name);
            map.put("type", logbook.type);
            map.put("metadata", logbook.metadata);
            map.put("patient_id", logbook.patient_id);
            map.put("lzd_password", logbook.lzd_password);
            map.put("lzd_token", logbook.lzd_token);
            // whole seconds, as the server keeps last_updated, so that equal times compare equal
            map.put("lastMod", DateHelper.format(logbook.lastMod, LASTMOD_PATTERN, DateHelper.locale_en_US_POSIX, DateHelper.timezone_UTC));
            map.put("confirmed", String.valueOf(logbook.confirmed));
            sb.append(XMLHelper.mapToXML(map));
        }
        try {
            LocalStorage.saveString(LogbookSource.LZD_FILENAME, sb.append("</logbooks>").toString());
        } catch (Exception e) {
            Log.e(TAG, "cannot save logbooks: " + e.getMessage());
        }
    }

    /**
     * Stores this logbook, replacing the stored one with the same uid. lastMod is kept as it is.
     */
    public void saveLZD() {
        synchronized (Logbook.class) {
            List<Logbook> logbooks = loadLZDLogbooks();
            boolean found = false;
            for (int i = 0; i < logbooks.size(); i++) {
                if (logbooks.get(i).uid.equals(uid)) {
                    logbooks.set(i, this);
                    found = true;
                }
            }
            if (!found) {
                logbooks.add(this);
            }
            saveAll(logbooks);
        }
    }

    /**
     * Removes this logbook from the file; its events stay in the database.
     */
    public void deleteLZD() {
        synchronized (Logbook.class) {
            List<Logbook> logbooks = loadLZDLogbooks();
            for (int i = logbooks.size() - 1; i >= 0; i--) {
                if (logbooks.get(i).uid.equals(uid)) {
                    logbooks.remove(i);
                }
            }
            saveAll(logbooks);
        }
    }

    /**
     * What the server keeps encrypted as the journal's metadata: {"name", "type", "patient_id",
     * "lzd_token", "lzd_password", "metadata"}, metadata being this logbook's metadata text.
     */
    public String getCompoundMetadata() {
        JSONObject json = new JSONObject();
        try {
            json.put("name", name);
            json.put("type", type);
            json.put("patient_id", patient_id);
            json.put("lzd_token", lzd_token);
            json.put("lzd_password", lzd_password);
            json.put("metadata", metadata);
        } catch (JSONException e) {
            // put only throws for non-finite numbers
        }
        return json.toString();
    }

    /**
     * Takes the fields back from the decrypted compound metadata held in metadata. Text that is
     * not compound metadata is kept as it is. A logbook without patient gets the account's first
     * patient.
     */
    public void restoreFromMetadata(Account account) {
        try {
            JSONObject json = new JSONObject(metadata);
            name = json.optString("name", name);
            type = json.optString("type", "");
            patient_id = json.optString("patient_id", patient_id);
            lzd_token = json.optString("lzd_token", "");
            lzd_password = json.optString("lzd_password", "");
            metadata = json.optString("metadata", "");
        } catch (JSONException e) {
            Log.e(TAG, "metadata is not compound: " + e.getMessage());
        }
        if (patient_id.equals("") && account != null && account.patients != null && !account.patients.isEmpty()) {
            patient_id = account.patients.get(0).ID;
        }
    }

    /**
     * The patient (kid) id the logbook belongs to.
     */
    public String getPatient() {
        return patient_id;
    }

    public void setPatient(String patientId) {
        this.patient_id = patientId != null ? patientId : "";
    }

    /**
     * Whether the logbook is registered with the LZD server, i.e. holds its token and password.
     */
    public boolean isPaedexpert() {
        return !lzd_token.equals("") && !lzd_password.equals("");
    }

    /**
     * The type's behaviour; null while the logbook could not be decrypted.
     */
    public LogbookComponentFactory getComponentFactory() {
        if (type.equals("encrypted")) {
            return null;
        }
        return new LogbookComponentFactory(type);
    }
}
