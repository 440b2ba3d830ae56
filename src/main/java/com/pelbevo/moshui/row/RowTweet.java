/*
 * Builds one list or detail row for a tweet. The constructor inflates the layout and looks up
 * every child view, then hands off to the static fill. The adapter Factory also calls fill to
 * rebind a recycled row to another tweet. fill sets the author, date, body text, photo and voice
 * players. When the tweet refers to another one, fill also sets the quoted original block with its
 * own audio and counts. It stores the context, image URL and user on the row so onClick can later
 * open the user page or a photo viewer, or copy a tapped text. The isDetail flag switches between
 * a compact three-line list form and a detail form with client info, a link to the original and
 * click-to-copy text.
 */
package com.pelbevo.moshui.row;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.github.kevinsawicki.wishlist.ViewFinder;
import com.github.kevinsawicki.wishlist.ViewUtils;
import com.google.gson.Gson;
import com.pelbevo.moshui.R;
import com.pelbevo.moshui.app.App;
import com.pelbevo.moshui.model.Tweet;
import com.pelbevo.moshui.model.User;
import com.pelbevo.moshui.ui.StyledText;
import com.pelbevo.moshui.ui.ViewAdapter2;
import com.pelbevo.moshui.ui.homepage.DropDetailActivity;
import com.pelbevo.moshui.ui.homepage.PhotoViewActivity;
import com.pelbevo.moshui.util.IntentUtils;
import com.pelbevo.moshui.util.LogUtils;
import com.pelbevo.moshui.util.ToastUtils;
import com.pelbevo.moshui.util.UriUtils;
import com.pelbevo.moshui.widget.TextViewFixTouchConsume;
import com.pelbevo.moshui.widget.TweetImageView;
import com.pelbevo.moshui.widget.VoiceDrop;

public class RowTweet extends Row<Tweet> implements View.OnClickListener {
	public final static String TAG = LogUtils.makeLogTag(RowTweet.class);

	private final TweetImageView mImg;
	/**
	 * mVoiceDrop plays audio next to a photo, either the tweet's own or the original's;
	 * mVoiceDrop2 plays the tweet's own audio when it has no photo; mVoiceDropOrigin plays the
	 * original's audio when the original has no photo.
	 */
	private final VoiceDrop mVoiceDrop, mVoiceDrop2, mVoiceDropOrigin;
	private final TextViewFixTouchConsume mText, mTextRetweet;
	private final TextView mRetweet, mComment, mNote;
	private final TextView mTvOriginalTweetInfo, mTvTurnToOriginal;
	private final View mReplyIndent;
	private final NetworkImageView mAvatar;
	private final ImageView mIvVerified;
	private final TextView mAuthorName, mTvPublishDate, mTvClient;
	private final LinearLayout mReply, mLlStatistics;

	/**
	 * Set by fill whenever the image is shown, and handed to the photo viewer from onClick.
	 */
	private String mImageUrl;
	/**
	 * Saved by fill because the click handler runs later, outside fill, and needs the context and
	 * the bound author.
	 */
	private Context mContext;
	private User mUser;

