/*
 * A comment-thread row with reply and delete buttons. A delete button is shown when the comment
 * author's login name equals App.getLoginName(), and a reply button otherwise. Taps on these
 * buttons go to the OnReplyClickListener given at construction. A static field holds the row whose
 * reply button was pressed last; pressing reply on another row turns the earlier row's reply icon
 * off before the new row toggles. Unlike RowComment, this class has no fill step and binds its
 * comment once in the constructor.
 */
package com.pelbevo.moshui.row;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.github.kevinsawicki.wishlist.ViewFinder;
import com.google.gson.Gson;
import com.pelbevo.moshui.R;
import com.pelbevo.moshui.app.App;
import com.pelbevo.moshui.model.Comment;
import com.pelbevo.moshui.ui.StyledText;
import com.pelbevo.moshui.ui.my.MyHomepageFragment;
import com.pelbevo.moshui.util.IntentUtils;
import com.pelbevo.moshui.util.LogUtils;
import com.pelbevo.moshui.widget.TextViewFixTouchConsume;
import com.pelbevo.moshui.widget.VoiceComment;

public class RowComment2 extends Row<Comment> implements View.OnClickListener {

    public static final String TAG = LogUtils
            .makeLogTag(RowComment2.class);

    public interface OnReplyClickListener {
        /**
         * Tells the listener whether a tap asked to start a reply, cancel one, or delete the
         * comment.
         */
        public static enum Action {
            REPLY, CANCEL_REPLY, DELETE;
        }

        public void onReplyClicked(RowComment2 currentRow, Action a);
    }

    private final OnReplyClickListener mOnReplyClickListener;

    private final Context mContext;
    private final Comment mComment;
    private final NetworkImageView mAvatar;
    private final TextViewFixTouchConsume mText;
    private final TextView mUserName;
    private final TextView mDate;
    private final TextView mReplyTo;
    private final ImageView mReply;
    private final ImageView mDelete;

    /**
     * Shared by every RowComment2 instance. Only onClick assigns it, always to the row whose reply
     * button was just pressed.
     */
    private static RowComment2 mReplyingComment;
    private final VoiceComment mVoiceComment;

    /**
     * Kept in step with the reply icon by setReplyStatus, so another row can switch this one off.
     */
    private boolean isReplyOn = false;

    public RowComment2(Context context, Comment comment,
            OnReplyClickListener listener) {
        super(context);
        mContext = context;
        mComment = comment;
        mOnReplyClickListener = listener;
        LogUtils.LOGV(TAG, new Gson().toJson(comment));

        LayoutInflater.from(context).inflate(R.layout.row_comment_2, this);
        ViewFinder vf = new ViewFinder(this);
        mText = vf.find(R.id.text);
        mUserName = vf.find(R.id.userName);
        mDate = vf.find(R.id.date);
        mReplyTo = vf.find(R.id.replyTo);
        mAvatar = vf.find(R.id.avatar);
        mReply = vf.find(R.id.reply);
        mDelete = vf.find(R.id.delete);
        mVoiceComment = vf.find(R.id.voiceComment);

        // Audio takes priority over text. The voice view, the text and the reply-to line keep
        // their layout visibility unless one of the branches below changes them.
        if (comment.data.audio != null) {
            mVoiceComment.setup(comment.data.audio);
        } else if (!TextUtils.isEmpty(comment.data.text)) {
            mText.setText(StyledText.parse(comment.data.text, mContext));
            mText.setMovementMethod(TextViewFixTouchConsume.LocalLinkMovementMethod
                    .getInstance());
            mText.setFocusable(false);
            mText.setVisibility(VISIBLE);
        }


        mUserName.setText(String.format("%s: ", comment.user.screen_name));
        // Seconds times 1000L gives milliseconds in long arithmetic; for example, 60 seconds
        // becomes 60000 ms. The kk pattern gives the hour as 1-24.
        mDate.setText(DateFormat.format("MM-dd kk:mm", comment.getTime() * 1000L));
        mAvatar.setImageUrl(comment.user.avatar_url, App.getImageLoader());
        mAvatar.setOnClickListener(this);
        if (comment.data.reply_to != null
                && !TextUtils.isEmpty(comment.data.reply_to.screen_name)) {
            mReplyTo.setText(String.format(
                    context.getString(R.string.reply_to),
                    comment.data.reply_to.screen_name));
            mReplyTo.setVisibility(VISIBLE);
        }

        // login_name must not be null, because equals is called on it. Exactly one of the delete
        // and reply buttons is made visible and wired up; the other keeps its layout visibility
        // and gets no listener.
        if (comment.user.login_name.equals(App.getLoginName())) {
            mDelete.setVisibility(VISIBLE);
            mDelete.setOnClickListener(this);
        } else {
            mReply.setVisibility(VISIBLE);
            mReply.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mDelete) {
            mOnReplyClickListener.onReplyClicked(this,
                    OnReplyClickListener.Action.DELETE);
        } else if (v == mReply) {
            // Switches off the icon of the row pressed before, so pressing reply here clears that
            // earlier row's reply-on state.
            if (mReplyingComment != null && mReplyingComment != this) {
                mReplyingComment.setReplyStatus(false);
            }
            mReplyingComment = this;

            // The first press on a row turns reply on and sends REPLY; a second press on the same
            // row turns it off and sends CANCEL_REPLY. A row switched off by another row already
            // has a false flag, so its next press starts a reply again.
            isReplyOn = !isReplyOn;

            if (isReplyOn)
                setReplyStatus(true);
            else
                setReplyStatus(false);

            mOnReplyClickListener.onReplyClicked(this,
                    isReplyOn ? OnReplyClickListener.Action.REPLY
                            : OnReplyClickListener.Action.CANCEL_REPLY);
        } else if (v == mAvatar) {
            Intent intent = IntentUtils.makeFragmentIntent(mContext,
                    MyHomepageFragment.class, mComment.user);
            ((Activity)mContext).startActivity(intent);
        }
    }
    
    public String getUserName(){
        return mComment.user.screen_name;
    }

    public int getUserId(){
        return mComment.user.user_id;
    }

    public int getCommentId(){
        return mComment.getId();
    }


    /**
     * Changes only the flag and the icon. It does not notify the listener.
     */
    public void setReplyStatus(boolean isReplyOn) {
        this.isReplyOn = isReplyOn;

        if (isReplyOn) {
            mReply.setImageResource(R.drawable.common_comment_reply_on);
        } else {
            mReply.setImageResource(R.drawable.common_comment_reply_off);
        }
    }

}
