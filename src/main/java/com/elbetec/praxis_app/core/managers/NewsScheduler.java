package com.elbetec.praxis_app.core.managers;

import common.ActionResult;
import common.ServiceLocator;

import android.util.Log;

import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.core.services.AppMessageService;
import com.elbetec.praxis_app.core.services.NetworkingService;
import com.elbetec.praxis_app.news.model.NewsItem;
import com.elbetec.praxis_app.utils.LocalStorage;
import com.elbetec.praxis_app.utils.XMLHelper;

import java.util.concurrent.TimeUnit;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import xml.FormTemplate;

/**
 * Fetches the practice's news feed (GET patient_api/v1/news) at once, then every 10 minutes and
 * after each login, while MyApplication keeps it running (app in the foreground, screen on). The
 * feed is stored as sent in NewsItem.FILENAME; a changed feed is announced as an AppMessageEvent of
 * type "news".
 */
public class NewsScheduler {
    private static final String TAG = "NewsScheduler";
    private static final long PERIOD_MINUTES = 10;

    private static Disposable disposable;

    public static synchronized boolean isRunning() {
        return disposable != null && !disposable.isDisposed();
    }

    public static synchronized void start() {
        if (isRunning()) return;
        disposable = Observable.merge(Observable.interval(0, PERIOD_MINUTES, TimeUnit.MINUTES, Schedulers.io()),
                // a start before the login finds no account: one more fetch once the login has made it ready
                ServiceLocator.getInstance().get(AppMessageService.class).getSubject()
                        .filter(event -> event.type.equals("account") && event.message.equals("logged_in"))
                        .observeOn(Schedulers.io()).map(event -> 0L))
                .subscribe(tick -> fetch());
    }

    public static synchronized void stop() {
        if (disposable != null) disposable.dispose();
        disposable = null;
    }

    /**
     * One download. Nothing is requested without a ready account; a failed download keeps the
     * stored feed.
     */
    private static void fetch() {
        try {
            Account acc = ServiceLocator.getInstance().get(AccountSource.class).lastKnownAccount;
            if (acc == null || !acc.isReady) return;
            ActionResult result = ServiceLocator.getInstance().get(NetworkingService.class)
                    .performBackendRequestWith401ErrorHandling("GET", "patient_api/v1/news", "new_access_token",
                            new ActionResult("get_news", ActionResult.ResultStatus.WAIT))
                    .blockingFirst();
            FormTemplate xml = result.get("xml");
            if (result.status != ActionResult.ResultStatus.SUCCESS || xml == null || XMLHelper.responseError(xml) != null) {
                Log.d(TAG, "no news: " + result.message);
                return;
            }
            String text = xml.toString();
            if (LocalStorage.fileExists(NewsItem.FILENAME) && text.equals(LocalStorage.readString(NewsItem.FILENAME))) return;
            LocalStorage.saveString(NewsItem.FILENAME, text);
            ServiceLocator.getInstance().get(AppMessageService.class).post(new AppMessageEvent("news_loaded").type("news"));
        } catch (Exception e) {
            Log.e(TAG, "news fetch failed: " + e.getMessage());
        }
    }
}
