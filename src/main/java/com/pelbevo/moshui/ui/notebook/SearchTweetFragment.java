/*
 * Searches the user's favourite drops (Tweet items) on the server and opens the tapped drop.
 * Results are paged by offset, nothing loads automatically, and the query is sent as the q
 * parameter of note/fav/search.
 */
package com.pelbevo.moshui.ui.notebook;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.pelbevo.moshui.R;
import com.pelbevo.moshui.model.Tweet;
import com.pelbevo.moshui.model.Tweets;
import com.pelbevo.moshui.row.RowTweet;
import com.pelbevo.moshui.ui.BaseListFragment;
import com.pelbevo.moshui.ui.NetworkListSearchFragment;
import com.pelbevo.moshui.ui.ViewAdapter2;
import com.pelbevo.moshui.util.IntentUtils;
import com.pelbevo.moshui.util.UriUtils;

public class SearchTweetFragment extends NetworkListSearchFragment<Tweet, RowTweet>{
    
    public SearchTweetFragment() {
        // Passes the array type, the row factory and the Tweets response wrapper the base list
        // uses to parse and render results.
        super(Tweet[].class, new RowTweet.Factory(), Tweets.class);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle(R.string.title_fragment_search_tweet);
        setAddressType(BaseListFragment.AddressType.OFFSET);
        // With auto refresh off, the list stays empty until a search runs.
        setAutoRefresh(false);
        setImmediateSearch(false);
    }
    
    @Override
    protected Uri.Builder UriBuilder() {
        Uri.Builder b = UriUtils.PullBuilder().appendEncodedPath("note/fav/search");
        // Without a key the search endpoint is called with no q parameter.
        if (!TextUtils.isEmpty(mSearchKey)) {
            b.appendQueryParameter("q", mSearchKey);
        }
        return b;
    }
    
    @Override
    protected void onAdapterItemClick(
            ViewAdapter2<Tweet, RowTweet> adapter, Tweet item,
            int position, long id) {
        super.onAdapterItemClick(adapter, item, position, id);
        // Runs after the base click handling and opens the drop for the tapped item.
        IntentUtils.gotoDrop(this, item);
    }
}
