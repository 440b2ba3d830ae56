/*
 * Anything that can give a text form; Note returns its title.
 */
package com.pelbevo.moshui.model;

public interface Textable {
    public String getText();
}
