/*
 * Checks the server for a newer app version, asks the user, downloads the apk through
 * DownloadManager and opens the system installer. checkUpdate sends a tagged request, and
 * VersionListener.onResponse compares the server's version name with the installed one and shows a
 * confirm dialog. Its onClick gets the DownloadManager, registers the completion and
 * notification-click receivers and enqueues the download. onComplete then calls install, which
 * finds the file through lastDownload and checks its package name and signatures first. The mgr,
 * lastDownload and receiver-flag fields carry state between these steps, and the owner should call
 * unregister and cancelAll when done.
 */
package com.pelbevo.moshui.util;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;

import com.android.volley.Response;
import com.pelbevo.moshui.R;
import com.pelbevo.moshui.app.App;
import com.pelbevo.moshui.io.SafeGsonRequest;
import com.pelbevo.moshui.model.Version;
import com.pelbevo.moshui.ui.IBase;

import java.util.Arrays;

/**
 * A upgrade helper
 * 
 */
public class Upgrade {

	public static final String TAG = LogUtils.makeLogTag(Upgrade.class);

	private final IBase mIBase;
	private final FragmentActivity mContext;
	private final boolean mSilent;

	/**
	 * Fallback used when the installed package info cannot be read; the constructor normally
	 * overwrites it.
	 */
	private String mVersionName = "2.0";

	/**
	 * Upgrade
	 * 
	 * @param listener
	 * @param context
	 * @param silent
	 *            whether to suppress toasts and the loading dialogue
	 */
	public Upgrade(IBase listener, FragmentActivity context, boolean silent) {
		mIBase = listener;
		mContext = context;
		mSilent = silent;

		try {
			// get current versionName
			String packageName = App.getContext().getPackageName();
			PackageInfo info = null;
			info = App.getContext().getPackageManager().getPackageInfo(packageName, 0);
			mVersionName = info.versionName;

		} catch (final PackageManager.NameNotFoundException e) {
			/* ignore */
		}
	}

	/**
	 * check upgrade
	 */
	public void checkUpdate() {

		// Silent mode only hides the toast. The check still stops here without external storage,
		// since the apk is downloaded there.
		if (!Utils.isSdPresent()) {
			if (!mSilent)
				ToastUtils.show(mContext, R.string.error_no_sdcard);
			LogUtils.LOGI(TAG, "no sd card, no update");
			return;
		}

		// The version lookup uses the resource root, not the versioned api path, and carries no
		// access token.
		String url = UriUtils.ResBuilder().appendEncodedPath("versions/latest").build().toString();

		final SafeGsonRequest<VersionSingle> request = new SafeGsonRequest<VersionSingle>(url, VersionSingle.class,
				new VersionListener(), mIBase);

		// The tag lets cancelAll drop this request later.
		request.setTag(TAG);

		App.getRequestQueue().add(request);

		// The loading dialogue is shown only when not silent, though onResponse dismisses it
		// either way.
		if (!mSilent) {
			mIBase.showDialogue();
		}
	}

	public void cancelAll() {
		App.getRequestQueue().cancelAll(TAG);
	}

	private boolean mHasRegisteredReceiver = false;

	public void unregister() {
		// Receivers are unregistered only if onClick registered them, because unregistering a
		// receiver that was never registered throws IllegalArgumentException.
		if (mHasRegisteredReceiver) {

			mContext.unregisterReceiver(onComplete);
			mContext.unregisterReceiver(onNotificationClick);
		}
	}

	/**
	 * mgr is assigned only in VersionListener.onClick, so startDownload, queryStatus and install
	 * expect that to have run. lastDownload stays -1 until a download is enqueued.
	 */
	private DownloadManager mgr = null;
	private long lastDownload = -1L;

	public void startDownload(String url) {

		Uri uri = Uri.parse(url);

		// create download destination buddy
		Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();

		// Allows Wi-Fi or mobile data but not roaming, and writes to one fixed file name in the
		// public Downloads folder. The returned id is kept for queryStatus.
		lastDownload = mgr.enqueue(new DownloadManager.Request(uri).setAllowedNetworkTypes(
				DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
				.setAllowedOverRoaming(false).setTitle(mContext.getString(R.string.app_name))
				.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "imoshui.apk"));

	}

	BroadcastReceiver onComplete = new BroadcastReceiver() {
		public void onReceive(Context ctxt, Intent intent) {
			// Fires on any download-complete broadcast; install looks up lastDownload rather than
			// the id carried in the intent.
			mIBase.dismissDialogue();

			install();
		}
	};

	public String queryStatus() {
		Cursor c = mgr.query(new DownloadManager.Query().setFilterById(lastDownload));
		// Returns the local URI string of lastDownload, or null when the query yields no cursor or
		// no row.
		String result = null;

		if (c == null) {
			result = null;
		} else {
			// no row when the download was cancelled or removed
			if (c.moveToFirst())
				result = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
			c.close();
		}

		return result;
	}

