/*
 * Shows one picture full screen with pinch zoom and lets the user save it to the shared picture
 * folder. onCreate takes the image URL from the launching Intent, fetches the already decoded
 * bitmap from the app-wide cache, and hands the ImageView to a PhotoViewAttacher. onClick writes
 * that same bitmap to disk as a JPEG and asks the media scanner to index it. onDestroy releases
 * the attacher.
 */
package com.pelbevo.moshui.ui.homepage;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.pelbevo.moshui.R;
import com.pelbevo.moshui.app.App;
import com.pelbevo.moshui.ui.BaseActivity;
import com.pelbevo.moshui.util.LogUtils;
import com.pelbevo.moshui.util.ToastUtils;
import com.pelbevo.moshui.util.Utils;

import java.io.File;
import java.io.FileOutputStream;

import uk.co.senab.photoview.PhotoViewAttacher;

public class PhotoViewActivity extends BaseActivity {

  public static final String TAG = LogUtils.makeLogTag(PhotoViewActivity.class);

  private String mUrl;
  private Bitmap mBitmap;
  private ImageView mImageView;
  private PhotoViewAttacher mAttacher;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_photo_view);

    getSupportActionBar().hide();

    mUrl = getIntent().getStringExtra("com.pelbevo.moshui.PREF_KEY_IMAGE_URL");

    // The bitmap comes only from a cache lookup, with both size arguments zero, and nothing is
    // downloaded here, so the bitmap must already be stored under this key.
    mBitmap = App.getCache().get(Utils.getCacheKey(mUrl, 0, 0));

    mImageView = (ImageView) findViewById(R.id.iv_photo);
    mImageView.setImageBitmap(mBitmap);

    // Attach a PhotoViewAttacher, which takes care of all of the zooming functionality.
    mAttacher = new PhotoViewAttacher(mImageView);
  }

  public void onClick(View v) {
    if (!Utils.isSdPresentOrToast(this)) {
      return;
    }
    try {
      Uri uri = Uri.parse(mUrl);
      // The file name is the URL's last path segment, so saving the same URL twice overwrites the
      // earlier file.
      File file = new File(Utils.getPictureDir(), uri.getLastPathSegment());
      LogUtils.LOGI(TAG, "file save to " + file.toString());

      FileOutputStream out = new FileOutputStream(file);
      // written stays false if compress or flush throws. The finally block then closes the stream
      // and deletes the partial file, and the exception still reaches the outer catch.
      boolean written = false;
      try {
        mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        out.flush();
        written = true;
      } finally {
        out.close();
        if (!written) {
          file.delete();
        }
      }
      // Make the saved picture visible in the gallery; from KitKat on only the system may send
      // this broadcast, and the scan below does it.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
            Uri.parse("file://" + Utils.getPictureDir())));
      }
      MediaScannerConnection.scanFile(self, new String[]{file.toString()}, null,
          new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
              LogUtils.LOGI(TAG, "onScanCompleted " + uri);
            }
          });
      ToastUtils.showShort(this, R.string.ok_picture_saved);
    } catch (Exception e) {
      LogUtils.LOGW(TAG, Log.getStackTraceString(e));
      onErr(e);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Releases the attacher's hold on the ImageView once the screen is gone.
    mAttacher.cleanup();
  }

}
