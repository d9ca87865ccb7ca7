package com.elbetec.praxis_app.core.alarmmanager;

import android.content.Context;
import android.util.Log;

/**
 * Hands out the manager of the local alarm schedules (reminders), which re-arms them after a
 * process start. This build creates no schedule, so the manager holds none.
 */
public class SchedulerManagerFactory {

    private static final String TAG = "SchedulerManager";

    private static SchedulerManagerFactory instance;

    private final SchedulerManager manager = new SchedulerManager();

    public static SchedulerManagerFactory getInstance() {
        if (instance == null) {
            instance = new SchedulerManagerFactory();
        }
        return instance;
    }

    public SchedulerManager getSchedulerManager(Context context) {
        return manager;
    }

    public static class SchedulerManager {

        /**
         * Arms every stored schedule again; alarms do not survive the end of the process.
         */
        public void restartAll() {
            Log.d(TAG, "no schedules to restart");
        }
    }
}
