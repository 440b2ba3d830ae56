/*
 * Adapter operations for redrawing and for removing items by object or position.
 */
package com.pelbevo.moshui.ui;

public interface IAdapter<E> {
    public void notifyDataSetChanged();

    public boolean remove(Object object);

    public E remove(int position);
}
