/*
 * Lists the users who follow one note, read page by page with offset addressing from
 * note/followers/<note_id> and caching disabled. The note comes from the activity's extras in
 * onViewCreated. Without one the activity is finished; otherwise its title becomes the screen
 * title.
 */
package com.pelbevo.moshui.ui.notebook;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.pelbevo.moshui.model.Note;
import com.pelbevo.moshui.ui.BaseListFragment;
import com.pelbevo.moshui.ui.user.UserBaseFragment;
import com.pelbevo.moshui.util.ApiUtils;
import com.pelbevo.moshui.util.IntentUtils;
import com.pelbevo.moshui.util.LogUtils;
import com.pelbevo.moshui.util.UriUtils;

public class CollectorsFragment extends UserBaseFragment {
    public static final String TAG = LogUtils.makeLogTag(CollectorsFragment.class);
    private Note mNote;

    @Override
    protected Uri.Builder UriBuilder() {
        // Reads mNote, which onViewCreated sets; when no note arrives the activity is finished
        // instead.
        return UriUtils.PullBuilder()
                .appendEncodedPath("note/followers")
                .appendEncodedPath(String.valueOf(mNote.note_id));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // on base list fragment
        setAddressType(BaseListFragment.AddressType.OFFSET);
        setCacheEnable(false);
        setHasOptionsMenu(true);
        mNote = getExtra(Note.class);
        if (mNote == null) {
            LogUtils.LOGW(TAG, "no note");
            mActivity.finish();
        } else {
            setTitle(mNote.title);
            // When opened from a push notification, that push is marked read on the server using
            // the id carried in the intent.
            if (IntentUtils.isFromPushService(mActivity)) {
                ApiUtils.markRead(IntentUtils.getPushId(mActivity.getIntent()));
            }
        }
    }
}
