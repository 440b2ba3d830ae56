/*
 * Lists notes for the profile carried in the host activity's intent, built from
 * "note/user/<user_id>", with caching off and no search bar or spinner.
 */
package com.pelbevo.moshui.ui.my;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.pelbevo.moshui.model.Profile;
import com.pelbevo.moshui.ui.notebook.NotebookBaseFragment;
import com.pelbevo.moshui.util.UriUtils;

public class MyNotebook extends NotebookBaseFragment {
	private Profile mProfile;


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// mProfile is set before super.onViewCreated runs, so it is ready for UriBuilder if the
		// base setup calls it.
		mProfile = (Profile) getActivity().getIntent().getSerializableExtra(
				Profile.class.getName());
		super.onViewCreated(view, savedInstanceState);
		setTitle(mProfile.screen_name);
		setCacheEnable(false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The search bar added by the base class is removed from the list, and its reference is
		// cleared.
		mListView.removeHeaderView(mSearchBar);
		mSearchBar = null;
	}

	/*
	 * system callbacks
	 */

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

	}

	/**
	 * Returns 0 in place of a spinner array resource.
	 */
	@Override
	protected int getSpinnerAdapterArray() {
		return 0;
	}

	/*
	 * utils
	 */

	@Override
	protected Uri.Builder UriBuilder() {
		// Always appends the profile's user_id, even for the signed-in user.
		return UriUtils.PullBuilder().appendEncodedPath("note/user")
				.appendEncodedPath("" + mProfile.user_id);
	}
}
