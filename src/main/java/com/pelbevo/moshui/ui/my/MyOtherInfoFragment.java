/*
 * Lets the user view and edit their tags, school, exam and location as a list of arrow rows, then
 * save the profile. It edits in place the Profile object it takes from its MyInfoActivity host.
 * The school and exam rows open ChangeInfoFragment and read the result in onActivityResult. The
 * location and tag rows open dialog pickers that write straight into this fragment's rows, profile
 * and tag ids. onOk validates the profile and posts it; on success the profile becomes the
 * app-wide user and the host finishes with RESULT_OK. The tag picker instead posts its own update
 * as soon as it is confirmed.
 */
package com.pelbevo.moshui.ui.my;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.pelbevo.moshui.R;
import com.pelbevo.moshui.app.App;
import com.pelbevo.moshui.io.MoshuiJsonObjectRequest;
import com.pelbevo.moshui.io.PostBody;
import com.pelbevo.moshui.io.SafeGsonRequest;
import com.pelbevo.moshui.io.SuccessResponseListener;
import com.pelbevo.moshui.model.Profile;
import com.pelbevo.moshui.model.Tag;
import com.pelbevo.moshui.model.Tags;
import com.pelbevo.moshui.model.User;
import com.pelbevo.moshui.row.RowCommonArrow;
import com.pelbevo.moshui.ui.BaseListFragment;
import com.pelbevo.moshui.ui.ViewAdapter;
import com.pelbevo.moshui.util.ApiUtils;
import com.pelbevo.moshui.util.IntentUtils;
import com.pelbevo.moshui.util.Jumper;
import com.pelbevo.moshui.util.LogUtils;
import com.pelbevo.moshui.util.ToastUtils;
import com.pelbevo.moshui.util.UriUtils;
import com.pelbevo.moshui.util.Utils;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONObject;

public class MyOtherInfoFragment extends BaseListFragment {

	public static final String TAG = LogUtils.makeLogTag(MyOtherInfoFragment.class);
	
	/**
	 * Holds the rows in the order they are added here: tag, school, exam, location.
	 */
	private final ViewAdapter mViewAdapter = new ViewAdapter();
	private RowCommonArrow mRowMySchool;
	private RowCommonArrow mRowMyExam;
	private RowCommonArrow mRowLocation;
	private Profile mProfile;
	private RowCommonArrow mRowTag;
	/**
	 * Suggestion list kept in a static field, so it is shared by every instance and fetched only
	 * once per process; initList adds tags in array order, so list position i is mTags[i].
	 */
	private static Tag[] mTags;
	/**
	 * The user's current tag ids: filled by getUserTag, replaced by postTags, and read by initList
	 * to pre-check rows.
	 */
	private final ArrayList<Integer> mUserTagIds = new ArrayList<Integer>();
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// The host must be a MyInfoActivity or this cast throws; mProfile is the object that the
		// rows and pickers edit and onOk posts.
		MyInfoActivity activity = (MyInfoActivity) getActivity();
		mProfile = activity.getProfile();
		
