/*
 * Lets any object hand back the User it belongs to.
 */
package com.pelbevo.moshui.model;

public interface Userable {

    public User getUser();

}
