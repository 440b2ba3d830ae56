/*
 * A row view that inflates a layout into itself, keeps handles to a text label and a check image,
 * and tracks its own checked flag. The text setters and check(boolean) return the row so calls can
 * be chained. check() with no argument flips the flag and passes the new value to check(boolean),
 * which stores it and swaps the image to match.
 */
package com.pelbevo.moshui.row;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.kevinsawicki.wishlist.ViewFinder;
import com.pelbevo.moshui.R;

public class RowCheckBox extends FrameLayout {
     Context mContext;
     TextView mText;
     ImageView mCheckBox;
    /**
     * Starts false, but no image is set until a check call, so a new row shows whatever image the
     * layout gives the checkBox view.
     */
    boolean isChecked = false;

    /**
     * The layout passed in must hold views with ids text and checkBox, because the setters and
     * check calls use them directly.
     */
    public RowCheckBox(Context context, int layout) {
        super(context);
        
        mContext = context;
        LayoutInflater inflater = LayoutInflater.from(mContext);
        inflater.inflate(layout, this);
        ViewFinder vf = new ViewFinder(this);
        mText = vf.find(R.id.text);
        mCheckBox = vf.find(R.id.checkBox);
    }

    public RowCheckBox(Context context) {
        this(context, R.layout.row_check_box);
    }
    
    public RowCheckBox setText(int resid){
        mText.setText(resid);
        return this;
    }
    
    public void check(){
        isChecked = !isChecked;
        check(isChecked);
    }

    public RowCheckBox check(boolean check) {
        isChecked = check;
        mCheckBox.setImageResource(isChecked ? R.drawable.common_list_black_check : R.drawable.common_list_black_check_empty);
        return this;
    }

    public RowCheckBox setText(String string) {
        mText.setText(string);
        return this;
    }
    

}
