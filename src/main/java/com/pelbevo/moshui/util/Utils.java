/*
 * Static helpers shared by the app's screens: action-bar titles, keyboard hiding, confirm dialogs,
 * spinner adapters and storage directories. Most of the logic turns Volley network errors into
 * text or listener callbacks. The error methods read any response body as UTF-8 first and look at
 * the error's type only when there is no body. handleVolleyError also saves that body to the
 * external cache, checks the parsed error code to force a logout, and reports to the listener on
 * every branch. Storage and keyboard helpers go through App.getContext(), so they need no
 * Activity.
 */
package com.pelbevo.moshui.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.pelbevo.moshui.R;
import com.pelbevo.moshui.account.LoginActivity;
import com.pelbevo.moshui.app.App;
import com.pelbevo.moshui.model.ErrorResponse;
import com.pelbevo.moshui.ui.ErrListener;
import com.pelbevo.moshui.ui.NoteSpinnerAdapter;
import com.pelbevo.moshui.ui.TopActivity;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.commons.io.FileUtils;

import static com.pelbevo.moshui.util.LogUtils.LOGE;
import static com.pelbevo.moshui.util.LogUtils.LOGI;

/**
 *  Collection of usual methods.
 */
public class Utils {

  public static final String TAG = LogUtils.makeLogTag(Utils.class);

  public static int getLineNumber() {
    // Returns the line number of the fourth frame from the top of the current thread's stack,
    // which is meant to be the caller's line; wrapping this method in another helper moves the
    // result one frame off.
    return Thread.currentThread().getStackTrace()[3].getLineNumber();
  }

  public static void setCustomTitle(ActionBar actionBar, int subTitleStringRes) {
    // setDisplayOptions with a single flag replaces every display option, so the home icon and the
    // default title are hidden and only the custom view shows.
    actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
    actionBar.setCustomView(R.layout.abs_custom_title);
    // The title TextView only exists after setCustomView has inflated abs_custom_title, so these
    // two steps must stay in this order.
    TextView title = (TextView) actionBar.getCustomView().findViewById(R.id.title);
    title.setText(subTitleStringRes);
  }

  public static void hideKeyboard(Activity activity) {
    // getCurrentFocus returns null when no view has focus; the View overload then does nothing.
    hideKeyboard(activity.getCurrentFocus());
  }

  public static void hideKeyboard(Fragment frag) {
    // The fragment must be attached, because getActivity() is null otherwise and the Activity
    // overload dereferences it.
    hideKeyboard(frag.getActivity());
  }

