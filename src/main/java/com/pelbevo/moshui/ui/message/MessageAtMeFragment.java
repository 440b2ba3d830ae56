/*
 * Lists the posts fetched from the status/at pull endpoint. When the view is created while "@ me"
 * pushes are pending, it refreshes the list and settles those pushes on the server, in the side
 * menu and in the shared Pushes store.
 */
package com.pelbevo.moshui.ui.message;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.pelbevo.moshui.app.App;
import com.pelbevo.moshui.model.Push;
import com.pelbevo.moshui.model.Pushes;
import com.pelbevo.moshui.ui.TopActivity;
import com.pelbevo.moshui.ui.homepage.HomepageBaseFragment;
import com.pelbevo.moshui.util.ApiUtils;
import com.pelbevo.moshui.util.UriUtils;

public class MessageAtMeFragment extends HomepageBaseFragment {

    @Override
    protected Uri.Builder UriBuilder() {
        return UriUtils.PullBuilder().appendEncodedPath("status/at");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // push type 5: "@ me" notifications
        Pushes pushes = App.getPushService().getPushes();
        // Clearing the count comes last because the ids are read first and marked read, then the
        // same count is taken off the menu's message counter.
        if (pushes.getTypeCount(Push.AT) > 0) {
            refresh();
            ApiUtils.markRead(pushes.getIds(Push.AT));
            ((TopActivity)mActivity).getMenuFragment().decreaseMessageCount(pushes.getTypeCount(Push.AT));
            pushes.clearTypeCount(Push.AT);
        }
    }
}
