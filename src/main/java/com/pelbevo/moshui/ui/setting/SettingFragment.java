/*
 * Builds the settings list: three social-account binding rows, an auto-share switch, and entries
 * for password change, feedback, update check and sign-out. On view creation it reads the app
 * version, then asks the server for the stored social tokens. Both success and failure end in
 * composePage, which builds every row from whatever tokens were found. Clicks are dispatched by
 * list position, so the row order in composePage and the case numbers in onListItemClick must
 * change together. Binding opens a platform login activity whose result returns through
 * onActivityResult. Unbinding and token upload reply to this fragment's JSON response handler.
 */
package com.pelbevo.moshui.ui.setting;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.pelbevo.moshui.R;
import com.pelbevo.moshui.account.LoginActivity;
import com.pelbevo.moshui.app.App;
import com.pelbevo.moshui.io.MoshuiJsonObjectRequest;
import com.pelbevo.moshui.io.PostBody;
import com.pelbevo.moshui.io.SafeGsonRequest;
import com.pelbevo.moshui.model.SnsToken;
import com.pelbevo.moshui.model.SnsTokens;
import com.pelbevo.moshui.row.RowCheckBox;
import com.pelbevo.moshui.row.RowCommonArrow;
import com.pelbevo.moshui.row.RowGrayStrip;
import com.pelbevo.moshui.row.RowSnsSetting;
import com.pelbevo.moshui.ui.BaseListFragment;
import com.pelbevo.moshui.ui.ViewAdapter;
import com.pelbevo.moshui.ui.login.RenrenAuthActivity;
import com.pelbevo.moshui.ui.login.SinaAuthActivity;
import com.pelbevo.moshui.ui.login.TencentAuthActivity;
import com.pelbevo.moshui.util.IntentUtils;
import com.pelbevo.moshui.util.LogUtils;
import com.pelbevo.moshui.util.SharedPreferencesUtils;
import com.pelbevo.moshui.util.SnsTokenUtils;
import com.pelbevo.moshui.util.ToastUtils;
import com.pelbevo.moshui.util.Upgrade;
import com.pelbevo.moshui.util.UriUtils;
import com.pelbevo.moshui.util.Utils;

import org.json.JSONObject;

public class SettingFragment extends BaseListFragment implements Response.Listener<JSONObject> {

    public static final String TAG = LogUtils.makeLogTag(SettingFragment.class);

    private Upgrade mUpgrade;
    private ViewAdapter mViewAdapter;
    /**
     * Tokens per platform, set from the server response. A null token means that platform is shown
     * as unbound.
     */
    private SnsToken mSinaToken;
    private SnsToken mTencentToken;
    private SnsToken mRennToken;
    /**
     * Number of platforms currently bound. It is updated on every bind and unbind, so the last
     * bound account cannot be removed.
     */
    private int mBindedSns = 0;
    private boolean mAutoShare;
    /**
     * The fallback shown when the package lookup fails.
     */
    private String mVersionName = "2.0";

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Get version name
        try {
            final String packageName = App.getContext().getPackageName();
            final PackageInfo info = App.getContext().getPackageManager()
                    .getPackageInfo(packageName, 0);
            mVersionName = info.versionName;
        } catch (final PackageManager.NameNotFoundException ignore) {
        }

