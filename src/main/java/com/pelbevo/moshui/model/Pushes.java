/*
 * A list of pushes that adds views by type over its items: a count for each type, the users and
 * notes built from matching pushes, and the push ids of one type. Counts and id arrays are worked
 * out on first request and cached, so they reflect items as they were at that time. clearTypeCount
 * zeroes a cached count without changing items. The instance initializer sets items to an empty
 * array, so a Pushes that was never filled can still be iterated.
 */
package com.pelbevo.moshui.model;

import android.util.SparseArray;

import com.pelbevo.moshui.util.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

public class Pushes extends ArrayResponse<Push> {

    public static final String TAG = LogUtils.makeLogTag(Pushes.class);

    // Indexed directly by push type, which runs from 1 to 6.
    private final long[][] mIds = new long[7][];
    /**
     * Null until the first getTypeCount call builds it.
     */
    private SparseArray<AtomicInteger> mTypeCounts;
    {
        items = new Push[0];
    }

    private void initSparseArray() {
        // One counter for each of the six type constants in Push.
        mTypeCounts = new SparseArray<AtomicInteger>();
        mTypeCounts.put(Push.AT, new AtomicInteger(0));
        mTypeCounts.put(Push.NOTE_UPDATE, new AtomicInteger(0));
        mTypeCounts.put(Push.COLLECTOR, new AtomicInteger(0));
        mTypeCounts.put(Push.FOLLOWER, new AtomicInteger(0));
        mTypeCounts.put(Push.NOTE_SHARE, new AtomicInteger(0));
        mTypeCounts.put(Push.TWEET_COMMENT, new AtomicInteger(0));
    }

    public int getTypeCount(int type) {
        int res = 0;
        if (items != null) {
            if (mTypeCounts == null) {
                initSparseArray();
                for (Push p : items) {
                    try {
                        // For a push whose type has no counter, get returns null and the increment
                        // throws; the push is logged and not counted.
                        mTypeCounts.get(p.type).incrementAndGet();
                    } catch (NullPointerException e) {
                        LogUtils.LOGW(TAG, "incorrect type or field: ");
                    }
                }
            }
            AtomicInteger ai = mTypeCounts.get(type);
            // A type outside the six, for example 7, has no entry and counts as 0.
            res = ai == null ? 0 : ai.get();
        }
        return res;
    }

    public void clearTypeCount(int type) {
        if (items != null && mTypeCounts != null) {
            // Has effect only after getTypeCount has built the counts.
            mTypeCounts.get(type).set(0);
        }
    }


    public static ArrayList<User> getFollowerList(Pushes pushes) {
        ArrayList<User> res = new ArrayList<User>();
        // getTypeCount also builds the cached counts, and the scan is skipped when there are no
        // followers.
        if (0 != pushes.getTypeCount(Push.FOLLOWER)) {
            for (Push p : pushes.items) {
                if (Push.FOLLOWER == p.type) {
                    res.add(new User(p));
                }
            }
            // Uses User's own ordering; the call compiles only because User is Comparable.
            Collections.sort(res);
            return res;
        }
        return res;
    }

    public static ArrayList<Note> getNoteList(Pushes pushes) {
        ArrayList<Note> res = new ArrayList<Note>();
        if (0 != pushes.getTypeCount(Push.NOTE_UPDATE)) {
            for (Push p : pushes.items) {
                if (Push.NOTE_UPDATE == p.type) {
                    res.add(new Note(p));
                }
            }
        }
        return res;
    }

   public long[] getIds(int type) {
        // Ids are cached per type on the first call, and later calls return that same array.
        if (mIds[type] == null) {
            ArrayList<Long> lids = new ArrayList<Long>();
            for (Push p : items) {
                if (type == p.type) {
                    lids.add(p.push_id);
                }
            }
            // For example, items of types 1, 3, 1 with ids 10, 11, 12 give getIds(1) = {10, 12},
            // in item order.
            mIds[type] = new long[lids.size()];
            for (int i=0; i!=lids.size(); ++i) {
                mIds[type][i] =  lids.get(i);
            }
            return mIds[type];
        } else {
            return mIds[type];
        }
   }

   @Override
   public String toString() {
       StringBuilder sb = new StringBuilder();
       sb.append("[");
       for (Push p : items) {
           // Each push is followed by a newline, so the closing bracket sits on its own line.
           sb.append(p.toString()).append("\n");
       }
       sb.append("]");
       return sb.toString();
   }
}
