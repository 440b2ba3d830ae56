/*
 * Handles a successful delete reply. After the base listener has dismissed the dialogue and shown
 * its toast, it removes the deleted item from the adapter and then tells the adapter that its data
 * changed. The object is used when one was given, and the index is used otherwise.
 */
package com.pelbevo.moshui.io;

import com.pelbevo.moshui.ui.IAdapter;
import com.pelbevo.moshui.ui.IBase;
import com.pelbevo.moshui.util.LogUtils;

import org.json.JSONObject;

public class DeleteSuccessListener extends SuccessResponseListener {


    public static final String TAG = LogUtils.makeLogTag(DeleteSuccessListener.class);

    private final IAdapter<?> mAdapter;
    /**
     * Stays null when the index constructor is used, and that makes onResponse remove by mIndex.
     */
    private Object mObject;
    /**
     * Only the index constructor sets this; the other constructors leave it at 0.
     */
    private int mIndex;

    public DeleteSuccessListener(IBase container, int toastTextId, IAdapter<?> adapter, Object o) {
        super(container, toastTextId);
        mAdapter = adapter;
        mObject = o;
    }

    public DeleteSuccessListener(IBase container, IAdapter<?> adapter, Object o) {
        super(container);
        mAdapter = adapter;
        mObject = o;
    }

    public DeleteSuccessListener(IBase container, IAdapter<?> adapter, int index) {
        super(container);
        mAdapter = adapter;
        mIndex = index;
    }

    @Override
    public void onResponse(JSONObject response) {
        super.onResponse(response);
        // Without an object to remove, fall back to removing by index.
        if (null == mObject) {
            mAdapter.remove(mIndex);
        } else {
            if (!mAdapter.remove(mObject)) {
                LogUtils.LOGW(TAG, "remove nothing");
            }
        }
        // Runs on both paths, including when nothing matched.
        mAdapter.notifyDataSetChanged();
    }
}
