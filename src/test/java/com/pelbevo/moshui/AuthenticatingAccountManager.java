/*
 * Answers getAuthToken by running the app's own AccountAuthenticator in a FutureTask on a new
 * thread. The finished future is then handed to the caller's callback through a Handler on the
 * main looper. The same future is returned at once, so a caller can either block on it or wait for
 * the callback.
 */
package com.pelbevo.moshui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.pelbevo.moshui.account.AccountAuthenticator;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

/**
 * The host's part of AccountManager.getAuthToken, which Robolectric leaves out: the call goes to
 * the app's authenticator on a worker thread, as on a device, and its answer back to the caller's
 * callback on the main thread.
 */
@Implements(AccountManager.class)
public class AuthenticatingAccountManager extends ShadowAccountManager {

    @Implementation
    @Override
    protected AccountManagerFuture<Bundle> getAuthToken(final Account account,
            final String authTokenType, final Bundle options, Activity activity,
            final AccountManagerCallback<Bundle> callback, Handler handler) {
        // The callback always runs on the main looper; the handler argument is not used.
        final Handler main = new Handler(Looper.getMainLooper());
        final Future future = new Future(new Callable<Bundle>() {
            @Override
            public Bundle call() {
                // The authenticator gets no response object, so it must return its answer as the
                // Bundle rather than reply later.
                return new AccountAuthenticator(RuntimeEnvironment.getApplication())
                        .getAuthToken(null, account, authTokenType, options);
            }
        });
        // The token request runs off the main thread, so tests can keep idling the main looper in
        // waitFor while it works.
        new Thread(new Runnable() {
            @Override
            public void run() {
                future.run();
                // The callback runs only when the main looper is next idled, not at the moment the
                // worker finishes.
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.run(future);
                    }
                });
            }
        }).start();
        return future;
    }

    private static class Future extends FutureTask<Bundle> implements AccountManagerFuture<Bundle> {

        Future(Callable<Bundle> callable) {
            super(callable);
        }

        @Override
        public Bundle getResult() {
            try {
                // Blocks until the worker has run the callable. Any failure, including one thrown
                // by the authenticator, comes out as an IllegalStateException.
                return get();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public Bundle getResult(long timeout, TimeUnit unit) {
            // The timeout is not applied; this waits exactly as getResult() does.
            return getResult();
        }
    }
}
