/*
 * Base for the topic list tabs: it parses topic arrays, pages by offset, shows a count toast after
 * an update and opens a tapped topic through IntentUtils.gotoTopic. Subclasses only supply the
 * request URI, and every list built on it shows the homepage menu.
 */
package com.pelbevo.moshui.ui.topic;

import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.pelbevo.moshui.R;
import com.pelbevo.moshui.model.Topic;
import com.pelbevo.moshui.model.Topics;
import com.pelbevo.moshui.row.RowTopic;
import com.pelbevo.moshui.ui.BaseListFragment;
import com.pelbevo.moshui.ui.NetworkListSearchFragment;
import com.pelbevo.moshui.ui.ViewAdapter2;
import com.pelbevo.moshui.util.IntentUtils;

public abstract class TopicBaseFragment extends
		NetworkListSearchFragment<Topic, RowTopic> {

	public TopicBaseFragment() {
		super(Topic[].class, new RowTopic.Factory(), Topics.class);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setAddressType(BaseListFragment.AddressType.OFFSET);
		setToastResId(R.string.num_topic_updated);
	}

	@Override
	protected void onAdapterItemClick(ViewAdapter2<Topic, RowTopic> adapter,
			Topic item, int position, long id) {
		super.onAdapterItemClick(adapter, item, position, id);
		gotoTopic(item);
	}

	/**
	 * A separate hook, so a subclass can change where a tapped topic leads without touching the
	 * click handling.
	 */
	protected void gotoTopic(Topic topic) {
		IntentUtils.gotoTopic(topic, mActivity);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The homepage menu is inflated before the super call, so its items come ahead of any the
		// base adds.
		inflater.inflate(R.menu.homepage, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
}
