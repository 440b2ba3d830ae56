/*
 * Plain data for one chapter. EMPTY_CHAPTER is a shared default with an empty title.
 */
package com.pelbevo.moshui.model;

public class Chapter  {
	public int order;
	public int note_id;
	public int new_count;
	public int posts_count;
	public String title = "";
	public int section_id;

	public static final Chapter EMPTY_CHAPTER = new Chapter();
    public long created_at;
}
