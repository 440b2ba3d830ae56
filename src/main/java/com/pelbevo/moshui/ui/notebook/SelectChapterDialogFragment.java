/*
 * Shows a translucent dialog that lists the user's notebooks and, once one is tapped, its
 * chapters, then reports the chosen chapter id to an OnChapterSelcectedListener. onViewCreated
 * starts a notes request. Its response fills the notes list and sends one chapter request per
 * note, and each chapter response stores its chapters on that Note object. mFlyingRequestCount
 * tracks chapter requests still waiting. The lists are revealed and OK is enabled only when that
 * count returns to zero. The listener must be set before any request answers, because every
 * callback path calls it; a copy restored without one dismisses itself.
 */
package com.pelbevo.moshui.ui.notebook;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.github.kevinsawicki.wishlist.ViewFinder;
import com.pelbevo.moshui.R;
import com.pelbevo.moshui.app.App;
import com.pelbevo.moshui.io.SafeGsonRequest;
import com.pelbevo.moshui.model.Chapter;
import com.pelbevo.moshui.model.Chapters;
import com.pelbevo.moshui.model.Note;
import com.pelbevo.moshui.model.Notes;
import com.pelbevo.moshui.util.LogUtils;
import com.pelbevo.moshui.util.UriUtils;

import java.util.concurrent.atomic.AtomicInteger;

