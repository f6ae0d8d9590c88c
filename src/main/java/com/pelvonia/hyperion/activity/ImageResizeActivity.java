/*
 * Shows an image, given as a file path or a content URI, in a resizable view. On confirm it writes
 * the resized bitmap to a temporary PNG in the calendar image folder and returns the file's path.
 * The path travels under the same extra key in both directions, on the original intent. A failure
 * to load or to write ends the activity with RESULT_CANCELED.
 */
package com.pelvonia.hyperion.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ZoomControls;

import com.pelvonia.hyperion.R;
import com.pelvonia.hyperion.calendar.CalendarManager;
import com.pelvonia.hyperion.calendar.TwitcalEvent;
import com.pelvonia.hyperion.view.ResizableImageView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageResizeActivity extends Activity {
    /**
     * Extra key for the image path in both the incoming and the result intent; the code below uses
     * the same literal string.
     */
    public static final String EXTRAS_IMAGE_FILEPATH = "com.pelvonia.hyperion.imageFile";

    private static final String TAG = "SnapCal.ResizeImage";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.image_resize);

        final Intent intent = getIntent();
        Bitmap bitmap = null;
        final String bitmapFile = intent.getStringExtra("com.pelvonia.hyperion.imageFile");
        // A file path takes precedence; the intent's data URI is tried only when no path was given
        // or loading from it returned null.
        if (bitmapFile != null) {
            Log.d(TAG, "bitmap file is " + bitmapFile + " (length=" + new File(bitmapFile).length() + ")");
            bitmap = TwitcalEvent.loadBitmap(bitmapFile);
        }
        if (bitmap == null) {
            final Uri uri = intent.getData();
            if (uri != null) {
                try {
                    bitmap = TwitcalEvent.loadBitmap(uri, getContentResolver());
                } catch (IOException e) {
                    Log.e(TAG, "failed to load bitmap", e);
                    setResult(RESULT_CANCELED);
                    finish();
                    return;
                }
            }
        }
        // Covers both a failed load and an intent that carried neither a path nor a URI.
        if (bitmap == null) {
            Log.e(TAG, "failed to load bitmap");
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        final ResizableImageView imageView = (ResizableImageView)findViewById(R.id.ImageResizeView);
        final ZoomControls zoomControls = (ZoomControls)findViewById(R.id.ImageResizeZoomControls);
        // From Froyo on, the zoom controls are removed from the layout; on older versions they are
        // handed to the image view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            ((ViewGroup)zoomControls.getParent()).removeView(zoomControls);
        } else {
            imageView.setZoomControls(zoomControls);
        }
        imageView.setBitmap(bitmap);
    }

    @Override
    protected void onDestroy() {
        ((ResizableImageView)findViewById(R.id.ImageResizeView)).clearBitmap();
        super.onDestroy();
    }

    public void endEdit(View view) {
        // Guards against a second tap after finish has been called, which would otherwise write
        // another file.
        if (isFinishing()) {
            return;
        }

        final Bitmap bitmap = ((ResizableImageView)findViewById(R.id.ImageResizeView)).getResizedBitmap();

        File file = null;
        try {
            // createTempFile adds a unique part between tmp and .png, so repeated saves don't
            // overwrite each other.
            file = File.createTempFile("tmp", ".png", CalendarManager.imageFolder());
            BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file));
            // PNG is lossless, so the quality argument of 50 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 50, out);
            out.close();

            Log.d(TAG, "image written to " + file.getAbsolutePath() + " (size=" + file.length() + ")");
        } catch (IOException e) {
            // file is still null only if createTempFile itself threw, and that choice picks the
            // log message.
            Log.e(TAG, file == null ? "fail to create bitmap file" : "fail to write bitmap file, " + file.getAbsolutePath(), e);
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        // The result reuses the incoming intent, so its other extras are returned too, with the
        // image path replaced by the new file.
        Intent intent = getIntent();
        intent.putExtra("com.pelvonia.hyperion.imageFile", file.getAbsolutePath());
        setResult(RESULT_OK, intent);
        finish();
    }

    public void cancelEdit(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }
}
