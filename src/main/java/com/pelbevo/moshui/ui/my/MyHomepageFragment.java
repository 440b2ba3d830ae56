/*
 * Shows a user's homepage: a header with cover, avatar, counts and a follow toggle sits above a
 * list of that user's statuses that loads more from the bottom. onViewCreated picks the user,
 * either from the extra or the signed-in user, and builds the header. It then fetches the profile
 * directly, or, when only a screen name is known (user_id 0), searches by name first. The profile
 * response fills mProfile, and initHeader binds the views and click targets. On the signed-in
 * user's own page, tapping the avatar or cover sets mAvatarOrCover, opens a chooser, launches
 * FilterActivity and uploads the returned image in postAvatar; each of these steps reads that same
 * flag.
 */
package com.pelbevo.moshui.ui.my;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.toolbox.NetworkImageView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.pelbevo.moshui.R;
import com.pelbevo.moshui.app.App;
import com.pelbevo.moshui.io.MultipartRequest;
import com.pelbevo.moshui.io.SafeGsonRequest;
import com.pelbevo.moshui.model.Profile;
import com.pelbevo.moshui.model.ProfileSingle;
import com.pelbevo.moshui.model.User;
import com.pelbevo.moshui.model.Users;
import com.pelbevo.moshui.row.RowUser;
import com.pelbevo.moshui.ui.homepage.HomepageBaseFragment;
import com.pelbevo.moshui.ui.newdrop.FilterActivity;
import com.pelbevo.moshui.ui.user.UserCacheUtils;
import com.pelbevo.moshui.util.ApiUtils;
import com.pelbevo.moshui.util.IntentUtils;
import com.pelbevo.moshui.util.Jumper;
import com.pelbevo.moshui.util.LogUtils;
import com.pelbevo.moshui.util.ToastUtils;
import com.pelbevo.moshui.util.UriUtils;
import com.pelbevo.moshui.util.Utils;
import com.pelbevo.moshui.util.ViewUtils;

import java.io.File;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as two kinds of listener: onClick(DialogInterface) handles a pick in the chooser dialog,
 * and onClick(View) handles taps on the avatar or cover.
 */
public class MyHomepageFragment extends HomepageBaseFragment implements DialogInterface.OnClickListener, View.OnClickListener {
    public static final String TAG = LogUtils.makeLogTag(MyHomepageFragment.class);

    private User mUser;
    private Profile mProfile;

    private NetworkImageView mIvCover;
    private TextView mTvName;
    private TextView mTvIntro;
    private NetworkImageView mIvAvatar;

    private ImageView mIvRelationship;
    private ImageView mIvSetting;
    private ImageView mIvVerified;
    private TextView mTvNote;
    private TextView mTvFollowing;
    private TextView mTvFollower;

    private View mHeaderView;

    /**
     * True for the avatar and false for the cover. onClick(View) sets it, and the dialog title and
     * the upload endpoint in postAvatar both read it, so it must not change between the tap and
     * the upload result.
     */
    private boolean mAvatarOrCover;

    /**
     * Image path returned by FilterActivity; when it is null, postAvatar sends the request with no
     * "photo" file.
     */
    private Uri mFilteredImgUri;
    /**
     * Cover URL built in initHeader, kept so a later cover upload can evict its cached bitmap.
     */
    private String mCoverUrl;

    /*
     * Life cycle
     */

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mUser = getExtra(User.class);
        // 可能为空，默认为me
        if (null == mUser)
            mUser = App.getMe();

        // The list view is passed as parent only for layout params (attach is false); the header
        // is attached later by addHeaderView.
        mHeaderView = LayoutInflater.from(mActivity).inflate(R.layout.fragment_my_homepage, mListView, false);
        mTvNote = (TextView) mHeaderView.findViewById(R.id.tvNote);
        mTvFollowing = (TextView) mHeaderView.findViewById(R.id.tvFollowing);
        mTvFollower = (TextView) mHeaderView.findViewById(R.id.tvFollower);
        mTvName = (TextView) mHeaderView.findViewById(R.id.tvName);
        mTvIntro = (TextView) mHeaderView.findViewById(R.id.tvIntro);
        mIvAvatar = (NetworkImageView) mHeaderView.findViewById(R.id.ivAvatar);
        mIvCover = (NetworkImageView) mHeaderView.findViewById(R.id.ivCover);
        mIvRelationship = (ImageView) mHeaderView.findViewById(R.id.ivRelationship);
        mIvSetting = (ImageView) mHeaderView.findViewById(R.id.ivSetting);
        mIvVerified = (ImageView) mHeaderView.findViewById(R.id.ivVerified);

        ViewUtils.increaseHitRectBy(15, mIvRelationship);
        ViewUtils.increaseHitRectBy(15, mIvSetting);

        // On the user's own page the follow toggle is hidden. On another user's page the settings
        // icon is hidden instead, the relation icon is shown, and the verified badge appears only
        // when is_verfied is 1.
        if (mUser.isMe()) {
            mIvRelationship.setVisibility(View.GONE);
        } else {
            mIvRelationship.setImageResource(RowUser.getImgId(mUser.relation));
            mIvSetting.setVisibility(View.GONE);
            if (1 == mUser.is_verfied)
                mIvVerified.setVisibility(View.VISIBLE);
        }

