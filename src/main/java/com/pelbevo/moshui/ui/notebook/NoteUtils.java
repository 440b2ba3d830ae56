/*
 * Keeps notebook state shared across screens for the whole process. One slot per list fragment
 * (HOT, FOLLOWING, MINE) lets other screens force that list to reload. invalidate refreshes a
 * registered fragment or, when none is registered, deletes that list's cached JSON from the
 * default SharedPreferences so it loads fresh once created. New-post counts are computed over the
 * followed list if one is registered, else over the followed fragment's cached JSON, and clear()
 * forgets both lists.
 */
package com.pelbevo.moshui.ui.notebook;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.gson.Gson;
import com.pelbevo.moshui.app.App;
import com.pelbevo.moshui.model.Note;
import com.pelbevo.moshui.ui.NetworkListFragment;
import com.pelbevo.moshui.util.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class NoteUtils {
    public static final String TAG = LogUtils.makeLogTag(NoteUtils.class);
    private static ArrayList<Note> mFollowedList;
    private static ArrayList<Note> mNoteList;
    /**
     * Indexed by HOT, FOLLOWING and MINE; any other index throws ArrayIndexOutOfBoundsException in
     * register, unregister and invalidate.
     */
    private static NetworkListFragment<?, ?>[] mFragmentArray = new NetworkListFragment[3];

    /**
     * Same order as the slots; each tag is the preference key that invalidateDiskCache removes for
     * that list.
     */
    private static final String[] mFragmentTagArray = new String[] {
        LogUtils.makeLogTag(NotebookHotFragment.class), LogUtils.makeLogTag(NotebookFollowedFragment.class),
        LogUtils.makeLogTag(NotebookMineFragment.class)
    };

    public static final int HOT = 0;
    public static final int FOLLOWING = 1;
    public static final int MINE = 2;

    public static void register(int which, NetworkListFragment<?, ?> frag) {
        mFragmentArray[which] = frag;
    }

    public static void unregister(int which) {
        mFragmentArray[which] = null;
    }

    public static void invalidate(int which) {
        NetworkListFragment<?, ?> frag = mFragmentArray[which];
        if (frag != null) {
            frag.invalidateCache();
            frag.refresh();
        } else {
            /**
             * non-created fragment also need to be invalidated, when created,
             * it will load fresh data
             */
            invalidateDiskCache(which);
        }
    }

    public static void invalidateDiskCache(int which) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(App.getContext());
        sp.edit().remove(mFragmentTagArray[which]).commit();
    }

    public static void registerFollowedData(ArrayList<Note> list) {
        mFollowedList = list;
        mNoteList = null;
    }

    public static boolean isFollowed(Note note) {
        if (mFollowedList != null) {
            for (Note n : mFollowedList) {
                // Matches on note_id only; returns false whenever registerFollowedData has not
                // been called or clear() has run.
                if (n.note_id == note.note_id) {
                    return true;
                }
            }
        }
        return false;
    }

    public static int getNewCount() {
        ensureNoteList();
        int count = 0;
        for (Note n : mNoteList) {
            count += n.new_count;
        }

        return count;
    }

    /**
     * Updates new_count of the known notes from the given ones, keeping it
     * greater or equal to zero, and returns the total new count.
     */
    public static int adjustAndGetNewCount(ArrayList<Note> newNotes) {
        // Each known note is matched in newNotes by equals, and its new_count grows by the change
        // in posts_count, floored at 0. Example: posts 10 and new 2 with incoming posts 13 give
        // new 5; incoming 7 gives 2-3=-1, stored as 0. posts_count then takes the incoming value.
        ensureNoteList();
        int count = 0;
        for (final Note note : mNoteList) {
            Note newNote = Iterables.find(newNotes, new Predicate<Note>() {
                @Override
                public boolean apply(Note n) {
                    return n.equals(note);
                }
            }, null);
            if (newNote != null) { // found
                note.new_count += (newNote.posts_count - note.posts_count);
                if (note.new_count < 0) {
                    note.new_count = 0;
                }
                note.posts_count = newNote.posts_count;
            }
            count += note.new_count;
        }

        return count;
    }

    /**
     * Built once and then reused until clear(); when mFollowedList exists the same list object is
     * shared, so adjustments also change the followed notes' counts.
     */
    private static void ensureNoteList() {
        if (mNoteList == null) {
            if (mFollowedList == null) {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(App.getContext());
                Note[] dataArray = new Gson().fromJson(sp.getString(LogUtils.makeLogTag(NotebookFollowedFragment.class), ""),
                    Note[].class);
                // When nothing parses the list is empty and the new count is 0.
                if (dataArray == null) {
                    mNoteList = new ArrayList<Note>();
                } else {
                    mNoteList = new ArrayList<Note>(Arrays.asList(dataArray));
                }
            } else {
                mNoteList = mFollowedList;
            }
        }
    }

    public static void clear() {
        mFollowedList = null;
        mNoteList = null;
    }

    private NoteUtils() {
    }
}
