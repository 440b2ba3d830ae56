/*
 * A clickable row with a logo image and a text label, set up through chainable setters that each
 * return the row. This lets a caller set the text, the logo and the click listener in one
 * expression.
 */
package com.pelbevo.moshui.row;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.kevinsawicki.wishlist.ViewFinder;
import com.pelbevo.moshui.R;

public class RowLoginForgotPasswd extends FrameLayout {

    private ImageView mLogo;
    private TextView mText;

    public RowLoginForgotPasswd(Context context) {
        super(context);
        
        // inflate with a root returns that root, so view is this row and the finder searches the
        // inflated children.
        View view = LayoutInflater.from(context).inflate(R.layout.row_login_forgot_passwd, this);
        ViewFinder vf = new ViewFinder(view);
        mText = vf.find(R.id.text);
        mLogo = vf.find(R.id.logo);
    }

    public CharSequence getText(){
        return mText.getText();
    }

    public RowLoginForgotPasswd setText(String text){
        mText.setText(text);
        return this;
    }

    public RowLoginForgotPasswd setText(int resId){
        mText.setText(resId);
        return this;
    }

    public RowLoginForgotPasswd setLogo(int resId){
        mLogo.setImageResource(resId);
        return this;
    }

    /**
     * Sets the listener on the whole row, not on the text or the logo alone.
     */
    public RowLoginForgotPasswd onClick(View.OnClickListener l){
        setOnClickListener(l);
        return this;
    }


}
