/*
 * A voice clip on the new-drop screen whose tap opens a choice dialog (play, re-record or delete)
 * instead of playing at once. The dialog fragment holds the widget as its list listener. The
 * widget calls back into NewDropActivity, which it requires as its Context, to remove the voice or
 * show the recorder.
 */
package com.pelbevo.moshui.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.AttributeSet;
import android.view.View;

import com.pelbevo.moshui.R;
import com.pelbevo.moshui.ui.newdrop.NewDropActivity;

public class VoiceDropNew extends VoiceDrop implements DialogInterface.OnClickListener{

	private final NewDropActivity mContext;

	public VoiceDropNew(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public VoiceDropNew(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = (NewDropActivity) context;
	}
	
	@Override
	public void onClick(View v) {
		OperationSelectFragment frag = new OperationSelectFragment();
		// This is set directly rather than through arguments, so it is lost when the system
		// recreates the fragment, and onCreate handles that case.
		frag.mVoiceDrop = this;
		frag.show(mContext.getSupportFragmentManager(), "");
	}

	public static class OperationSelectFragment extends DialogFragment{
		
		private VoiceDropNew mVoiceDrop;
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// restored by the system without the clip it was opened for: it goes away
			if (mVoiceDrop == null) {
				setShowsDialog(false);
				dismiss();
			}
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.dialog_select_operation)
			        .setItems(R.array.new_drop_voice, mVoiceDrop);
			
			return builder.create();
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if(0 == which){
			// play
			releasePlayer();
			super.onClick(this);
			
		} else if(1 == which){
			// re-record
			mContext.removeVoice();
			mContext.showRecorderFragment();
		} else {
			// delete
			mContext.removeVoice();			
		}
	}
}
