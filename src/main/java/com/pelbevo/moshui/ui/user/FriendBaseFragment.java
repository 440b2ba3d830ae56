/*
 * Base for friend lists: it adds a header strip showing a friend count and an options item that
 * opens user search. The count first comes from the rows already in the adapter once the activity
 * exists, and after each network response it is replaced by the server's total.
 */
package com.pelbevo.moshui.ui.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.pelbevo.moshui.R;
import com.pelbevo.moshui.model.ArrayResponse;
import com.pelbevo.moshui.model.User;
import com.pelbevo.moshui.row.RowUser;
import com.pelbevo.moshui.ui.CommonFragmentActivity;

public abstract class FriendBaseFragment extends UserBaseFragment implements
		RowUser.OnStateChange {
	/**
	 * Inflated in onViewCreated, so updateStatistics must not run before that.
	 */
	protected TextView mTvStrip;

	@Override
	protected int getLayoutResourceId() {
		return R.layout.fragment_user;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mTvStrip = (TextView) LayoutInflater.from(mActivity).inflate(
				R.layout.bar_user_statistics, mListView, false);
		mListView.addHeaderView(mTvStrip);
		setAdapterExtra(new Object());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		updateStatistics();
	}

	protected void updateStatistics() {
		// Counts only the rows that are loaded, which can be fewer than the server total when
		// results come in pages.
		updateStatistics(mViewAdapter.getCount());
	}

	protected void updateStatistics(int count) {
		mTvStrip.setText(String.format(getString(R.string.num_friends), count));
	}

	@Override
	public void onResponse(ArrayResponse<User> response) {
		super.onResponse(response);
		// Uses response.total rather than the adapter count, so the strip shows the full total
		// even when only one page is loaded.
		updateStatistics(response.total);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = true;
		Intent intent = null;
		switch (item.getItemId()) {
		// The search item opens CommonFragmentActivity, which hosts UserSearchFragment named by
		// its class name.
		case R.id.search:
			intent = new Intent(mActivity, CommonFragmentActivity.class);
			intent.putExtra("fragment_class_name",
					UserSearchFragment.class.getName());
			startActivity(intent);
			break;

		default:
			res = super.onOptionsItemSelected(item);
			break;
		}

		return res;
	}
}
