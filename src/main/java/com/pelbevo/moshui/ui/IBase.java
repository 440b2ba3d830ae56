/*
 * Combines error listening with showing and dismissing a dialogue.
 */
package com.pelbevo.moshui.ui;

public interface IBase extends ErrListener {
    public void dismissDialogue();

    public void showDialogue();

}
