package com.google.common.util.concurrent;

import com.google.common.base.Preconditions;
import com.google.common.base.MoreObjects;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;

/**
 * Static helpers for futures, plus the listener that hands a finished future's outcome to a
 * callback.
 */
public abstract class b_2 extends c_2 {
  /**
   * A null callback fails here, before any listener is registered; the callback later runs on the
   * given executor.
   */
  public static void a(ListenableFuture listenableFuture, FutureCallback callback, Executor executor) {
    Preconditions.checkNotNull(callback);
    listenableFuture.addListener(new a_2(listenableFuture, callback), executor);
  }

  /**
   * Only for futures already done, otherwise IllegalStateException; the wait ignores thread
   * interrupts.
   */
  public static Object b(Future future) throws ExecutionException {
    Preconditions.checkState(future.isDone(), "Future was expected to be done: %s", future);
    return Uninterruptibles.getUninterruptibly(future);
  }

  private static final class a_2 implements Runnable {
    final Future l;
    final FutureCallback m;

    a_2(Future future, FutureCallback callback) {
      this.l = future;
      this.m = callback;
    }

    public void run() {
      Future future2 = this.l;
      Object value;
      try {
        value = b_2.b(future2);
      } catch (ExecutionException e) {
        this.m.onFailure(e.getCause());
        return;
      } catch (RuntimeException | Error e2) {
        this.m.onFailure(e2);
        return;
      }
      // Kept outside the try so an exception thrown by onSuccess is never reported to onFailure.
      this.m.onSuccess(value);
    }

    public String toString() {
      return MoreObjects.toStringHelper(this).addValue(this.m).toString();
    }
  }
}