	BroadcastReceiver onNotificationClick = new BroadcastReceiver() {
		public void onReceive(Context ctxt, Intent intent) {
			ToastUtils.showShort(mContext, R.string.loading);
		}
	};

	/**
	 * actually install the maybe just downloaded apk
	 */
	public void install() {
		try {
			String filePath = queryStatus();

			if (filePath == null) {
				LogUtils.LOGW(TAG, "no apk");
			} else {
				LogUtils.LOGV(TAG, filePath);

				Uri uri = Uri.parse(filePath);
				String apkPath = uri.getPath();
				// Before launching, the downloaded apk must report this app's package name and the
				// same signatures as the installed copy; otherwise nothing is opened.
				if (apkPath == null || !isSignedLikeThisApp(apkPath)) {
					LogUtils.LOGW(TAG, "apk does not match the installed package");
					return;
				}
				// The package-archive MIME type hands the file to the system installer.
				// FLAG_ACTIVITY_NEW_TASK is set on the intent.
				Intent promptInstall = new Intent(Intent.ACTION_VIEW).setDataAndType(uri,
						"application/vnd.android.package-archive").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(promptInstall); // install
			}
		} catch (ActivityNotFoundException e) {
			// When no activity handles the apk, the system downloads list is tried, and a toast is
			// shown if that is missing too.
			e.printStackTrace();

			// fall back to the system downloads list
			if (IntentUtils.isIntentAvailable(mContext, DownloadManager.ACTION_VIEW_DOWNLOADS))
				mContext.startActivity(new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS));
			else {
				ToastUtils.show(mContext, R.string.toast_downloaded);
				LogUtils.LOGW(TAG, "no way to open the apk");
			}
		}
	}

	/**
	 * whether the apk at the given path has this app's package name and signatures
	 */
	private boolean isSignedLikeThisApp(String apkPath) {
		PackageManager pm = mContext.getPackageManager();
		String packageName = mContext.getPackageName();
		PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
		// A null archive or signature array, or a different package name, rejects the file before
		// the installed package is looked up.
		if (archive == null || archive.signatures == null || !packageName.equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
			// Arrays.equals compares the Signature arrays element by element, so both count and
			// order must match.
			return installed.signatures != null && Arrays.equals(installed.signatures, archive.signatures);
		} catch (final PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static void showConfirmDialog(final FragmentActivity activity, final String title, final String message,
			final DialogInterface.OnClickListener yesListener, final DialogInterface.OnClickListener noListener,
			boolean cancelable) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(activity.getString(R.string.upgrade), yesListener);
		// Cancelable dialogs get a Cancel button. Otherwise both the builder and the fragment are
		// made non-cancelable, leaving only the upgrade button.
		if (cancelable) {
			builder.setNegativeButton(activity.getString(R.string.cancel), noListener);
		} else {
			builder.setCancelable(false);
		}

		// The builder is handed to Utils.ConfirmFragment, which is shown with an empty tag.
		Utils.ConfirmFragment frag = new Utils.ConfirmFragment();
		frag.mBuilder = builder;
		frag.setCancelable(cancelable);
		frag.show(activity.getSupportFragmentManager(), "");
	}

	/**
	 * Response wrapper that holds the version under item.
	 */
	private class VersionSingle {
		Version item;
	}

	/**
	 * VersionListener
	 * 
	 */
	private class VersionListener implements Response.Listener<VersionSingle>, DialogInterface.OnClickListener {

		Version mVersion;

		@Override
		public void onResponse(VersionSingle response) {

			// Dismissed whatever the result, even in silent mode where it was never shown.
			mIBase.dismissDialogue();

			mVersion = response.item;

			String version = mVersion.version_name;

			LogUtils.LOGI(TAG, "latest version : " + version);

			// Any difference in the name string triggers the prompt, for example server "2.1"
			// against installed "2.0". A version_limit of 1 makes the dialog non-cancelable, and
			// no negative listener is passed.
			if (!version.equals(mVersionName)) {

				showConfirmDialog(mContext,
						mContext.getString(R.string.dialog_confirm_upgrade, mVersion.version_name),
						mVersion.version_desc, this, null, mVersion.version_limit == 1 ? false : true);
			} else {
				if (!mSilent)
					ToastUtils.showShort(mContext, R.string.toast_is_already_latest);
			}
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// yesListener
			mIBase.showDialogue();
			// Order matters here: mgr and both receivers must be in place before startDownload
			// enqueues. The flag tells unregister there is something to remove.
			mgr = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
			mContext.registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
			mContext.registerReceiver(onNotificationClick, new IntentFilter(
					DownloadManager.ACTION_NOTIFICATION_CLICKED));
			mHasRegisteredReceiver = true;

			startDownload(mVersion.version_url);
		}

	}

}
