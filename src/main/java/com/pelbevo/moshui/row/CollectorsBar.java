/*
 * Shows a row of up to five avatars for the people linked to one item, plus a more button, and
 * routes taps on them to other screens. The constructor inflates the layout and starts a fetch,
 * and refresh hides the avatars and fetches again. The item's type picks both the endpoint and the
 * element class. onClick checks the same type to decide how to read each avatar's tag, so the
 * fetch path and the click path must stay in step. Requests are tagged with the bar and cancelled
 * when it leaves its window.
 */
package com.pelbevo.moshui.row;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.android.volley.Response;
import com.android.volley.toolbox.NetworkImageView;
import com.github.kevinsawicki.wishlist.ViewFinder;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.pelbevo.moshui.R;
import com.pelbevo.moshui.app.App;
import com.pelbevo.moshui.io.MoshuiJsonObjectRequest;
import com.pelbevo.moshui.model.Note;
import com.pelbevo.moshui.model.Statisticable;
import com.pelbevo.moshui.model.User;
import com.pelbevo.moshui.model.Userable;
import com.pelbevo.moshui.ui.ErrListener;
import com.pelbevo.moshui.ui.my.MyHomepageFragment;
import com.pelbevo.moshui.util.IntentUtils;
import com.pelbevo.moshui.util.LogUtils;
import com.pelbevo.moshui.util.UriUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CollectorsBar extends FrameLayout implements View.OnClickListener {
    public static final String TAG = LogUtils.makeLogTag(CollectorsBar.class);

    /**
     * Matches the five avatar views looked up in the constructor; the fill loop and the test for
     * the more button both use it.
     */
    private static final int NUM_AVATAR = 5;

    private final Context mContext;
    private final Statisticable mItem;
    private final ErrListener mListener;
    private final StatisticsBar mStatisticsBar;
    private final NetworkImageView[] mAvatars = new NetworkImageView[NUM_AVATAR];
    private final FrameLayout mMore;

    public CollectorsBar(final Context context, final Statisticable item,
                         final ErrListener listener) {
        super(context);

        mContext = context;
        mItem = item;
        mListener = listener;

        LayoutInflater.from(mContext).inflate(R.layout.bar_collectors, this);
        final ViewFinder vf = new ViewFinder(this);
        mStatisticsBar = vf.find(R.id.barStatistics);
        mAvatars[0] = vf.find(R.id.avatar1);
        mAvatars[1] = vf.find(R.id.avatar2);
        mAvatars[2] = vf.find(R.id.avatar3);
        mAvatars[3] = vf.find(R.id.avatar4);
        mAvatars[4] = vf.find(R.id.avatar5);
        mMore = vf.find(R.id.more);

        this.refreshInt();
    }

    /**
     * Builds the URL from the pull base, an endpoint and the item id. A tweet with id 42 gives
     * note/bydrop/42, parsed as Note[]; any other type gives note/followers/42, parsed as User[].
     */
    private void refreshInt() {
        final Uri.Builder builder;
        final Class<? extends Userable[]> clazz;

        if (Statisticable.Type.TWEET == mItem.getType()) {
            builder = UriUtils.PullBuilder().appendEncodedPath("note/bydrop");
            clazz = Note[].class;
        } else {
            builder = UriUtils.PullBuilder().appendEncodedPath("note/followers");
            clazz = User[].class;
        }

        final String url = builder.appendEncodedPath(String.valueOf(mItem.getId())).toString();

        final MoshuiJsonObjectRequest request = new MoshuiJsonObjectRequest(url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject response) {
                        try {
                            // Gson parses the items string into the class chosen above. Parse
                            // errors, a missing items key and null values all end in the catch
                            // blocks below, which report to the listener.
                            final Userable[] userables = new Gson().fromJson(response.getString("items"), clazz);
                            // The displayed count comes from the item's own counters, not from the
                            // length of the fetched list.
                            final int count;
                            if (Statisticable.Type.TWEET == mItem.getType()) {
                                count = mItem.getNoteCount();
                                mStatisticsBar.setNotes(count);
                            } else {
                                count = mItem.getFollowerCount();
                                mStatisticsBar.setFollowers(count);
                            }

                            // Fills at most five avatars, and each tag holds the parsed element so
                            // onClick can read it back. Slots past the list length are left
                            // untouched.
                            for (int i = 0; (i < userables.length) && (i < NUM_AVATAR); i++) {
                                final String avatarUrl = userables[i].getUser().avatar_url;
                                LogUtils.LOGV(TAG, "avatar url = " + avatarUrl);
                                mAvatars[i].setImageUrl(avatarUrl, App.getImageLoader());
                                mAvatars[i].setVisibility(VISIBLE);
                                mAvatars[i].setTag(userables[i]);
                                mAvatars[i].setOnClickListener(CollectorsBar.this);
                            }

                            // More appears once the list fills every slot: 5 or more items show
                            // it, and 3 items hide it.
                            if (NUM_AVATAR <= userables.length) {
                                mMore.setVisibility(VISIBLE);
                                mMore.setOnClickListener(CollectorsBar.this);
                            } else {
                                mMore.setVisibility(GONE);
                            }
                        } catch (final JsonSyntaxException e) {
                            mListener.onErr("get avatar failed", e);
                        } catch (final JSONException e) {
                            mListener.onErr("get avatar failed", e);
                        } catch (final NullPointerException e) {
                            mListener.onErr("get avatar failed", e);
                        }
                    }
                }, mListener);
        // The tag lets onDetachedFromWindow cancel this bar's request.
        request.setTag(this);

        App.getRequestQueue().add(request);
    }

    /**
     * Hides every avatar first so that slots the new list does not fill stay blank, then fetches
     * again.
     */
    public void refresh() {
        for (int i = 0; i < NUM_AVATAR; i++) {
            mAvatars[i].setVisibility(INVISIBLE);
        }

        this.refreshInt();
    }

    @Override
    public void onClick(final View v) {
        // Avatar taps are matched by identity against the five views. For a tweet the tag is a
        // Note and opens that note; otherwise the tag's user opens a homepage, which needs the
        // context to be an Activity.
        if (v instanceof NetworkImageView) {
            for (final NetworkImageView view : mAvatars) {
                if (view == v) {
                    if (Statisticable.Type.TWEET == mItem.getType()) {
                        final Note note = (Note) view.getTag();
                        IntentUtils.gotoNote(note.note_id, mContext);
                    } else {
                        final Userable userable = (Userable) view.getTag();
                        final Intent intent = IntentUtils.makeFragmentIntent(mContext, MyHomepageFragment.class,
                                userable.getUser());
                        ((Activity) mContext).startActivity(intent);
                    }
                }
            }
        } else {
            // Any other clicked view is the more button. A tweet opens its note users by id, while
            // every other item is cast to Note to open its collectors.
            if (Statisticable.Type.TWEET == mItem.getType()) {
                IntentUtils.gotoNoteUser(mContext, mItem.getId());
            } else {
                IntentUtils.gotoCollectors(mContext, (Note) mItem);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops this bar's pending avatar fetch so no callback touches a detached view.
        App.getRequestQueue().cancelAll(this);
    }

}
