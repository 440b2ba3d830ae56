/*
 * Voice clip with a float duration and an original string.
 */
package com.pelbevo.moshui.model;

public class Voice {
    public float duration;
    public String original;
}
