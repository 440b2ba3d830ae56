/*
 * A voice-comment widget that sizes a strip to the clip's length and streams the clip with
 * MediaPlayer when tapped. The URL is built in setup, so a tap plays whatever clip was last set
 * up. A tap prepares a player asynchronously while the progress bar shows, then onPrepared starts
 * playback and the animation. onCompletion frees the player, and a tap while mPlayer is set frees
 * it at once.
 */
package com.pelbevo.moshui.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.github.kevinsawicki.wishlist.ViewFinder;
import com.pelbevo.moshui.R;
import com.pelbevo.moshui.model.Voice;
import com.pelbevo.moshui.util.LogUtils;
import com.pelbevo.moshui.util.ViewUtils;

import java.io.IOException;

public class VoiceComment extends FrameLayout implements View.OnClickListener,
		Response.Listener<byte[]>, Response.ErrorListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {
	
	//params for comment list
	public static final int MAX_WIDTH = 200;
	/**
	 * These are the bounds, before density conversion, for the strip width that setup derives from
	 * the clip duration.
	 */
	public static final int MIN_WIDTH = 60;
	
	private final Context mContext;
	private final ImageView mWave;
	private final TextView mSeconds;
	private final ProgressBar mProgressBar;
	private final ImageView mIvPlaying;
	private final FrameLayout mVoiceStrip;
	private final AnimationDrawable mPlayingAnimation;
	private String mUrl;
	public static final String TAG = LogUtils.makeLogTag(VoiceComment.class);
	/**
	 * This stays non-null from a tap until onCompletion or the next tap releases it, and onClick
	 * uses it to choose between starting and stopping.
	 */
	private MediaPlayer mPlayer;

	public VoiceComment(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		
		LayoutInflater.from(mContext).inflate(R.layout.widget_voice_comment, this);
		
		ViewFinder vf = new ViewFinder(this);
		mWave = vf.find(R.id.wave);
		mSeconds = vf.find(R.id.seconds);
		mProgressBar = vf.find(R.id.progressBar);
		mIvPlaying = vf.find(R.id.playing);
		mVoiceStrip = vf.find(R.id.VoiceStrip);
		mPlayingAnimation = (AnimationDrawable) mIvPlaying.getBackground();
		
		setOnClickListener(this);
	}

	public VoiceComment(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public void setup(final Voice audio) {
		// A null voice skips the URL and sizing but still makes the widget visible.
		if(null != audio){
			mUrl =  "http://www.voiceapp.example" + audio.original;
			
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mVoiceStrip.getLayoutParams();
			mSeconds.setText(String.format(mContext.getString(R.string.seconds),  (int)audio.duration));
			
			// The width is two units per second, clamped: 10s gives 20 and becomes 60, 45s gives
			// 90, and 150s gives 300 and becomes 200.
			int width = (int) (audio.duration * 2);		
			if(MIN_WIDTH > width){
				width = MIN_WIDTH;
			} else if (MAX_WIDTH < width){
				width =  MAX_WIDTH;
			}
			
			float densityDpi = mContext.getResources().getDisplayMetrics().densityDpi;
            lp.width = ViewUtils.transformToDensityPixel(width, densityDpi);
    		mVoiceStrip.setLayoutParams(lp);
    		mVoiceStrip.requestLayout();
		} 
		setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		// A second tap during loading or playback cancels, so the player is freed and the widget
		// returns to its idle wave.
		if(null != mPlayer){
			 mPlayer.release();
			 mPlayer = null;
			 mWave.setVisibility(View.VISIBLE);
			 mProgressBar.setVisibility(View.GONE);
			 mPlayingAnimation.stop();
	         mIvPlaying.setVisibility(View.GONE);
		} else {
			mPlayer = new MediaPlayer();
			mPlayer.setOnCompletionListener(this);
			mPlayer.setOnErrorListener(this);
			mPlayer.setOnPreparedListener(this);
			try {
				mPlayer.setDataSource(mUrl);
				mPlayer.prepareAsync();

				// These lines run only if setDataSource and prepareAsync did not throw, so a
				// failed start leaves the idle wave showing.
				mWave.setVisibility(View.GONE);
				mProgressBar.setVisibility(View.VISIBLE);
	

			} catch (IllegalArgumentException e) {
	            e.printStackTrace();
	        } catch (SecurityException e) {
	            e.printStackTrace();
	        } catch (IllegalStateException e) {
	            e.printStackTrace();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
		}
	}

	@Override
	public void onResponse(byte[] response) {
		mProgressBar.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		// The cast requires the hosting Context to implement Response.ErrorListener, which
		// receives the error after the widget resets.
		mProgressBar.setVisibility(View.INVISIBLE);
		mWave.setVisibility(View.VISIBLE);
		((Response.ErrorListener)mContext).onErrorResponse(error);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		mWave.setVisibility(View.VISIBLE);
		mIvPlaying.setVisibility(View.INVISIBLE);
		mPlayingAnimation.stop();
		// The ended (or failed) player is freed, so the next click plays the clip again.
		mp.release();
		mPlayer = null;
	}
    
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		mWave.setVisibility(View.VISIBLE);
		mProgressBar.setVisibility(View.INVISIBLE);
		LogUtils.LOGE(TAG, "media player error");
		// Returning false makes MediaPlayer call onCompletion next, which stops the animation and
		// frees the player.
		return false;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mProgressBar.setVisibility(View.INVISIBLE);
		mIvPlaying.setVisibility(View.VISIBLE);
		// The animation starts with playback and is stopped by onCompletion or by a cancelling
		// tap.
		mPlayingAnimation.start();
		
		mPlayer.start();
	}
	
}