public class SelectChapterDialogFragment extends SherlockDialogFragment implements
        AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Callbacks for the dialog's outcome: the user has no notebook, a chapter was confirmed, or a
     * request failed in either loading stage.
     */
    public interface OnChapterSelcectedListener {
        void onNoNotebook();

        void onChapterSelected(int chapterId);

        void onNetworkError(VolleyError error);
    }

    /**
     * Used both as the log tag and as the Volley request tag, so onDetach can cancel every request
     * this dialog queued.
     */
    private static final String TAG = LogUtils.makeLogTag(SelectChapterDialogFragment.class);

    TextView mTvTitle;
    TextView mTvOk;
    ListView mLvNotes;
    ListView mLvChapters;

    private LinearLayout mProgressContainer;
    private LinearLayout mListContainer;

    private ArrayAdapter<String> mAdapterNotes;
    private ArrayAdapter<String> mAdapterChapters;
    /**
     * Notes from the last notes response, in the same order as the rows of the notes list, so a
     * row position maps straight to its Note.
     */
    private Note[] mNotes;
    /**
     * Stays 0 until a chapter row is tapped, and goes back to 0 when another notebook's chapters
     * are listed; onClick treats 0 as no selection.
     */
    private int mSelectedChapterId;
    private Note mSelectedNote;
    private OnChapterSelcectedListener mOnChapterSelcectedListener;
    RequestQueue mRequestQueue = App.getRequestQueue();
    /**
     * Chapter requests sent but not yet answered. Each successful chapter response decrements it,
     * and the response that brings it to zero reveals the lists.
     */
    private final AtomicInteger mFlyingRequestCount = new AtomicInteger();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A copy restored after its host was recreated has no listener to report to.
        if (mOnChapterSelcectedListener == null) {
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Window window = getDialog().getWindow();
        // Remove dialog title
        window.requestFeature(Window.FEATURE_NO_TITLE);
        // Transparent background
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        View view = inflater.inflate(R.layout.fragment_dialog_selector, container, false);
        // Drawable alpha runs from 0 to 255, so 192 leaves the layout background about three
        // quarters opaque over the transparent window.
        view.getBackground().setAlpha(192);
        ViewFinder vf = new ViewFinder(view);

        mTvTitle = vf.find(R.id.tvTitle);
        mTvOk = vf.find(R.id.tvOk);
        mLvNotes = vf.find(R.id.province);
        mLvChapters = vf.find(R.id.city);
        mProgressContainer = vf.find(R.id.progressContainer);
        mListContainer = vf.find(R.id.listContainer);

        mTvTitle.setText(R.string.dialog_select_chapter);

        // Both adapters start empty and are filled only from request responses.
        mAdapterNotes = new ArrayAdapter<String>(getActivity(), R.layout.simple_list_item_multiple_choice);
        mAdapterChapters = new ArrayAdapter<String>(getActivity(), R.layout.simple_list_item_multiple_choice);
        mLvNotes.setOnItemClickListener(this);
        mLvChapters.setOnItemClickListener(this);
        mTvOk.setOnClickListener(this);
        // OK stays disabled until every chapter request has answered, so a confirm cannot come
        // before any chapters exist.
        mTvOk.setEnabled(false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Loading starts only once the views exist, because the responses write into the adapters
        // and lists created in onCreateView.
        getNotes();
    }

    private void getNotes() {
        String url = UriUtils.getUrl("note/user");
        SafeGsonRequest<Notes> request = new SafeGsonRequest<Notes>(url,
                Notes.class, new Response.Listener<Notes>() {
                    @Override
                    public void onResponse(Notes response) {
                        mNotes = response.items;
                        // An empty list goes straight to onNoNotebook and sends no chapter
                        // requests, so the progress view stays shown.
                        if (mNotes.length == 0) {
                            mOnChapterSelcectedListener.onNoNotebook();
                        } else {
                            for (Note note : response.items) {
                                mAdapterNotes.add(note.title);
                                mLvNotes.setAdapter(mAdapterNotes);
                                mAdapterNotes.notifyDataSetChanged();
                                // Each note gets its own chapter request. Their responses may
                                // arrive in any order, so completion is counted rather than tied
                                // to the last note.
                                getChapters(note);
                            }
                        }
                    }
                }, new MyErrorListener());
        request.setTag(TAG);
        mRequestQueue.add(request);
    }

    private void getChapters(final Note note) {
        mFlyingRequestCount.incrementAndGet();
        String url = UriUtils.getUrl("note/section/show", note.note_id);
        SafeGsonRequest<Chapters> request = new SafeGsonRequest<Chapters>(url,
                Chapters.class, new Response.Listener<Chapters>() {
                    @Override
                    public void onResponse(Chapters response) {
                        // Chapters are kept on the Note itself, so a later tap on that note can
                        // list them without another request.
                        note.chapters = response.items;
                        if (mFlyingRequestCount.decrementAndGet() == 0) {
                            mLvChapters.setAdapter(mAdapterChapters);
                            mProgressContainer.setVisibility(View.GONE);
                            mListContainer.setVisibility(View.VISIBLE);
                            mTvOk.setEnabled(true);
                        }
                    }
                }, new MyErrorListener());
        request.setTag(TAG);
        mRequestQueue.add(request);
    }

    /**
     * Shared by the notes request and every chapter request. It logs the failure, then hands it to
     * the listener.
     */
    private class MyErrorListener implements Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {
            LogUtils.LOGE(TAG, error.toString());
            mOnChapterSelcectedListener.onNetworkError(error);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent == mLvNotes) {
            // The row position indexes mNotes directly because the notes adapter was filled in the
            // same order.
            mSelectedNote = mNotes[position];

            // A note whose chapters have not arrived yet is ignored, and the chapter list keeps
            // its previous contents.
            if (mSelectedNote.chapters != null) {
                mAdapterChapters.clear();
                // The chapter chosen in another notebook is no longer shown, so it is not kept.
                mSelectedChapterId = 0;
                for (Chapter chapter : mSelectedNote.chapters) {
                    mAdapterChapters.add(chapter.title);
                    mAdapterChapters.notifyDataSetChanged();
                }
                mLvNotes.setSelection(position);
            }
        } else {
            // Chapter rows follow mSelectedNote.chapters in order, so the position picks the
            // matching section id.
            mSelectedChapterId = mSelectedNote.chapters[position].section_id;
            mLvChapters.setSelection(position);
        }
    }

    public void setOnChapterSelcectedListener(OnChapterSelcectedListener listener) {
        mOnChapterSelcectedListener = listener;
    }

    @Override
    public void onDetach() {
        // Cancelling by TAG drops any notes or chapter request still queued from this dialog.
        super.onDetach();
        // Cancel flying requests
        mRequestQueue.cancelAll(TAG);
    }

    @Override
    public void onClick(View v) {
        // Ignores the tap until a chapter has been chosen. The dialog is not dismissed here.
        if (mSelectedChapterId != 0) {
            mOnChapterSelcectedListener.onChapterSelected(mSelectedChapterId);
        }
    }
}
