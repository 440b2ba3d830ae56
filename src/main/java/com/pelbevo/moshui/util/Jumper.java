/*
 * A click listener that launches one prepared Intent from either an activity or a fragment. Every
 * public constructor funnels into the private one, which keeps a supplied intent or builds an
 * explicit one to the target class. On each click, a nonzero request code starts the target for a
 * result and adds that code as a "requestCode" extra; zero means a plain start.
 */
package com.pelbevo.moshui.util;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragment;

/**
 * A OnClickListener that starts another component
 * 
 */
public class Jumper implements View.OnClickListener {

	/**
	 * the context the jump was initiated from
	 */
	private final Activity mActivity;
	private final Fragment mFragment;

	/**
	 * the intent to launch
	 */
	private final Intent mIntent;

	private final int mRequestCode;

	private final Class<?> mCls;

	private Jumper(Activity activity, Fragment fragment, Class<?> cls, int requestCode, Intent intent) {
		// mFragment being null indicates that the user intends to pass an activity as
		// the method call
		// and therefore mActivity should be non-null then;
		mFragment = fragment;
		mActivity = activity;
		mCls = cls;
		mRequestCode = requestCode;
		if (intent == null) {
			// With no intent given, the activity is preferred as the package context; otherwise
			// the fragment's host is used. A fragment-based Jumper created this way therefore
			// needs its fragment attached at construction time.
			if (mActivity != null)
				mIntent = new Intent(mActivity, mCls);
			else
				mIntent = new Intent(mFragment.getActivity(), mCls);
		} else {
			// A supplied intent is used as is, and mCls is not consulted.
			mIntent = intent;
		}
	}

	public Jumper(Activity activity, Class<?> cls, int requestCode) {
		this(activity, null, cls, requestCode, null);
	}

	public Jumper(Activity activity, Class<?> cls, int requestCode, Intent intent) {
		this(activity, null, cls, requestCode, intent);
	}

	public Jumper(Activity activity, Class<?> cls) {
		this(activity, null, cls, 0, null);
	}

	public Jumper(SherlockFragment fragment, Class<?> cls) {
		this(null, fragment, cls, 0, null);
	}

	public Jumper(SherlockFragment fragment, Class<?> cls, int requestCode) {
		this(null, fragment, cls, requestCode, null);
	}

	public Jumper(SherlockFragment fragment, Class<?> cls, int requestCode, Intent intent) {
		this(null, fragment, cls, requestCode, intent);
	}

	public Jumper(Fragment fragment, Intent intent) {
		this(null, fragment, null, 0, intent);
	}

	public Jumper(Fragment fragment, Intent intent, int requestCode) {
		this(null, fragment, null, requestCode, intent);
	}

	/**
	 * same as startActivity()
	 * 
	 * @param activity
	 * @param intent
	 */
	public Jumper(Activity activity, Intent intent) {
		this(activity, null, null, 0, intent);
	}

	@Override
	public void onClick(View view) {
		// Zero doubles as "no result wanted". The same mIntent is reused by every click, so the
		// extra is simply rewritten with the same value each time.
		if (mRequestCode != 0) {
			mIntent.putExtra("requestCode", mRequestCode);

			if (mActivity != null) {
				mActivity.startActivityForResult(mIntent, mRequestCode);
			} else {
				mFragment.startActivityForResult(mIntent, mRequestCode);
			}

			return;
		}

		if (mActivity != null) {
			mActivity.startActivity(mIntent);
		} else {
			mFragment.startActivity(mIntent);
		}

	}
}
