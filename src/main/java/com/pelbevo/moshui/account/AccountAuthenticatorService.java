/*
 * Creates the authenticator once when the service starts and returns its binder to each bind, so
 * AccountManager reaches getAuthToken and the other calls through this service.
 */
package com.pelbevo.moshui.account;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the account authenticator to AccountManager.
 */
public class AccountAuthenticatorService extends Service {

    private AccountAuthenticator mAuthenticator;

    @Override
    public void onCreate() {
        mAuthenticator = new AccountAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mAuthenticator.getIBinder();
    }
}
