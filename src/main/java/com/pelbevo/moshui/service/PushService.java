/*
 * Runs in the background and checks a server "push" endpoint every five minutes through the app's
 * Volley request queue, using a thread started in onCreate. Each response replaces the stored push
 * list. When its last item has a higher push_id than the remembered push, it becomes the
 * remembered push, is saved to shared preferences, triggers a notification whose tap target
 * depends on the push type, and is passed to registered observers. In-process clients reach the
 * service through LocalBinder and read the latest list and followers or subscribe via addObserver.
 */
package com.pelbevo.moshui.service;

import static com.pelbevo.moshui.util.LogUtils.LOGI;
import static com.pelbevo.moshui.util.LogUtils.LOGV;
import static com.pelbevo.moshui.util.LogUtils.LOGW;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pelbevo.moshui.R;
import com.pelbevo.moshui.app.App;
import com.pelbevo.moshui.io.SafeGsonRequest;
import com.pelbevo.moshui.model.Note;
import com.pelbevo.moshui.model.Push;
import com.pelbevo.moshui.model.Pushes;
import com.pelbevo.moshui.model.User;
import com.pelbevo.moshui.ui.MenuFragment;
import com.pelbevo.moshui.ui.TopActivity;
import com.pelbevo.moshui.ui.homepage.DropDetailActivity;
import com.pelbevo.moshui.ui.my.MyHomepageFragment;
import com.pelbevo.moshui.ui.notebook.CollectorsFragment;
import com.pelbevo.moshui.ui.notebook.NotebookActivity;
import com.pelbevo.moshui.ui.user.UserCacheUtils;
import com.pelbevo.moshui.util.ApiUtils;
import com.pelbevo.moshui.util.IntentUtils;
import com.pelbevo.moshui.util.LogUtils;
import com.pelbevo.moshui.util.SharedPreferencesUtils;
import com.pelbevo.moshui.util.UriUtils;
import com.pelbevo.moshui.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.apache.commons.io.FileUtils;

