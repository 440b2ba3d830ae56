/*
 * Answers AccountManager's calls for the app's account type. getAuthToken reads the stored
 * password and posts it with the account name to the server over HttpURLConnection. It turns the
 * JSON reply into a result Bundle holding either the token with the account's name and type, or an
 * error message. addAccount, updateCredentials and a missing password all return the same
 * LoginActivity intent carrying the response, so the answer comes later from that screen.
 * confirmCredentials, hasFeatures and the label method give fixed or echoed answers, and
 * editProperties is not supported.
 */
package com.pelbevo.moshui.account;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelbevo.moshui.io.PostBody;
import com.pelbevo.moshui.util.LogUtils;
import com.pelbevo.moshui.util.UriUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Authenticator of the app's account type. An auth token is got by logging in at the server with
 * the account's name and password; without a password, or to add an account, LoginActivity asks
 * the user and answers through the authenticator response.
 */
public class AccountAuthenticator extends AbstractAccountAuthenticator {

    public static final String TAG = LogUtils.makeLogTag(AccountAuthenticator.class);

    /**
     * Used both to reach AccountManager for the stored password and as the package context of the
     * LoginActivity intent.
     */
    private final Context mContext;

    public AccountAuthenticator(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
            String authTokenType, String[] requiredFeatures, Bundle options) {
        return loginIntent(response);
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
            String authTokenType, Bundle options) {
        // TextUtils.isEmpty covers both null and "", so an account saved without a password goes
        // to the login screen instead of making a server call.
        String password = AccountManager.get(mContext).getPassword(account);
        if (TextUtils.isEmpty(password)) {
            return loginIntent(response);
        }
        Bundle result = new Bundle();
        try {
            JSONObject json = login(account.name, password);
            // A reply without access_token, such as a refusal, gives null here. The server's
            // message then becomes the error, and if that field is absent too, optString yields an
            // empty string.
            String token = json.optString("access_token", null);
            if (token != null) {
                result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
                result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
                result.putString(AccountManager.KEY_AUTHTOKEN, token);
            } else {
                result.putString(AccountManager.KEY_ERROR_MESSAGE, json.optString("message"));
            }
        } catch (IOException e) {
            LogUtils.LOGW(TAG, "login failed: " + e);
            result.putString(AccountManager.KEY_ERROR_MESSAGE, e.toString());
        } catch (JSONException e) {
            LogUtils.LOGW(TAG, "bad login reply: " + e);
            result.putString(AccountManager.KEY_ERROR_MESSAGE, e.toString());
        }
        return result;
    }

    /**
     * Posts the name and password to auth/login. The reply holds access_token and user_id, or on
     * a refusal err_code and message.
     */
    private JSONObject login(String username, String password) throws IOException, JSONException {
        String body = new PostBody().append("username", username).append("password", password)
                .toString();
        HttpURLConnection conn = (HttpURLConnection) new URL(UriUtils.postUrl("auth/login"))
                .openConnection();
        try {
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            // The body is encoded as UTF-8 to match the charset named in the Content-Type header.
            out.write(body.getBytes("UTF-8"));
            out.close();
            // Replies with status 400 or above are read from the error stream, so a refusal's JSON
            // body still reaches getAuthToken, which tells it apart by the missing access_token.
            InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream()
                    : conn.getErrorStream();
            // A body that is not a JSON object throws JSONException, which getAuthToken reports as
            // a bad reply.
            return new JSONObject(IOUtils.toString(in, "UTF-8"));
        } finally {
            // Disconnecting in finally releases the connection whether the reply parsed or an
            // exception left early.
            conn.disconnect();
        }
    }

    /**
     * Putting the response in the intent lets LoginActivity answer AccountManager itself. A Bundle
     * holding only KEY_INTENT tells AccountManager to start that screen.
     */
    private Bundle loginIntent(AccountAuthenticatorResponse response) {
        Intent intent = new Intent(mContext, LoginActivity.class);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account,
            Bundle options) {
        return null;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        // The token type string itself serves as its label.
        return authTokenType;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
            String authTokenType, Bundle options) {
        return loginIntent(response);
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account,
            String[] features) {
        Bundle result = new Bundle();
        // Every requested feature is reported as absent, whatever the array holds.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }
}
