/*
 * A list reply whose items are Comment objects, adding nothing.
 */
package com.pelbevo.moshui.model;

public class Comments extends ArrayResponse<Comment> {

}