public class PushService extends Service implements
        Response.Listener<Pushes>, Response.ErrorListener {
    /**
     * Preference key holding the newest handled push. It is read back in onStartCommand and
     * written in onResponse, so the push_id comparison survives a service restart.
     */
    public final static String KEY_LAST_PUSH = "com.pelbevo.moshui.KEY_LAST_PUSH";
    public final static String TAG = LogUtils.makeLogTag(PushService.class);

    // Unique Identification Number for the Notification.
    private final int NOTIFICATION = R.string.app_name;
    /**
     * Static, so the counter keeps growing across service instances in the same process; it only
     * numbers the verbose log lines in onResponse.
     */
    private static long count = 0;

    private NotificationManager mNM;
    private RequestQueue mRequestQueue;
    /**
     * Newest push already notified; onResponse compares incoming push_id values against it and
     * stays null until one is stored or received.
     */
    private Push mLastPush;
    private final MyObservable mObservable = new MyObservable();
    /**
     * Replaced wholesale by each successful poll, so getPushes returns the most recent server
     * reply even when nothing new triggered a notification.
     */
    private Pushes mPushes = new Pushes();
    private final IBinder mBinder = new LocalBinder();
    /**
     * Set only when a poll brings a new push, so it stays null until the first such response.
     */
    private ArrayList<User> mFollowers;
    /**
     * Built in the constructor but started only in onCreate, after mRequestQueue is assigned,
     * because poll() dereferences the queue.
     */
    private final Thread mPollThread;

    public PushService() {
        mPollThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    // poll() only enqueues the request and returns, so the five-minute (300000 ms)
                    // sleep measures time between enqueues, not between responses. An interrupt is
                    // printed and the loop keeps going.
                    poll();
                    try {
                        Thread.sleep(5 * 60 * 1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public void onCreate() {
        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mRequestQueue = App.getRequestQueue();
        App.registerPushService(this);
        // Must follow the queue assignment above; starting earlier would let the first poll() see
        // a null mRequestQueue.
        mPollThread.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LOGI(TAG, "Received start id " + startId + ": " + intent);
        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        Push lastPush = SharedPreferencesUtils.get(KEY_LAST_PUSH, Push.class);
        if (lastPush != null) {
            mLastPush = lastPush;
            LOGI(TAG, "last push id = " + lastPush.push_id);
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        LOGI(TAG, "onDestroy");
        // Passing null unregisters this instance.
        App.registerPushService(null);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Show a notification that opens the screen matching the last push.
     */
    private void showNotification(String text) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setTicker(text);
        builder.setWhen(System.currentTimeMillis());
        builder.setDefaults(Notification.DEFAULT_SOUND);
        Intent intent;
        // Each push type maps to its own screen and extras; any unlisted type logs a warning and
        // returns without posting anything.
        if (mLastPush.type == Push.TWEET_COMMENT) {
            LOGI(TAG, "tweet id = " + mLastPush.foreign.regarding_post_id);
            intent = IntentUtils.makePushIntent(this, DropDetailActivity.class, mLastPush);
            // Comment pushes point at regarding_post_id, while mention (AT) pushes use post_id
            // below.
            intent.putExtra("tweet_id", mLastPush.foreign.regarding_post_id);
        } else if (mLastPush.type == Push.NOTE_UPDATE) {
            intent = IntentUtils.makePushIntent(this, NotebookActivity.class, mLastPush);
            IntentUtils.putSerializableExtra(intent, new Note(mLastPush));
            intent.putExtra("notebook_id", mLastPush.foreign.note_id);
        } else if (mLastPush.type == Push.FOLLOWER) {
            intent = IntentUtils.makePushIntent(this, TopActivity.class, mLastPush);
            intent.putExtra("page_id", MenuFragment.ID_FRIENDS);
            intent.putExtra("tab_id", 2);
            // Clears the cached follower list so the friends page fetches it again and shows the
            // new follower.
            UserCacheUtils.invalidate(UserCacheUtils.FOLLOWER_FRAGMENT, this);
        } else if (mLastPush.type == Push.COLLECTOR) {
            intent = IntentUtils.makeFragmentIntent(this, CollectorsFragment.class, new Note(mLastPush));
            intent.putExtra("calling_context", PushService.class.getName());
            intent.putExtra("push_id", mLastPush.push_id);
        } else if (mLastPush.type == Push.AT) {
            LOGI(TAG, "tweet id = " + mLastPush.foreign.post_id);
            intent = IntentUtils.makePushIntent(this, DropDetailActivity.class, mLastPush);
            intent.putExtra("tweet_id", mLastPush.foreign.post_id);
        } else if (mLastPush.type == Push.NOTE_SHARE) {
            intent = IntentUtils.makeFragmentIntent(this, MyHomepageFragment.class, mLastPush.from);
            intent.putExtra("calling_context", PushService.class.getName());
            intent.putExtra("push_id", mLastPush.push_id);
        } else {
            LOGW(TAG, "incorrect push type");
            return;
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and swaps in the new
        // extras. Together with the fixed NOTIFICATION id, each new notification replaces the
        // previous one.
        PendingIntent contentIntent =
                PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentTitle(getText(R.string.app_name));
        builder.setContentText(text);
        builder.setContentIntent(contentIntent);
        builder.setAutoCancel(true);
        mNM.notify(NOTIFICATION, builder.build());
    }

    private void poll() {
        SafeGsonRequest<Pushes> request =
                new SafeGsonRequest<Pushes>(UriUtils.getUrl("push"),
                        Pushes.class, this, this, 2);
        // Tagging with TAG lets these poll requests be cancelled as a group through the queue.
        request.setTag(TAG);
        mRequestQueue.add(request);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        String errorText = Utils.getVolleyErrorText(error);
        LOGW(TAG, errorText);
        // Saves the latest error text to error.html in the external cache directory, overwriting
        // the previous one; a write failure is ignored.
        try {
            FileUtils.writeStringToFile(
                    new File(getExternalCacheDir(), "error.html"), errorText,
                    "UTF-8");
        } catch (IOException e) {
        }
    }

    @Override
    public void onResponse(Pushes response) {
        LOGV(TAG, response.toString() + " #" + count++);
        mPushes = response;
        // Only the last item is treated as the newest. Example: remembered id 41 and items with
        // ids [40, 42] gives 42 > 41, so a notification is shown; items [42, 40] give 40, so
        // nothing happens.
        int len = mPushes.items.length;
        if (len != 0) {
            Push push = mPushes.items[len - 1];
            if (mLastPush == null || push.push_id > mLastPush.push_id) {
                mLastPush = push;
                handlePush(mLastPush);
                // Saved after the notification is posted, so the stored push always matches the
                // one most recently shown.
                SharedPreferencesUtils.put(KEY_LAST_PUSH, mLastPush);
                mFollowers = Pushes.getFollowerList(response);
                // Observable only notifies once setChanged has been called. That is why
                // MyObservable exposes it publicly.
                mObservable.setChanged();
                mObservable.notifyObservers(mPushes);

                // Only note-update pushes are marked read on the server here; the other types
                // carry their push_id into the opened screen instead.
                if (mLastPush.type == Push.NOTE_UPDATE) {
                    ApiUtils.markRead(mLastPush.push_id);
                }
            }
        }
    }

    private void handlePush(Push push) {
        // An unknown type leaves the text empty, and showNotification then returns early for that
        // type anyway.
        String content = "";
        switch (push.type) {
        case Push.TWEET_COMMENT:
            content =
                    getString(R.string.notification_new_tweet_commnet,
                            push.from.screen_name);
            // The comment text is quoted only when it is non-empty and the comment has no audio
            // attached.
            if (!TextUtils.isEmpty(push.foreign.data.text)
                    && push.foreign.data.audio == null) {
                content += "\"" + push.foreign.data.text + "\"";
            }
            break;
        case Push.NOTE_UPDATE:
            content =
                    getString(R.string.notification_new_note_update,
                            push.foreign.title);
            break;
        case Push.FOLLOWER:
            content =
                    getString(R.string.notification_new_follower,
                            push.from.screen_name);
            break;
        case Push.COLLECTOR:
            content =
                    getString(R.string.notification_new_collector,
                            push.from.screen_name, push.foreign.title);
            break;
        case Push.AT:
            content =
                    getString(R.string.notification_new_at, push.from.screen_name);
            break;
        case Push.NOTE_SHARE:
            content =
                    getString(R.string.notification_new_note_share,
                            push.from.screen_name, push.foreign.title);
            break;
        }
        showNotification(content);
    }

    public Pushes getPushes() {
        // Returns the field itself, so callers see the object from the latest response.
        return mPushes;
    }

    /**
     * Class for clients to access. It hands out the service itself, so it only
     * works for clients in the same process.
     */
    public class LocalBinder extends Binder {
        /**
         * Returns the live instance, which is why binding works only within the same process.
         */
        public PushService getService() {
            return PushService.this;
        }
    }

    public ArrayList<User> getFollowers() {
        // The list comes from the response that last brought a new push, not from every poll.
        return mFollowers;
    }

    /*
     * Observable that lets the service mark itself changed before notifying
     * its observers.
     */
    private class MyObservable extends Observable {
        @Override
        public void setChanged() {
            super.setChanged();
        }
    }

    public void addObserver(Observer observer) {
        // Observers are called with the full Pushes response as the argument, and only when a poll
        // brings a higher push_id.
        mObservable.addObserver(observer);
    }

    public void deleteObserver(Observer observer) {
        mObservable.deleteObserver(observer);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Only logs; polling keeps running after the task is swiped away.
        super.onTaskRemoved(rootIntent);
        LOGI(TAG, "onTaskRemoved");
    }
}
