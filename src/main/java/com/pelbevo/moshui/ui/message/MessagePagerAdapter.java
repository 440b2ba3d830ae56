/*
 * Supplies the two pages of the messages screen under the messages title: "@ me" first, then
 * comments.
 */
package com.pelbevo.moshui.ui.message;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.pelbevo.moshui.R;
import com.pelbevo.moshui.ui.Entry;
import com.pelbevo.moshui.ui.MoshuiFragmentStatePagerAdapter;

public class MessagePagerAdapter extends MoshuiFragmentStatePagerAdapter {

    public MessagePagerAdapter(SherlockFragmentActivity activity) {
        super(activity);

        // Insertion order fixes the page positions: "@ me" at 0, comments at 1.
        add(new Entry(R.string.at_me, MessageAtMeFragment.class));
        add(new Entry(R.string.comment, MessageCommentFragment.class));
    }

    @Override
    public int getTitleResId() {
        return R.string.messages;
    }
}
