/*
 * Gets a picture from the camera or from the device's content and, on a worker thread, turns it
 * into three files: the original in the folder, a copy in the app cache that is scaled down when
 * asked, and the final avatar copy in the folder. start() or setImagePath() sets the path the
 * original goes to; without either, handleResult() picks a new timestamped name. The result, or an
 * error message, goes to the callback if one is set, and is dropped otherwise.
 */
package com.solvodor.duview.ui.media.picker;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Picks a picture for the user's avatar: TAKE_PICTURE (291) asks the camera for one,
 * CHOOSE_PICTURE (294) lets the user choose one from the device's pictures. start() launches the
 * pick from the fragment and returns the path the original will be written to (kept by the caller
 * so that a picker made again after a restart, given it through setImagePath, finds it);
 * handleResult() turns the returned picture into an image in the folder and tells the callback.
 * With scaleDown the image is at most MAX_SIZE pixels on its longer side.
 */
public class SignInHelper {

    public static final int TAKE_PICTURE = 291;
    public static final int CHOOSE_PICTURE = 294;
    /**
     * Bound on the longer side after decodeScaled; sampling by powers of two keeps it at or under
     * this, so 2000x1500 is sampled by 4 to 500x375.
     */
    private static final int MAX_SIZE = 600;

    private final Fragment fragment;
    private final int requestCode;
    private final File folder;
    private final boolean scaleDown;
    private SignInCallback callback;
    /**
     * Where the original is written; set by start() or setImagePath() and read by handleResult().
     */
    private String imagePath;

    public SignInHelper(Fragment fragment, int requestCode, String folderName, boolean scaleDown) {
        this.fragment = fragment;
        this.requestCode = requestCode;
        this.folder = new File(Environment.getExternalStorageDirectory(), folderName);
        this.scaleDown = scaleDown;
    }

    public void setCallback(SignInCallback callback) {
        this.callback = callback;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String start() {
        // Any request code other than TAKE_PICTURE opens the content chooser for images.
        Intent intent = requestCode == TAKE_PICTURE ? new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                : new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        imagePath = new File(folder, "original_" + System.currentTimeMillis() + ".jpg").getPath();
        fragment.startActivityForResult(intent, requestCode);
        return imagePath;
    }

    /** Writes the picture away from the calling (UI) thread, then tells the callback. */
    public void handleResult(final int code, final Intent data) {
        // Taken on the calling thread so that the worker uses only this context and not the
        // fragment.
        final android.content.Context context = fragment.getContext().getApplicationContext();
        new Thread(() -> {
            try {
                folder.mkdirs();
                File original = new File(imagePath != null ? imagePath
                        : new File(folder, "original_" + System.currentTimeMillis() + ".jpg").getPath());
                Bundle extras = data == null ? null : data.getExtras();
                // A camera result carries its bitmap under the "data" extra and is written as JPEG
                // at quality 90; otherwise the returned content URI is copied byte for byte.
                if (code == TAKE_PICTURE && extras != null && extras.get("data") instanceof Bitmap) {
                    try (OutputStream out = new FileOutputStream(original)) {
                        ((Bitmap) extras.get("data")).compress(Bitmap.CompressFormat.JPEG, 90, out);
                    }
                } else if (data != null && data.getData() != null) {
                    try (InputStream in = context.getContentResolver().openInputStream(data.getData())) {
                        copy(in, original);
                    }
                }
                // Catches the cases where neither branch wrote anything (no data, no URI, no
                // bitmap) or the source was empty, and reports them as a message instead of a
                // result.
                if (!original.isFile() || original.length() == 0) {
                    throw new IOException("no picture was returned");
                }
                // One stamp names both the cache copy and the avatar, so the two files of one pick
                // share it.
                long stamp = System.currentTimeMillis();
                File temp = new File(context.getCacheDir(), "picture_" + stamp + ".jpg");
                // If decodeScaled gives null, the original is copied unscaled, the same as when
                // scaleDown is off.
                Bitmap bitmap = scaleDown ? decodeScaled(original.getPath()) : null;
                if (bitmap != null) {
                    try (OutputStream out = new FileOutputStream(temp)) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    }
                } else {
                    try (InputStream in = new java.io.FileInputStream(original)) {
                        copy(in, temp);
                    }
                }
                // The final image is copied from the cache file, scaled or not, into the folder.
                File image = new File(folder, "avatar_" + stamp + ".jpg");
                try (InputStream in = new java.io.FileInputStream(temp)) {
                    copy(in, image);
                }
                if (callback != null) {
                    callback.onImageResult(new SignInResult(image.getPath(), original.getPath(), temp.getPath()));
                }
            } catch (IOException | RuntimeException e) {
                // Any IOException or runtime failure ends here; a null message is sent as the text
                // "null".
                if (callback != null) {
                    callback.onMessage(String.valueOf(e.getMessage()));
                }
            }
        }).start();
    }

    private static Bitmap decodeScaled(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        // Doubles the sample size until the longer side divided by it is at most MAX_SIZE; with
        // sides of 1200 or less, for example 1200x800, it stays at 2 or below.
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIZE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    private static void copy(InputStream in, File target) throws IOException {
        // openInputStream can return null; that becomes an IOException, which reaches the callback
        // as a message.
        if (in == null) {
            throw new IOException("the picture cannot be read");
        }
        try (OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
    }
}
