/*
 * Keeps one default-preferences flag that says whether the account still counts as new.
 * isNewAccount reads it and returns true when it was never written. validateAccount writes false
 * and saves it synchronously with commit.
 */
package com.pelbevo.moshui.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AccountUtils {

    private final static String IS_NEW_ACCOUNT = "is_new_account";
    
    public static boolean isNewAccount(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean(IS_NEW_ACCOUNT, true);
    }
    
    public static void validateAccount(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putBoolean(IS_NEW_ACCOUNT, false).commit();
    }
}
