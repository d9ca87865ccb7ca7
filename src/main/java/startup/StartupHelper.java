package startup;

import android.app.Application;

/**
 * Keeps the application for the library's helpers once the app has started.
 */
public class StartupHelper {

    static Application application;
    static boolean debug;

    public static void configure(Application app, boolean debug) {
        StartupHelper.application = app;
        StartupHelper.debug = debug;
    }

    /**
     * The configured application, or before configure the one the process runs.
     */
    public static Application getApplication() {
        if (application != null) {
            return application;
        }
        try {
            return (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isDebug() {
        return debug;
    }
}
