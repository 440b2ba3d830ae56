/*
 * A list reply whose items are Chapter objects, adding nothing.
 */
package com.pelbevo.moshui.model;

public class Chapters extends ArrayResponse<Chapter> {

}
