/*
 * Provides a reply input that switches between a text panel and a voice panel and reports what the
 * user does through one OnEventListener. Send forwards non-empty text, and presses and releases on
 * the record view forward recording events with null text. The two switch buttons flip which panel
 * is shown. The listener is set after construction through setOnEventListener.
 */
package com.pelbevo.moshui.row;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.kevinsawicki.wishlist.ViewFinder;
import com.github.kevinsawicki.wishlist.ViewUtils;
import com.pelbevo.moshui.R;
import com.pelbevo.moshui.util.LogUtils;
import com.pelbevo.moshui.util.ToastUtils;
import com.pelbevo.moshui.util.Utils;

public class ReplyBar extends FrameLayout implements View.OnClickListener {
    public static final String TAG = LogUtils.makeLogTag(ReplyBar.class);

    /**
     * Single callback for all bar events; text is filled only for SEND_CLICKED.
     */
    public interface OnEventListener {
        public enum Event {
            REC_PRESSED, REC_RELEASED, SEND_CLICKED,
        };

        public void onEvent(final Event event, final String text);
    }

    private Context mContext;
    private LinearLayout mReplyText;
    private LinearLayout mReplyVoice;
    private TextView mSend;
    private TextView mRecord;
    private EditText mEditText;
    private OnEventListener mOnEventListener;

    /**
     * Two-argument form used when the bar is inflated from XML; it delegates with style 0.
     */
    public ReplyBar(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ReplyBar(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        mContext = context;
        LayoutInflater.from(context).inflate(R.layout.bar_reply, this);
        final ViewFinder vf = new ViewFinder(this);
        mReplyText = vf.find(R.id.reply_text);
        mReplyVoice = vf.find(R.id.reply_voice);
        mSend = vf.find(R.id.send);
        mRecord = vf.find(R.id.record);
        mEditText = vf.find(R.id.editText);
        vf.onClick(R.id.send, this);
        vf.onClick(R.id.switch_to_text, this);
        vf.onClick(R.id.switch_to_voice, this);
        // Only down and up are consumed and forwarded, and the listener must already be set by
        // then. Any other action sends nothing and returns false.
        mRecord.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                boolean ret = true;
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mOnEventListener.onEvent(OnEventListener.Event.REC_PRESSED, null);
                } else if (MotionEvent.ACTION_UP == event.getAction()) {
                    mOnEventListener.onEvent(OnEventListener.Event.REC_RELEASED, null);
                } else {
                    ret = false;
                }

                return ret;
            }

        });
    }

    @Override
    public void onClick(final View v) {
        // Empty text shows a toast, which casts the context to Activity. Non-empty text is sent,
        // then cleared with the keyboard hidden, only when a listener is set.
        if (v == mSend) {
            final String text = mEditText.getText().toString();
            if (!TextUtils.isEmpty(text)) {
                if (null != mOnEventListener) {
                    mOnEventListener.onEvent(OnEventListener.Event.SEND_CLICKED, text);
                    mEditText.getText().clear();
                    Utils.hideKeyboard(v);
                }
            } else {
                ToastUtils.showShort((Activity) mContext, R.string.error_comment_null);
            }
        } else {
            // Both switch buttons land here, and each panel's gone state is inverted: with text
            // shown and voice gone, the result is text gone and voice shown.
            ViewUtils.setGone(mReplyText, mReplyText.getVisibility() != View.GONE);
            ViewUtils.setGone(mReplyVoice, mReplyVoice.getVisibility() != View.GONE);
        }
    }

    public void setOnEventListener(final OnEventListener listener) {
        mOnEventListener = listener;
    }

}