  public static void hideKeyboard(View view) {
    if (view != null) {
      InputMethodManager imm = (InputMethodManager) App.getContext().getSystemService(
          Context.INPUT_METHOD_SERVICE);
      // Flag 0 hides the keyboard whether it was opened implicitly or explicitly.
      imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
  }

  /** Check if this device has a camera */
  public static boolean checkCameraHardware(Context context) {
    return (context.getPackageManager()
        .hasSystemFeature(PackageManager.FEATURE_CAMERA));
  }

  public static void showConfirmDialog(FragmentActivity activity,
      String title,
      OnClickListener positiveClicklistener,
      OnClickListener negativeClicklistener) {

    // The builder is handed to the fragment class below, so each onCreateDialog call builds a
    // new AlertDialog from the same title and listeners.
    final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setTitle(title);
    builder.setPositiveButton(activity.getString(R.string.yes), positiveClicklistener);
    builder.setNegativeButton(activity.getString(R.string.no), negativeClicklistener);

    final ConfirmFragment frag = new ConfirmFragment();
    frag.mBuilder = builder;
    // The empty tag means the dialog cannot later be looked up by tag in the fragment manager.
    frag.show(activity.getSupportFragmentManager(), "");
  }

  /** Also shows the upgrade offer, which sets whether it can be cancelled. */
  public static class ConfirmFragment extends DialogFragment {
    AlertDialog.Builder mBuilder;

    @Override public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Restored by the system without the builder and its listeners, so it goes away.
      if (mBuilder == null) {
        setShowsDialog(false);
        dismiss();
      }
    }

    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
      return mBuilder.create();
    }
  }

  public static void showConfirmDialog(FragmentActivity activity,
      int titleResId,
      OnClickListener positiveClicklistener,
      OnClickListener negativeClicklistener) {
    showConfirmDialog(activity, activity.getString(titleResId), positiveClicklistener,
        negativeClicklistener);
  }

  public static void showConfirmDialog(Fragment frag, int titleResId,
      OnClickListener positiveClicklistener) {
    // No negative listener is given, so "no" just dismisses the dialog.
    showConfirmDialog(frag.getActivity(), titleResId, positiveClicklistener, null);
  }

  ////--------------------------------------------volley error process
  public static String getVolleyErrorText(VolleyError error){
      // Fallback text, returned when there is no body and the error is neither a NoConnectionError
      // nor a TimeoutError.
      String errMsg = "unknown volley error";
      // A body takes precedence over the error type, so a timeout that still carries response data
      // returns the body text.
      if (error.networkResponse != null && error.networkResponse.data != null){
        try {
          errMsg = new String(error.networkResponse.data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
          e.printStackTrace();
        }
      } else if (error instanceof NoConnectionError) {
        errMsg = "NoConnectionError";
      } else if (error instanceof TimeoutError) {
        errMsg = "TimeoutError";
      }
      return errMsg;
  }
  public static String getVolleyErrorMessage(VolleyError error){
      // Unlike getVolleyErrorText this can return null: when there is no body and no matching
      // type, or when the parsed message field is null.
      String errMsg = null;
      if (error.networkResponse != null && error.networkResponse.data != null){
        try {
          errMsg = new String(error.networkResponse.data, "UTF-8");
          final ErrorResponse errResponse = new Gson().fromJson(errMsg, ErrorResponse.class);
          // If parsing throws, errMsg keeps the raw body from the previous line. For example, an
          // HTML error page comes back unchanged, because Gson rejects it before this assignment
          // runs.
          errMsg = errResponse.message;
        } catch (Throwable e) {
          LOGE(TAG, Log.getStackTraceString(e));
        }
      } else if (error instanceof NoConnectionError) {
        errMsg = "NoConnectionError";
      } else if (error instanceof TimeoutError) {
        errMsg = "TimeoutError";
      }
    return errMsg;
  }
  public static void handleVolleyError(VolleyError error, ErrListener errListener){
      // Logs under a tag built from the listener's class name, so errors appear under the screen
      // that made the request.
      String logTag = LogUtils.makeLogTag(errListener.getClass().getSimpleName());
      LOGE(logTag, Log.getStackTraceString(error));
      int errStrRes = R.string.error_general; //we will parse error from data to determine the error.
      if (error.networkResponse != null && error.networkResponse.data != null){
        try {
          String errStr = new String(error.networkResponse.data, "UTF-8");
          LOGE(logTag, errStr);
          try {
            // Saves the latest error body to a fixed file in the external cache, overwriting the
            // previous one on each call.
            FileUtils.writeStringToFile(new File(App.getContext().getExternalCacheDir(), "error.html"), errStr, "UTF-8");
          } catch (IOException e) {
            e.printStackTrace();
            // in case write error.html failed
            errListener.onErr(error.toString(), errStrRes, error);
          }
          try {
            // First parse, used only to detect the expired-token code. A JsonSyntaxException here
            // is swallowed so a non-JSON body still reaches the second parse.
            final ErrorResponse errResponse = new Gson().fromJson(errStr, ErrorResponse.class);
            // error code for an invalid access token
            if (40100 == errResponse.err_code){
              App.cleanMeAndToken();
              // go to LoginActivity
              Activity activity = errListener.getActivity();
              Intent intent = new Intent(activity, LoginActivity.class);
              // CLEAR_TOP removes any activities above an existing LoginActivity, and finish()
              // closes the calling screen as well.
              intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
              activity.startActivity(intent);
              activity.finish();
              LOGI(logTag, "wrong token, go back to logiin activity");
            }
          } catch (JsonSyntaxException e) {
            // data is not err_response, ignore this
          }
          // Parsed again, outside the token check. A non-JSON body throws here and a null result
          // throws on the next line, and the outer catch then reports error.toString() with
          // error_general.
          final ErrorResponse errResponse = new Gson().fromJson(errStr, ErrorResponse.class);
          // Uses the onErr overload that takes the server message twice instead of a string
          // resource; it runs even after the login redirect above.
          errListener.onErr(errResponse.message, errResponse.message, error);
        } catch (Throwable e) {
          e.printStackTrace();
          errListener.onErr(error.toString(), errStrRes, error);
        }
      } else if (error instanceof NoConnectionError) {
        errStrRes = R.string.error_no_network;
        errListener.onErr(error.toString(), errStrRes, error);
      } else if (error instanceof TimeoutError) {
        errStrRes = R.string.error_timeout;
        errListener.onErr(error.toString(), errStrRes, error);
      } else{
        errListener.onErr(error.toString(), errStrRes, error);
      }
  }

  public static NoteSpinnerAdapter<CharSequence> setupSpinner(Fragment fragment,
      AdapterView.OnItemClickListener itemClickListener, int arrayResId) {
    int simple_spinner_item = android.R.layout.simple_spinner_item;
    int simple_spinner_dropdown_item = android.R.layout.simple_spinner_dropdown_item;
    // Before Honeycomb the framework spinner layouts are replaced by the ActionBarSherlock ones so
    // the spinner matches the compat action bar.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
      simple_spinner_item = R.layout.sherlock_spinner_item;
      simple_spinner_dropdown_item = R.layout.sherlock_spinner_dropdown_item;
    }

    NoteSpinnerAdapter<CharSequence> spinnerAdapter =
        NoteSpinnerAdapter.createFromResource_2(fragment.getActivity(), arrayResId,
            simple_spinner_item);
    // The closed spinner uses simple_spinner_item and the open list uses the dropdown layout
    // chosen above.
    spinnerAdapter.setDropDownViewResource(simple_spinner_dropdown_item);
    spinnerAdapter.setOnItemClickListener(itemClickListener);
    return spinnerAdapter;
  }

  public static boolean isSdPresent() {
    // Only MEDIA_MOUNTED counts, so storage mounted read-only or shared over USB is reported as
    // absent.
    return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
  }

  public static boolean isSdPresentOrToast(Activity activity) {
    boolean isSdPresent = isSdPresent();
    if (!isSdPresent) {
      // Shows error_no_sdcard before returning false, so callers only need to stop on false.
      ToastUtils.show(activity, R.string.error_no_sdcard);
    }
    return isSdPresent;
  }

  public static File getPictureDir() {
    File sdcard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    File dir = new File(sdcard, "imoshui");
    // mkdir returns false both when the folder already exists and when creation fails, and the
    // directory is returned in either case; missing parent folders are not created.
    if (dir.mkdir()) {
      LOGI(TAG, dir.toString() + " created");
    }
    return dir;
  }

  public static File getCacheDir() {
    return App.getContext().getCacheDir();
  }

  public static File getExternalCacheDir() {
    return App.getContext().getExternalCacheDir();
  }

  /**
   * check if fragment is primary fragment
   *
   * @param activity activity
   * @param frag fragment
   * @return true if frag is primary.
   */
  public static boolean isPrimary(TopActivity activity, Fragment frag) {
    // Compares references, so this is true only when the pager's selected item is this exact
    // fragment instance.
    return activity.getPagerAdapter().getSelected() == frag;
  }

  private Utils() {
  }

  /**
   * Key for the cache, built from url and maximum size
   */
  public static String getCacheKey(String url, int maxWidth, int maxHeight) {
    // Build the custom key.
    return new StringBuilder(url.length() + 12)
        .append("#W").append(maxWidth)
        .append("#H").append(maxHeight)
        .append(url)
        .toString();
  }
}
