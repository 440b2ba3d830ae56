/*
 * Wraps one Note in an item field, as a single-item reply.
 */
package com.pelbevo.moshui.model;

public class NoteSingle {
    public Note item;
}
