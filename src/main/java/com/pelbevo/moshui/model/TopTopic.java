/*
 * Wraps one Topic in an item field, as a single-item reply.
 */
package com.pelbevo.moshui.model;

public class TopTopic {
    public Topic item;
}