		mRowTag = new RowCommonArrow(getActivity()).setText(R.string.my_tag);
	    mRowTag.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SelectTagFragment frag = new SelectTagFragment();
				frag.setTargetFragment(MyOtherInfoFragment.this, 0);
				frag.show(getFragmentManager(), "");
			}
		});
	    // The row shows a loading text and stays disabled until getUserTag's response or error
	    // listener enables it, so the picker cannot open before the tag fetch has finished.
	    mRowTag.setTextMiddle(R.string.loading);
	    mViewAdapter.add(mRowTag);
	    mRowTag.setEnabled(false);
	    getUserTag();
	    
        mRowMySchool = new RowCommonArrow(mActivity).setText(R.string.my_school);
	    // Each intent carries its InfoType so that onActivityResult can tell which row the result
	    // belongs to.
	    Intent intentSchool = IntentUtils.makeFragmentIntent(mActivity, ChangeInfoFragment.class, new User());
	    intentSchool.putExtra(InfoType.class.getName(), InfoType.SCHOOL);
	    mRowMySchool.setOnClickListener(new Jumper(MyOtherInfoFragment.this, intentSchool, 99));	    
	    mRowMySchool.setTextMiddle(mProfile.school);
	    mViewAdapter.add(mRowMySchool);
        
        mRowMyExam = new RowCommonArrow(mActivity).setText(R.string.my_test);
	    Intent intentExam = IntentUtils.makeFragmentIntent(mActivity, ChangeInfoFragment.class, new User());
	    intentExam.putExtra(InfoType.class.getName(), InfoType.EXAM);
	    mRowMyExam.setOnClickListener(new Jumper(MyOtherInfoFragment.this, intentExam, 99));
	    mRowMyExam.setTextMiddle(mProfile.exam);
	    mViewAdapter.add(mRowMyExam);
	    
	    mRowLocation = new RowCommonArrow(getActivity()).setText(R.string.my_location);
	    mRowLocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SelectLocationFragment frag = new SelectLocationFragment();
				frag.setTargetFragment(MyOtherInfoFragment.this, 0);
				frag.show(getFragmentManager(), "");
			}
		});
	    // Location text is shown only when both names are set; otherwise the row keeps no middle
	    // text.
	    if (mProfile.province != null && mProfile.city != null) {
			mRowLocation.setTextMiddle(new StringBuilder(mProfile.province).append(" ").append(mProfile.city).toString());
		}
	    mViewAdapter.add(mRowLocation);
	    
	    mListView.setDividerHeight(1);
	    mListView.setBackgroundColor(getResources().getColor(android.R.color.white));
        mListView.setFooterDividersEnabled(true);
        // An empty footer view, together with footer dividers, draws a divider under the last row.
        mListView.addFooterView(new View(mActivity));
        
        mPullToRefreshView.setMode(PullToRefreshBase.Mode.DISABLED);
        setListAdapter(mViewAdapter);
        setCacheEnable(false);
	}
	
	/**
	 * Runs only on a successful save: after the base handling, it stores mProfile as the current
	 * user, returns RESULT_OK and closes the host.
	 */
	private class MySuccessResponseListener extends SuccessResponseListener {
		public MySuccessResponseListener() {
			super(self);
		}

		@Override
		public void onResponse(JSONObject response) {
			super.onResponse(response);
			
			App.setMe(mProfile);
			mActivity.setResult(Activity.RESULT_OK);
			mActivity.finish();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Any result that is not EXAM, including SCHOOL, updates the school row; the requestCode
		// is not checked.
		if (Activity.RESULT_OK == resultCode) {
			InfoType infoType = (InfoType) data.getSerializableExtra(InfoType.class.getName());
			if (InfoType.EXAM == infoType) {
				mRowMyExam.setTextMiddle(data.getStringExtra("result_string"));
			} else {
				mRowMySchool.setTextMiddle(data.getStringExtra("result_string"));
			}
		}
	}
	
	/**
	 * Checks run in order and the first failure shows a toast and stops: the name must be
	 * non-empty and at most 14 characters, and the intro at most 56. For example, a 15-character
	 * name shows the oversize toast and nothing is posted.
	 */
	public void onOk() {
		if (TextUtils.isEmpty(mProfile.screen_name)) {
			ToastUtils.show(mActivity, R.string.error_username_null);
		} else if (mProfile.screen_name.length() > 14) {
			ToastUtils.show(mActivity, R.string.error_username_oversize);
		} else if (mProfile.self_intro != null && mProfile.self_intro.length() > 56) {
			ToastUtils.show(mActivity, R.string.error_intro_oversize);
		} else {
			// The rows are the source for exam and school, because onActivityResult updates only
			// the row text, not the profile.
			mProfile.exam = (String) mRowMyExam.getTextMiddle();
			mProfile.school = (String) mRowMySchool.getTextMiddle();
			postProfile(mProfile);
			showDialogue();
		}
	}
	
	private void postProfile(final Profile profile) {
	    String url = UriUtils.postUrl("profile");
	    PostBody postBody = new PostBody();
	    postBody.append("screen_name", profile.screen_name);
	    postBody.append("gender", profile.gender);
	    postBody.append("province_id", profile.province_id );
	    postBody.append("city_id", profile.city_id);
	    // self_intro is always sent, as an empty string when unset, while school and exam are left
	    // out when empty.
	    if (!TextUtils.isEmpty(profile.self_intro)) {
	    	postBody.append("self_intro", profile.self_intro);
		} else {
			postBody.append("self_intro", "");
		}
	    if (!TextUtils.isEmpty(profile.school)) {
	    	postBody.append("school", profile.school);
		}
	    if (!TextUtils.isEmpty(profile.exam)) {
	    	postBody.append("exam", profile.exam);
		}
	    MoshuiJsonObjectRequest request = new MoshuiJsonObjectRequest(url, postBody.toString(), new MySuccessResponseListener(), self);
	    fireRequest(request);
	}
	
	/**
	 * Two-level picker over the local localities table: top-level rows have parent_id 0, and a
	 * row's cities have parent_id equal to its id. The choice goes to the target fragment.
	 */
	public static class SelectLocationFragment extends SelectDialogFragment { 
		DataBaseHelper mDbHelper;
		int mProvinceId;
		/**
		 * 0 means no city is picked; onClick refuses to confirm until a city row is clicked.
		 */
		int mCityId;
		String mProvince;
		String mCity;
		SimpleCursorAdapter mCityAdapter;
		Cursor mCityCursor;
		
		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			mTvTitle.setText(R.string.my_location);
			mLv1.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			mLv2.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			
			mDbHelper = new DataBaseHelper(getActivity());
			// Failures here are rethrown and abort the dialog.
			try {
				mDbHelper.createDataBase();
			} catch (IOException e) {
				throw new Error("Unable to create database");
			}
			try {
				mDbHelper.openDataBase();
			} catch (SQLException sqle) {
				throw sqle;
			}
			final SQLiteDatabase db = mDbHelper.getReadableDatabase();
			Cursor provinceCursor = db.rawQuery("SELECT * from localities WHERE parent_id=0", null);
			SimpleCursorAdapter provinceAdapter = new SimpleCursorAdapter(getActivity()
																		, R.layout.simple_list_item_multiple_choice
																		, provinceCursor
																		, new String[] {"name"}
																		, new int[] {android.R.id.text1}
																		, 0);
			// Until a province is clicked, the city list shows the rows whose parent_id is 1.
			mCityCursor = db.rawQuery("SELECT * from localities WHERE parent_id=1", null);
			mCityAdapter = new SimpleCursorAdapter(getActivity()
																		, R.layout.simple_list_item_multiple_choice
																		, mCityCursor
																		, new String[] {"name"}
																		, new int[] {android.R.id.text1}
																		, 0);
			mLv1.setAdapter(provinceAdapter);
			mLv1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// With SimpleCursorAdapter the id is the row's _id column, which the city
					// query then uses as parent_id.
					mProvinceId = (int) id;
					mProvince = ((CheckedTextView)(view.findViewById(android.R.id.text1))).getText().toString();
					// A city of the former province is no longer picked.
					mCityId = 0;
					// changeCursor closes the previous cursor, so onDestroyView closes only the
					// adapter's current one.
					mCityAdapter.changeCursor(db.rawQuery("SELECT * from localities WHERE parent_id=" + id, null));
				}
			});
			mLv2.setAdapter(mCityAdapter);
			mLv2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					mCityId = (int) id;
					mCity = ((CheckedTextView)(view.findViewById(android.R.id.text1))).getText().toString();
				}
			});
			
			// Both queries ran synchronously above, so the lists are shown and OK is enabled at
			// once.
			mProgressContainer.setVisibility(View.GONE);
			mListContainer.setVisibility(View.VISIBLE);
			mTvOk.setEnabled(true);
			
			super.onViewCreated(view, savedInstanceState);
		}
		
		@Override
		public void onClick(View v) {
			// The choice goes only into the target's row and profile; it reaches the server when
			// onOk posts the profile.
			if (mCityId != 0) {
				MyOtherInfoFragment target = (MyOtherInfoFragment) getTargetFragment();
				target.mRowLocation.setTextMiddle(new StringBuilder(String.valueOf(mProvince)).append(" ").append(mCity).toString());
				target.mProfile.province_id = mProvinceId;
				target.mProfile.city_id = mCityId;
				target.mProfile.province = mProvince;
				target.mProfile.city = mCity;
				dismiss();
			}
		}

		@Override
		public void onDestroyView() {
			super.onDestroyView();
			((SimpleCursorAdapter) mLv1.getAdapter()).getCursor().close();
			mCityAdapter.getCursor().close();
			mDbHelper.close();
		}
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		super.onErrorResponse(error);
	}
	
	/**
	 * Fetches the user's tags, records their ids and shows their names as CSV. Either outcome
	 * re-enables the row, so after an error the picker opens with no pre-checked tags.
	 */
	private void getUserTag() {
		String url = UriUtils.GetBuilder().appendEncodedPath("tag/user").build().toString();

		SafeGsonRequest<Tags> request = new SafeGsonRequest<Tags>(url, Tags.class, null, new Response.Listener<Tags>() {
			@Override
			public void onResponse(Tags response) {
				mUserTagIds.clear();
				ArrayList<String> array = new ArrayList<String>();
				for (Tag tag : response.items) {
					mUserTagIds.add(tag.tag_id);
					array.add(tag.tag);
				}
				mRowTag.setTextMiddle(ApiUtils.buildCsv(array.toArray(new String[0])));
				mRowTag.setEnabled(true);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Utils.handleVolleyError(error, self);
				mRowTag.setEnabled(true);
			}
		});

		fireRequest(request);
	}
	
	/**
	 * The tag picker; the user's tags and the tags row belong to the target fragment.
	 */
	public static class SelectTagFragment extends SelectDialogFragment {
		private StableAdapter<String> mAdapter;
		
		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			mTvTitle.setText(R.string.choose_tag);
			mLv1.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			mAdapter = new StableAdapter<String>(getActivity(), R.layout.simple_list_item_multiple_choice, android.R.id.text1);
			mIvDivider.setVisibility(View.GONE);
			mLv2.setVisibility(View.GONE);
			
			// The first opening fetches suggestions; later openings reuse the static mTags.
			if (mTags == null) {
				getTags();
			} else {
				initList();
			}
			
			super.onViewCreated(view, savedInstanceState);
		}
		
		/**
		 * Fills the list in mTags order and checks each row whose tag_id is in the target's ids.
		 * For example, user ids [7] with mTags[2].tag_id == 7 check position 2.
		 */
		private void initList() {
			MyOtherInfoFragment target = (MyOtherInfoFragment) getTargetFragment();
			for (Tag tag : mTags) {
				mAdapter.add(tag.tag);
			}
			mLv1.setAdapter(mAdapter);
			mLv1.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			
			mProgressContainer.setVisibility(View.GONE);
			mListContainer.setVisibility(View.VISIBLE);
			mTvOk.setEnabled(true);
			
			for (int tagId : target.mUserTagIds) {
				for (int i = 0; i < mTags.length; i++) {
					if (tagId == mTags[i].tag_id) {
						mLv1.setItemChecked(i, true);
					}
				}
			}
		}
		
		private void getTags() {
			MyOtherInfoFragment target = (MyOtherInfoFragment) getTargetFragment();
			Uri uri = UriUtils.GetBuilder()
					.appendEncodedPath("tag/suggestions")
					.appendQueryParameter("is_top", "1")
					.build();

			// Errors go to the target's listener, and the request runs through the target's
			// fireRequest.
			SafeGsonRequest<Tags> request = new SafeGsonRequest<Tags>(uri.toString(), Tags.class, null, new Response.Listener<Tags>() {
				@Override
				public void onResponse(Tags response) {
					mTags = response.items;
					initList();
				}
			}, target.self);

			target.fireRequest(request);
		}

		@Override
		public void onClick(View v) {
			MyOtherInfoFragment target = (MyOtherInfoFragment) getTargetFragment();
			// On confirm the row text is rebuilt from the checked rows without waiting for the
			// server response.
			if (postTags()) {
				target.showDialogue();
				dismiss();
				ArrayList<String> array = new ArrayList<String> ();
				// The checked ids are ArrayAdapter positions, so each one indexes mTags directly.
				for (long id : mLv1.getCheckedItemIds()) {
					array.add(mTags[(int) id].tag);
				}
				target.mRowTag.setTextMiddle(ApiUtils.buildCsv(array.toArray(new String[array.size()])));
			}
		}
		
		/**
		 * An empty selection shows a toast and returns false, which keeps the dialog open.
		 * Otherwise it replaces the target's ids and posts the chosen tag ids as one comma list
		 * under "id".
		 */
		private boolean postTags() {
			MyOtherInfoFragment target = (MyOtherInfoFragment) getTargetFragment();
			boolean result = false;

			long[] ids = mLv1.getCheckedItemIds();
			
			if (ids.length != 0) {
				target.mUserTagIds.clear();
				ArrayList<String> tags = new ArrayList<String>();
				for (long id : ids) {
					int tagId = mTags[(int) id].tag_id;
					tags.add(String.valueOf(tagId));
					target.mUserTagIds.add(tagId);
				}

				String url = UriUtils.postUrl("tag/update");

				String body = new PostBody()
						.append("id", ApiUtils.buildCsv(tags.toArray(new String[tags.size()])))
						.toString();

				MoshuiJsonObjectRequest request = new MoshuiJsonObjectRequest(url, body,
						new SuccessResponseListener(target.self), target.self);
				target.fireRequest(request);

				result = true;
			} else {
				ToastUtils.show(getActivity(), R.string.error_selection_null);
			}

			return result;
		}
	}
	
	/**
	 * ListView.getCheckedItemIds returns ids only when the adapter reports stable ids;
	 * ArrayAdapter's ids are positions, which match mTags indexes.
	 */
	private static class StableAdapter<T> extends ArrayAdapter<T> {

		public StableAdapter(Context context, int resource, int textViewResourceId) {
			super(context, resource, textViewResourceId);
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}
	}

}
