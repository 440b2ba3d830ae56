/*
 * Settings row for one social-network account. setType picks the logo and label from a numeric
 * code, and setBinding switches the button text and records whether the account is bound.
 */
package com.pelbevo.moshui.row;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.kevinsawicki.wishlist.ViewFinder;
import com.pelbevo.moshui.R;

public class RowSnsSetting extends FrameLayout {

	private final TextView mText;
	private final TextView mBind;
	private final ImageView mLogo;

	private int mType;

	private boolean mIsBinded = false;

	public RowSnsSetting(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.row_sns_setting, this);

		ViewFinder vf = new ViewFinder(this);
		mText = vf.find(R.id.text);
		mBind = vf.find(R.id.bind);
		mLogo = vf.find(R.id.logo);
	}

	// 3: Renren, 2: Tencent Weibo, 1: Sina Weibo
	public RowSnsSetting setType(int which) {
		mType = which;
		// Any code other than 1, 2 or 3 stores the type but leaves the logo and label as they
		// were.
		if (3 == which) {
			setLogo(R.drawable.common_sns_logo_renren);
			setText(R.string.sns_renren);
		} else if (2 == which) {
			setLogo(R.drawable.common_sns_logo_tencent);
			setText(R.string.sns_tencent);
		} else if (1 == which) {
			setLogo(R.drawable.common_sns_logo_weibo);
			setText(R.string.sns_sina);
		}
		return this;
	}

	public int getType() {
		return mType;
	}

	public RowSnsSetting setText(int resId) {
		mText.setText(resId);
		return this;
	}

	public RowSnsSetting appendName(String text) {
		// Appends " (name)" to the current label; a later setType or setBinding(false) replaces
		// the label and drops the name.
		mText.append(" (" + text + ")");
		return this;
	}

	public RowSnsSetting setLogo(int resId) {
		mLogo.setImageResource(resId);
		return this;
	}

	public RowSnsSetting setBinding(boolean bind) {
		if (bind) {
			mBind.setText(R.string.unbind);
		} else {
			mBind.setText(R.string.bind);
			// Reapplying the type resets the label, which removes any name added by appendName.
			setType(mType);
		}
		mIsBinded = bind;
		return this;
	}

	public boolean isBinded() {
		return mIsBinded;
	}

}
