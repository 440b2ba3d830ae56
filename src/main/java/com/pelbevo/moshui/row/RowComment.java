/*
 * A list row for one comment, with an avatar, a name, a time, a text or voice body, and an
 * optional reply-to line. The constructor inflates the layout, finds the views and then calls the
 * static fill. The Factory's convert calls the same fill to rebind a recycled row to another
 * comment, so fill hides any part the new comment does not use. Tapping the avatar opens the
 * commenter's homepage through the Context stored by fill.
 */
package com.pelbevo.moshui.row;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.github.kevinsawicki.wishlist.ViewFinder;
import com.google.gson.Gson;
import com.pelbevo.moshui.R;
import com.pelbevo.moshui.app.App;
import com.pelbevo.moshui.model.Comment;
import com.pelbevo.moshui.ui.StyledText;
import com.pelbevo.moshui.ui.ViewAdapter2;
import com.pelbevo.moshui.ui.my.MyHomepageFragment;
import com.pelbevo.moshui.util.IntentUtils;
import com.pelbevo.moshui.util.LogUtils;
import com.pelbevo.moshui.widget.TextViewFixTouchConsume;
import com.pelbevo.moshui.widget.VoiceComment;

public class RowComment extends Row<Comment> implements View.OnClickListener {

    public static final String TAG = LogUtils
            .makeLogTag(RowComment.class);

    private Context mContext;
    private Comment mComment;
    private final NetworkImageView mAvatar;
    private final TextViewFixTouchConsume mText;
    private final TextView mUserName;
    private final TextView mDate;
    private final TextView mReplyTo;
    private final VoiceComment mVoiceComment;

    /**
     * Audio takes priority over text, so a comment with both shows only the voice player.
     * setFocusable(false) comes after setMovementMethod because setting a movement method can make
     * the text view focusable again.
     */
    public static RowComment fill(Context context, RowComment v, Comment comment) {
        v.mContext = context;
        v.mComment = comment;
        if (comment.data.audio != null) {
            v.mVoiceComment.setup(comment.data.audio);
            v.mText.setVisibility(GONE);
        } else if (!TextUtils.isEmpty(comment.data.text)) {
            v.mText.setText(StyledText.parse(comment.data.text, context));
            v.mText.setMovementMethod(TextViewFixTouchConsume.LocalLinkMovementMethod
                    .getInstance());
            v.mText.setFocusable(false);
            v.mText.setVisibility(VISIBLE);
            v.mVoiceComment.setVisibility(GONE);
        } else {
            v.mText.setVisibility(GONE);
            v.mVoiceComment.setVisibility(GONE);
        }

        // The screen name gets a trailing ": " so the comment reads as "name: text".
        v.mUserName.setText(comment.user.screen_name + ": ");
        // getTime is read as seconds and multiplied by 1000L to get milliseconds, which keeps the
        // product in long arithmetic; for example, 1000 seconds becomes 1000000 ms. The kk pattern
        // gives the hour as 1-24.
        v.mDate.setText(DateFormat.format("MM-dd kk:mm", comment.getTime() * 1000L));
        v.mAvatar.setImageUrl(comment.user.avatar_url, App.getImageLoader());
        // The row itself is the listener, and onClick tells the avatar apart by comparing against
        // mAvatar.
        v.mAvatar.setOnClickListener(v);
        if (comment.data.reply_to != null
                && !TextUtils.isEmpty(comment.data.reply_to.screen_name)) {
            v.mReplyTo.setText(String.format(
                    context.getString(R.string.reply_to),
                    comment.data.reply_to.screen_name));
            v.mReplyTo.setVisibility(VISIBLE);
        } else {
            // a recycled row may still show the previous reply target
            v.mReplyTo.setVisibility(GONE);
        }
        return v;
    }

    public RowComment(Context context, Comment comment) {
        super(context);
        mComment = comment;
        // Logs the whole comment as JSON at verbose level before the views are built.
        LogUtils.LOGV(TAG, new Gson().toJson(comment));
        LayoutInflater.from(context).inflate(R.layout.row_comment, this);
        ViewFinder vf = new ViewFinder(this);
        mText = vf.find(R.id.text);
        mUserName = vf.find(R.id.userName);
        mDate = vf.find(R.id.date);
        mReplyTo = vf.find(R.id.replyTo);
        mAvatar = vf.find(R.id.avatar);
        mVoiceComment = vf.find(R.id.voiceComment);

        fill(context, this, comment);
    }

    @Override
    public void onClick(View v) {
        // mContext is cast to Activity here, so the Context passed to fill must be an Activity for
        // the cast to succeed.
        if (v == mAvatar) {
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
     * make builds a new row. convert casts the view the adapter hands back, so that view must be a
     * RowComment.
     */
    public static class Factory extends ViewAdapter2.Factory<Comment, RowComment> {

        @Override
        public RowComment make(Context c, Comment t, Object extra) {
            return new RowComment(c, t);
        }

        @Override
        public RowComment convert(View v, Comment t, Object extra) {
            return RowComment.fill(v.getContext(), (RowComment)v, t);
        }
    }
}
