/*
 * Composes and posts a retweet of a tweet passed in as JSON. onCreate decodes the tweet and
 * decides which post is retweeted and what quoted text follows the user's words. The topic and at
 * buttons open picker screens, and their results come back through onActivityResult as appended
 * styled spans. The OK menu item turns the edited text back into markup and postRetweet sends it,
 * after which onResponse closes the screen with RESULT_OK.
 */
package com.pelbevo.moshui.ui.homepage;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.android.volley.Response;
import com.github.kevinsawicki.wishlist.ViewFinder;
import com.google.gson.Gson;
import com.pelbevo.moshui.R;
import com.pelbevo.moshui.io.MoshuiJsonObjectRequest;
import com.pelbevo.moshui.io.PostBody;
import com.pelbevo.moshui.model.Tweet;
import com.pelbevo.moshui.ui.BaseActivity;
import com.pelbevo.moshui.ui.CommonFragmentActivity;
import com.pelbevo.moshui.ui.StyledText;
import com.pelbevo.moshui.ui.topic.SelectTopicFragment;
import com.pelbevo.moshui.ui.user.UserSearchFragment;
import com.pelbevo.moshui.util.Jumper;
import com.pelbevo.moshui.util.ToastUtils;
import com.pelbevo.moshui.util.UriUtils;
import com.pelbevo.moshui.util.Utils;

import org.json.JSONObject;

public class RetweetActivity extends BaseActivity implements
    Response.Listener<JSONObject>{
  
  private EditText mEditText;
  private int mRetweetId;
  private String mRetweetText;
  private Tweet mTweet;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_retweet);
    ViewFinder vf = new ViewFinder(this);
    mEditText = (EditText) vf.find(R.id.editText);
    vf.onClick(R.id.topic, new Jumper(this, null, 1010,  new Intent(this, CommonFragmentActivity.class)
    .putExtra("fragment_class_name", SelectTopicFragment.class.getName())
    ));
    vf.onClick(R.id.at, new Jumper(this, null, 1020, new Intent(this, CommonFragmentActivity.class)
    .putExtra("fragment_class_name", UserSearchFragment.class.getName())
    ));
    Utils.setCustomTitle(getSupportActionBar(), R.string.retweet);
    
    String json = getIntent().getStringExtra("tweet");
    mTweet = new Gson().fromJson(json, Tweet.class);
    // When the tweet already regards another post, the retweet targets that earlier post and
    // quotes this tweet's author and text after a // marker, so the chain of comments is kept.
    // Otherwise the tweet itself is the target and nothing is quoted.
    if(mTweet.regarding != null){
      mRetweetId = mTweet.regarding.post_id;
      mRetweetText = "// "  + StyledText.buildUser(mTweet.user) + " :" + mTweet.data.text;
    }else{
      mRetweetId = mTweet.post_id;
      mRetweetText = "";
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getSupportMenuInflater().inflate(R.menu.ok, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean ok = false;
    switch (item.getItemId()) {
    case R.id.ok: {
      // reverse turns the styled spans in the editor back into plain markup. Empty input falls
      // back to the retweet string.
      String retweetText = StyledText.reverse(mEditText.getText());
      if (TextUtils.isEmpty(retweetText)) {
        retweetText = getString(R.string.retweet);
      }
      postRetweet(retweetText);
      ok = true;
    } break;
    default:
      ok = super.onOptionsItemSelected(item);
    }
    return ok;
  }

  private void postRetweet(String retweetText){
    String uri = UriUtils.postUrl("status/create");
    // The content is the user's text followed by the quoted suffix. For example, typing nice on a
    // tweet that regards another gives nice, then //, the author markup, a colon and the tweet
    // text.
    String body = new PostBody().append("regarding_id",mRetweetId).append("content",retweetText + mRetweetText).toString();
    MoshuiJsonObjectRequest request = new MoshuiJsonObjectRequest(uri, body, this, self);
    fireRequest(request);
    showDialogue(R.string.dialog_loding);
  }
  
  @Override
  public void onResponse(JSONObject response) {
    dismissDialogue();
    ToastUtils.showShort(this, R.string.ok_retweet_posted);
    setResult(RESULT_OK);
    finish();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Request codes 1010 and 1020 match the Jumpers set up in onCreate. The added trailing space
    // keeps the next appended token apart from this one.
    if (RESULT_OK == resultCode) {
      if (1010 == requestCode) {
        String topic = data.getStringExtra("topic_escape_text");
        topic += " ";
        appendText(topic);
      } else if (1020 == requestCode) {
        String user = data.getStringExtra("user_escape_text");
        user += " ";
        appendText(user);
      }
    }
  }

  private void appendText(String markup) {
    mEditText.getText().append(StyledText.parse(markup, this));
  }

}
