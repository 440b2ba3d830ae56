/*
 * Lets the user pick tags from a suggestion list during login and posts the chosen ids to the
 * server. onViewCreated fetches the suggested tags and fills a multiple-choice list with one
 * checkbox row per tag. onOk, the confirm hook of the base class, reads the checked rows, posts
 * their tag ids and, on success, tells the host activity to commit. Errors go through the
 * fragment's onErr chain.
 */
package com.pelbevo.moshui.ui.login;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.android.volley.Response;
import com.pelbevo.moshui.R;
import com.pelbevo.moshui.io.MoshuiJsonObjectRequest;
import com.pelbevo.moshui.io.PostBody;
import com.pelbevo.moshui.io.SafeGsonRequest;
import com.pelbevo.moshui.model.Tag;
import com.pelbevo.moshui.model.Tags;
import com.pelbevo.moshui.row.RowCheckBoxTag;
import com.pelbevo.moshui.ui.ViewAdapter;
import com.pelbevo.moshui.util.ApiUtils;
import com.pelbevo.moshui.util.LogUtils;
import com.pelbevo.moshui.util.ToastUtils;
import com.pelbevo.moshui.util.UriUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class TagSelectFragment extends UserInfoBaseFragment {

    static public final String TAG = LogUtils.makeLogTag(TagSelectFragment.class);

    private ViewAdapter mViewAdapter;


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mViewAdapter = new ViewAdapter();

        // Adjusts the list after the base setup; the choice mode repeats the base setting.
        mListView.setBackgroundColor(getResources().getColor(android.R.color.white));
        mListView.setDividerHeight(1);
        mListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((RowCheckBoxTag) view).check();
            }
        });

        // is_top=1 asks only for top suggestions.
        Uri uri = UriUtils.GetBuilder()
                .appendEncodedPath("tag/suggestions")
                .appendQueryParameter("is_top", "1")
                .build();

        SafeGsonRequest<Tags> request = new SafeGsonRequest<Tags>(uri.toString(), Tags.class,
                new Response.Listener<Tags>() {

                    @Override
                    public void onResponse(Tags response) {
                        // All rows are added first, and the adapter is attached once they are in.
                        for (Tag tag : response.items) {
                            mViewAdapter.add(new RowCheckBoxTag(mActivity, tag));
                        }                        
                        setListAdapter(mViewAdapter);
                    }
                }, this);

        fireRequest(request);
    }

    @Override
    public void onOk() {
        long[] checkedIds = mListView.getCheckedItemIds();
        // With nothing checked, show an error toast and post nothing.
        if (checkedIds.length == 0) {
            ToastUtils.show(getActivity(), R.string.error_selection_null);
            return;
        }

        ArrayList<String> ids = new ArrayList<String> ();
        for (long id : checkedIds) {
            // Each checked id is used as an adapter position to find its row, and from that row
            // its tag id.
            RowCheckBoxTag row = (RowCheckBoxTag) mViewAdapter.getItem((int)id);
            ids.add(String.valueOf(row.getTagId()));
        }

        // All tag ids go in one id field, joined by buildCsv.
        String body = new PostBody().append("id", ApiUtils.buildCsv(ids.toArray(new String[ids.size()])))
                .toString();
        String url = UriUtils.postUrl("tag/update");

        MoshuiJsonObjectRequest request = new MoshuiJsonObjectRequest(url,
                body, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Closes the loading dialogue opened after the request was fired, then
                        // lets LoginUserInfoActivity move on; the cast needs that activity to be
                        // the host.
                        dismissDialogue();
                        ((LoginUserInfoActivity)mActivity).onCommit();
                    }
                }, this);

        fireRequest(request);
        // The dialogue opens after the request is fired; the success callback dismisses it.
        showDialogue(R.string.dialog_loding);

    }
}
