package com.pelbevo.moshui.util;

import android.widget.ImageView;

import com.pelbevo.moshui.R;

public class AnimationThread extends Thread {
    public static final String TAG = LogUtils.makeLogTag(AnimationThread.class);
    final int[] MIC_IMG_RES = {
            R.drawable.common_sound_recording_1,
            R.drawable.common_sound_recording_2
    };
    /**
     * Both fields are volatile because stopThread is called from another thread and the loops must
     * see the change.
     */
    volatile boolean running = true;
    volatile int ticks = 0, amp = 0;
    private final Voice mVoice;
    private final ImageView mIvRecording;

    public AnimationThread(Voice voice, ImageView ivRecording) {
        mVoice = voice;
        mIvRecording = ivRecording;
    }

    @Override
    public void run() {
        // 等待录音开始
        while (running) {
            // The first loop polls every 100 ms until the recorder reports a nonzero amplitude;
            // ticks counts polls, so 7 polls log as 700 ms.
            if (amp != 0) {
                break;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            ++ticks;
            amp = mVoice.getAmp();
        }

        // 录音启动成功
        LogUtils.LOGD(TAG, "recorder start time = " + 100 * ticks + " ms");
        setImageResource(R.drawable.common_sound_record);
        while (running) {
            amp = mVoice.getAmp();
            LogUtils.LOGV(TAG, "" + amp);
            // Above 7000 the icon alternates between two frames every 500 ms using ticks' parity;
            // quieter input shows the idle icon.
            if (amp > 7000) {
                setImageResource(MIC_IMG_RES[ticks % 2]);
            } else {
                setImageResource(R.drawable.common_sound_record);
            }
            ++ticks;
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void setImageResource(final int resId) {
        // Image changes are posted to the view because only the UI thread may touch it.
        mIvRecording.post(new Runnable() {
            @Override
            public void run() {
                mIvRecording.setImageResource(resId);
            }
        });

    }

    public void stopThread() {
        running = false;
    }
}
