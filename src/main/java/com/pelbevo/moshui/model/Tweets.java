/*
 * Array response whose elements are Tweet objects.
 */
package com.pelbevo.moshui.model;

public class Tweets extends ArrayResponse<Tweet> {
}
