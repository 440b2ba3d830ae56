/*
 * A text row with a second, middle text, used by ViewAdapter2 as a Row of String. The constructor
 * that takes a string passes it to the static fill, and the Factory's convert calls the same fill
 * to reuse an earlier row. fill sets only the main text, so the middle text is set separately
 * through the chainable setters and keeps its old value on a reused row.
 */
package com.pelbevo.moshui.row;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.github.kevinsawicki.wishlist.ViewFinder;
import com.pelbevo.moshui.R;
import com.pelbevo.moshui.ui.ViewAdapter2;

public class RowCommonArrow extends Row<String> {

    private TextView mText;
    private TextView mTextMiddle;

    public RowCommonArrow(Context context) {
        super(context);
        
        LayoutInflater.from(context).inflate(R.layout.row_common_arrow, this);
        ViewFinder vf = new ViewFinder(this);
        mText = vf.find(R.id.text);
        mTextMiddle = vf.find(R.id.textMiddle);
    }
    
    public RowCommonArrow(Context c, String text, Object extra) {
        this(c);
        fill(this, text, extra);
    }

    /**
     * extra is accepted to match the Factory signature but is not read.
     */
    private static RowCommonArrow fill(RowCommonArrow v, String text, Object extra) {
        v.mText.setText(text);
        return v;
    }

    public CharSequence getText(){
        return mText.getText();
    }

    public RowCommonArrow setText(String text){
        mText.setText(text);
        return this;
    }

    public RowCommonArrow setText(int resid){
        mText.setText(resid);
        return this;
    }

    public CharSequence getTextMiddle(){
        return mTextMiddle.getText();
    }

    public RowCommonArrow setTextMiddle(String text){
        mTextMiddle.setText(text);
        return this;
    }

    public RowCommonArrow setTextMiddle(int resid){
        mTextMiddle.setText(resid);
        return this;
    }

    /**
     * convert casts the view it is given, so the adapter must hand back only rows of this class.
     */
    public static class Factory extends ViewAdapter2.Factory<String, RowCommonArrow> {

        @Override
        public RowCommonArrow make(Context c, String text, Object extra) {
            return new RowCommonArrow(c, text, extra);
        }

        @Override
        public RowCommonArrow convert(View v, String text, Object extra) {
            return RowCommonArrow.fill((RowCommonArrow)v, text, extra);
        }
    }

}
