/*
 * Holds the original and thumb strings for a photo in Data.
 */
package com.pelbevo.moshui.model;

public class Photo {

    public String original;
    public String thumb;
}
