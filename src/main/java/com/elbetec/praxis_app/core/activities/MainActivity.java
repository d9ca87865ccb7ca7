package com.elbetec.praxis_app.core.activities;

/**
 * Opened by a tap on a notification that names no screen of its own (NotificationBuilder); it
 * routes like the launcher.
 */
public class MainActivity extends LaunchActivityII {
}
