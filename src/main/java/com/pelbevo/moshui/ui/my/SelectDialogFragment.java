/*
 * Base for the selector dialogs: it inflates one layout holding a title, an OK button, two lists,
 * a divider and progress and list containers, with the window untitled and transparent. OK starts
 * disabled; subclasses fill the lists, show the list container and enable OK. Clicks on OK reach
 * the subclass's onClick. List clicks reach the empty onItemClick unless a subclass sets its own
 * listener. On detach, queued requests tagged with this class's TAG are cancelled.
 */
package com.pelbevo.moshui.ui.my;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.github.kevinsawicki.wishlist.ViewFinder;
import com.pelbevo.moshui.R;
import com.pelbevo.moshui.app.App;
import com.pelbevo.moshui.util.LogUtils;

public abstract class SelectDialogFragment extends SherlockDialogFragment implements AdapterView.OnItemClickListener, View.OnClickListener {
	
	private static final String TAG = LogUtils.makeLogTag(SelectDialogFragment.class);
	
	RequestQueue mRequestQueue = App.getRequestQueue();
	
	TextView mTvTitle;
	TextView mTvOk;
	ListView mLv1;
	ListView mLv2;
	ImageView mIvDivider;
	
	protected LinearLayout mProgressContainer;
	protected LinearLayout mListContainer;
	
	protected OnChapterSelcectedListener mOnItemSelectedListener;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final Window window = getDialog().getWindow();
		// requestFeature must be called before the dialog's content is set, which happens after
		// onCreateView returns.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		View view = inflater.inflate(R.layout.fragment_dialog_selector, container, false);
		// An alpha of 192 out of 255 makes the layout background about three-quarters opaque.
		view.getBackground().setAlpha(192);
		
		ViewFinder vf = new ViewFinder(view);
		mTvTitle = vf.find(R.id.tvTitle);
		mTvOk = vf.find(R.id.tvOk);
		mLv1= vf.find(R.id.province);
		mLv2 = vf.find(R.id.city);
		mIvDivider = vf.find(R.id.ivDivider);
		mProgressContainer = vf.find(R.id.progressContainer);
		mListContainer = vf.find(R.id.listContainer);
		
		// These are defaults; a subclass may replace them in onViewCreated, as the location picker
		// does.
		mLv1.setOnItemClickListener(this);
		mLv1.setDivider(null);
		mLv2.setOnItemClickListener(this);
		mLv2.setDivider(null);
		mTvOk.setOnClickListener(this);
		
		mTvOk.setEnabled(false);
		
		return view;
	}
	
	/**
	 * Empty default, so item clicks do nothing unless a subclass overrides this or sets its own
	 * listener.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
	}	
	
	public void setOnChapterSelcectedListener(OnChapterSelcectedListener l) {
		mOnItemSelectedListener = l;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		// Only requests tagged with this class's TAG are cancelled; requests sent through a target
		// fragment's fireRequest are not touched here.
		mRequestQueue.cancelAll(TAG);
	}

	protected class MyErrorListener implements Response.ErrorListener {
		
		@Override
		public void onErrorResponse(VolleyError error) {
			// Logs the error with an empty message.
			LogUtils.LOGE(TAG, "", error);
		}
	}
		
	public interface OnChapterSelcectedListener {
		void onItemSelected(Object item);
	}
}
