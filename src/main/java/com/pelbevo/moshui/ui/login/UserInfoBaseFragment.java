/*
 * Common base for the list steps of the login user-info flow. It sets up a non-refreshing
 * multiple-choice list with thin gray dividers, sends every error back to TopActivity, and leaves
 * the confirm action to subclasses.
 */
package com.pelbevo.moshui.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.pelbevo.moshui.R;
import com.pelbevo.moshui.ui.BaseListFragment;
import com.pelbevo.moshui.ui.TopActivity;
import com.pelbevo.moshui.util.LogUtils;

abstract public class UserInfoBaseFragment extends BaseListFragment
    implements LoginUserInfoActivity.OnOkListener{
    
    static public final String TAG = LogUtils.makeLogTag(UserInfoBaseFragment.class);
    
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
	    super.onViewCreated(view, savedInstanceState);
	    mListView.setDivider(mActivity.getResources()
	            .getDrawable(R.color.light_gray));
        mListView.setDividerHeight(1);
        mListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);

        // Pull-to-refresh and the list cache are both switched off for these steps.
        mPullToRefreshView.setMode(PullToRefreshBase.Mode.DISABLED);
        setCacheEnable(false);
	}
	
    @Override
    public void onErr(String text, int errorId, Throwable throwable) {
        super.onErr(text, errorId, throwable);
        // An error abandons the flow: open TopActivity and close the host activity.
        startActivity(new Intent(mActivity, TopActivity.class));
        mActivity.finish();
    }

	@Override
	protected int getLayoutResourceId() {
		return R.layout.list_content;
	}

    /**
     * Declared abstract again, so each step must supply its own confirm action for the
     * OnOkListener contract.
     */
    @Override
    abstract public void onOk();


}
