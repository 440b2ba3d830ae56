package com.pelbevo.moshui.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crittercism.app.Crittercism;
import com.github.kevinsawicki.wishlist.ViewFinder;
import com.pelbevo.moshui.R;
import com.pelbevo.moshui.model.Tweet;
import com.pelbevo.moshui.model.Voice;
import com.pelbevo.moshui.ui.ErrListener;
import com.pelbevo.moshui.util.LogUtils;

import java.io.IOException;

/**
 * Voice clip in a list; the player and the current owner are static, so only one clip plays across
 * all instances.
 */
public class VoiceDrop extends FrameLayout implements View.OnClickListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {
	
	private final Context mContext;
	private final ImageView mHeadset;
	private final TextView mSeconds;
	private String mUrl;
	private Tweet mTweet;
	private int mVoiceDuration;
	public static final String TAG = LogUtils.makeLogTag(VoiceDrop.class);
	/**
	 * Volatile because the countdown thread reads these flags while the UI thread changes them.
	 */
	private volatile boolean mPaused;
	private volatile boolean mPlaying;
	private static MediaPlayer sPlayer;
	private static VoiceDrop sCurrentPlaying;
	private final ProgressBar mProgressBar;
	
	public VoiceDrop(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public VoiceDrop(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		
		LayoutInflater.from(mContext).inflate(R.layout.widget_voice_drop, this);
		
		ViewFinder vf = new ViewFinder(this);
		mHeadset = vf.find(R.id.headset);
		mSeconds = vf.find(R.id.seconds);
		mProgressBar = vf.find(R.id.progressBar);
		
		setOnClickListener(this);
	}
	
	public void setup(final Voice voice, final Tweet tweet){
		mTweet = tweet;
		mVoiceDuration = (int) voice.duration;

		mUrl = "http://www.voiceapp.example" + voice.original;
				
		// Rebinding a recycled view to a tweet that is still playing restarts the countdown on
		// this view.
		if(mTweet.isVoicePlaying){
			mPlaying = true;
			mHeadset.setVisibility(View.INVISIBLE);
			new TimeDisplayThread().start();
		} else {
			mHeadset.setVisibility(View.VISIBLE);
			mSeconds.setVisibility(View.INVISIBLE);
		}
	}
	
	//for new drop
	public void setup(final String filename){
		mUrl = filename;
		// A fresh Tweet keeps mTweet non-null so the play path can set its flag.
		mTweet = new Tweet();
	}
	
	@Override
	public void onClick(View v) {
		// Clicking the clip that owns the player toggles pause once its own tweet plays (not while
		// preparing, after a failed setup or after a rebind to another tweet); resuming needs a new
		// countdown thread because the old one exits on pause.
		if(v == sCurrentPlaying && null != sPlayer && mTweet.isVoicePlaying){
			if(mPaused){
				mPaused = false;
				sPlayer.start();
				new TimeDisplayThread().start();
			} else {
				mPaused = true;
				sPlayer.pause();
			}
		} else {
			if(null != sPlayer){
				mPlaying = false;
				// Clears the previous owner's flag so its countdown loop stops and it shows the
				// headset again on rebind.
				sCurrentPlaying.getTweet().isVoicePlaying = false;
				releasePlayer();
				mHeadset.setVisibility(View.VISIBLE);
				mSeconds.setVisibility(View.INVISIBLE);
			}
			
			// Ownership moves to this view before the player is built so callbacks and later
			// clicks see it as current.
			sCurrentPlaying = this;
			mPaused = false;
			
			sPlayer = new MediaPlayer();
			sPlayer.setOnCompletionListener(this);
			sPlayer.setOnErrorListener(this);
			sPlayer.setOnPreparedListener(this);
			try {
	        	sPlayer.setDataSource(mUrl);
	        	sPlayer.prepareAsync();
	        	mHeadset.setVisibility(View.INVISIBLE);
				mSeconds.setVisibility(View.INVISIBLE);
				mProgressBar.setVisibility(View.VISIBLE);
	
	        } catch (IllegalArgumentException e) {
	        	((ErrListener) mContext).onErr(e);
	        } catch (SecurityException e) {
	        	((ErrListener) mContext).onErr(e);
	        } catch (IllegalStateException e) {
	        	((ErrListener) mContext).onErr(e);
	        } catch (IOException e) {
	        	((ErrListener) mContext).onErr(e);
	        }
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mSeconds.setVisibility(View.INVISIBLE);
		mProgressBar.setVisibility(View.INVISIBLE);
		// The real length from the player replaces the value from the model, in whole seconds.
		mVoiceDuration = mp.getDuration() / 1000;
		updateTimeDisplay(mVoiceDuration);

		sPlayer.start();
		mPlaying = true;
		mTweet.isVoicePlaying = true;
		new TimeDisplayThread().start();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// The headset comes back so the clip can be clicked again; onCompletion follows and frees
		// the player.
		mHeadset.setVisibility(View.VISIBLE);
		mSeconds.setVisibility(View.INVISIBLE);
		mProgressBar.setVisibility(View.INVISIBLE);
		if((mContext instanceof ErrListener)){
			int resId;
			// MEDIA_ERROR_UNKNOWN with Integer.MIN_VALUE as extra is reported as a missing SD
			// card; anything else gets the general message.
			if(what == MediaPlayer.MEDIA_ERROR_UNKNOWN && extra == Integer.MIN_VALUE){
				resId = R.string.error_no_sdcard;
			} else {
				resId = R.string.error_general;
			}
			((ErrListener) mContext).onErr("media player error " + what + " " + extra + " " + mUrl, resId);
		} else {
			LogUtils.LOGE(TAG, "media player error " + what + " " + extra + " " + mUrl);
		}
		return false;
	}
	
	@Override
	public void onCompletion(MediaPlayer mp) {
		// The ended clip gives up the player, so the next click plays it again.
		mPlaying = false;
		releasePlayer();
		updateTimeDisplay(mVoiceDuration);
	}
	
	private void updateTimeDisplay(final int second){
		// Text changes only while the label is visible; it is posted because callers run off the
		// UI thread.
		if(mSeconds.getVisibility() == View.VISIBLE){
			mSeconds.post(new Runnable() {
				@Override
				public void run() {
					mSeconds.setText(String.format(mContext.getString(R.string.seconds), second));
				}
				
			});
		}
	}
	
	private Tweet getTweet() {
		return mTweet;
	}

	private class TimeDisplayThread extends Thread {

		@Override
		public void run() {
			try {
				// Counts down once a second, e.g. 30s clip at position 12.4s shows 18, until
				// pause, stop or another clip takes over.
				// The player is read once per turn, as the UI thread may release and null it.
				MediaPlayer player;
				while (mPlaying && !mPaused && null != (player = sPlayer)
						&& player.isPlaying() && mTweet.isVoicePlaying) {
					int second = player.getCurrentPosition() / 1000;
					updateTimeDisplay(mVoiceDuration - second);
					Thread.sleep(1000);
				}
				// On stop or end the full duration is restored; on pause the remaining time stays
				// on screen.
				if(!mPaused){
					updateTimeDisplay(mVoiceDuration);
				}
			} catch (IllegalStateException ex) {
				LogUtils.LOGW(TAG, Log.getStackTraceString(ex));
				Crittercism.logHandledException(ex);
			} catch (InterruptedException ex) {
				LogUtils.LOGW(TAG, Log.getStackTraceString(ex));
			}
		}

		@Override
		public synchronized void start() {
			// Shows the label on the calling thread before the loop starts, so its first update is
			// not skipped.
			mSeconds.setVisibility(View.VISIBLE);
			super.start();
		}
	}
	
	/**
	 * Static so screens can stop whichever clip is playing; also clears that clip's playing flag and
	 * lets go of its view.
	 */
	public static void releasePlayer(){
		if (null != sPlayer) {
			sPlayer.release();
			sPlayer = null;
			if(null != sCurrentPlaying){
				sCurrentPlaying.getTweet().isVoicePlaying = false;
				sCurrentPlaying = null;
			}
		}
	}
}
