package com.elbetec.praxis_app.core.services;

import common.ServiceLocator;

import android.util.Log;

import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.chat.ChatService;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.messages.MessageSource;
import com.elbetec.praxis_app.studies.StudiesService;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.PublishSubject;
import io.reactivex.rxjava3.subjects.Subject;

/**
 * The app's event bus. Events are posted from any thread and delivered to the listeners
 * subscribed at that moment; the stream never completes.
 */
public class AppMessageService {

    private static final String TAG = "AppMessageService";

    /**
     * Set by TabActivity once it has handled the account on start.
     */
    public boolean accountOnStart = false;

    private final Subject<AppMessageEvent> subject = PublishSubject.<AppMessageEvent>create().toSerialized();

    public Observable<AppMessageEvent> getSubject() {
        return subject;
    }

    public void post(AppMessageEvent event) {
        subject.onNext(event);
    }

    /**
     * Pulls what a push would announce: the practice's messages and, where the account has a chat,
     * the chat, and the participant's studies. Called every 60 s in the foreground, on every tab change and for the push action
     * "force_update", often on the main thread, so the reloads start on an io thread. Nothing is
     * requested before an account is ready.
     */
    public void sync() {
        Schedulers.io().scheduleDirect(() -> {
            Account acc = ServiceLocator.getInstance().get(AccountSource.class).lastKnownAccount;
            if (acc == null || !acc.isReady) {
                Log.d(TAG, "sync: no ready account");
                return;
            }
            ServiceLocator.getInstance().get(MessageSource.class).forceReloadRemotely(false);
            if (acc.isChatAllowed) {
                ServiceLocator.getInstance().get(ChatService.class).reloadRemotely(false);
            }
            ServiceLocator.getInstance().get(StudiesService.class).reload().subscribe(r -> {}, e -> Log.d(TAG, "sync: studies " + e));
        });
    }
}
