/*
 * Wraps one Profile in an item field, as a single-item reply.
 */
package com.pelbevo.moshui.model;

public class ProfileSingle {
	public Profile item;
	public ProfileSingle() {
		super();
	}
}
