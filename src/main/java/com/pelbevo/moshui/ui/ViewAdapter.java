/*
 * List adapter whose rows are stored View objects rather than views built from data. getView
 * returns the stored view and ignores convertView, and item ids are the positions. Changes to the
 * list are made under one lock. Only clear calls notifyDataSetChanged, so after add, insert or
 * remove the caller must call it.
 */
package com.pelbevo.moshui.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collection;

public class ViewAdapter extends BaseAdapter implements IAdapter<View> {

    /**
     * Guards each change to mViewArray; reads such as getCount and getView do not take it.
     */
    private final Object mLock = new Object();
    
    private final ArrayList<View> mViewArray = new ArrayList<View>();
    
    @Override
    public int getCount() {
        return mViewArray.size();
    }

    @Override
    public View getItem(int position) {
        return mViewArray.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so a view's id changes when views are inserted or removed before
        // it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return mViewArray.get(position);
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Deprecated
    public View removeView(int index) {
        return remove(index);
    }

    @Override
    public boolean remove(Object v) {
        synchronized (mLock) {
            return mViewArray.remove(v);
        }
    }

    public boolean removeAll(Collection<? extends View>c) {
        synchronized (mLock) {
            return mViewArray.removeAll(c);
        }
    }
    
    /**
     * Returns the live list itself, so changes made through it skip the lock and the change
     * notification.
     */
    public ArrayList<View> getList() {
        return mViewArray;
    }
    
    public void clear() {
        synchronized (mLock) {
            mViewArray.clear();
        }
        notifyDataSetChanged();
    }
    
    public ViewAdapter add(View view) {
        synchronized (mLock) {
            mViewArray.add(view);
        }

        return this;
    }
    
    public ViewAdapter insert(View view ,int index) {
        synchronized (mLock) {
            mViewArray.add(index, view);
        }

        return this;
    }
    
    public ViewAdapter addAll(Collection<View> collection, int index) {
        synchronized (mLock) {
            mViewArray.addAll(index, collection);
        }

        return this;
    }

    @Override
    public View remove(int index) {
        synchronized (mLock) {
            return mViewArray.remove(index);
        }
    }
}
