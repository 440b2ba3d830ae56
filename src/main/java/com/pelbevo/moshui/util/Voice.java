/*
 * Records microphone audio to one 3GP file and later plays it back, measures its length or reads
 * its bytes. A Voice owns at most one MediaRecorder and one MediaPlayer, and each is released and
 * nulled after use so calls can repeat. The expected order is startRecording, stopRecording, then
 * getDuration, getContent or startPlaying; getAmp is polled while recording. The start and stop
 * times taken during recording are the fallback when the player cannot read the file's duration.
 */
package com.pelbevo.moshui.util;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.util.Log;

import com.crittercism.app.Crittercism;
import com.pelbevo.moshui.app.App;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.commons.io.IOUtils;

import static com.pelbevo.moshui.util.LogUtils.LOGD;
import static com.pelbevo.moshui.util.LogUtils.LOGE;
import static com.pelbevo.moshui.util.LogUtils.LOGW;

/**
 * Wrapper for Audio Recording.
 */
public class Voice {
    public static final String TAG = LogUtils.makeLogTag(Voice.class);


    /**
     * Every Voice built with the default constructor uses the same "voice.3gp" path, so a new
     * recording overwrites the previous one.
     */
    private String mFileName = null;
    private MediaRecorder mRecorder = null;
    private MediaPlayer mPlayer = null;
    /**
     * Wall-clock milliseconds around the recording, used only by getDuration's fallback.
     */
    private long mStartTime, mStopTime;

    public Voice() {
        // External cache is preferred when storage is mounted; otherwise the file goes to internal
        // cache and the fallback is logged and left as a Crittercism breadcrumb.
        if (Utils.isSdPresent()) {
            mFileName = new File(Utils.getExternalCacheDir(), "voice.3gp").getAbsolutePath();
        } else {
            mFileName = new File(App.getContext().getCacheDir(), "voice.3gp").getAbsolutePath();

            LOGW(TAG, "store voice in internal cache");
            Crittercism.leaveBreadcrumb("store voice in internal cache");
        }
    }

    public Voice(String file) {
        mFileName = file;
    }

    public void startPlaying() {
        // Frees a player left from an earlier call that was never stopped before replacing it.
        releasePlayer();
        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(mFileName);
            mPlayer.prepare();
            mPlayer.start();
        } catch (Exception e) {
            LOGE(TAG, "startPlaying failed");
            e.printStackTrace();
            // A failed setup or start releases the player at once, so stopPlaying afterwards finds
            // null and does nothing harmful.
            releasePlayer();
        }
    }

    public void stopPlaying() {
        try {
            // A missing player (playback never started or already failed) throws here, and the
            // exception is caught like any other failure.
            mPlayer.stop();
        } catch (Exception e) {
            e.printStackTrace();
            LOGE(TAG, "stopPlaying failed");
            releasePlayer();
        }
        // Runs on every path; after a failure the earlier release has already nulled mPlayer, so
        // this second call does nothing.
        releasePlayer();
    }

    private void releasePlayer() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    public void startRecording() {
        // Frees a recorder left from an earlier call that was never stopped before replacing it.
        releaseRecorder();
        mRecorder = new MediaRecorder();

        try {
            LOGD(TAG, "" + System.currentTimeMillis());
            // MediaRecorder requires this order: source, then output format, then file and
            // encoder, then prepare, then start.
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mRecorder.setOutputFile(mFileName);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

            mRecorder.prepare();
            mRecorder.start();

            // Taken after start() returns, so setup time is not counted in the fallback duration.
            mStartTime = System.currentTimeMillis();
            LOGD(TAG, "" + System.currentTimeMillis());
        } catch (Exception e) {
            e.printStackTrace();
            LOGE(TAG, "startRecording failed");
            releaseRecorder();
        }
    }

    public void stopRecording() {
        try {
            // stop() throws if no valid audio was captured, for example when stopped right after
            // starting; mStopTime then equals mStartTime, so the fallback duration is 0.
            mRecorder.stop();
            mStopTime = System.currentTimeMillis();
        } catch (Exception e) {
            mStopTime = mStartTime;
            LOGE(TAG, "stopRecording failed");
            LOGE(TAG, Log.getStackTraceString(e));
            Crittercism.logHandledException(e);
        }
        releaseRecorder();
    }

    private void releaseRecorder() {
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }
    }

    public int getDuration() {
        int duration = 0;
        // A separate player only opens the file to read its length; it is never started and is
        // released below.
        final MediaPlayer player = new MediaPlayer();

        try {
            player.setDataSource(mFileName);
            player.prepare();
            duration = player.getDuration();
        } catch (Exception e) {
            LOGW(TAG, "getDuration failed");
            LOGW(TAG, Log.getStackTraceString(e));
            Crittercism.logHandledException(e);

            // fall back to the measured recording time
            duration = (int) (mStopTime - mStartTime);
        }

        LOGD(TAG, "" + duration);
        player.release();
        return duration;
    }

    public String getContent() throws IOException {
        final ByteArrayOutputStream os = new ByteArrayOutputStream();
        final FileInputStream is = new FileInputStream(mFileName);
        try {
            IOUtils.copy(is, os);
        } finally {
            IOUtils.closeQuietly(is);
        }
        // Loads the whole file into memory; ISO-8859-1 maps each byte to one char, so the bytes
        // come back unchanged from getBytes("ISO-8859-1").
        return os.toString("ISO-8859-1");
    }

    public int getAmp() {
        int amp = 0;
        if (mRecorder != null) {
            try {
                // getMaxAmplitude returns the peak since the previous call, so polling gives the
                // loudness of each interval; 0 is returned when not recording.
                amp = mRecorder.getMaxAmplitude();
            } catch (IllegalStateException e) {
              /* ignore it
               * java.lang.IllegalStateException
               * at android.media.MediaRecorder.getMaxAmplitude(MediaRecorder.java:381)
               **/
            }
        }
        return amp;
    }

    public String getFileName() {
        return mFileName;
    }

    public void release() {
        // Frees both the recorder and the player; call it when the Voice is no longer used.
        releaseRecorder();
        releasePlayer();
    }
}
