/*
 * A list reply whose items are Topic objects, adding nothing.
 */
package com.pelbevo.moshui.model;

public class Topics extends ArrayResponse<Topic>{
}