        // The page is not built until this request answers, whether it succeeds or fails.
        requestSnsTokens();
    }

    private void requestSnsTokens() {
        String url = UriUtils.getUrl("setting/oauth");
        SafeGsonRequest<SnsTokens> request = new SafeGsonRequest<SnsTokens>(url,
                SnsTokens.class, new Response.Listener<SnsTokens>() {
                    @Override
                    public void onResponse(SnsTokens response) {
                        for (final SnsToken token : response.items) {
                            // Platform codes 1, 2 and 3 match the Sina, Tencent and Renren rows. A
                            // token with any other code is still saved locally but gets no row.
                            if (token.oauth_platform == 1) {
                                mSinaToken = token;
                            } else if (token.oauth_platform == 2) {
                                mTencentToken = token;
                            } else if (token.oauth_platform == 3) {
                                mRennToken = token;
                            }
                            // Every returned token is also stored locally, including ones that get
                            // no row.
                            SnsTokenUtils.saveToken(mActivity, token);
                        }
                        composePage(true);
                    }
                }, self);
        fireRequest(request);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
        // On failure the page is still built, and every platform without a token is shown as
        // unbound; the locally saved tokens are kept.
        composePage(false);
    }

    private void composePage(boolean fromServer) {
        // A fresh adapter is built on each call, so calling this again replaces the rows instead
        // of appending to them.
        mViewAdapter = new ViewAdapter();
        // Recounted below from the rows being built
        mBindedSns = 0;

        // Title
        mViewAdapter.add(new RowGrayStrip(mActivity)//
                .setText(R.string.account_binding));

        // Sina weibo
        RowSnsSetting sinaRow = new RowSnsSetting(mActivity).setType(1);
        // When the tokens are the server's answer, a platform with no server token also has any
        // locally saved token of that type cleared, so local storage matches the row.
        if (mSinaToken == null) {
            sinaRow.setBinding(false);
            if (fromServer)
                SnsTokenUtils.clear(mActivity, 1);
        } else {
            sinaRow.setBinding(true).appendName(mSinaToken.nickname);
            mBindedSns++;
        }
        mViewAdapter.add(sinaRow);

        // Tencent weibo
        RowSnsSetting tencentRow = new RowSnsSetting(mActivity).setType(2);
        if (mTencentToken == null) {
            tencentRow.setBinding(false);
            if (fromServer)
                SnsTokenUtils.clear(mActivity, 2);
        } else {
            tencentRow.setBinding(true).appendName(mTencentToken.nickname);
            mBindedSns++;
        }
        mViewAdapter.add(tencentRow);

        // Renren.com
        RowSnsSetting rennRow = new RowSnsSetting(mActivity).setType(3);
        if (mRennToken == null) {
            rennRow.setBinding(false);
            if (fromServer)
                SnsTokenUtils.clear(mActivity, 3);
        } else {
            rennRow.setBinding(true).appendName(mRennToken.nickname);
            mBindedSns++;
        }
        mViewAdapter.add(rennRow);

        // Title
        mViewAdapter.add(new RowGrayStrip(mActivity)//
                .setText(R.string.account_setting));

        // Auto share
        mAutoShare = App.getSetting().autoShare;
        mViewAdapter.add(new RowCheckBox(mActivity, R.layout.row_check_box_big)//
                .setText(R.string.auto_sync).check(mAutoShare));

        // Reset password
        mViewAdapter.add(new RowCommonArrow(mActivity)//
                .setText(R.string.change_passwd));

        mViewAdapter.add(new RowGrayStrip(mActivity)//
                .setText(R.string.misc));

        // Feedback
        mViewAdapter.add(new RowCommonArrow(mActivity)//
                .setText(R.string.feedback));

        // Check update
        final String version = "(v$)".replace("$", mVersionName);
        // The version text is "(v$)" with the version name put in place of $, so version name 2.0
        // shows as (v2.0).
        mViewAdapter.add(new RowCommonArrow(mActivity)//
                .setText(R.string.check_update)
                .setTextMiddle(version));

        // Exit
        mViewAdapter.add(new RowCommonArrow(mActivity)//
                .setText(R.string.exit));

        // Row positions are now 0 strip, 1 Sina, 2 Tencent, 3 Renren, 4 strip, 5 auto share, 6
        // password, 7 strip, 8 feedback, 9 update, 10 exit, and onListItemClick relies on this
        // order.
        setListAdapter(mViewAdapter);

        // Customize list
        mListView.setDividerHeight(1);
        mListView.setBackgroundColor(getResources().getColor(android.R.color.white));
        setCacheEnable(false);
        // With pull-to-refresh disabled, the rows are built only from the token request started in
        // onViewCreated.
        mPullToRefreshView.setMode(PullToRefreshBase.Mode.DISABLED);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // The case numbers follow the row order built in composePage. The gray strips at 0, 4 and
        // 7 fall to default.
        switch (mCurrentPosition) {
            // Sina / Tencent / Renren oauth
            case 1:
            case 2:
            case 3:
                RowSnsSetting row = (RowSnsSetting) v;
                int oauthType = row.getType();
                if (row.isBinded()) {
                    // Unbinding is refused when this is the only bound platform, so at least one
                    // stays bound from this screen.
                    if (1 == mBindedSns) {
                        ToastUtils.show(mActivity, R.string.toast_last_binded_account);
                        return;
                    }

                    // The row, the local token and the count all change at once, before the server
                    // answers.
                    unbindToken(oauthType);
                    row.setBinding(false);
                    SnsTokenUtils.clear(mActivity, oauthType);
                    mBindedSns--;
                } else {
                    Class<?> clazz;
                    if (1 == oauthType) {
                        clazz = SinaAuthActivity.class;
                    } else if (2 == oauthType) {
                        clazz = TencentAuthActivity.class;
                    } else {
                        clazz = RenrenAuthActivity.class;
                    }
                    // onActivityResult checks for request code 600 to recognise a returning
                    // platform login.
                    startActivityForResult(new Intent(mActivity, clazz), 600);
                }
                break;

            // Auto share
            case 5:
                // The flag is flipped and saved at once, and no server request is made.
                mAutoShare = !mAutoShare;
                App.getSetting().autoShare = mAutoShare;
                App.saveSetting();
                ((RowCheckBox) v).check(mAutoShare);
                break;

            // Change password
            case 6:
                Intent intent = IntentUtils.makeFragmentIntent(mActivity,
                        ResetPasswdFragment.class, null);
                startActivity(intent);
                break;

            // Send feedback
            case 8:
                startActivity(new Intent(mActivity, FeedbackActivity.class));
                break;

            // Check update
            case 9:
                // The update check runs only when isSdPresentOrToast returns true.
                if (Utils.isSdPresentOrToast(mActivity)) {
                    mUpgrade = new Upgrade(self, mActivity, false);
                    mUpgrade.checkUpdate();
                }
                break;

            // Exit
            case 10:
                // Sign-out stops the background service, clears the account-initialized flag, then
                // opens the login screen and closes this activity.
                App.stopService();
                SharedPreferencesUtils.putBoolean(
                        "com.pelbevo.moshui.PREF_KEY_ACCOUNT_INITIALIZED", false);
                startActivity(new Intent(mActivity, LoginActivity.class));
                mActivity.finish();
                break;

            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only a successful return from the bind flow started with code 600 is handled. Any other
        // result leaves the row unbound.
        if (resultCode == Activity.RESULT_OK
                && requestCode == 600) {
            SnsToken token = IntentUtils.getExtra(intent, SnsToken.class);
            // The token is sent to the server, shown on the clicked row, saved locally and
            // counted, all without waiting for the server reply.
            postSnsToken(token);
            ((RowSnsSetting) getClickedItem()).setBinding(true);
            ((RowSnsSetting) getClickedItem()).appendName(token.nickname);
            SnsTokenUtils.saveToken(mActivity, token);
            mBindedSns++;
        }
    }

    private void postSnsToken(SnsToken token) {
        String url = UriUtils.postUrl("setting/oauth/create");
        // The whole token object becomes the post body.
        String body = PostBody.fromObject(token).toString();
        MoshuiJsonObjectRequest request = new MoshuiJsonObjectRequest(url,
                body, this, this);
        fireRequest(request);
        showDialogue();
    }

    private void unbindToken(int type) {
        // Unbinding passes the platform code in the URL and sends no body.
        String url = UriUtils.getUrl("setting/oauth/destroy", String.valueOf(type));
        MoshuiJsonObjectRequest request = new MoshuiJsonObjectRequest(url,
                null, this, this);
        fireRequest(request);
        showDialogue();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // mUpgrade is set only once an update check has started; otherwise there is nothing to
        // cancel or unregister.
        if (mUpgrade != null) {
            mUpgrade.cancelAll();
            mUpgrade.unregister();
        }
    }

    @Override
    public void onResponse(JSONObject response) {
        // Shared by the bind and unbind replies. It only closes the progress dialog and shows a
        // toast, because the row was already updated.
        dismissDialogue();
        ToastUtils.show(mActivity, R.string.ok_default);
    }
}
