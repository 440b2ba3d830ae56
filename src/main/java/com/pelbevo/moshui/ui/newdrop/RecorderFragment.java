/*
 * Hold-to-record screen added over the editor. It hides the action bar and records only while the
 * button is held, with an AnimationThread driving the level indicator. When the button is
 * released, a recording whose duration is 1500 or more goes to NewDropActivity.setVoice and the
 * fragment removes itself. A shorter one only shows a toast, and the user can try again. Skip
 * removes the fragment without a voice, and removal shows the action bar again.
 */
package com.pelbevo.moshui.ui.newdrop;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.github.kevinsawicki.wishlist.ViewFinder;
import com.pelbevo.moshui.R;
import com.pelbevo.moshui.util.AnimationThread;
import com.pelbevo.moshui.util.LogUtils;
import com.pelbevo.moshui.util.ToastUtils;
import com.pelbevo.moshui.util.Voice;

public class RecorderFragment extends SherlockFragment {

	@SuppressWarnings("unused")
	public static final String TAG = LogUtils
			.makeLogTag(RecorderFragment.class);

	/**
	 * Host cast to NewDropActivity; the fragment needs it for setVoice and the action bar.
	 */
	private NewDropActivity mActivity;

	ImageView mIvRecording, mSkip;
	TextView mRecordBtn;

	/**
	 * A new Voice is made each time the view is created.
	 */
	private Voice mVoice;

	/**
	 * Created on press and cleared on release, so each press gets its own thread.
	 */
	private AnimationThread animationThread;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater
				.inflate(R.layout.fragment_recorder, container, false);

		mVoice = new Voice();
		mActivity = (NewDropActivity) getSherlockActivity();
		// Hidden while recording; removeFragment shows the bar again.
		mActivity.getSupportActionBar().hide();

		ViewFinder viewFinder = new ViewFinder(view);
		mRecordBtn = viewFinder.find(R.id.recordBtn);
		mIvRecording = viewFinder.find(R.id.recording);
		mSkip = viewFinder.find(R.id.skip);
		mRecordBtn.setVisibility(View.VISIBLE);

		mRecordBtn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean handled = true;
				// Recording runs only while the button is pressed. Down starts recording and the
				// level animation, and Up (or a cancelled press) stops both.
				if (MotionEvent.ACTION_DOWN == event.getAction()) {
					mVoice.startRecording();
					animationThread = new AnimationThread(mVoice, mIvRecording);
					animationThread.start();
				} else if (MotionEvent.ACTION_UP == event.getAction()
						|| MotionEvent.ACTION_CANCEL == event.getAction()) {
					mIvRecording.setVisibility(View.INVISIBLE);
					mVoice.stopRecording();
					animationThread.stopThread();
					animationThread = null;

					// For example, a duration of 1200 shows the toast and keeps the fragment open,
					// while 2000 hands the file over and removes the fragment.
					if (mVoice.getDuration() < 1500) {
						ToastUtils.showShort(mActivity,
								R.string.error_voice_too_short);
					} else {
						mActivity.setVoice(mVoice.getFileName());
						removeFragment();
					}
				} else {
					// Returning false for other actions, such as MOVE, lets them pass through
					// unhandled.
					handled = false;
				}
				return handled;
			}
		});
		mSkip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				removeFragment();
			}
		});
		return view;

	}

	/**
	 * Removing the fragment leaves the editor in view again, and the action bar is restored.
	 */
	private void removeFragment() {
		FragmentManager fm = mActivity.getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.remove(RecorderFragment.this).commit();
		mActivity.getSupportActionBar().show();
	}
}
