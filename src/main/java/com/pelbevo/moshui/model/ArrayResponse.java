/*
 * Generic list reply: the items, with total, limit, previous and next values.
 */
package com.pelbevo.moshui.model;

public class ArrayResponse<T> {
    public String access_token;
    public int total;
    public int limit;
    public T[] items;
    public int previous;
    public int next;
}
