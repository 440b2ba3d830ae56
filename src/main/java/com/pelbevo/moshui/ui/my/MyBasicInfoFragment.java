/*
 * Edits the profile held by MyInfoActivity: name, intro, gender and avatar. Gender flips in place
 * on each tap. Name and intro are copied into the profile only when onOk runs. Tapping the avatar
 * opens a dialog whose choice starts FilterActivity with request code 100 or 200. Its OK result
 * gives an image uri that postAvatar uploads as multipart. On success the old cached avatar is
 * evicted, the view reloads and the profile stores the new url.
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
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.toolbox.NetworkImageView;
import com.pelbevo.moshui.R;
import com.pelbevo.moshui.app.App;
import com.pelbevo.moshui.io.MultipartRequest;
import com.pelbevo.moshui.model.Profile;
import com.pelbevo.moshui.ui.BaseFragment;
import com.pelbevo.moshui.ui.newdrop.FilterActivity;
import com.pelbevo.moshui.util.LogUtils;
import com.pelbevo.moshui.util.ToastUtils;
import com.pelbevo.moshui.util.UriUtils;

import java.io.File;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MyBasicInfoFragment extends BaseFragment implements View.OnClickListener, DialogInterface.OnClickListener {

    public static final String TAG = LogUtils.makeLogTag(MyBasicInfoFragment.class);

    private MyInfoActivity mActivity;
    private Profile mProfile;
    private NetworkImageView mAvatar;
    private EditText mEtName;
    private EditText mEtIntro;
    private ImageView mIbGender;
    private Uri mFilteredImgUri;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_basic_info, container, false);

        // Requires the host to be MyInfoActivity. mProfile is the object getProfile returns, and
        // every edit below writes into it.
        mActivity = (MyInfoActivity)getActivity();
        mProfile = mActivity.getProfile();

        mAvatar = (NetworkImageView)view.findViewById(R.id.ivAvatar);
        mAvatar.setOnClickListener(this);

        mEtName = (EditText)view.findViewById(R.id.etName);
        mEtIntro = (EditText)view.findViewById(R.id.etIntro);
        mIbGender = (ImageView)view.findViewById(R.id.ibGender);
        // Gender 1 shows the male icon; any other value shows the female one.
        mIbGender.setImageResource(getImgRes(mProfile.gender));

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mAvatar.setImageUrl(mProfile.avatar_url, App.getImageLoader());
        mEtName.setText(mProfile.screen_name);
        mEtIntro.setText(mProfile.self_intro);

        // onClick(View) treats every view other than mAvatar as the gender button.
        mIbGender.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view == mAvatar) {
            AttachmentFragment dialog = new AttachmentFragment();
            dialog.setTargetFragment(this, 0);
            dialog.show(getFragmentManager(), "");
        } else {
            // 1 becomes 2, and any other value (2, 0, …) becomes 1.
            mProfile.gender = (mProfile.gender == 1 ? 2 : 1);
            mIbGender.setImageResource(getImgRes(mProfile.gender));
        }
    }

    /**
     * The item listener is the target fragment, so setTargetFragment must be called before show.
     * The chosen index then reaches onClick(DialogInterface, int).
     */
    public static class AttachmentFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog (Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setItems(R.array.new_drop_reattach_image, (MyBasicInfoFragment) getTargetFragment());
            builder.setTitle(R.string.dialog_change_avatar);
            return builder.create();
        }
    }

    private int getImgRes(int gender) {
        return gender == 1 ? R.drawable.personal_male : R.drawable.personal_female;
    }

    /**
     * Until this runs, typed name and intro stay only in the EditTexts.
     */
    public void onOk() {
        mProfile.screen_name = mEtName.getText().toString();
        mProfile.self_intro = mEtIntro.getText().toString();
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        Intent intent = new Intent(mActivity, FilterActivity.class);
        // Item 0 uses request code 100 and item 1 uses 200; the code also goes in the
        // "requestCode" extra. Other indices start nothing.
        if (which == 0) {
            intent.putExtra("requestCode", 100);
            startActivityForResult(intent, 100);
        } else if (1 == which) {
            intent.putExtra("requestCode", 200);
            startActivityForResult(intent, 200);
        }
    }

    private void postAvatar() {

        String url = UriUtils.postUrl("setting/avatar");

        HashMap<String, File> files = new HashMap<String, File>();

        // With no uri the file map stays empty. postAvatar is only called right after
        // onActivityResult sets the uri.
        if (mFilteredImgUri != null) {
            String filename = mFilteredImgUri.getPath();
            LogUtils.LOGV(TAG, mFilteredImgUri.getPath());
            LogUtils.LOGV(TAG, filename);
            files.put("photo", new File(filename));
        }

        MultipartRequest request = new MultipartRequest(url, this, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                dismissDialogue();
                ToastUtils.showShort(mActivity, R.string.ok_default);
                try {
                    JSONObject json = new JSONObject(response);
                    // Expects a JSON body whose "item" string is the new avatar url. A missing key
                    // or bad JSON goes to onErr.
                    String url = json.getString("item");
                    LogUtils.LOGV(TAG, url);
                    // Eviction uses the old url, so it must run before avatar_url is overwritten
                    // below. Clearing the view with null before setting the new url drops the old
                    // bitmap.
                    App.getCache().remove(getCacheKey(mProfile.avatar_url, 0, 0));
                    mAvatar.setImageUrl(null, null);
                    mAvatar.setImageUrl(url, App.getImageLoader());
                    mProfile.avatar_url = url;
                } catch (JSONException e) {
                    onErr(e);
                }
            }
        }, files, null);
        fireRequest(request);
        showDialogue();
    }

    //get the Cachekey to remove the cache
    private static String getCacheKey(String url, int maxWidth, int maxHeight) {
        // Width and height 0 give, for example, "#W0#H0a.png" for url "a.png". The +12 only sizes
        // the builder.
        return new StringBuilder(url.length() + 12).append("#W").append(maxWidth)
                .append("#H").append(maxHeight).append(url).toString();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only OK results for codes 100 and 200 take the uri from "filtered_image_uri" and upload
        // it.
        if (Activity.RESULT_OK == resultCode) {
            if (requestCode == 100
                    || requestCode == 200){
                mFilteredImgUri = data.getParcelableExtra("filtered_image_uri");
                postAvatar();
            }
        }
    }
}
