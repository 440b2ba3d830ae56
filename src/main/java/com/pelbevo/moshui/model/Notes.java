/*
 * A list reply whose items are Note objects, adding nothing.
 */
package com.pelbevo.moshui.model;

public class Notes extends ArrayResponse<Note> {

}
