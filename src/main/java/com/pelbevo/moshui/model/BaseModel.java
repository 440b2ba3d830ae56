/*
 * An empty class with no fields or methods.
 */
package com.pelbevo.moshui.model;

public class BaseModel {
}
