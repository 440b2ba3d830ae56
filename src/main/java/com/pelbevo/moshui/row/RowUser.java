/*
 * Shows one user in a list row with avatar, name, intro, verified mark, a follow-state icon and a
 * "new" badge, and keeps the row in step with the User model by observing it. fill binds the row
 * and first removes it as observer of any previous user. It runs from the constructor, from
 * Factory.convert for recycled rows, and again from update whenever the observed user reports a
 * change. Follow state is a bit field in user.relation; setState and toggleState change it and
 * getImgId turns it into an icon. A tap on the follow icon goes to the owning fragment through
 * OnStateChange.
 */
package com.pelbevo.moshui.row;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.github.kevinsawicki.wishlist.ViewFinder;
import com.readystatesoftware.viewbadger.BadgeView;
import com.pelbevo.moshui.R;
import com.pelbevo.moshui.app.App;
import com.pelbevo.moshui.model.User;
import com.pelbevo.moshui.ui.ViewAdapter2;
import com.pelbevo.moshui.ui.my.MyHomepageFragment;
import com.pelbevo.moshui.util.IntentUtils;
import com.pelbevo.moshui.util.ViewUtils;

import java.util.Observable;
import java.util.Observer;

public class RowUser extends Row<User> implements View.OnClickListener, Observer {
	private final NetworkImageView mIvAvatar;
	private final ImageView mIvFollow;
	private final ImageView mIvVerified;
	private final TextView mTvUserName;
	private final TextView mTvUserIntro;

	private User mUser;
	private Object mExtra;
	private Context mContext;
	/**
	 * Used only by the deprecated check methods and not tied to user.relation.
	 */
	private boolean mChecked = false;
	/**
	 * Created on the first fill, anchored to the name view, and kept across rebinds.
	 */
	private BadgeView mBadgeView;
	private OnStateChange mOnStateChange;

