/*
 * Lists users who share a school or an exam with a chosen value. SchoolSearchFragment and
 * ExamSearchFragment start it with "search_key" and "search_value" extras; the key selects the
 * endpoint, the query parameter name and the empty-result toast, and the value fills the title and
 * the query.
 */
package com.pelbevo.moshui.ui.user;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.pelbevo.moshui.R;
import com.pelbevo.moshui.ui.BaseListFragment;
import com.pelbevo.moshui.util.UriUtils;

public class CategoryUserSearchFragment extends UserSearchFragment {
	private String mSearchValue;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Intent intent = mActivity.getIntent();
		// Here mSearchKey holds the category ("school" or "exam") read from the intent, not text
		// typed into the search bar.
		mSearchKey = intent.getStringExtra("search_key");
		mSearchValue = intent.getStringExtra("search_value");
		setTitle(mSearchValue);
		setAddressType(BaseListFragment.AddressType.OFFSET);
		setAdapterExtra(new Object());
		setAutoRefresh(true);
		setCacheEnable(false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The header is taken off the list, so no key can be typed over the one read from the
		// intent.
		mListView.removeHeaderView(mSearchBar);
		mSearchBar = null;
	}

	@Override
	protected Uri.Builder UriBuilder() {
		Uri.Builder uriBuilder = UriUtils.PullBuilder();
		uriBuilder.appendEncodedPath("search/user");
		// Key "school" with value "A" gives search/user/alumnus?school=A; any other key, e.g.
		// "exam", gives search/user/classmates?exam=A.
		if ("school".equals(mSearchKey)) {
			uriBuilder.appendEncodedPath("alumnus");
		} else {
			uriBuilder.appendEncodedPath("classmates");
		}
		uriBuilder.appendQueryParameter(mSearchKey, mSearchValue);
		return uriBuilder;
	}

	@Override
	protected String emptyResultToast() {
		// Uses the same "school" test as UriBuilder, so the toast always matches the endpoint that
		// was queried.
		return "school".equals(mSearchKey) ? getString(
				R.string.toast_alumnus_not_found, mSearchValue) : getString(
				R.string.toast_testmate_not_found, mSearchValue);
	}
}
