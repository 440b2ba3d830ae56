/*
 * Common base for homepage tweet lists: a network-backed list of Tweet items drawn as RowTweet
 * rows. Tapping a row opens the drop's detail, and the list is reconciled with what the detail
 * screen returns. The fragment registers with TweetCacheUtils while its view exists, unregisters
 * on detach, and stops voice playback on pause.
 */
package com.pelbevo.moshui.ui.homepage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.pelbevo.moshui.R;
import com.pelbevo.moshui.model.Tweet;
import com.pelbevo.moshui.model.Tweets;
import com.pelbevo.moshui.row.RowTweet;
import com.pelbevo.moshui.ui.NetworkListFragment;
import com.pelbevo.moshui.ui.ViewAdapter2;
import com.pelbevo.moshui.util.IntentUtils;
import com.pelbevo.moshui.util.LogUtils;
import com.pelbevo.moshui.widget.VoiceDrop;

public abstract class HomepageBaseFragment extends
		NetworkListFragment<Tweet, RowTweet> implements PullToRefreshBase.OnRefreshListener<ListView> {
	final String TAG = LogUtils.makeLogTag(getClass().getSimpleName());
    
	public HomepageBaseFragment() {
		// Gives the superclass the array type, row factory and response wrapper type it uses to
		// parse and render pages.
		super(Tweet[].class, new RowTweet.Factory(), Tweets.class);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

        mListView.setDrawSelectorOnTop(false);
        setToastResId(R.string.num_drops_updated);
        
        // Paired with the unregister call in onDetach.
        TweetCacheUtils.register(this);
	}

    @Override
    protected void onAdapterItemClick(ViewAdapter2<Tweet, RowTweet> adapter,
            Tweet item, int position, long id) {
        super.onAdapterItemClick(adapter, item, position, id);

        IntentUtils.gotoDrop(this, item);
    }
	
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	inflater.inflate(R.menu.homepage, menu);
    	super.onCreateOptionsMenu(menu, inflater);
    }
    
    /**
     * 从drop详情返回时，用返回的tweet更新当前条目，或在其被删除时移除该条目
     */
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
		//参数data可能会是null

		if ((resultCode != Activity.RESULT_OK) && (data == null)) {
			return;
		}
		
		// Only request code 1030 is handled here, and mCurrentPosition must still point at the row
		// that was tapped.
		if (1030 == requestCode) {
			if (mViewAdapter.getCount() == 0) return;
			if (data != null) {
				String tweetStr = data.getStringExtra("tweet");
				if (!TextUtils.isEmpty(tweetStr)) {
					Tweet before = mViewAdapter.getItem(mCurrentPosition);
					Tweet after = new Gson().fromJson(tweetStr, Tweet.class);
		        	mViewAdapter.set(mCurrentPosition, after);

		        	// A higher repost count, for example 3 before and 4 after, starts a
		        	// pull-to-refresh so the new retweet shows in the list.
		        	if (before.repost_count < after.repost_count) {
		        		mPullToRefreshView.setRefreshing();
		        	}
					
				} else if (data.getBooleanExtra("com.pelbevo.moshui.KEY_IS_TWEET_DELETED", false)) {
					// For a deleted drop, removes its row and invalidates the shared tweet cache.
					mViewAdapter.remove(mCurrentPosition);
					TweetCacheUtils.invalidate(mActivity);
				}
			}
			mViewAdapter.notifyDataSetChanged();
		}
    }
    
    @Override
    public void onDetach() {
    	super.onDetach();
    	TweetCacheUtils.unregister(this);
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	
    	// Stops any voice drop still playing when the list leaves the foreground.
    	VoiceDrop.releasePlayer();
    }
}
