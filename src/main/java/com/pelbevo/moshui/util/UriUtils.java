/*
 * Builds the app's server URLs from one fixed http host. Variants are a versioned api root, an
 * authenticated variant that adds the access token for GET, a paged variant with limit 25, a POST
 * variant without the token, and a resource root without the version path. Each url method starts
 * a fresh builder and appends its segments, so calls share no state.
 */
package com.pelbevo.moshui.util;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.pelbevo.moshui.app.App;

/**
 * to build Uri
 * 
 */
public class UriUtils {

	private static Uri.Builder Builder() {
		return new Uri.Builder().scheme("http").authority("www.notes.example");
	}

	/**
	 * builder for the versioned api root
	 */
	public static Uri.Builder ApiBuilder() {
		return Builder().path("/v2.0");
	}

	private static Uri.Builder AuthApiBuilder() {
		// The token is read from App each time a builder is made, so a later login shows up in new
		// URLs.
		return ApiBuilder().appendQueryParameter("access_token", App.getToken());
	}

	/**
	 * builder for GET requests, carries the access token
	 */
	public static Uri.Builder GetBuilder() {
		return AuthApiBuilder();
	}

	public static String getUrl(Object... segment) {
		final Uri.Builder builder = GetBuilder();

		for (Object item : segment) {
			// Segments are converted with String.valueOf and appended as already encoded, so a
			// slash inside one still splits the path. For example, getUrl("user", 5) yields
			// /v2.0/user/5 plus the access_token query.
			builder.appendEncodedPath(String.valueOf(item));
		}

		return builder.build().toString();
	}

	/**
	 * builder for POST requests
	 */
	public static Uri.Builder PostBuilder() {
		return ApiBuilder();
	}

	public static String postUrl(Object... segment) {
		final Uri.Builder builder = PostBuilder();

		for (Object item : segment) {
			builder.appendEncodedPath(String.valueOf(item));
		}

		return builder.build().toString();
	}

	public static Uri.Builder PullBuilder() {
		// Adds limit=25 on top of the access token.
		return GetBuilder().appendQueryParameter("limit", "25");
	}

	/**
	 * pullUrl
	 */
	public static String pullUrl(Object... segment) {
		final Uri.Builder builder = PullBuilder();

		for (Object item : segment) {
			builder.appendEncodedPath(String.valueOf(item));
		}

		return builder.build().toString();
	}

	/**
	 * builder for resources outside the api root
	 */
	public static Uri.Builder ResBuilder() {
		return Builder();
	}

	/**
	 * resource url
	 * 
	 * @param segment
	 *            path segments
	 * @return the resource url
	 */
	public static String resUrl(Object... segment) {
		final Uri.Builder builder = ResBuilder();

		for (Object item : segment) {
			builder.appendEncodedPath(String.valueOf(item));
		}

		return builder.build().toString();
	}

	/*
	 * /screenshot/item/:id; separate pathes to make them easier to read.
	 */

	public static String screenshotUrl(long id) {
		// "screenshot/item" keeps its slash, so id 7 gives /screenshot/item/7 under the root.
		return resUrl("screenshot/item", id);
	}

	public static String tweetUrl(long id) {
		return resUrl("item", id);
	}

	/**
	 * getRealPathFromURI
	 * 
	 * @param contentUri
	 */
	public static String getRealPathFromURI(Uri contentUri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		// Asks the content resolver for the MediaStore DATA column, and a null cursor gives null.
		// The finally block closes the cursor even if reading throws.
		Cursor cursor = App.getContext().getContentResolver()
				.query(contentUri, proj, null, null, null);
		if (cursor == null)
			return null;
		try {
			int columnIndex = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			return cursor.getString(columnIndex);
		} finally {
			cursor.close();
		}
	}

}
