/*
 * Shows the chosen image in a square main GPUImageView and five previews. Each preview has a fixed
 * filter: none, contrast 2.0, monochrome, grayscale or contrast 3.0, and tapping one copies its
 * filter to the main view. onViewCreated reads the URI, request code and rotation from the
 * arguments and calls handleImg. For camera images (100) handleImg derives the rotation from EXIF,
 * and for re-edits (300) it reuses the passed value. Skip renders the main view to a JPEG, and
 * putUriAndFinish returns the original URI, the filtered URI and the rotation as the host's
 * result; errors go through onErr, which finishes the host.
 */
package com.pelbevo.moshui.ui.newdrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.github.kevinsawicki.wishlist.ViewFinder;
import com.pelbevo.moshui.R;
import com.pelbevo.moshui.ui.BaseFragment;
import com.pelbevo.moshui.util.LogUtils;
import com.pelbevo.moshui.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageMonochromeFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;
import jp.co.cyberagent.android.gpuimage.Rotation;

public class FilterFragment extends BaseFragment implements View.OnClickListener, GPUImageView.OnPictureSavedListener {

    public static final String TAG = LogUtils.makeLogTag(FilterActivity.class);

    GPUImageView mIv1;
    GPUImageView mIv2;
    GPUImageView mIv3;
    GPUImageView mIv4;
    GPUImageView mIv5;
    GPUImageView mIvMain;
    private ImageView mIvDel;
    private ImageView mIvSkip;

