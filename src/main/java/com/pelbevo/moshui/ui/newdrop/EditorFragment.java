/*
 * Builds the new-drop editor screen: a picture slot, a voice clip that replaces the mic button, a
 * text field, and topic and user pickers. The host must be a NewDropActivity, because the cast in
 * onCreateView fails for any other activity, and the fragment calls back into it for the recorder
 * and the picture dialog. A draft handed in through setDraft is copied into the views when the
 * view is built. Topic and user picks come back to onActivityResult as text appended to the field,
 * and getDropText turns the field back into a string through StyledText.reverse.
 */
package com.pelbevo.moshui.ui.newdrop;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockFragment;
import com.github.kevinsawicki.wishlist.ViewFinder;
import com.pelbevo.moshui.R;
import com.pelbevo.moshui.ui.CommonFragmentActivity;
import com.pelbevo.moshui.ui.StyledText;
import com.pelbevo.moshui.ui.topic.SelectTopicFragment;
import com.pelbevo.moshui.ui.user.UserSearchFragment;
import com.pelbevo.moshui.util.Jumper;
import com.pelbevo.moshui.widget.VoiceDropNew;

public class EditorFragment extends SherlockFragment {
    ImageView mIvPic;
    VoiceDropNew mVoiceDrop;
    ImageView mIvMic;
    EditText mEditText;
    ImageView mIvTopic;
    ImageView mIvAt;
    /**
     * Set in onCreateView from the cast host; the click handlers below depend on it.
     */
    NewDropActivity mNewDropActivity;
    /**
     * Null means no picture is attached, and the picture slot's click handler branches on this.
     */
    Uri mPicOriginalUri;
    /**
     * Kept so that re-opening the filter passes the same turn back as "need_rotate".
     */
    private int mRotation;
    /**
     * Read only in onCreateView, so a draft set after the view exists is not shown until the view
     * is rebuilt.
     */
    private NewDropActivity.Draft mDraft;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_editor, container, false);
        ViewFinder vf = new ViewFinder(view);
        mIvPic = vf.find(R.id.pic);
        mVoiceDrop = vf.find(R.id.voiceDrop);
        mIvMic = vf.find(R.id.mic);
        mEditText = vf.find(R.id.editText);
        mIvTopic = vf.find(R.id.topic);
        mIvAt = vf.find(R.id.at);
        mNewDropActivity = (NewDropActivity) getActivity();
        mIvMic.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mNewDropActivity.showRecorderFragment();
            }
        });

        mIvPic.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With no picture, the attach dialog opens. Otherwise the filter screen re-opens
                // on the unfiltered original with its saved rotation, so filters are not stacked.
                if (mPicOriginalUri == null) {
                    mNewDropActivity.showPictureAttachmentDialog(R.array.new_drop_reattach_image);
                } else {
                    Intent intent = new Intent(mNewDropActivity, FilterActivity.class);
                    intent.putExtra("requestCode", 300);
                    intent.putExtra("original_image_uri", mPicOriginalUri);
                    intent.putExtra("need_rotate", mRotation);
                    // Started on the activity, so the result for code 300 reaches
                    // NewDropActivity.onActivityResult, not this fragment.
                    mNewDropActivity.startActivityForResult(intent, 300);
                }
            }
        });
        Intent topicIntent = new Intent(getActivity(), CommonFragmentActivity.class);
        topicIntent.putExtra("fragment_class_name", SelectTopicFragment.class.getName());
        // 1010 and 1020 are the request codes matched in onActivityResult below.
        mIvTopic.setOnClickListener(new Jumper(this, null, 1010, topicIntent));

        Intent userIntent = new Intent(getActivity(), CommonFragmentActivity.class);
        userIntent.putExtra("fragment_class_name", UserSearchFragment.class.getName());
        mIvAt.setOnClickListener(new Jumper(this, null, 1020, userIntent));

        if (mDraft != null) {
            if (mDraft.text != null) {
                mEditText.setText(StyledText.parse(mDraft.text, mNewDropActivity));
            }

            // A picture is restored only when a filtered URI exists. The original URI and rotation
            // are restored with it, so a tap re-edits from the source.
            if (mDraft.filteredUri != null) {
                setPic(Uri.parse(mDraft.originalUri), Uri.parse(mDraft.filteredUri), mDraft.rotation);
            }
            if (mDraft.voice != null) {
                setupVoice(mDraft.voice);
            }
        }

        return view;
    }

    /**
     * Displays the filtered image but keeps the original URI and rotation for a later re-edit.
     */
    public void setPic(Uri originalUri, Uri filteredUri, int rotation) {
        mPicOriginalUri = originalUri;
        mIvPic.setImageURI(filteredUri);
        mRotation = rotation;
    }

    /**
     * Clearing the original URI makes the next tap open the attach dialog again.
     */
    public void removePic() {
        mPicOriginalUri = null;
        mIvPic.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.post_drop_new_pic));
    }

    public void setupVoice(String filename) {
        mVoiceDrop.setup(filename);
        mVoiceDrop.setVisibility(View.VISIBLE);
        mIvMic.setVisibility(View.INVISIBLE);
    }

    /**
     * Only visibility changes; the voice widget keeps whatever setupVoice gave it.
     */
    public void removeVoice() {
        mVoiceDrop.setVisibility(View.INVISIBLE);
        mIvMic.setVisibility(View.VISIBLE);
    }

    public String getDropText() {
        return StyledText.reverse(mEditText.getText());
    }

    public void setDraft(NewDropActivity.Draft draft) {
        mDraft = draft;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled pickers leave the text untouched.
        if (android.app.Activity.RESULT_OK == resultCode) {
            if (1010 == requestCode) {
                String text = data.getStringExtra("topic_escape_text");
                // The trailing space separates the inserted token from whatever is typed next.
                text += " ";
                appendText(text);
            } else if (1020 == requestCode) {
                String text = data.getStringExtra("user_escape_text");
                text += " ";
                appendText(text);
            }
        }
    }

    /**
     * Appends at the end of the text, whatever the cursor position.
     */
    private void appendText(String text) {
        mEditText.getText().append(StyledText.parse(text, getActivity()));
    }
}
