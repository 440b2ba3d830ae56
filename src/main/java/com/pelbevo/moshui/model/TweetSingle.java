/*
 * Wraps one Tweet under the item key of a response.
 */
package com.pelbevo.moshui.model;

public class TweetSingle {
    public Tweet item;
}
