/*
 * Base for suggestion searches whose results are plain strings drawn as arrow rows. Refresh
 * happens only on manual request, automatic refresh is off and searching is immediate, so the list
 * fills only from searches.
 */
package com.pelbevo.moshui.ui.user;

import android.os.Bundle;
import android.view.View;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.pelbevo.moshui.model.ArrayResponse;
import com.pelbevo.moshui.row.RowCommonArrow;
import com.pelbevo.moshui.ui.NetworkListSearchFragment;

public abstract class CategorySearchFragment extends
		NetworkListSearchFragment<String, RowCommonArrow> {

	/**
	 * Fixes ArrayResponse's type parameter to String, giving the base a concrete class to parse
	 * into.
	 */
	private class Strings extends ArrayResponse<String> {
	}

	public CategorySearchFragment() {
		super(String[].class, new RowCommonArrow.Factory(), Strings.class);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mPullToRefreshView.setMode(PullToRefreshBase.Mode.MANUAL_REFRESH_ONLY);
		setAutoRefresh(false);
		setImmediateSearch(true);
	}
}
