/*
 * Emits one empty string and completes without syncing anything.
 */
package com.elbetec.praxis_app.core.services;

import io.reactivex.rxjava3.core.Observable;

@Deprecated
public class StudiesSource {
    public Observable<String> syncAllForms() {
        return Observable.just("");
    }
}
