/*
 * Shared success handler for JSON replies. It dismisses the container's dialogue and shows a short
 * toast, R.string.ok_default unless the caller gives another text. Subclasses call
 * super.onResponse first and then act on the reply.
 */
package com.pelbevo.moshui.io;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.android.volley.Response;
import com.pelbevo.moshui.R;
import com.pelbevo.moshui.ui.IBase;
import com.pelbevo.moshui.util.ToastUtils;

import org.json.JSONObject;

public class SuccessResponseListener implements Response.Listener<JSONObject> {

    /**
     * Protected so that subclasses can use the container, as RefreshableListener does when it
     * casts it.
     */
    final protected IBase mContainer;
    private final int mToastTextId;

    public SuccessResponseListener(IBase container, int toastTextId) {
        mContainer = container;
        mToastTextId = toastTextId;
    }
    public SuccessResponseListener(IBase container) {
        this(container, R.string.ok_default);
    }

    @Override
    public void onResponse(JSONObject response) {
        mContainer.dismissDialogue();
        Activity activity;
        // The container is taken as either an Activity or a support Fragment, and any other IBase
        // fails the cast.
        if (mContainer instanceof Activity) {
            activity = (Activity) mContainer;
        } else {
            activity = ((Fragment) mContainer).getActivity();
        }
        ToastUtils.showShort(activity, mToastTextId);
    }
}
