/*
 * A clickable text span base that keeps the link's source text for subclasses and draws with the
 * span's usual styling but no underline.
 */
package com.pelbevo.moshui.widget;

import android.text.TextPaint;
import android.text.style.ClickableSpan;

public abstract class TweetSpan extends ClickableSpan {
	private String mOriginalText;
	
	public TweetSpan(){
		
	}

	public String getOriginalText() {
		return mOriginalText;
	}

	public void setOriginalText(String originalText) {
		this.mOriginalText = originalText;
	}
	
	@Override
	public void updateDrawState(TextPaint ds) {
		super.updateDrawState(ds);
		ds.setUnderlineText(false);
	}


}
