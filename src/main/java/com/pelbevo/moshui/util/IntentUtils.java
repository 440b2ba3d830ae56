/*
 * Builds and fires the app's intents. Helpers store a Serializable under its runtime class name so
 * getExtra can read it back with the same class, and they route fragments through
 * CommonFragmentActivity by passing the fragment's class name. Push-launched intents are tagged so
 * activities can detect them, and other helpers start detail, note, topic, user and share screens.
 * Model objects travel either as that class-keyed Serializable or as Gson JSON strings under fixed
 * keys, so a receiver must read with the matching key and form. Nothing is kept between calls.
 */
package com.pelbevo.moshui.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.support.v4.app.Fragment;

import com.google.gson.Gson;
import com.pelbevo.moshui.model.Note;
import com.pelbevo.moshui.model.Push;
import com.pelbevo.moshui.model.Topic;
import com.pelbevo.moshui.model.Tweet;
import com.pelbevo.moshui.model.User;
import com.pelbevo.moshui.service.PushService;
import com.pelbevo.moshui.ui.CommonFragmentActivity;
import com.pelbevo.moshui.ui.homepage.DropDetailActivity;
import com.pelbevo.moshui.ui.my.MyHomepageFragment;
import com.pelbevo.moshui.ui.notebook.CollectorsFragment;
import com.pelbevo.moshui.ui.notebook.NoteUserFragment;
import com.pelbevo.moshui.ui.notebook.NotebookActivity;
import com.pelbevo.moshui.ui.topic.TopicFragment;

import java.io.Serializable;
import java.util.List;

public class IntentUtils {

	/**
	 * convenient method of getting a serializable parcelable, could return null
	 **/
	public static <T> T getExtra(final Activity context, final Class<T> cls) {
		// Looks up the extra under cls's full name, matching the key that makeIntent,
		// makeSerializableIntent and putSerializableExtra write. If a subclass instance was
		// stored, its key is the subclass name, so asking with the parent class yields null.
		return (T) context.getIntent().getSerializableExtra(cls.getName());
	}

	public static <T> T getExtra(final Intent intent, final Class<T> cls) {
		return (T) intent.getSerializableExtra(cls.getName());
	}

	/**
	 * make fragment intent
	 * 
	 * @param context
	 * @param fragmentCls
	 * @param obj
	 */
	public static Intent makeFragmentIntent(Context context, Class<? extends Fragment> fragmentCls, Serializable obj) {
        // The extra key is obj's runtime class name, so the receiver reads it with getExtra(...,
        // thatClass). A null obj just leaves the object extra out, which gotoNoteUser relies on.
        Intent intent = new Intent(context, CommonFragmentActivity.class);
        if (obj != null) {
            intent.putExtra(obj.getClass().getName(), obj);
        }
        // The host activity learns which fragment to show only from this class-name string.
        intent.putExtra("fragment_class_name", fragmentCls.getName());
        return intent;
	}

	/**
	 * make fragment intent
	 * 
	 * @param fragment
	 * @param fragmentCls
	 * @param obj
	 */
	public static Intent makeFragmentIntent(Fragment fragment, Class<? extends Fragment> fragmentCls, Serializable obj) {
		// Uses the fragment's host activity as the context, so the fragment needs to be attached
		// for getActivity() to return it.
		return makeFragmentIntent(fragment.getActivity(), fragmentCls, obj);
	}

	/**
	 * make an intent obj
	 * 
	 * @param context
	 * @param cls
	 * @param obj
	 *            to be attached to the intent
	 */
	public static Intent makeIntent(Activity context, Class<? extends Activity> cls, Serializable obj) {
		Intent intent = new Intent(context, cls);
		// obj must be non-null here, since its runtime class supplies the key.
		intent.putExtra(obj.getClass().getName(), obj);
		return intent;
	}

	/**
	 * make push intent
	 * 
	 * @param context
	 * @param cls
	 * @param push
	 */
	public static Intent makePushIntent(PushService context, Class<?> cls, Push push) {
		Intent intent = new Intent(context, cls);
		// Marks the intent with PushService's class name so isFromPushService can recognise it
		// later; only the push id travels, not the whole Push.
		intent.putExtra("calling_context", PushService.class.getName());
		intent.putExtra("push_id", push.push_id);
		return intent;
	}

	/**
	 * get push id from Intent
	 * 
	 * @param intent
	 */
	public static long getPushId(Intent intent) {
		// Gives 0 when the intent was not built by makePushIntent.
		return intent.getLongExtra("push_id", 0);
	}

	/**
	 * is push intent ?
	 * 
	 * @param intent
	 */
	public static boolean isFromPushService(Intent intent) {
		// Calling equals on the constant side means a missing calling_context extra simply gives
		// false.
		return PushService.class.getName().equals(intent.getStringExtra("calling_context"));
	}

