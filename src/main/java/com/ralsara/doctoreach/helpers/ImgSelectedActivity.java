/*
 * Starts the system image picker once for each activity instance, turns its answer into a result
 * intent and finishes. onActivityResult sends a successful pick to clipResult or pathResult,
 * chosen by the isclip extra that onCreate reads. If either of them returns null, the caller gets
 * RESULT_CANCELED with no data.
 */
package com.ralsara.doctoreach.helpers;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.InputStream;

/**
 * Lets the user pick one image through the system picker. With isclip the result carries a small
 * square cut from the middle of the image under "data", to be saved at the given filepath; without
 * it, the picked image's path under "filepath". A cancelled pick returns no data.
 */
public class ImgSelectedActivity extends Activity {
    private static final String TAG = ImgSelectedActivity.class.getSimpleName();
    /**
     * onActivityResult checks this code, so a result for any other request is answered as
     * cancelled.
     */
    private static final int REQUEST_PICK = 2001;
    /**
     * Side of the returned square in pixels. The crop is scaled to it whatever the picked image's
     * size.
     */
    private static final int CLIP_SIZE = 200;

    private boolean isClip;
    private String filePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isClip = getIntent().getBooleanExtra("isclip", false);
        filePath = getIntent().getStringExtra("filepath");
        // Launch only on first creation. After a recreate, such as a rotation, the picker started
        // by the first instance is still pending and delivers its result to the new instance, so a
        // second launch would open a second picker.
        if (savedInstanceState == null) {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            startActivityForResult(intent, REQUEST_PICK);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Intent result = null;
        if (requestCode == REQUEST_PICK && resultCode == RESULT_OK && data != null && data.getData() != null) {
            result = isClip ? clipResult(data.getData()) : pathResult(data.getData());
        }
        // A null result, from a failed decode or a failed path lookup, becomes RESULT_CANCELED, so
        // the caller never gets RESULT_OK without extras.
        setResult(result == null ? RESULT_CANCELED : RESULT_OK, result);
        finish();
    }

    private Intent clipResult(Uri uri) {
        Bitmap bitmap = null;
        try {
            InputStream in = getContentResolver().openInputStream(uri);
            bitmap = BitmapFactory.decodeStream(in);
            in.close();
        } catch (Exception e) {
            LogUtil.e(TAG, "decode failed: " + e);
        }
        if (bitmap == null) {
            return null;
        }
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2, (bitmap.getHeight() - size) / 2, size, size);
        Intent intent = new Intent();
        intent.putExtra("isclip", true);
        // The filepath from the starting intent is passed back unchanged; this activity writes no
        // file.
        intent.putExtra("filepath", filePath);
        intent.putExtra("data", Bitmap.createScaledBitmap(square, CLIP_SIZE, CLIP_SIZE, true));
        return intent;
    }

    private Intent pathResult(Uri uri) {
        String path = getPath(uri);
        if (path == null) {
            return null;
        }
        Intent intent = new Intent();
        intent.putExtra("isclip", false);
        intent.putExtra("filepath", path);
        return intent;
    }

    private String getPath(Uri uri) {
        // file: URIs carry the path directly. Other URIs are looked up in the MediaStore DATA
        // column, which gives null if the cursor is null or has no row.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
            cursor.close();
        }
        return path;
    }
}
