/*
 * Suggests exam names that match the typed text. Tapping a suggestion opens CommonFragmentActivity
 * hosting CategoryUserSearchFragment with key "exam" and the chosen name, which lists the users
 * found for that exam.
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

public class ExamSearchFragment extends CategorySearchFragment {
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setTitle(R.string.title_search_testmate);
		mSearchBar.setHint(R.string.hint_search_exam);
	}

	@Override
	protected Uri.Builder UriBuilder() {
		// Typing "abc" requests search/suggestions/examinations?q=abc.
		return UriUtils.GetBuilder().appendEncodedPath("search/suggestions/examinations")
				.appendQueryParameter("q", mSearchKey);
	}

	@Override
	protected void onAdapterItemClick(ViewAdapter2<String, RowCommonArrow> adapter, String item, int position, long id) {
		super.onAdapterItemClick(adapter, item, position, id);
		Intent intent = new Intent(mActivity, CommonFragmentActivity.class);
		intent.putExtra("fragment_class_name", CategoryUserSearchFragment.class.getName());
		// Any key other than "school" sends CategoryUserSearchFragment to the classmates endpoint,
		// with the parameter exam=item.
		intent.putExtra("search_key", "exam");
		intent.putExtra("search_value", item);
		startActivity(intent);
	}

	@Override
	protected String emptyResultToast() {
		// The toast quotes the typed key, not a selected suggestion.
		return getString(R.string.toast_testmate_not_found, mSearchKey);
	}
}
