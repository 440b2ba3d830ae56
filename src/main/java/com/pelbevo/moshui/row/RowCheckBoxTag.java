/*
 * A checkbox row labelled with a tag's text that keeps the tag's id, so a caller can tell which
 * tag a row stands for.
 */
package com.pelbevo.moshui.row;

import android.content.Context;

import com.pelbevo.moshui.model.Tag;

public class RowCheckBoxTag extends RowCheckBox {

    private int tagId;

    public RowCheckBoxTag(Context context, Tag tag) {
        super(context);

        setText(tag.tag);
        tagId = tag.tag_id;
    }
    
    public int getTagId(){
        return tagId;
    }


}
