package com.pelbevo.moshui.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import java.util.Arrays;

/**
 * Spinner adapter whose drop-down rows report clicks to a separate listener as well as selecting
 * the item.
 */
public class NoteSpinnerAdapter<T> extends ArrayAdapter<T> implements View.OnClickListener, SpinnerAdapter {

    private AdapterView.OnItemClickListener mOnItemClickListener;
    private Spinner mSpinner;

    /**
     * Creates a new ArrayAdapter from external resources. The content of the
     * array is obtained through
     * {@link android.content.res.Resources#getTextArray(int)}.
     * 
     * @param context The application's environment.
     * @param textArrayResId The identifier of the array to use as the data
     *            source.
     * @param textViewResId The identifier of the layout used to create views.
     * @return An ArrayAdapter<CharSequence>.
     */
    public static ArrayAdapter createFromResource(Context context, int textArrayResId, int textViewResId) {
        return createFromResource_2(context, textArrayResId, textViewResId);
    }

    /**
     * Constructor where the drop down view is set to {@code textViewResId}.
     */
    public NoteSpinnerAdapter(Context context, int textViewResourceId, T[] objects) {
        // The text view id 0 makes each row view itself the TextView.
        super(context, textViewResourceId, 0, Arrays.asList(objects));
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener l) {
        mOnItemClickListener = l;
    }

    /**
     * The row's position comes from the tag set in getDropDownView; a listener must be set first
     * or this throws NullPointerException.
     */
    @Override
    public void onClick(View v) {
        int position = (Integer) v.getTag();

        long id = getItemId(position);
        // mSpinner is only set once getView has run, so it is null before the spinner first draws.
        mOnItemClickListener.onItemClick(mSpinner, v, position, id);

        ((AdapterView<?>) v.getParent()).performItemClick(v, position, id);
    }

    public static NoteSpinnerAdapter<CharSequence> createFromResource_2(Context context, int textArrayResId,
            int textViewResId) {
        CharSequence[] strings = context.getResources().getTextArray(textArrayResId);
        return new NoteSpinnerAdapter<CharSequence>(context, textViewResId, strings);
    }

    /**
     * Attaches a click listener to each drop-down row.
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        final View view = super.getDropDownView(position, convertView, parent);
        view.setTag(Integer.valueOf(position));
        view.setOnClickListener(this);
        // Sound is disabled because performItemClick plays its own.
        view.setSoundEffectsEnabled(false);
        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Remembers the owning spinner so drop-down clicks can be reported against it.
        mSpinner = (Spinner) parent;
        return super.getView(position, convertView, parent);
    }
}
