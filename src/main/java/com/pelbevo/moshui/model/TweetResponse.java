/*
 * Carries the post_id returned for a single post.
 */
package com.pelbevo.moshui.model;

public class TweetResponse {
    public long post_id;
}
