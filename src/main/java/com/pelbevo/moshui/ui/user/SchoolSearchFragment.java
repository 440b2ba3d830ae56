/*
 * Suggests school names that match the typed text. Tapping a suggestion opens
 * CommonFragmentActivity hosting CategoryUserSearchFragment with key "school" and the chosen name,
 * which lists alumni of that school.
 */
package com.pelbevo.moshui.ui.user;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.pelbevo.moshui.R;
import com.pelbevo.moshui.row.RowCommonArrow;
import com.pelbevo.moshui.ui.CommonFragmentActivity;
import com.pelbevo.moshui.ui.ViewAdapter2;
import com.pelbevo.moshui.util.UriUtils;

public class SchoolSearchFragment extends CategorySearchFragment {
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setTitle(R.string.title_search_alumnus);
		mSearchBar.setHint(R.string.hint_search_school);
	}

	@Override
	protected Uri.Builder UriBuilder() {
		// Typing "abc" requests search/suggestions/schools?q=abc.
		return UriUtils.GetBuilder().appendEncodedPath("search/suggestions/schools")
				.appendQueryParameter("q", mSearchKey);
	}

	@Override
	protected void onAdapterItemClick(ViewAdapter2<String, RowCommonArrow> adapter, String item, int position, long id) {
		super.onAdapterItemClick(adapter, item, position, id);
		Intent intent = new Intent(mActivity, CommonFragmentActivity.class);
		intent.putExtra("fragment_class_name", CategoryUserSearchFragment.class.getName());
		// "school" is the only key that sends CategoryUserSearchFragment to the alumnus endpoint,
		// with the parameter school=item.
		intent.putExtra("search_key", "school");
		intent.putExtra("search_value", item);
		startActivity(intent);
	}

	@Override
	protected String emptyResultToast() {
		// The toast quotes the typed key, not a selected suggestion.
		return getString(R.string.toast_alumnus_not_found, mSearchKey);
	}
}
