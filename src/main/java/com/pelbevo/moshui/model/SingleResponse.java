/*
 * Generic wrapper that holds one item of type T.
 */
package com.pelbevo.moshui.model;

public class SingleResponse<T> {
    public T item;
}
