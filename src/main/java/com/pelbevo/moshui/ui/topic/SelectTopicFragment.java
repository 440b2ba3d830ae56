/*
 * Lets the user pick a topic and returns it to the activity that launched this screen. With no
 * search key it lists the user's own topics; once a key is typed it queries all topics by title,
 * and after each response it may append a topic built from the key itself. Tapping a row turns the
 * topic into text with StyledText.buildTopic, stores it as "topic_escape_text" in the launching
 * intent and finishes with RESULT_OK.
 */
package com.pelbevo.moshui.ui.topic;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.pelbevo.moshui.R;
import com.pelbevo.moshui.model.ArrayResponse;
import com.pelbevo.moshui.model.Topic;
import com.pelbevo.moshui.model.Topics;
import com.pelbevo.moshui.row.RowTopic;
import com.pelbevo.moshui.row.SearchBar;
import com.pelbevo.moshui.ui.NetworkListSearchFragment;
import com.pelbevo.moshui.ui.StyledText;
import com.pelbevo.moshui.ui.ViewAdapter2;
import com.pelbevo.moshui.util.UriUtils;

public class SelectTopicFragment extends
		NetworkListSearchFragment<Topic, RowTopic> implements
		SearchBar.OnSearchListener {

	public SelectTopicFragment() {
		// Gives the base the array type, row factory and response class it uses to parse and draw
		// topics.
		super(Topic[].class, new RowTopic.Factory(), Topics.class);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mSearchBar.setHint(R.string.hint_search_topic);
		getSherlockActivity().getSupportActionBar().setTitle(
				R.string.title_fragment_select_topic);
		setToastResId(R.string.num_topic_updated);
		setCacheEnable(false);
		setImmediateSearch(true);
	}

	@Override
	protected Uri.Builder UriBuilder() {
		Uri.Builder uriBuilder = UriUtils.PullBuilder();
		// An empty or null key selects the user endpoint; a key such as "cat" gives
		// search/topic/all?title=cat instead.
		if (TextUtils.isEmpty(mSearchKey)) {
			uriBuilder.appendEncodedPath("search/topic/user");
		} else {
			uriBuilder.appendEncodedPath("search/topic/all").appendQueryParameter("title", mSearchKey);
		}
		return uriBuilder;
	}

	@Override
	public void onResponse(ArrayResponse<Topic> response) {
		super.onResponse(response);
		// The extra topic is considered only while a key is present, so the key-less user listing
		// is never extended.
		if (!TextUtils.isEmpty(mSearchKey)) {
			boolean found = false;
			for (Topic topic : response.items) {
				found |= mSearchKey.equals(topic.title);
			}
			if (!found) {
				mViewAdapter.add(new Topic(mSearchKey));
				mViewAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	protected void onAdapterItemClick(ViewAdapter2<Topic, RowTopic> adapter,
			Topic item, int position, long id) {
		super.onAdapterItemClick(adapter, item, position, id);
		String text = StyledText.buildTopic(item);

		// Reuses the launching intent rather than creating one, so any extras it already carries
		// go back with the result.
		Intent intent = mActivity.getIntent();
		intent.putExtra("topic_escape_text", text);
		mActivity.setResult(Activity.RESULT_OK, intent);
		mActivity.finish();
	}
}
