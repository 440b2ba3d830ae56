/*
 * Backs a list view with two lists: the full list of items, and the shown list, which holds either
 * a copy of the full list or the items that match the current text filter. The adapter's
 * positions, counts and items all come from the shown list. Row views are built or reused by a
 * pluggable Factory, which is given the item and an extra value. The add, set and remove methods
 * change both lists together while holding one lock. ItemFilter replaces the shown list with a new
 * list built from the full list.
 */
package com.pelbevo.moshui.ui;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;

import com.crittercism.app.Crittercism;
import com.google.gson.Gson;
import com.pelbevo.moshui.model.Textable;
import com.pelbevo.moshui.util.LogUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Observable;

public class ViewAdapter2<T, V extends FrameLayout> extends BaseAdapter implements IAdapter<T>, Filterable {

    public static String TAG = LogUtils.makeLogTag(ViewAdapter2.class);

    /**
     * Guards the paired updates of both lists in the add, set and remove methods; clear and sort
     * do not take it.
     */
    private final Object mLock = new Object();

    private final ItemFilter mFilter = new ItemFilter();
    private final ArrayList<T> mArray = new ArrayList<T>();
    /**
     * Not final because each filter result replaces this list as a whole instead of being copied
     * into it.
     */
    private ArrayList<T> mFilteredArray = new ArrayList<T>();

    private final Factory<T, V> mFactory;
    private final Context mContext;
    /**
     * Passed unchanged to every factory call; null when the two-argument constructors are used.
     */
    private final Object mExtra;
    private Fragment mFragment;

    public ViewAdapter2(Context context, Factory<T, V> f, Object extra) {
        mFactory = f;
        mContext = context;
        mExtra = extra;
    }

    public ViewAdapter2(Fragment fragment, Factory<T, V> f, Object extra) {
        // The fragment's activity serves as the context, so make(Context, ...) is still tried when
        // make(Fragment, ...) returns null.
        this(fragment.getActivity(), f, extra);
        mFragment = fragment;
    }

    public ViewAdapter2(Context context, Factory<T, V> f) {
        this(context, f, null);
    }

    public ViewAdapter2(Fragment fragment, Factory<T, V> f) {
        this(fragment, f, null);
    }

    /**
     * Every base method returns null; a subclass overrides the ones it needs. convert gets a
     * recycled row, and make builds a new one.
     */
    public static class Factory<T, V> {

        public V make(Context c, T t, Object extra) {
            return null;
        }

        public V make(Fragment f, T t, Object extra) {
            return null;
        }

        public V convert(View v, T t, Object extra) {
            return null;
        }
    }

    /***ViewAdapter***/

    @Override
    public int getCount() {
        return mFilteredArray.size();
    }

