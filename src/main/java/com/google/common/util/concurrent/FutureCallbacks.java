/*
 * Attaches a FutureCallback to a ListenableFuture. addCallback registers a CallbackListener that
 * runs on the given executor once the future is done; the listener reads the result through
 * getDone and sends it to onSuccess, or sends the failure to onFailure.
 */
package com.google.common.util.concurrent;

import com.google.common.base.Preconditions;
import com.google.common.base.MoreObjects;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;

public abstract class FutureCallbacks extends GwtFuturesCatchingSpecialization {
  public static void addCallback(ListenableFuture listenableFuture, FutureCallback callback, Executor executor) {
    Preconditions.checkNotNull(callback);
    listenableFuture.addListener(new CallbackListener(listenableFuture, callback), executor);
  }

  public static Object getDone(Future future) throws ExecutionException {
    // Throws IllegalStateException if the future is not yet done; the read that follows ignores
    // interrupts, and a failed future raises ExecutionException.
    Preconditions.checkState(future.isDone(), "Future was expected to be done: %s", future);
    return Uninterruptibles.getUninterruptibly(future);
  }

  private static final class CallbackListener implements Runnable {
    final Future future;
    final FutureCallback callback;

    CallbackListener(Future future, FutureCallback callback) {
      this.future = future;
      this.callback = callback;
    }

    public void run() {
      Object value;
      try {
        value = getDone(future);
      } catch (ExecutionException e) {
        // The cause is unwrapped so the callback sees the original failure rather than the
        // ExecutionException wrapper.
        this.callback.onFailure(e.getCause());
        return;
      } catch (RuntimeException | Error e2) {
        this.callback.onFailure(e2);
        return;
      }
      this.callback.onSuccess(value);
    }

    public String toString() {
      return MoreObjects.toStringHelper(this).addValue(this.callback).toString();
    }
  }
}
