/*
 * A single-item reply whose item is a TweetResponse, adding nothing.
 */
package com.pelbevo.moshui.model;

public class SingleTweetResponse extends SingleResponse<TweetResponse>{

}
