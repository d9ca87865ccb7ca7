package com.elbetec.praxis_app.account.activities;

import android.os.Bundle;

import com.facebook.yoga.YogaDisplay;
import com.elbetec.praxis_app.account.AccountSource;

import common.ServiceLocator;
import common.Strings;

/**
 * The login again after the session ended: the e-mail of the known account is filled in, the
 * user enters the password.
 */
public class ReloginActivity extends LoginActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toolbar.setTitle(Strings.get("relogin"));
        hint.setText(Strings.get("reload_log_in"));
        form.setValue("email", ServiceLocator.getInstance().get(AccountSource.class).lastKnownAccount.email);
        registerButtonLayout.setDisplay(YogaDisplay.NONE);
    }
}
