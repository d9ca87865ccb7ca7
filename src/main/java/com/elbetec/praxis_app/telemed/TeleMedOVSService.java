package com.elbetec.praxis_app.telemed;

import android.Manifest;
import android.util.Log;

import com.elbetec.praxis_app.utils.DateHelper;
import com.elbetec.praxis_app.utils.LocalStorage;

import java.io.IOException;
import java.util.Date;

/**
 * The tele-medicine side of the video consultation: the permissions of its QR-code scan, and the
 * local log of the video consultations held on this device (one line each: time and what).
 */
public class TeleMedOVSService {
    private static final String TAG = "TeleMed";
    private static final String LOGBOOK_FILENAME = "ovs_logbook.txt";

    public static String[] QRCODE_PERMISSIONS = {Manifest.permission.CAMERA};

    public static synchronized void log(String entry) {
        try {
            String text = LocalStorage.fileExists(LOGBOOK_FILENAME) ? LocalStorage.readString(LOGBOOK_FILENAME) : "";
            LocalStorage.saveString(LOGBOOK_FILENAME, text + DateHelper.format(new Date(), "dd.MM.yyyy HH:mm") + " " + entry + "\n");
        } catch (IOException e) {
            Log.e(TAG, "cannot write the OVS logbook: " + e.getMessage());
        }
    }

    /**
     * Deletes the log (on logout).
     */
    public static synchronized void cleanOVSLogbook() {
        LocalStorage.delete(LOGBOOK_FILENAME);
    }
}