    private Uri mImgUri;
    private int mRequestCode;
    private int mRotation;
    Bitmap mBm;
    /**
     * Cached in onCreateView for use by the click handlers and onErr.
     */
    private Activity mActivity;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_image_filter, container, false);
        mActivity = getActivity();

        ViewFinder vf = new ViewFinder(view);
        mIvMain = vf.find(R.id.imageView);
        mIv1 = vf.find(R.id.imageView1);
        mIv2 = vf.find(R.id.imageView2);
        mIv3 = vf.find(R.id.imageView3);
        mIv4 = vf.find(R.id.imageView4);
        mIv5 = vf.find(R.id.imageView5);

        // All five previews share this fragment's onClick.
        mIv1.setOnClickListener(this);
        mIv2.setOnClickListener(this);
        mIv3.setOnClickListener(this);
        mIv4.setOnClickListener(this);
        mIv5.setOnClickListener(this);

        mIvDel = vf.find(R.id.del);
        mIvSkip = vf.find(R.id.skip);

        mIvSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String fileName = null;
                // name conflicts with original image
                if (FilterActivity.hasImageCaptureBug()) {
                    fileName = "/sdcard/tmp_.jpg";
                } else {
                    // For example, a last segment "photo.jpg" becomes "photo_.jpg" in the picture
                    // folder; a segment without ".jpg", such as "42", becomes "42_.jpg".
                    fileName = Utils.getPictureDir() + "/"
                            + mImgUri.getLastPathSegment().replace(".jpg", "") + "_.jpg";
                }

                LogUtils.LOGI(TAG, "filtered iamge save to: " + fileName);
                Uri uri = Uri.fromFile(new File(fileName));

                try {
                    FileOutputStream out = new FileOutputStream(uri.getPath());
                    // capture() renders the main view with its current filter and rotation, and
                    // may throw InterruptedException. JPEG quality is 80.
                    mIvMain.capture().compress(Bitmap.CompressFormat.JPEG, 80, out);
                    out.close();
                    // The result is set only after the file has been written.
                    putUriAndFinish(uri);
                } catch (IOException e) {
                    onErr(e);
                } catch (InterruptedException e) {
                    onErr(e);
                }
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Read here because onCreateView, which runs first, has already found the views and cached
        // the activity that handleImg needs.
        mRequestCode = getArguments().getInt("requestCode");
        mRotation = getArguments().getInt("need_rotate");

        // Delete exists only for re-edits. It finishes with RESULT_OK but no data intent, unlike
        // putUriAndFinish, which always attaches one.
        if (300 == mRequestCode) {
            mIvDel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mActivity.setResult(Activity.RESULT_OK);
                    mActivity.finish();
                }
            });
            mIvDel.setVisibility(View.VISIBLE);
        }

        Uri uri = getArguments().getParcelable("original_image_uri");
        handleImg(uri);
    }

    public void handleImg(Uri uri) {
        mImgUri = uri;

        Rotation rotation = Rotation.NORMAL;

        // The gallery path (200) keeps Rotation.NORMAL for display, while mRotation keeps the
        // value from the arguments.
        if (100 == mRequestCode) {
            rotation = Rotation.fromInt(calculateRotation(uri));
            // Overwriting mRotation lets the EXIF turn go out in the result and come back as
            // "need_rotate" on a later re-edit.
            mRotation = rotation.asInt();
            LogUtils.LOGI(TAG, "CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE mRotation = " + mRotation);
        } else if (300 == mRequestCode) {
            LogUtils.LOGI(TAG, "MODIFIY_PHOTO_ACTIVITY_REQUEST_CODE mRotation = " + mRotation);
            rotation = Rotation.fromInt(mRotation);
        }

        // force a width to be a square
        Display display = mActivity.getWindowManager().getDefaultDisplay();
        // Both sides take the display width, so a 720-pixel-wide screen gives a 720x720 main view.
        // The cast needs the view's parent to be a FrameLayout.
        int width = display.getWidth();
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mIvMain.getLayoutParams();
        lp.height = width;
        lp.width = width;
        LogUtils.LOGI(FilterActivity.TAG, "width " + width + " " + lp.width + " " + lp.height);
        mIvMain.setLayoutParams(lp);
        mIvMain.requestLayout();
        mIvMain.setImage(mImgUri);
        mIvMain.setRotation(rotation);

        final GPUImageGrayscaleFilter grayscaleFilter = new GPUImageGrayscaleFilter();
        final GPUImageContrastFilter highContrastFilter = new GPUImageContrastFilter(3.0f);
        final GPUImageContrastFilter contrastFilter = new GPUImageContrastFilter(2.0f);
        final GPUImageMonochromeFilter monochromeFilter = new GPUImageMonochromeFilter();
        mIv1.setImage(mImgUri);
        mIv1.setRotation(rotation);
        // A plain GPUImageFilter leaves the image unchanged, so this preview shows the original.
        mIv1.setFilter(new GPUImageFilter());
        mIv2.setImage(mImgUri);
        mIv2.setRotation(rotation);
        mIv2.setFilter(contrastFilter);
        mIv3.setImage(mImgUri);
        mIv3.setRotation(rotation);
        mIv3.setFilter(monochromeFilter);
        mIv4.setImage(mImgUri);
        mIv4.setRotation(rotation);
        mIv4.setFilter(grayscaleFilter);
        mIv5.setImage(mImgUri);
        mIv5.setRotation(rotation);
        mIv5.setFilter(highContrastFilter);
    }

    @Override
    public void onClick(View v) {
        // The cast holds because only the five GPUImageView previews register this listener.
        GPUImageFilter filter = ((GPUImageView) v).getFilter();
        mIvMain.setFilter(filter);
    }

    @Override
    public void onPictureSaved(Uri uri) {
        // Reports a saved picture the same way the skip button does.
        putUriAndFinish(uri);
    }

    public void putUriAndFinish(Uri uri) {
        Intent intent = new Intent();
        // The original URI goes back with the filtered one so the editor can re-open the filter on
        // the unfiltered source.
        intent.putExtra("original_image_uri", mImgUri);
        intent.putExtra("filtered_image_uri", uri);
        intent.putExtra("need_rotate", mRotation);
        mActivity.setResult(Activity.RESULT_OK, intent);
        mActivity.finish();
    }

    /**
     * Find the rotation that would be needed to rotate this image to correctly
     * view it.
     * 
     * @param imageUri The image to analyze
     * @return An integer representing the number of degrees to rotate the image
     *         to make it display correctly.
     */
    private int calculateRotation(Uri imageUri) {
        // The URI path is read as a filesystem path, which fits file URIs such as those built with
        // Uri.fromFile.
        File imageFile = new File(imageUri.getPath());
        int rotate = 0;
        try {

            ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
            // A missing tag defaults to NORMAL, which gives 0.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            // The cases fall through on purpose. ROTATE_90 gives -90, 180 gives -180 and 270 gives
            // -270. UNDEFINED gives 360, a full turn, which Rotation reads as NORMAL. NORMAL and all
            // other values give 0. The sign is dropped on return: Rotation takes 90, 180 and 270,
            // turning clockwise.
            switch (orientation) {
                case ExifInterface.ORIENTATION_UNDEFINED:
                    rotate = 360;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate -= 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate -= 90;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate -= 90;
            }

        } catch (IOException e) {
            // After a failure onErr closes the host, but this method still returns the current
            // value, normally 0.
            onErr(e);
        }
        LogUtils.LOGI(TAG, "rotate " + rotate);
        // For example, ROTATE_270 gives -270 and returns 270.
        return Math.abs(rotate);
    }

    @Override
    public void onErr(String log, String message, Throwable e) {
        // After the base handling the host finishes without a result, so the caller sees
        // RESULT_CANCELED.
        super.onErr(log, message, e);
        mActivity.finish();
    }
}
