/*
 * Sends the app's own server calls and posts notes to three social services. Each server call
 * (follow, unfollow, share, mark read, note update) builds a form body with PostBody and wraps it
 * in a MoshuiJsonObjectRequest. It then adds the request to the app's Volley queue, tagged with
 * either the calling fragment's request tag or the default tag. Each social post reads a stored
 * SnsToken, puts the sns_topic string before the truncated text and appends the post's link. The
 * Sina path first downloads the screenshot into a local file, while the Tencent and Renn paths
 * pass the screenshot URL instead.
 */
package com.pelbevo.moshui.util;

import android.graphics.Bitmap;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.renn.rennsdk.AccessToken;
import com.renn.rennsdk.RennClient;
import com.renn.rennsdk.RennExecutor;
import com.renn.rennsdk.RennResponse;
import com.renn.rennsdk.exception.RennException;
import com.renn.rennsdk.param.PutFeedParam;
import com.tencent.weibo.sdk.android.api.WeiboAPI;
import com.tencent.weibo.sdk.android.model.AccountModel;
import com.tencent.weibo.sdk.android.model.ModelResult;
import com.tencent.weibo.sdk.android.network.HttpCallback;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.api.StatusesAPI;
import com.weibo.sdk.android.net.RequestListener;
import com.pelbevo.moshui.R;
import com.pelbevo.moshui.app.App;
import com.pelbevo.moshui.app.Constants;
import com.pelbevo.moshui.io.MoshuiJsonObjectRequest;
import com.pelbevo.moshui.io.PostBody;
import com.pelbevo.moshui.model.Note;
import com.pelbevo.moshui.model.SnsToken;
import com.pelbevo.moshui.model.User;
import com.pelbevo.moshui.ui.BaseListFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

public class ApiUtils {