	/**
	 * Binds tweet to the row's existing views and returns the same row; the constructor calls it
	 * once and Factory.convert calls it again on recycled rows, so views are shown or hidden
	 * explicitly in most branches rather than left at layout defaults. After the note fallback
	 * below, tweet.user must be non-null because the avatar line dereferences it.
	 */
	private static RowTweet fill(final Context context, final RowTweet row, final Tweet tweet,
			final boolean isDetail) {
		LogUtils.LOGV(TAG, new Gson().toJson(tweet));
		row.mContext = context;
		row.mText.setText(StyledText.parse(tweet.data.text, context));
		// Installs the widget's link movement method so spans produced by StyledText.parse respond
		// to touches; focusable is then turned off so the text view does not take focus away from
		// the row.
		row.mText.setMovementMethod(TextViewFixTouchConsume.LocalLinkMovementMethod.getInstance());
		row.mText.setFocusable(false);
		if (!isDetail) {
			// List rows clip the body to three lines; detail rows leave its length open.
			row.mText.setMaxLines(3);

		} else {
			// consume the event and block it for case that parent activity want
			// that
			row.mText.setDontConsumeNonUrlClicks(false);
			row.mText.setOnClickListener(row);
		}
		// When the user is missing but a note is present, the note's author is written onto the
		// tweet model itself, so later binds of the same object skip this fallback.
		if (tweet.user == null && tweet.data.note != null) {
			LogUtils.LOGW(TAG, "empty user");
			tweet.user = tweet.data.note.user;
		}
		row.mAvatar.setImageUrl(tweet.user.avatar_url, App.getImageLoader());
		row.mAuthorName.setText(tweet.user.screen_name);
		row.mUser = tweet.user;
		// post_at is in seconds and DateFormat takes milliseconds, so it is multiplied by 1000L;
		// the long literal keeps the product from overflowing an int, e.g. 1,500,000,000 s becomes
		// 1,500,000,000,000 ms. The pattern kk shows the hour as 1 to 24.
		row.mTvPublishDate.setText(DateFormat.format("MM-dd kk:mm", tweet.post_at * 1000L));
		ViewUtils.setGone(row.mTvPublishDate, false);
		if (isDetail) {
			row.mTvClient.setText(String.format(context.getString(R.string.from_xxx_client),
					tweet.source));
			ViewUtils.setGone(row.mTvClient, false);
		}
		row.mAvatar.setOnClickListener(row);
		// Grows the avatar's hit rectangle by 10 on three sides and 100 on the fourth, making the
		// small avatar easier to tap.
		ViewUtils.increaseHitRectBy(10, 10, 10, 100, row.mAvatar);
		// is_verfied is an int flag; only the value 1 shows the verified mark.
		if (tweet.user.is_verfied == 1) {
			row.mIvVerified.setVisibility(View.VISIBLE);
		} else {
			row.mIvVerified.setVisibility(View.GONE);
		}
		// neither this tweet nor the original one has a photo
		if (tweet.data.photo == null && (tweet.regarding == null || tweet.regarding.data.photo == null)) {
			ViewUtils.setGone(row.mImg, true);

		} else {
			// The tweet's own photo takes precedence; the original's photo is used only when the
			// tweet has none. For example, a photo-less repost of a photo post shows the
			// original's image.
			row.mImageUrl = UriUtils.resUrl(tweet.data.photo != null?tweet.data.photo.original:
				tweet.regarding.data.photo.original);
			row.mImg.setImageUrl(
					row.mImageUrl,
					App.getImageLoader());
			ViewUtils.setGone(row.mImg, false);

		}

		// Three cases for the tweet's own audio: none hides both players, audio with a photo uses
		// mVoiceDrop, and audio alone uses mVoiceDrop2. The original's branch below can show
		// mVoiceDrop again and set it up with the original's audio, and that later setup wins.
		if (tweet.data.audio == null) {
			ViewUtils.setGone(row.mVoiceDrop, true);
			ViewUtils.setGone(row.mVoiceDrop2, true);
		} else if(tweet.data.photo != null) {
			ViewUtils.setGone(row.mVoiceDrop, false);
			ViewUtils.setGone(row.mVoiceDrop2, true);
			row.mVoiceDrop.setup(tweet.data.audio, tweet);
		}else {
			ViewUtils.setGone(row.mVoiceDrop, true);
			ViewUtils.setGone(row.mVoiceDrop2, false);
			row.mVoiceDrop2.setup(tweet.data.audio, tweet);
		}
		// Without an original, the reply block is hidden and the counts are this tweet's. With
		// one, the counts set further down are the original's.
		if (tweet.regarding == null) {
			ViewUtils.setGone(row.mReply, true);
			setStatistic(row, tweet.repost_count, tweet.reply_count, tweet.notes_count);
		} else {
			ViewUtils.setGone(row.mReply, false);
			// The original's audio goes to mVoiceDrop when the original has a photo. Otherwise it
			// goes to mVoiceDropOrigin inside the reply block, and the indent is hidden.
			if(tweet.regarding.data.audio != null){
				if(tweet.regarding.data.photo != null){
					ViewUtils.setGone(row.mVoiceDrop, false);
					row.mVoiceDrop.setup(tweet.regarding.data.audio, tweet);
					ViewUtils.setGone(row.mReplyIndent, false);
					ViewUtils.setGone(row.mVoiceDropOrigin, true);
				} else{
					ViewUtils.setGone(row.mVoiceDropOrigin, false);
					row.mVoiceDropOrigin.setup(tweet.regarding.data.audio, tweet);
					ViewUtils.setGone(row.mReplyIndent, true);
				}

			} else {
				ViewUtils.setGone(row.mReplyIndent, false);
				ViewUtils.setGone(row.mVoiceDropOrigin, true);
			}
			if (!TextUtils.isEmpty(tweet.regarding.data.text)) {
				// Builds the quoted text as the author from StyledText.buildUser, then ": ", then
				// the original's text; detail mode inserts a newline after the colon so the text
				// starts on its own line.
				String text = StyledText.buildUser(tweet.regarding.user) + ": ";
				if (isDetail) {
					text += "\n";
				}
				text += tweet.regarding.data.text;
				row.mTextRetweet.setText(StyledText.parse(text, context));
				ViewUtils.setGone(row.mTextRetweet, false);
				row.mTextRetweet.setMovementMethod(TextViewFixTouchConsume.LocalLinkMovementMethod
						.getInstance());
				row.mTextRetweet.setFocusable(false);
				if (!isDetail) {
					row.mTextRetweet.setMaxLines(3);
				} else {
					// consume the event and block it for case that parent
					// activity want that
					row.mTextRetweet.setDontConsumeNonUrlClicks(false);
					row.mTextRetweet.setOnClickListener(row);
				}
			} else {
				// there is no text reply
				ViewUtils.setGone(row.mReplyIndent, true);
				if (isDetail) {
					// Detail mode keeps the view visible with a lone newline as a blank line,
					// while list mode removes it.
					row.mTextRetweet.setText("\n");
				} else {
					ViewUtils.setGone(row.mTextRetweet, true);
				}

			}

			// Only detail mode shows the original's client and a link that opens the original in
			// DropDetailActivity, passing its post_id under the extra key tweet_id.
			if (isDetail) {
				row.mTvOriginalTweetInfo.setText(String.format(
						context.getString(R.string.from_xxx_client), tweet.regarding.source));
				ViewUtils.setGone(row.mTvOriginalTweetInfo, false);
				// The anonymous listener captures this call's context and tweet, so each bind
				// replaces it with one pointing at the current original.
				row.mTvTurnToOriginal.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context, DropDetailActivity.class);
						intent.putExtra("tweet_id", tweet.regarding.post_id);
						context.startActivity(intent);
					}
				});
				ViewUtils.setGone(row.mTvTurnToOriginal, false);
			}
			setStatistic(row, tweet.regarding.repost_count, tweet.regarding.reply_count,
					tweet.regarding.notes_count);
		}
		
		// Set on every bind; onClick acts on the image only once its bitmap is ready.
		row.mImg.setOnClickListener(row);
		return row;
	}

	/**
	 * Writes the three counts as plain decimal strings and shows the statistics bar; fill passes
	 * either the tweet's own counts or the original's.
	 */
	private static void setStatistic(RowTweet row, int repost, int reply, int note) {
		row.mRetweet.setText(Integer.toString(repost));
		row.mComment.setText(Integer.toString(reply));
		row.mNote.setText(Integer.toString(note));
		ViewUtils.setGone(row.mLlStatistics, false);
	}

	/**
	 * Child views are looked up once here and kept in final fields, so later rebinds through fill
	 * only change their content.
	 */
	public RowTweet(final Context context, final Tweet tweet, final boolean isDetail) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.row_tweet, this);
		final ViewFinder vf = new ViewFinder(this);
		mImg = vf.find(R.id.img);
		mVoiceDrop = vf.find(R.id.voiceDrop);
		mVoiceDrop2 = vf.find(R.id.voiceDrop2);
		mVoiceDropOrigin = vf.find(R.id.vdOriginal);
		mText = vf.find(R.id.text);
		mRetweet = vf.find(R.id.retweet);
		mTextRetweet = vf.find(R.id.tvOriginal);
		mTvOriginalTweetInfo = vf.find(R.id.tvOriginalTweetInfo);
		mTvTurnToOriginal = vf.find(R.id.tvTurnToOriginal);
		mComment = vf.find(R.id.comment);
		mNote = vf.find(R.id.note);
		mReplyIndent = vf.find(R.id.reply_indent);
		mAvatar = vf.find(R.id.avatar);
		mIvVerified = vf.find(R.id.ivVerified);
		mAuthorName = vf.find(R.id.author_name);
		mTvPublishDate = vf.find(R.id.tvPublishDate);

		mTvClient = vf.find(R.id.tvClient);
		mReply = vf.find(R.id.reply);
		mLlStatistics = vf.find(R.id.llStatistics);
		fill(context, this, tweet, isDetail);
	}

	/**
	 * List form, the same as passing isDetail false.
	 */
	public RowTweet(final Context context, final Tweet tweet) {
		this(context, tweet, false);
	}

	/**
	 * Adapter hook: make builds a new list row and convert rebinds a recycled one through fill.
	 * Both use list mode and ignore extra.
	 */
	public static class Factory extends ViewAdapter2.Factory<Tweet, RowTweet> {
		@Override
		public RowTweet make(final Context context, final Tweet tweet, final Object extra) {
			return new RowTweet(context, tweet);
		}

		@Override
		public RowTweet convert(final View rawItemView, final Tweet tweet, final Object extra) {
			return fill(rawItemView.getContext(), (RowTweet) rawItemView, tweet, false);
		}
	}

	@Override
	public void onClick(View v) {
		// Text views reach this branch only in detail mode, where fill registered this row as
		// their listener.
		if (v == mAvatar) {
			IntentUtils.gotoUser(mUser, mContext);
		} else if (v == mImg) {
			// preview the photo
			if(mImg.isBitmapReady()){
				Intent intent = new Intent(mContext,PhotoViewActivity.class);
				intent.putExtra("com.pelbevo.moshui.PREF_KEY_IMAGE_URL", mImageUrl);
				((Activity) mContext).startActivity(intent);
			}
		} else if (v == mText || v == mTextRetweet) {
			String str = ((TextView) v).getText().toString();
			// Copies the whole displayed text, including any author prefix, to the clipboard.
			// Before Honeycomb it uses the older android.text ClipboardManager; from Honeycomb on
			// it uses ClipData labelled Copied Text.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				ClipboardManager cmb = (ClipboardManager) mContext
						.getSystemService(Context.CLIPBOARD_SERVICE);
				cmb.setText(str);
			} else {
				android.content.ClipboardManager cmb = (android.content.ClipboardManager) mContext
						.getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText("Copied Text", str);
				cmb.setPrimaryClip(clip);
			}
			ToastUtils.showShort((Activity)mContext, R.string.toast_copied);
		}

	}
}
