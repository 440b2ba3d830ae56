package com.pelbevo.moshui.account;

public interface AccountConstants {

    /**
     * The account type string registered with AccountManager; the token type derives from it,
     * giving "com.pelbevo.moshui.authtoken".
     */
    String ACCOUNT_TYPE = "com.pelbevo.moshui";
    String AUTHTOKEN_TYPE = ACCOUNT_TYPE + ".authtoken";
    
}
