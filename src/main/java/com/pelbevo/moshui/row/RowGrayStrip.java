/*
 * A strip row that inflates its layout and offers one chainable setter for its text label, which
 * takes a string resource id.
 */
package com.pelbevo.moshui.row;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.github.kevinsawicki.wishlist.ViewFinder;
import com.pelbevo.moshui.R;

public class RowGrayStrip extends FrameLayout {

    private final TextView mText;

    public RowGrayStrip(Context context) {
        super(context);

        LayoutInflater.from(context).inflate(R.layout.row_gray_strip, this);

        ViewFinder vf = new ViewFinder(this);
        mText = vf.find(R.id.text);
        
    }
    
    /**
     * Returns the row so this call can be chained right after the constructor.
     */
    public RowGrayStrip setText(int resId){
        mText.setText(resId);
        return this;
    }

}
