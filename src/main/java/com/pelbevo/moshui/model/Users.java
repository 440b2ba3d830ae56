/*
 * Array response whose elements are User objects.
 */
package com.pelbevo.moshui.model;

public class Users extends ArrayResponse<User> {
}
