package com.elbetec.praxis_app.telemed;

import android.Manifest;

import com.elbetec.praxis_app.utils.LocalStorage;

/**
 * The tele-medicine side of the video consultation: the permissions of its QR-code scan, and the
 * local log of the video consultations on this device, which logout deletes.
 */
public class TeleMedOVSService {
    private static final String LOGBOOK_FILENAME = "ovs_logbook.txt";

    public static String[] QRCODE_PERMISSIONS = {Manifest.permission.CAMERA};

    /**
     * Deletes the log (on logout).
     */
    public static synchronized void cleanOVSLogbook() {
        LocalStorage.delete(LOGBOOK_FILENAME);
    }
}