    @Override
    public T getItem(int position) {
        // Positions count within the shown list, so after filtering they do not match indexes in
        // the full list.
        return mFilteredArray.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressWarnings("unchecked")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LogUtils.LOGV(TAG, "getView " + position);
        final T t = mFilteredArray.get(position);
        View view;

        try {
            if (null != convertView) {
                view = mFactory.convert(convertView, t, mExtra);
            } else {
                // a fragment-bound view takes precedence over a context-bound one
                if (null != mFragment) {
                    V v = mFactory.make(mFragment, t, mExtra);
                    if (null != v) return v;
                }
                view = mFactory.make(mContext, t, mExtra);
            }
        } catch (NullPointerException e) {
            // Before falling back, the failing item is logged as JSON and reported as a handled
            // exception.
            LogUtils.LOGW(TAG, Log.getStackTraceString(e));
            LogUtils.LOGW(TAG, new Gson().toJson(t));
            Crittercism.logHandledException(e);
            // fall back to the view of the previous item
            view = getView(position - 1, convertView, parent);
        }

        return view;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /***IAdapter***/

    public ViewAdapter2<T, V> add(T t) {
        synchronized (mLock) {
            // None of the add, set or remove methods calls notifyDataSetChanged.
            mArray.add(t);
            mFilteredArray.add(t);
            return this;
        }
    }

    public ViewAdapter2<T, V> add(T t, int index) {
        synchronized (mLock) {
            // The same index is used in both lists. With full [a,b,c] and shown [b], add(x,1)
            // gives full [a,x,b,c] and shown [b,x].
            mArray.add(index, t);
            mFilteredArray.add(index, t);
            return this;
        }
    }

    public ViewAdapter2<T, V> addAll(Collection<? extends T> t) {
        synchronized (mLock) {
            mArray.addAll(t);
            mFilteredArray.addAll(t);
            return this;
        }
    }

    public ViewAdapter2<T, V> addAll(Collection<? extends T> t, int index) {
        synchronized (mLock) {
            mArray.addAll(index, t);
            mFilteredArray.addAll(index, t);
            return this;
        }
    }

    public ViewAdapter2<T, V> insert(T t) {
        return add(t, 0);
    }

    public void clear() {
        mArray.clear();
        mFilteredArray.clear();
        notifyDataSetChanged();
    }

    public ViewAdapter2<T, V> set(int index, T t) {
        synchronized (mLock) {
            // The index is the shown one; the same item is replaced in the full list.
            T old = mFilteredArray.set(index, t);
            // indexOf finds the first item that is equal, so when there are duplicates the
            // earliest one in the full list is replaced.
            mArray.set(mArray.indexOf(old), t);
            return this;
        }
    }

    @Override
    public T remove(int index) {
        synchronized (mLock) {
            // The index is the shown one; the same item leaves the full list.
            T t = mFilteredArray.remove(index);
            // Removes the first equal item from the full list, which need not be at the same
            // position as the one just removed from the shown list.
            mArray.remove(t);
            return t;
        }
    }

    @Override
    public boolean remove(Object object) {
        synchronized (mLock) {
            mFilteredArray.remove(object);
            // The result reflects only the full list.
            return mArray.remove(object);
        }
    }

    public void sort(Comparator<? super T> comparator) {
        // Only the shown list is reordered, so the next filter result comes back in the order of
        // the full list.
        Collections.sort(mFilteredArray, comparator);
        notifyDataSetChanged();
    }

    public ArrayList<T> getArrayList() {
        // Returns the live shown list. Edits made to it change what the adapter shows, until the
        // next filter replaces it.
        return mFilteredArray;
    }

    public void deleteObservers() {
        // Only the first item's type is checked, then every item is cast to Observable.
        if (mArray.size() != 0 && mArray.get(0) instanceof Observable) {
            for (T t : mArray) {
                ((Observable) t).deleteObservers();
            }
        }
    }

    /***Filterable***/

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    private class ItemFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Android's Filter calls this off the UI thread and then calls publishResults on the
            // UI thread.
            FilterResults results = new FilterResults();

            // The full list is shown unfiltered when it is empty, when its first item is not
            // Textable, or when the constraint is null or empty. In each case a copy of the full
            // list is returned.
            if (mArray.size() == 0 || !(mArray.get(0) instanceof Textable) || TextUtils.isEmpty(constraint)) {
                results.values = new ArrayList<T>(mArray);
                results.count = mArray.size();
                return results;
            } else {
                int count = mArray.size();
                ArrayList<T> nlist = new ArrayList<T>(count);
                for (int i = 0; i < count; i++) {
                    T t = mArray.get(i);
                    Textable textable = (Textable) t;
                    // This is a case-sensitive substring test: "Rain" matches "Rainy day" but not
                    // "rainy day".
                    if (textable.getText().contains(constraint))
                        nlist.add(t);
                }

                results.values = nlist;
                results.count = nlist.size();
            }

            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            mFilteredArray = (ArrayList<T>) results.values;
            notifyDataSetChanged();
        }
    }

}
