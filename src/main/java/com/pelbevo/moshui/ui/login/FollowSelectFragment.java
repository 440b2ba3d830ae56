/*
 * Lets a new user pick accounts to follow from two server lists, recommended and star, which the
 * switch button toggles between. Each list load replaces the adapter. requestData keeps checks
 * across toggles: it saves the item ids checked in the list being left so they can be restored
 * when that list returns, and it keeps the user ids checked there for submission. onOk sends the
 * user ids checked now, together with the kept ids, to friend/create. On success it tells
 * LoginUserInfoActivity to continue.
 */
package com.pelbevo.moshui.ui.login;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.pelbevo.moshui.R;
import com.pelbevo.moshui.io.MoshuiJsonObjectRequest;
import com.pelbevo.moshui.io.PostBody;
import com.pelbevo.moshui.io.SafeGsonRequest;
import com.pelbevo.moshui.model.User;
import com.pelbevo.moshui.model.Userable;
import com.pelbevo.moshui.model.Users;
import com.pelbevo.moshui.row.RowUser;
import com.pelbevo.moshui.ui.ViewAdapter;
import com.pelbevo.moshui.util.ApiUtils;
import com.pelbevo.moshui.util.LogUtils;
import com.pelbevo.moshui.util.ToastUtils;
import com.pelbevo.moshui.util.UriUtils;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

public class FollowSelectFragment extends UserInfoBaseFragment {

  public static final String TAG = LogUtils.makeLogTag(FollowSelectFragment.class);

  private boolean mIsShowStar = false;
  /**
   * True means the next tap on the select-all heart checks every row. Each tap flips the flag and
   * swaps the icon.
   */
  private boolean mIsSelectAll = true;
  /**
   * mCurrentIds holds the checked item ids to restore after the next load. mPreviousIds holds
   * those of the list most recently left.
   */
  private long[] mCurrentIds = new long[0];
  private long[] mPreviousIds = new long[0];
  private ArrayList<String> mPreviousUserIds = new ArrayList<String>();
  private ViewAdapter mViewAdapter;
  private final View.OnClickListener mOnSelectAll = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      for (int position = 0; position != mViewAdapter.getCount(); position++) {
        setCheckedItem(position);
      }
      mIsSelectAll = !mIsSelectAll;
      mSelectAll
          .setImageResource(mIsSelectAll ? R.drawable.common_blue_heart : R.drawable.common_blue_heart_empty);
    }
  };
  private final View.OnClickListener mOnSwitch = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      mIsShowStar = !mIsShowStar;
      // requestData must run before setListAdapter(null), because it reads the checked ids and
      // their rows from the current adapter.
      setListShown(false);
      requestData();
      setListAdapter(null);
    }
  };
  private ImageView mSelectAll;
  private TextView mSwitch;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.fragment, container, false);
    FrameLayout listContainer = (FrameLayout) root.findViewById(R.id.container);
    listContainer.addView(super.onCreateView(inflater, container, savedInstanceState));
    mSelectAll = (ImageView) root.findViewById(R.id.select_all);
    mSwitch = (TextView) root.findViewById(R.id.another_set);
    return root;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    mViewAdapter = new ViewAdapter();
    mListView.setDivider(mActivity.getResources().getDrawable(R.color.light_gray));
    mListView.setDividerHeight(1);
    // Multiple choice lets getCheckedItemIds report every ticked row.
    mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
    mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position,
          long id) {
        ((RowUser) view).toggleState(User.STATE_FOLLOWING_MASK);
      }
    });
    mSelectAll.setOnClickListener(mOnSelectAll);
    mSwitch.setOnClickListener(mOnSwitch);
    requestData();
  }

  private void setCheckedItem(int position) {
    // Header views shift list positions, so the header count is added to the adapter position. The
    // row's following state is set to match the check.
    mListView.setItemChecked(
        mListView.getHeaderViewsCount() + position, mIsSelectAll);
    ((RowUser) mViewAdapter.getItem(position)).setState(mIsSelectAll ? User.STATE_FOLLOWING
        : User.STATE_NOT_FOLLOWING, User.STATE_FOLLOWING_MASK);
  }

  void requestData() {
    // The ids rotate one step per load. Because the two lists alternate, ids saved two loads ago
    // belong to the list now being fetched. For example, checking rows 0 and 2 in recommended and
    // then switching leaves mPreviousIds as [0, 2]. Switching back after checking row 1 in star
    // moves [0, 2] into mCurrentIds, and those rows are checked again.
    mCurrentIds = mPreviousIds.clone();
    mPreviousIds = mListView.getCheckedItemIds();
    if (mPreviousIds.length > 0) {
      mPreviousUserIds = getUserIds();
      LogUtils.LOGI(TAG, "mPreviousUserIds " + mPreviousUserIds);
    } else {
      mPreviousUserIds.clear();
    }
    LogUtils.LOGI(TAG, "mCurrentIds" + Arrays.toString(mCurrentIds) + " mPreviousIds "
        + Arrays.toString(mPreviousIds));
    Uri.Builder builder = UriUtils.GetBuilder();
    if (mIsShowStar) {
      builder.appendEncodedPath("search/user/star");
    } else {
      builder.appendEncodedPath("search/user/recommended");
    }
    SafeGsonRequest<Users> request = new SafeGsonRequest<Users>(
        builder.toString(), Users.class, new Response.Listener<Users>() {
      @Override
      public void onResponse(Users response) {
        mViewAdapter = new ViewAdapter();
        for (Userable user : response.items) {
          mViewAdapter.add(new RowUser(mActivity, user.getUser(), null));
        }
        setListAdapter(mViewAdapter);
        // Each saved id is used as an adapter position.
        for (long id : mCurrentIds) {
          setCheckedItem((int) id);
        }
      }
    }, self);
    fireRequest(request);
  }

  private ArrayList<String> getUserIds() {
    long[] checkIds = mListView.getCheckedItemIds();
    ArrayList<String> ids = new ArrayList<String>();
    for (long id : checkIds) {
      ids.add(String.valueOf(((RowUser) mViewAdapter.getItem((int) id))
          .getUserId()));
    }

    return ids;
  }

  @Override
  public void onOk() {
    long[] ids = mListView.getCheckedItemIds();
    LogUtils.LOGD(TAG, Arrays.toString(ids));
    // Submission needs at least one row checked here or one user kept from the other list.
    if (ids.length == 0 && mPreviousUserIds.size() == 0) {
      ToastUtils.show(mActivity, R.string.error_selection_null);
    } else {
      ArrayList<String> userIds = new ArrayList<String>();
      for (long id : ids) {
        userIds
            .add(String.valueOf(((RowUser) mViewAdapter.getItem((int) id))
                .getUserId()));
      }
      // User ids kept from the other list are appended after this list's checked ids. All of them
      // go into a single id value built by ApiUtils.buildCsv.
      for (String id : mPreviousUserIds) {
        userIds.add(id);
      }
      String body = new PostBody().append("id",
          ApiUtils.buildCsv(userIds.toArray(new String[userIds.size()])))
          .toString();
      String uri = UriUtils.postUrl("friend/create");
      MoshuiJsonObjectRequest request = new MoshuiJsonObjectRequest(uri, body,
          new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
              dismissDialogue();
              ((LoginUserInfoActivity) mActivity).onCommit();
            }
          }, this);
      fireRequest(request);
      showDialogue(R.string.dialog_loding);
    }
  }
}
