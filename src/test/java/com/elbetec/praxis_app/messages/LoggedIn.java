package com.elbetec.praxis_app.messages;

import backend.BackendServer;

import com.elbetec.praxis_app.TestViews;

import common.ServiceLocator;

import io.reactivex.rxjava3.disposables.Disposable;

/**
 * The seed patient logged in on a fresh replacement server, with the message sync that the login
 * starts already stored.
 */
public final class LoggedIn {
    private LoggedIn() {
    }

    public static BackendServer start() throws Exception {
        BackendServer s = TestViews.server();
        boolean[] synced = new boolean[1];
        Disposable d = ServiceLocator.getInstance().get(MessageSource.class).getSubject().subscribe(e -> synced[0] = true);
        TestViews.login();
        TestViews.idleUntil(() -> synced[0]);
        d.dispose();
        return s;
    }
}
