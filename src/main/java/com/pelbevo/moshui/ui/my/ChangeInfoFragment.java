/*
 * Lets the user pick an examination or a school name from server suggestions, chosen by the
 * InfoType extra. Searches run as the key is typed. Each response may append a "create …" row when
 * no suggestion equals the key exactly. A click returns the chosen name, or the raw key for that
 * row, to the caller as "result_string" and finishes the activity.
 */
package com.pelbevo.moshui.ui.my;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.google.common.collect.Iterables;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.pelbevo.moshui.R;
import com.pelbevo.moshui.model.ArrayResponse;
import com.pelbevo.moshui.row.RowCommonArrow;
import com.pelbevo.moshui.ui.NetworkListSearchFragment;
import com.pelbevo.moshui.ui.ViewAdapter2;
import com.pelbevo.moshui.util.IntentUtils;
import com.pelbevo.moshui.util.UriUtils;

import java.util.Arrays;

public class ChangeInfoFragment extends NetworkListSearchFragment<String, RowCommonArrow> {

    private InfoType mInfoType;
    /**
     * True only while the last adapter row is the appended "create …" entry.
     */
    private boolean mHasCreateNew;
    /**
     * Base suggestions endpoint chosen in onViewCreated; UriBuilder works on a copy of it.
     */
    private Uri.Builder mBuilder;

    public ChangeInfoFragment() {
        super(String[].class, new RowCommonArrow.Factory(), Strings.class);
        mHasCreateNew = false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // EXAM selects examinations; any other value, null included, falls to the schools branch
        // below.
        mInfoType = IntentUtils.getExtra(mActivity, InfoType.class);

        // Lists load only through searches here: no pull refresh, no automatic refresh, no cached
        // results.
        mPullToRefreshView.setMode(PullToRefreshBase.Mode.MANUAL_REFRESH_ONLY);
        setAutoRefresh(false);
        setCacheEnable(false);
        setImmediateSearch(true);

        if (InfoType.EXAM == mInfoType) {
            setTitle(R.string.title_change_exam);
            mSearchBar.setHint(R.string.hint_search_exam);
            mBuilder = UriUtils.GetBuilder()
                    .appendEncodedPath("search/suggestions/examinations");
        } else {
            setTitle(R.string.title_change_school);
            mSearchBar.setHint(R.string.hint_search_school);
            mBuilder = UriUtils.GetBuilder()
                    .appendEncodedPath("search/suggestions/schools");
        }
    }

    @Override
    protected Uri.Builder UriBuilder() {
        // A copy of mBuilder gets "q", so each search sends only its own key.
        return mBuilder.build().buildUpon().appendQueryParameter("q", mSearchKey);
    }

    @Override
    public void onResponse(ArrayResponse<String> response) {
        super.onResponse(response);
        // Reset on every response so a flag from an earlier search cannot mark the wrong last row.
        mHasCreateNew = false;
        // offer to create the searched entry when no suggestion matches it exactly
        if (!TextUtils.isEmpty(mSearchKey)) {
            // The match is exact and case-sensitive. For example, key "Math" with suggestions
            // ["Math A"] gets a create row appended; key "Math A" does not.
            if (!Iterables.contains(Arrays.asList(response.items), mSearchKey)) {
                mHasCreateNew = true;
                String create = String.format(getString(R.string.create_xxx), mSearchKey);
                mViewAdapter.add(create);
                mViewAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onAdapterItemClick(ViewAdapter2<String, RowCommonArrow> viewAdapter,
                                      String name, int position, long id) {
        super.onAdapterItemClick(viewAdapter, name, position, id);

        // The create row shows a formatted label, so picking it returns the plain search key
        // instead.
        if (mHasCreateNew && mCurrentPosition == (mViewAdapter.getCount() - 1)) {
            name = mSearchKey;
        }
        // The launching intent is reused to carry the result back.
        Intent intent = mActivity.getIntent();
        intent.putExtra("result_string", name);
        mActivity.setResult(Activity.RESULT_OK, intent);
        mActivity.finish();
    }

    /**
     * Concrete response type handed to the superclass constructor for parsing suggestion arrays.
     */
    private class Strings extends ArrayResponse<String> {}
}
