/*
 * A note row that shows the note's user by wrapping a RowUser child built from note.getUser(). The
 * Fragment constructor uses the fragment's Activity as the Context. fill rebinds the existing
 * RowUser child instead of creating a new one, which is how the Factory's convert reuses a row.
 */
package com.pelbevo.moshui.row;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;

import com.pelbevo.moshui.model.Note;
import com.pelbevo.moshui.ui.ViewAdapter2;

public class RowNoteUser extends Row<Note> {

    private final RowUser mRowUser;

    public RowNoteUser(Context context, Note note, Object extra) {
        super(context);
        // The RowUser is created once per row and added as the only child; fill later reuses it.
        mRowUser = new RowUser(context, note.getUser(), extra);
        addView(mRowUser);
    }

    public RowNoteUser(Fragment fragment, Note note, Object extra){
        this(fragment.getActivity(), note, extra);
    }

    public static RowNoteUser fill(RowNoteUser v, Note note, Object extra){
        RowUser.fill(v.mRowUser, note.getUser(), extra);
        return v;
    }

    public static class Factory extends ViewAdapter2.Factory<Note, RowNoteUser> {

        /**
         * Both make overloads give the same kind of row; they differ only in where the Context
         * comes from.
         */
        @Override
        public RowNoteUser make(Fragment f, Note note, Object extra) {
            return new RowNoteUser(f, note, extra);
        }

        @Override
        public RowNoteUser make(Context c, Note t, Object extra) {
            return new RowNoteUser(c, t, extra);
        }

        @Override
        public RowNoteUser convert(View v, Note note, Object extra) {
            return RowNoteUser.fill((RowNoteUser)v, note, extra);
        }
    }
}