    /** 默认的Volley回调 */
    public static final Response.Listener<JSONObject> DEFAULT_RESPONSE_LISTENER = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
        }
    };
    /** 默认的Volley回调 */
    public static final Response.ErrorListener DEFAULT_ERROR_LISTENER = new DefaultErrorListener();

    /** 定制一个Volley回调 */
    interface ApiErrorListener {
        public void onError();
    }

    /**
     * Subclasses supply onError, which runs after the default handling has logged the error and
     * saved its text.
     */
    public abstract static class ApiErrorListenerImpl extends DefaultErrorListener implements
            ApiErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {
            super.onErrorResponse(error);
            onError();
        }
    }

    /** 定制一个Volley回调 */
    static class DefaultErrorListener implements Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError error) {
            // The error text is logged and written to error.html in the app's external cache
            // directory, replacing any earlier content, so only the latest error is kept.
            String text = Utils.getVolleyErrorText(error);
            LogUtils.LOGW(App.TAG, text);
            try {
                FileUtils.writeStringToFile(
                        new File(App.getContext().getExternalCacheDir() + "/error.html"), text,
                        "UTF-8");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /** 关注一个用户 */
    public static void followUser(User user, Response.Listener<JSONObject> responseListener, BaseListFragment frag) {
        // The id field carries a comma list; with one id it is just that id, e.g. user_id 42 gives
        // "42" because the trailing comma is cut.
        String url = UriUtils.postUrl("friend/create");
        String[] ids = {
                String.valueOf(user.user_id)
        };
        String body = new PostBody().append("id", buildCsv(ids)).toString();
        MoshuiJsonObjectRequest request = new MoshuiJsonObjectRequest(url, body, responseListener,
                frag);
        fireRequest(request, frag);
    }

    public static void unfollowUser(User user, Response.Listener<JSONObject> responseListener, BaseListFragment frag) {
        // Same form as follow, sent to the destroy endpoint.
        String url = UriUtils.postUrl("friend/destroy");
        String[] ids = {
                String.valueOf(user.user_id)
        };
        String body = new PostBody().append("id", buildCsv(ids)).toString();
        MoshuiJsonObjectRequest request = new MoshuiJsonObjectRequest(url, body, responseListener,
                frag);
        fireRequest(request, frag);
    }

    public static void toggleRelationship(User user, Response.Listener<JSONObject> responseListener, BaseListFragment frag) {
        // Zero following bits means not followed, so follow; any set bit means unfollow.
        if ((user.relation & User.STATE_FOLLOWING_MASK) == 0) {
            followUser(user, responseListener, frag);
        } else {
            unfollowUser(user, responseListener, frag);
        }
    }

    /** 通知后台分享一条note */
    public static void shareNote(Note note) {
        String url = UriUtils.postUrl("note/share");
        String body = new PostBody().append("id", note.note_id).toString();
        MoshuiJsonObjectRequest request = new MoshuiJsonObjectRequest(url, body,
                DEFAULT_RESPONSE_LISTENER, DEFAULT_ERROR_LISTENER);
        // The reply is ignored, and errors go to the default listener, which logs them.
        fireRequest(request, Constants.DEFAULT_TAG);
    }

    /**
     * Volley can cancel every request that shares a tag, so requests tagged here can be dropped
     * together with the fragment's other requests.
     */
    private static void fireRequest(Request<?> request, BaseListFragment frag) {
        fireRequest(request, frag.getRequestTag());
    }

    private static void fireRequest(Request<?> request, String tag) {
        request.setTag(tag);
        App.getRequestQueue().add(request);
    }

    /**
     * Appends a comma after each id and then drops the last character: {"3", "7"} gives "3,7," and
     * then "3,7". The array must not be empty, since "" would reach substring(0, -1) and throw
     * StringIndexOutOfBoundsException.
     */
    public static String buildCsv(String[] ids) {
        String result = "";
        for (String id : ids) {
            result += id;
            result += ",";
        }
        return result.substring(0, result.length() - 1);
    }

    public static String buildCsv(long[] ids) {
        // Converts each id to its decimal string before joining.
        String[] sids = new String[ids.length];
        for (int i = 0; i < ids.length; ++i) {
            sids[i] = String.valueOf(ids[i]);
        }
        return buildCsv(sids);
    }

    public static void markRead(long id) {
        // One id goes through the same CSV path, e.g. 5 gives "5".
        markRead(buildCsv(new long[] {
                id
        }));
    }

    public static void markRead(long[] ids) {
        markRead(buildCsv(ids));
    }

    /**
     * Every markRead overload ends here with a ready CSV of ids.
     */
    private static void markRead(String ids) {
        String url = UriUtils.postUrl("push/read");
        String body = new PostBody().append("id", ids).toString();
        MoshuiJsonObjectRequest request = new MoshuiJsonObjectRequest(url, body,
                DEFAULT_RESPONSE_LISTENER, DEFAULT_ERROR_LISTENER);
        fireRequest(request, Constants.DEFAULT_TAG);
    }

    public static void updateNote(Note note, ApiErrorListenerImpl listener) {
        // The note id is given to postUrl, while title, description and the privacy flag go in the
        // form body; only errors reach the caller's listener.
        String url = UriUtils.postUrl("note/update", note.note_id);
        PostBody pb = new PostBody();
        pb.append("title", note.title);
        pb.append("description", note.description);
        pb.append("is_private", note.is_private);
        String body = pb.toString();
        MoshuiJsonObjectRequest request = new MoshuiJsonObjectRequest(url, body,
                DEFAULT_RESPONSE_LISTENER, listener);
        fireRequest(request, Constants.DEFAULT_TAG);
    }

    public static void postSinaTweet(final String text, final long postId) {
        String url = UriUtils.screenshotUrl(postId);
        LogUtils.LOGI(Constants.DEFAULT_TAG, url);
        // The upload runs only from this success callback, after the screenshot is saved; maxWidth
        // and maxHeight of 0 keep the bitmap at full size.
        ImageRequest request = new ImageRequest(url, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                try {
                    // Every call overwrites the same tweet.jpg in the picture directory.
                    File file = new File(Utils.getPictureDir(), "tweet.jpg");
                    FileOutputStream out = new FileOutputStream(file);
                    response.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.flush();
                    out.close();
                    // Called after the stream is closed, so the file on disk is complete.
                    postSns(text, postId, file.getAbsolutePath());
                } catch (Exception e) {
                    // Any exception from saving or from starting the upload is logged and not
                    // rethrown.
                    LogUtils.LOGW(Constants.DEFAULT_TAG, Log.getStackTraceString(e));
                }
            }
        }, 0, 0, null, DEFAULT_ERROR_LISTENER);
        fireRequest(request, Constants.DEFAULT_TAG);
    }

    /** 发布新浪微博，附带本地截图文件 */
    private static void postSns(String text, long postId, String filename) {
        SnsToken token = SnsTokenUtils.getToken(App.getContext(), 1);
        // The text is cut to 40 characters: a 100-character note keeps its first 40, and a
        // 10-character one stays whole. Two spaces separate it from the post link.
        String content = App.getContext().getString(R.string.sns_topic)
                + text.substring(0, Math.min(40, text.length())) + "  "
                + UriUtils.tweetUrl(postId);
        Oauth2AccessToken sinaAccessToken = new Oauth2AccessToken(token.oauth_token,
                String.valueOf(token.oauth_expires_in));
        StatusesAPI statuses = new StatusesAPI(sinaAccessToken);
        // The upload result is only logged, in each of the three callbacks.
        statuses.upload(content, filename, "0", "0", new RequestListener() {
            @Override
            public void onIOException(IOException e) {
                LogUtils.LOGW(Constants.DEFAULT_TAG, Log.getStackTraceString(e));
            }

            @Override
            public void onError(WeiboException e) {
                LogUtils.LOGW(Constants.DEFAULT_TAG, Log.getStackTraceString(e));
            }

            @Override
            public void onComplete(String response) {
                LogUtils.LOGI(Constants.DEFAULT_TAG, "onComplete");
            }
        });
    }

    public static void postTencentTweet(String text, long postId) {
        SnsToken token = SnsTokenUtils.getToken(App.getContext(), 2);
        String url = UriUtils.screenshotUrl(postId);
        // Same message shape, with a 100-character cap.
        String content = App.getContext().getString(R.string.sns_topic)
                + text.substring(0, Math.min(100, text.length())) + "  "
                + UriUtils.tweetUrl(postId);
        AccountModel account = new AccountModel(token.oauth_token);
        WeiboAPI weibo = new WeiboAPI(account);
        // The screenshot is passed by URL, so no local file is written for this service.
        weibo.addPicUrl(App.getContext(), content, "jpeg", 0d, 0d, url, 0, 0, new HttpCallback() {
            @Override
            public void onResult(Object object) {
                ModelResult result = (ModelResult) object;
                // A null or unsuccessful result is logged; success is silent.
                if (result == null || !result.isSuccess()) {
                    LogUtils.LOGW(Constants.DEFAULT_TAG, " tencent weibo failed  " + result);
                }
            }
        }, null, 4);
    }

    public static void postRennTweet(String text, long postId) {
        SnsToken token = SnsTokenUtils.getToken(App.getContext(), 3);
        RennClient client = RennClient.getInstance(App.getContext());
        AccessToken accessToken = new AccessToken();
        accessToken.accessToken = token.oauth_token;
        // The token is set on the client before the request is sent.
        client.setAccessToken(accessToken);
        String url = UriUtils.screenshotUrl(postId);
        // The message cap here is 150 characters.
        String content = App.getContext().getString(R.string.sns_topic)
                + text.substring(0, Math.min(150, text.length())) + "  "
                + UriUtils.tweetUrl(postId);
        PutFeedParam param = new PutFeedParam();
        param.setMessage(content);
        param.setImageUrl(url);
        param.setDescription(App.getContext().getString(R.string.sns_title));
        param.setTitle(App.getContext().getString(R.string.sns_title));
        // The post's link is both appended to the message and set as the target URL.
        param.setTargetUrl(UriUtils.tweetUrl(postId));
        try {
            // sendAsynRequest returns before the reply, and its outcome arrives in the callbacks;
            // a RennException thrown at send time is caught and logged below.
            client.getRennService().sendAsynRequest(param, new RennExecutor.CallBack() {

                @Override
                public void onFailed(String errorCode, String message) {
                    LogUtils.LOGW(Constants.DEFAULT_TAG, "renn weibo failed " + errorCode + " "
                            + message);
                }

                @Override
                public void onSuccess(RennResponse response) {
                    LogUtils.LOGI(Constants.DEFAULT_TAG, "renn weibo ok " + response.toString());
                }
                
            });
        } catch (RennException e) {
            LogUtils.LOGW(Constants.DEFAULT_TAG, Log.getStackTraceString(e));
        }
    }
}
