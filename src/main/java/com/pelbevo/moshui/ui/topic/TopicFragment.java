/*
 * Lists the statuses of one topic, taken from the "topic_id" and "topic_title" extras of the
 * launching intent. The title also becomes the action bar title, caching is off, and pulling works
 * only from the end of the list.
 */
package com.pelbevo.moshui.ui.topic;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.pelbevo.moshui.ui.homepage.HomepageBaseFragment;
import com.pelbevo.moshui.util.UriUtils;

public class TopicFragment extends HomepageBaseFragment {
	private int mTopicId;
	private String mTitle;

	@Override
	protected Uri.Builder UriBuilder() {
		Uri.Builder uri = UriUtils.PullBuilder().appendEncodedPath(
				"status/topic");
		// Id 0 is the getIntExtra default, meaning no id was sent; the title then names the topic,
		// e.g. status/topic?title=x, while id 42 gives status/topic?topic_id=42.
		if (0 == mTopicId) {
			uri.appendQueryParameter("title", mTitle);
		} else {
			uri.appendQueryParameter("topic_id", "" + mTopicId);
		}

		return uri;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mTopicId = getActivity().getIntent().getIntExtra("topic_id", 0);
		mTitle = getActivity().getIntent()
				.getStringExtra("topic_title");
		getSherlockActivity().getSupportActionBar().setTitle(mTitle);
		setCacheEnable(false);
		mPullToRefreshView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
	}

}
