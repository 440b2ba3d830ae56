/*
 * Wraps an edit field with search and clear buttons and forwards the typed query to one
 * OnSearchListener. Both the search button and the keyboard's action key lead to onSearch, which
 * passes the current text and then hides the keyboard. The clear button empties the field, and the
 * setters return the bar so calls can be chained.
 */
package com.pelbevo.moshui.row;

import android.content.Context;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.github.kevinsawicki.wishlist.ViewFinder;
import com.pelbevo.moshui.R;
import com.pelbevo.moshui.util.Utils;

public class SearchBar extends FrameLayout {
	private EditText mEditText;
	private OnSearchListener mOnSearchListener;

	public SearchBar(Context context){
		super(context);
		LayoutInflater.from(context).inflate(R.layout.bar_search, this);
		final ViewFinder vf = new ViewFinder(this);
		mEditText = vf.find(R.id.text);

		vf.onClick(R.id.search, new Runnable() {

			public void run() {
				// The button does nothing until a listener has been set.
				if(mOnSearchListener != null)
					onSearch();
			}
		});

		// Called when the keyboard's action key is pressed
		mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// After masking, every action id other than IME_ACTION_NONE starts a search, and
				// returning true consumes the event; IME_ACTION_NONE is left to the default
				// handling.
				if ((actionId & EditorInfo.IME_MASK_ACTION) != EditorInfo.IME_ACTION_NONE) {
					onSearch();
					return true;
				}
				return false;
			}
		});
		
		vf.onClick(R.id.clear, new Runnable() {
			public void run() {
				mEditText.setText(null);
			}
		});

	}
	
	/**
	 * Passes the field's text, which may be empty, to the listener, then hides the keyboard.
	 */
	private void onSearch(){
		mOnSearchListener.onSearch(mEditText.getText().toString());
		Utils.hideKeyboard(mEditText);
	}
	public SearchBar setOnSearchListener(OnSearchListener listener){
		mOnSearchListener = listener;
		return this;
	}

	public SearchBar setHint(int resId) {
		mEditText.setHint(resId);
		return this;
	}

	public void addTextChangedListener(TextWatcher watcher) {
		mEditText.addTextChangedListener(watcher);
	}
	
	public interface OnSearchListener{
		public void onSearch(String content);
	}
}
