package com.elbetec.praxis_app.core.listeners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.core.services.AppMessageService;

import common.ServiceLocator;

/**
 * Screen on and off, registered at runtime by MyApplication. Each change is posted on the app bus
 * as a "screen_backlight" event with the message "on" or "off".
 */
public class ScreenListener extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String state = Intent.ACTION_SCREEN_ON.equals(intent.getAction()) ? "on" : "off";
        ServiceLocator.getInstance().get(AppMessageService.class).post(new AppMessageEvent(state).type("screen_backlight"));
    }
}
