/*
 * After the base listener has dismissed the dialogue and shown its toast, asks the container to
 * refresh. The container must also implement Refreshable for the cast to succeed.
 */
package com.pelbevo.moshui.io;

import com.pelbevo.moshui.ui.IBase;
import com.pelbevo.moshui.ui.Refreshable;

import org.json.JSONObject;

public class RefreshableListener extends SuccessResponseListener {

    public RefreshableListener(IBase container, int toastTextId) {
        super(container, toastTextId);
    }

    public RefreshableListener(IBase container) {
        super(container);
    }

    @Override
    public void onResponse(JSONObject response) {
        super.onResponse(response);
        ((Refreshable) mContainer).refresh();
    }
}