	public RowUser(final Context context, final User user, final Object extra) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.row_user, this);
		final ViewFinder vf = new ViewFinder(this);
		mIvAvatar = vf.find(R.id.avatar);
		mIvFollow = vf.find(R.id.follow);
		mIvVerified = vf.find(R.id.ivVerified);
		mTvUserName = vf.find(R.id.userName);
		mTvUserIntro = vf.find(R.id.userIntro);
		fill(this, user, extra);
	}

	/**
	 * The fragment must implement OnStateChange or the cast throws ClassCastException; the row
	 * uses the fragment's activity as its context.
	 */
	public RowUser(final Fragment fragment, final User user, final Object extra) {
		this(fragment.getActivity(), user, extra);
		mOnStateChange = (OnStateChange) fragment;
	}

	public interface OnStateChange {
		void onStateChange(RowUser row, User user);
	}

	/**
	 * Rebinds row to user and returns the same row.
	 */
	public static RowUser fill(RowUser row, final User user, final Object extra) {
		row.mContext = row.getContext();
		row.mExtra = extra;
		// Stops listening to the previously bound user first, so a recycled row is not redrawn by
		// changes to a user it no longer shows.
		if (row.mUser != null) {
			row.mUser.deleteObserver(row);
		}
		row.mUser = user;
		row.mTvUserName.setText(user.screen_name);
		row.mTvUserIntro.setText(user.self_intro);
		row.mIvAvatar.setImageUrl(user.avatar_url, App.getImageLoader());
		if (user.is_verfied == 1) {
			row.mIvVerified.setVisibility(View.VISIBLE);
		} else {
			row.mIvVerified.setVisibility(View.GONE);
		}
		// The current user's own row hides the follow icon with INVISIBLE, which keeps its space
		// so the layout does not shift.
		if (user.isMe()) {
			row.mIvFollow.setVisibility(View.INVISIBLE);
		} else {
			row.mIvFollow.setImageResource(getImgId(user.relation));
			row.mIvFollow.setVisibility(View.VISIBLE);
		}
		if (row.mBadgeView == null) {
			row.mBadgeView = new BadgeView(row.mContext, row.mTvUserName);
		}
		// The badge is shown or hidden only when its state changes, as checked through isShown, so
		// repeated fills of the same new user do not show it again.
		if (user.isNew() && !row.mBadgeView.isShown()) {
			row.mBadgeView.setText(row.mContext.getString(R.string.notification_new));
			row.mBadgeView.show();
		} else if (!user.isNew() && row.mBadgeView.isShown()) {
			row.mBadgeView.hide();
		}
		// Every fill registers this row with the user; the previous user let it go above.
		row.mUser.addObserver(row);
		// The follow icon becomes clickable, with an enlarged hit area, only when extra is
		// non-null and the user is not the current one.
		if (extra != null && !user.isMe()) {
			ViewUtils.increaseHitRectBy(20, row.mIvFollow);
			row.mIvFollow.setOnClickListener(row);
		}
		return row;
	}

	/**
	 * Maps a relation value to the follow icon: STATE_FOLLOWING to a filled heart,
	 * STATE_MUTUAL_FRIENDS to an exchange icon, anything else to the empty heart. It compares the
	 * whole value, so a relation with other bits set falls to the default.
	 */
	public static int getImgId(int state) {
		int imgId = R.drawable.common_blue_heart_empty;
		switch (state) {
			case User.STATE_FOLLOWING:
				imgId = R.drawable.common_blue_heart;
				break;
			case User.STATE_MUTUAL_FRIENDS:
				imgId = R.drawable.common_blue_exchange;
				break;
			default:
				break;
		}
		return imgId;
	}

	public static class Factory extends ViewAdapter2.Factory<User, RowUser> {
		@Override
		public RowUser make(final Fragment fragment, final User user, final Object extra) {
			return new RowUser(fragment, user, extra);
		}

		@Override
		public RowUser make(final Context context, final User user, final Object extra) {
			return new RowUser(context, user, extra);
		}

		@Override
		public RowUser convert(final View rawItemView, final User user, final Object extra) {
			return fill((RowUser) rawItemView, user, extra);
		}
	}

	/**
	 * A tap on the row clears the new flag before opening the user's homepage fragment; a tap on
	 * the follow icon only reports to the fragment, which decides what to change.
	 */
	@Override
	public void onClick(View v) {
		if (v == this) {
			// personal homepage
			if(mUser.isNew()){
				mUser.setNew(false);
			}
			Intent intent = IntentUtils.makeFragmentIntent(mContext, MyHomepageFragment.class, mUser); 
			((Activity) mContext).startActivity(intent);
		} else if (v == mIvFollow) {
			mOnStateChange.onStateChange(this, mUser);
		}
	}

	public int getState() {
		return mUser.relation;
	}

	/**
	 * Replaces only the bits in mask with those from state: relation 0b10, state 0b01, mask 0b01
	 * gives 0b11. The field is written directly, with no observer notification here.
	 */
	public void setState(int state, int mask) {
		mUser.relation = (mUser.relation & ~mask) | (state & mask);
		mIvFollow.setImageResource(getImgId(mUser.relation));
	}

	/**
	 * Flips the masked bits, so two calls with the same mask restore the original relation.
	 */
	public void toggleState(int mask) {
		mUser.relation ^= mask;
		mIvFollow.setImageResource(getImgId(mUser.relation));
	}

	@Deprecated
	public void check() {
		mChecked = !mChecked;
		check(mChecked);
	}

	@Deprecated
	public void check(boolean check) {
		mChecked = check;
		mIvFollow.setImageResource(mChecked ? R.drawable.common_blue_heart
				: R.drawable.common_blue_heart_empty);
	}

	public long getUserId() {
		return mUser.user_id;
	}

	/**
	 * Observable calls this on whatever thread notified, so the redraw is posted to the view's
	 * queue. fill removes and then re-adds this row on the same user, leaving one registration.
	 */
	@Override
	public void update(Observable observable, Object data) {
		// redraw
		this.post(new Runnable() {

			@Override
			public void run() {
				fill(RowUser.this, mUser, mExtra);
				RowUser.this.invalidate();
			}
		});
	}
}
