/*
 * Shared comparators that order Sortable items by modification time, creation time, follower count
 * or comment count, always largest first; the notebook and chapter lists pass them to their
 * adapters' sort.
 */
package com.pelbevo.moshui.ui.notebook;

import com.pelbevo.moshui.model.Sortable;

import java.util.Comparator;

public class Comparators {
	public static final Comparator<Sortable> COMPARATOR_MODIFY_TIME = new Comparator<Sortable>() {
		@Override
		public int compare(Sortable lhs, Sortable rhs) {
			// Returns 1 when lhs is smaller, so larger values come first: for times 5 and 3,
			// compare gives -1 and 5 sorts ahead; equal values give 0.
			return lhs.getModifyTime() < rhs.getModifyTime() ? 1 : lhs
					.getModifyTime() > rhs.getModifyTime() ? -1 : 0;
		}

	};

	public static final Comparator<Sortable> COMPARATOR_CREATE_TIME = new Comparator<Sortable>() {
		@Override
		public int compare(Sortable lhs, Sortable rhs) {
			return lhs.getCreateTime() < rhs.getCreateTime() ? 1 : lhs
					.getCreateTime() > rhs.getCreateTime() ? -1 : 0;
		}
	};

	public static final Comparator<Sortable> COMPARATOR_FOLLOWER = new Comparator<Sortable>() {
		@Override
		public int compare(Sortable lhs, Sortable rhs) {
			return lhs.getFollowerCount() < rhs.getFollowerCount() ? 1 : lhs
					.getFollowerCount() > rhs.getFollowerCount() ? -1 : 0;
		}
	};
	public static final Comparator<Sortable> COMPARATOR_COMMENT = new Comparator<Sortable>() {
		@Override
		public int compare(Sortable lhs, Sortable rhs) {
			return lhs.getCommentCount() < rhs.getCommentCount() ? 1 : lhs
					.getCommentCount() > rhs.getCommentCount() ? -1 : 0;
		}
	};
}
