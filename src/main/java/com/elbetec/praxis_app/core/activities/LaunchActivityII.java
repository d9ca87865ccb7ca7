package com.elbetec.praxis_app.core.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.activities.LoginActivity;
import com.elbetec.praxis_app.account.model.Account;

import common.ServiceLocator;

/**
 * The launcher. It shows nothing itself: a ready account opens the main screen, anything else the
 * login, from which new users reach the registration.
 */
public class LaunchActivityII extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Account acc = ServiceLocator.getInstance().get(AccountSource.class).lastKnownAccount;
        startActivity(new Intent(this, acc.isReady ? TabActivity.class : LoginActivity.class));
        finish();
    }
}