	/**
	 * if this activity is launched from push service
	 * 
	 * @param activity
	 */
	public static boolean isFromPushService(Activity activity) {
		// Checks that the activity has an intent before reading extras from it.
		return activity.getIntent() != null && isFromPushService(activity.getIntent());
	}

	public static boolean isFromPushService(Fragment frag) {
		return isFromPushService(frag.getActivity());
	}

	/**
	 * make intent, use obj's class name as the extra key
	 * 
	 * @param obj
	 */
	public static Intent makeSerializableIntent(Serializable obj) {
		Intent intent = new Intent();
		intent.putExtra(obj.getClass().getName(), obj);
		return intent;
	}

	public static Intent putSerializableExtra(Intent intent, Serializable obj) {
		// Returns the intent that putExtra returns, so calls can be chained.
		return intent.putExtra(obj.getClass().getName(), obj);
	}

	static Intent makeSendIntent(String text) {
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, text);
		// The plain-text type lets apps that accept ACTION_SEND text handle the share.
		sendIntent.setType("text/plain");
		return sendIntent;
	}

	public static void gotoDrop(Activity activity, Tweet tweet) {
		Intent intent = new Intent(activity, DropDetailActivity.class);
		// The tweet goes as a Gson JSON string under "tweet" with request code 1030. The id
		// overload below sends only "tweet_id" with code 99, so result handlers tell the two apart
		// by code.
		intent.putExtra("tweet", new Gson().toJson(tweet));
		activity.startActivityForResult(intent, 1030);
	}

	public static void gotoDrop(Fragment fragment, Tweet tweet) {
		Intent intent = new Intent(fragment.getActivity(), DropDetailActivity.class);
		intent.putExtra("tweet", new Gson().toJson(tweet));
		// Starting from the fragment routes the result to this fragment's onActivityResult.
		fragment.startActivityForResult(intent, 1030);
	}

	public static void gotoDrop(Activity activity, int tweetId) {
		Intent intent = new Intent(activity, DropDetailActivity.class);
		intent.putExtra("tweet_id", tweetId);
		activity.startActivityForResult(intent, 99);
	}

	public static void share(Fragment fragment, String text) {
		// The fragment variant waits for a result under code 1040; the Context variant below
		// starts without one.
		fragment.startActivityForResult(makeSendIntent(text), 1040);
	}

	public static void share(Context context, String text) {
		context.startActivity(makeSendIntent(text));
	}

	public static boolean isIntentAvailable(Context context, String action) {
		final PackageManager packageManager = context.getPackageManager();
		final Intent intent = new Intent(action);
		// MATCH_DEFAULT_ONLY limits the match to activities that accept CATEGORY_DEFAULT, which
		// are the ones an implicit startActivity can reach. Returns true when at least one is
		// found.
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}

	public static void gotoNote(Fragment fragment, Note notebook) {
		Intent intent = new Intent(fragment.getActivity(), NotebookActivity.class);
		// The notebook is sent as JSON under "notebook" and a result is awaited under 99. The id
		// overload below sends only "notebook_id" and starts without a result.
		intent.putExtra("notebook", new Gson().toJson(notebook));
		fragment.startActivityForResult(intent, 99);
	}

	public static void gotoNote(int notebookId, Context context) {
		Intent intent = new Intent(context, NotebookActivity.class);
		intent.putExtra("notebook_id", notebookId);
		context.startActivity(intent);
	}

	public static void gotoNoteUser(Context context, int tweetId) {
		// No object extra is attached, so the fragment gets just the tweet_id.
		Intent intent = makeFragmentIntent(context, NoteUserFragment.class, null);
		intent.putExtra("tweet_id", tweetId);
		context.startActivity(intent);
	}

	public static void gotoCollectors(Context context, Note notebook) {
		Intent intent = makeFragmentIntent(context, CollectorsFragment.class, notebook);
		context.startActivity(intent);
	}

	public static void gotoTopic(Topic topic, Context context) {
		// Built by hand rather than with makeFragmentIntent, so the topic's id and title go as
		// separate extras instead of one serialized Topic.
		Intent intent = new Intent(context, CommonFragmentActivity.class);
		intent.putExtra("fragment_class_name", TopicFragment.class.getName());
		intent.putExtra("topic_id", topic.topic_id);
		intent.putExtra("topic_title", topic.title);
		context.startActivity(intent);
	}

	public static void gotoUser(User user, Context context) {
		// The User travels under its class name, to be read back with getExtra(..., User.class).
		Intent intent = makeFragmentIntent(context, MyHomepageFragment.class, user);
		context.startActivity(intent);
	}

}