        mListView.addHeaderView(mHeaderView);
        // PULL_FROM_END allows only pulling up at the end of the list, so there is no pull-down
        // refresh.
        mPullToRefreshView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        setCacheEnable(false);
        setTitle(mUser.screen_name);

        // A user_id of 0 means only the screen name is known, so searchUser resolves the id before
        // the profile is requested; until then UriBuilder yields null for the status list.
        if (mUser.isMe())
            requestProfile();
        else {
            if (0 == mUser.user_id)
                searchUser();
            else
                requestProfile();
        }

    }

    /**
     * Requires a non-null mProfile. It runs again after each profile response and after some
     * activity results, and each run rebinds every listener, replacing the old ones.
     */
    private void initHeader() {
        // The cover URL is derived from the user id, not read from a profile field.
        mCoverUrl = UriUtils.resUrl("cover", mProfile.user_id);
        mIvCover.setImageUrl(mCoverUrl, App.getImageLoader());
        mIvAvatar.setImageUrl(mProfile.avatar_url, App.getImageLoader());

        LogUtils.LOGD(TAG, "cover url = " + mCoverUrl);
        LogUtils.LOGD(TAG, "avatar url = " + mProfile.avatar_url);

        mTvName.setText(mProfile.screen_name);

        setTitle(mProfile.screen_name);
        mTvIntro.setText(mProfile.self_intro);

        mTvNote.setText(String.format(getString(R.string.num_profile_notes), mProfile.notes_publish_count));
        mTvFollowing.setText(String.format(getString(R.string.num_profile_following), mProfile.following_count));
        mTvFollower.setText(String.format(getString(R.string.num_profile_follower), mProfile.followers_count));

        Intent intent;

        // 99 is neither 100 nor 200, so an OK result coming back under it takes the branch in
        // onActivityResult that rebuilds the header from App.getMe(). The follower link passes no
        // code.
        intent = IntentUtils.makeFragmentIntent(mActivity, MyNotebook.class, mProfile);
        mTvNote.setOnClickListener(new Jumper(this, intent, 99));

        intent = IntentUtils.makeFragmentIntent(mActivity, MyFriendFragment.class, mProfile);
        // The same fragment class serves both lists; true selects following and false selects
        // followers.
        intent.putExtra("show_following_or_follower", true);
        mTvFollowing.setOnClickListener(new Jumper(this, intent, 99));

        intent = IntentUtils.makeFragmentIntent(mActivity, MyFriendFragment.class, mProfile);
        intent.putExtra("show_following_or_follower", false);
        mTvFollower.setOnClickListener(new Jumper(this, intent));

        if (mUser.isMe()) {
            intent = IntentUtils.makeIntent(mActivity, MyInfoActivity.class, mProfile);
            mIvSetting.setOnClickListener(new Jumper(this, intent, 99));
            mIvAvatar.setOnClickListener(this);
            mIvCover.setOnClickListener(this);
        } else {
            final Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    mUser.toggleState(User.STATE_FOLLOWING_MASK);
                    mIvRelationship.setImageResource(RowUser.getImgId(mUser.relation));
                    UserCacheUtils.invalidate(UserCacheUtils.FOLLOWING_FRAGMENT, mActivity);
                    // After the toggle, bit 1 of relation being set means the user is now
                    // followed. The follower count is then adjusted locally by 1 rather than
                    // fetched again, for example 10 becomes 11 on follow and 9 on unfollow.
                    if (User.STATE_FOLLOWING == (mUser.relation & User.STATE_FOLLOWING_MASK))
                        mProfile.followers_count += 1;
                    else
                        mProfile.followers_count -= 1;
                    mTvFollower.setText(String.format(getString(R.string.num_profile_follower),
                            mProfile.followers_count));
                }
            };
            mIvRelationship.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ApiUtils.toggleRelationship(mUser, listener, self);
                }
            });
        }
    }

    /*
     * Volley request
     */

    private class ProfileListener implements Response.Listener<ProfileSingle> {

        /**
         * Stores the fetched profile; when it belongs to the signed-in user it also replaces
         * App.getMe(), which onActivityResult later reads back.
         */
        @Override
        public void onResponse(ProfileSingle response) {
            mProfile = response.item;
            if (mProfile.isMe())
                App.setMe(mProfile);
            initHeader();
        }

    }

    private void requestProfile() {
        // Your own profile is fetched from "profile"; anyone else's from "profile/<user_id>".
        Uri.Builder builder = UriUtils.GetBuilder().appendEncodedPath("profile");
        if (!mUser.isMe())
            builder.appendEncodedPath("" + mUser.user_id);
        String url = builder.build().toString();
        SafeGsonRequest<ProfileSingle> request = new SafeGsonRequest<ProfileSingle>(url, ProfileSingle.class,
                new ProfileListener(), this);
        fireRequest(request);
    }

    private class UsersListener implements Response.Listener<Users> {

        @Override
        public void onResponse(Users response) {
            // Only an exact screen-name match replaces mUser, and with several matches the last
            // one wins; without one, error_no_user is reported. The profile and status list are
            // requested only at this point.
            if (0 != response.items.length) {
                for (User user : response.items) {
                    if (user.screen_name.equals(mUser.screen_name))
                        mUser = user;
                }
            }
            if (0 != mUser.user_id) {
                requestProfile();
                request();
            } else
                onErr("no user", R.string.error_no_user);
        }

    }

    private void searchUser() {
        Uri.Builder builder = UriUtils.GetBuilder().appendEncodedPath("search/user/public")
                .appendQueryParameter("name", mUser.screen_name);
        String url = builder.build().toString();
        SafeGsonRequest<Users> request = new SafeGsonRequest<Users>(url, Users.class, new UsersListener(), this);
        fireRequest(request);
    }

    @Override
    protected Uri.Builder UriBuilder() {
        Uri.Builder builder;
        if (0 == mUser.user_id)
            builder = null;
        else {
            builder = UriUtils.PullBuilder().appendEncodedPath("status/user");
            if (!mUser.isMe())
                builder.appendEncodedPath("" + mUser.user_id);
        }
        return builder;
    }

    /*
     * override methods
     */

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is the index into new_drop_reattach_image. Item 0 starts FilterActivity with code
        // 100 and item 1 with code 200, both also put in the extras; any other index starts
        // nothing.
        Intent intent = new Intent(mActivity, FilterActivity.class);
        if (0 == which) {
            intent.putExtra("requestCode", 100);
            startActivityForResult(intent, 100);
        } else if (1 == which) {
            intent.putExtra("requestCode", 200);
            startActivityForResult(intent, 200);
        }
    }

    /**
     * The endpoint is chosen by mAvatarOrCover, and the image is sent under the multipart field
     * "photo".
     */
    private void postAvatar() {
        String url;
        if (mAvatarOrCover)
            url = UriUtils.postUrl("setting/avatar");
        else
            url = UriUtils.postUrl("setting/cover");

        HashMap<String, File> files = new HashMap<String, File>();

        if (null != mFilteredImgUri) {
            String filename = mFilteredImgUri.getPath();
            LogUtils.LOGV(TAG, mFilteredImgUri.getPath());
            LogUtils.LOGV(TAG, filename);
            files.put("photo", new File(filename));
        }

        // On success, the "item" field of the JSON response holds the new image URL. The old cache
        // entry (key with sizes 0, 0) is removed and the view is cleared first, so the new URL
        // loads fresh. Only the avatar branch stores the new URL in mProfile.
        MultipartRequest request = new MultipartRequest(url, this, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                dismissDialogue();
                ToastUtils.showShort(mActivity, R.string.ok_default);
                try {
                    String url = new JSONObject(response).getString("item");
                    LogUtils.LOGV(TAG, url);
                    if (mAvatarOrCover) {
                        App.getCache().remove(Utils.getCacheKey(mProfile.avatar_url, 0, 0));
                        mIvAvatar.setImageUrl(null, null);
                        mIvAvatar.setImageUrl(url, App.getImageLoader());
                        mProfile.avatar_url = url;
                    } else {
                        App.getCache().remove(Utils.getCacheKey(mCoverUrl, 0, 0));
                        mIvCover.setImageUrl(null, null);
                        mIvCover.setImageUrl(url, App.getImageLoader());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, files, null);
        fireRequest(request);
        // The progress dialog opens after the request is queued and is closed in the success
        // listener.
        showDialogue();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than OK are ignored. Codes 100 and 200 come from the chooser and need a
        // "filtered_image_uri" extra in data; any other code rebuilds the header from App.getMe().
        if (Activity.RESULT_OK == resultCode) {
            if (100 == requestCode || 200 == requestCode) {
                mFilteredImgUri = data.getParcelableExtra("filtered_image_uri");
                postAvatar();
            } else {
                mProfile = App.getMe();
                initHeader();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Only the avatar and cover use this listener, so any view other than the avatar is
        // treated as the cover.
        if (v == mIvAvatar)
            mAvatarOrCover = true;
        else
            mAvatarOrCover = false;

        AttachmentFragment dialog = new AttachmentFragment();
        Bundle args = new Bundle();
        args.putBoolean("avatar_or_cover", mAvatarOrCover);
        dialog.setArguments(args);
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), "");
    }

    /**
     * Chooser dialog whose item clicks go to the target fragment's onClick(DialogInterface); its
     * title follows mAvatarOrCover, which it carries in its arguments and sets on the target again,
     * so a restored copy and its restored target keep the user's pick.
     */
    public static class AttachmentFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            MyHomepageFragment target = (MyHomepageFragment) getTargetFragment();
            target.mAvatarOrCover = getArguments().getBoolean("avatar_or_cover");
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setItems(R.array.new_drop_reattach_image, target);
            if (target.mAvatarOrCover)
                builder.setTitle(R.string.dialog_change_avatar);
            else
                builder.setTitle(R.string.dialog_change_cover);

            return builder.create();
        }

    }

}
