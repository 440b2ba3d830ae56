/*
 * The mine tab lists the user's own topics, using GetBuilder instead of PullBuilder, and drops the
 * inherited search bar header.
 */
package com.pelbevo.moshui.ui.topic;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.pelbevo.moshui.util.UriUtils;

public class TopicMineFragment extends TopicBaseFragment implements
		AdapterView.OnItemClickListener {

	@Override
	protected Uri.Builder UriBuilder() {
		Uri.Builder uriBuilder = UriUtils.GetBuilder();
		uriBuilder.appendEncodedPath("search/topic/user");

		return uriBuilder;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// do nothing
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// With the search header gone no key can be typed, and UriBuilder never reads mSearchKey.
		mListView.removeHeaderView(mSearchBar);
	}
}
