/*
 * Obtains an image and hosts FilterFragment to filter it. The "requestCode" extra picks the
 * source: 100 launches the camera writing to mImageFile, 200 opens the gallery picker, and 300
 * goes straight to filtering a given original URI. Camera and gallery results come back in
 * onActivityResult, which hands the URI to showFilterFragment; the fragment then sets this
 * activity's result and finishes it. mImageFile is saved in the instance state, so the capture
 * target survives recreation while the camera is open. The static hasImageCaptureBug flag is set
 * when a result lacks a data URI and is passed to the fragment.
 */
package com.pelbevo.moshui.ui.newdrop;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.pelbevo.moshui.R;
import com.pelbevo.moshui.util.IntentUtils;
import com.pelbevo.moshui.util.LogUtils;
import com.pelbevo.moshui.util.ToastUtils;
import com.pelbevo.moshui.util.Utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class FilterActivity extends SherlockFragmentActivity {
    public static final String TAG = LogUtils.makeLogTag(FilterActivity.class);
    private static final String IMAGE_FILE_KEY = "IMAGE_FILE_KEY";
    private FilterFragment mFilterFragment;
    /**
     * Camera target file; it stays null for the gallery and re-edit paths.
     */
    private File mImageFile;
    /**
     * Static, so once set it stays true for the life of the process. It is separate from the
     * static method of the same name, which checks a device list.
     */
    private static boolean hasImageCaptureBug = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_container);
        getSupportActionBar().hide();

        // On recreation the picker is not relaunched; only the capture target is restored, and the
        // pending result still arrives in onActivityResult.
        if (savedInstanceState != null) {
            LogUtils.LOGI(TAG, "onCreate with savedInstanceState");
            mImageFile = (File) savedInstanceState.getSerializable(IMAGE_FILE_KEY);
        } else {
            if (!Utils.isSdPresentOrToast(this)) {
                finish();
                return;
            }
            Utils.getPictureDir();

            int requestCode = getIntent().getIntExtra("requestCode", 0);

            // Only the 300 path uses this value; results from the camera or gallery pass 0.
            int rotation = getIntent().getIntExtra("need_rotate", 0);

            Intent intent = null;
            if (100 == requestCode) {
                if (!IntentUtils.isIntentAvailable(this, MediaStore.ACTION_IMAGE_CAPTURE)) {
                    ToastUtils.show(this, R.string.error_no_camera);
                    finish();
                    return;
                }

                // Names each capture from the current time to the second.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
                String currentDateandTime = sdf.format(new Date());

                // Listed devices write to a fixed path instead of a timestamped file.
                if (hasImageCaptureBug()) {
                    mImageFile = new File("/sdcard/tmp.jpg");
                } else {
                    mImageFile = new File(Utils.getPictureDir(), currentDateandTime + ".jpg");
                }

                intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // EXTRA_OUTPUT asks the camera to write the full image into this file, which is
                // why the result may carry no data URI.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mImageFile));
                intent.putExtra("android.intent.extra.screenOrientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else if (200 == requestCode) {
                if (!IntentUtils.isIntentAvailable(this, Intent.ACTION_PICK)) {
                    ToastUtils.show(this, R.string.error_no_gallery);
                    finish();
                    return;
                }

                intent = new Intent(Intent.ACTION_PICK);
                // Restricts the picker to images.
                intent.setType("image/*");
            } else if (300 == requestCode) {
                Uri uri = getIntent().getParcelableExtra("original_image_uri");
                showFilterFragment(uri, requestCode, rotation);
                return;
            }

            // The request code is forwarded, so onActivityResult and the fragment know which
            // source produced the image.
            startActivityForResult(intent, requestCode);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(IMAGE_FILE_KEY, mImageFile);
    }

    /**
     * The bundle keys match what FilterFragment reads in onViewCreated.
     */
    public void showFilterFragment(Uri imgUri, int requestCode, int rotation) {
        mFilterFragment = new FilterFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("original_image_uri", imgUri);
        bundle.putInt("requestCode", requestCode);
        bundle.putInt("need_rotate", rotation);
        bundle.putBoolean("has_image_capture_bug", hasImageCaptureBug);
        mFilterFragment.setArguments(bundle);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Allowing state loss avoids the IllegalStateException a plain commit throws after the
        // state is saved, which can be the case when this runs from onActivityResult.
        ft.add(R.id.container, mFilterFragment, "editor").commitAllowingStateLoss();
    }

    /**
     * Joins brand, product and device with slashes and checks for an exact, case-sensitive match.
     * For example, BRAND "ZTE", PRODUCT "U880" and DEVICE "U880" give "ZTE/U880/U880", which is
     * listed.
     */
    public static boolean hasImageCaptureBug() {
        ArrayList<String> devices = new ArrayList<String>();
        devices.add("android-devphone1/dream_devphone/dream");
        devices.add("generic/sdk/generic");
        devices.add("vodafone/vfpioneer/sapphire");
        devices.add("tmobile/kila/dream");
        devices.add("verizon/voles/sholes");
        devices.add("google_ion/google_ion/sapphire");
        devices.add("samsung/sgltecmcc/sgltecmcc");
        devices.add("ZTE/U880/U880");

        String device = Build.BRAND + "/" + Build.PRODUCT + "/" + Build.DEVICE;
        LogUtils.LOGI(TAG, device);
        return devices.contains(device);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        // Any other result, including cancel, finishes with no result set, so the caller receives
        // RESULT_CANCELED.
        if (resultCode == RESULT_OK) {

            Uri uri = null;
            // The gallery returns its pick as the data URI. When a camera result has no data, the
            // flag is set and the file from EXTRA_OUTPUT is used instead.
            if (imageReturnedIntent != null && imageReturnedIntent.getData() != null) {
                uri = imageReturnedIntent.getData();
            } else {
                hasImageCaptureBug = true;
                LogUtils.LOGW(TAG, "hasImageCaptureBug");
                uri = Uri.fromFile(mImageFile);
            }

            // Rotation starts at 0; for camera images the fragment reads it from EXIF.
            showFilterFragment(uri, requestCode, 0);
        } else {
            finish();
        }

    }

}
