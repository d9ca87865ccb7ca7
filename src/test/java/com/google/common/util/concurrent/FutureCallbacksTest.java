/*
 * Checks that FutureCallbacks.addCallback hands a future's result to onSuccess and its failure
 * cause to onFailure. With the direct executor each callback runs on the calling thread as soon as
 * its future completes, so the list records calls in completion order.
 */
package com.google.common.util.concurrent;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FutureCallbacksTest {

    @Test
    public void callbackGetsTheValueOrTheCause() {
        List<Object> seen = new ArrayList<>();
        FutureCallback<Object> callback = new FutureCallback<Object>() {
            @Override
            public void onSuccess(Object result) {
                seen.add(result);
            }

            @Override
            public void onFailure(Throwable t) {
                seen.add(t);
            }
        };
        SettableFuture<Object> ok = SettableFuture.create();
        // The callback is added before the value is set, so it fires on set().
        FutureCallbacks.addCallback(ok, callback, MoreExecutors.directExecutor());
        ok.set("done");
        IllegalStateException cause = new IllegalStateException("no");
        // This future has already failed, so the callback runs during addCallback.
        FutureCallbacks.addCallback(Futures.immediateFailedFuture(cause), callback, MoreExecutors.directExecutor());
        // The failure reaches onFailure as the same exception instance, not wrapped.
        assertEquals(List.of("done", cause), seen);
    }
}
