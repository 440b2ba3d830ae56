/*
 * The hot tab always queries all topics and narrows them by title only when the search bar holds a
 * key.
 */
package com.pelbevo.moshui.ui.topic;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.pelbevo.moshui.R;
import com.pelbevo.moshui.row.SearchBar;
import com.pelbevo.moshui.util.UriUtils;

public class TopicHotFragment extends TopicBaseFragment implements
		SearchBar.OnSearchListener {
	@Override
	protected Uri.Builder UriBuilder() {
		Uri.Builder uriBuilder = UriUtils.PullBuilder();
		uriBuilder.appendEncodedPath("search/topic/all");
		// With no key the title parameter is left out entirely instead of being sent empty.
		if (!TextUtils.isEmpty(mSearchKey)) {
			uriBuilder.appendQueryParameter("title", mSearchKey);
		}

		return uriBuilder;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mSearchBar.setHint(R.string.hint_search_topic);
	}
}
