/*
 * A list reply whose items are Tag objects, adding nothing.
 */
package com.pelbevo.moshui.model;

public class Tags extends ArrayResponse<Tag>{

}
