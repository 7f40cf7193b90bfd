/*
 * Reads files packaged in the app's assets through the context's AssetManager: a decoded bitmap,
 * an existence check by trial open, and a typeface.
 */
package com.mt.retail.mtutil;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;

import java.io.IOException;
import java.io.InputStream;

public class MtAssetsUtil {

    /**
     * @return the picture decoded from the app's assets, or null when it is missing.
     */
    public static Bitmap openPictureInAsset(Context context, String fileName) {
        try (InputStream in = context.getAssets().open(fileName)) {
            // decodeStream returns null for data it can't decode, so null also covers an
            // unreadable picture.
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }

    public static boolean isFileExists(Context context, String fileName) {
        // Existence is tested by opening the asset; try-with-resources closes the stream at once.
        try (InputStream in = context.getAssets().open(fileName)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static Typeface getTypeface(Context context, String fileName) {
        return Typeface.createFromAsset(context.getAssets(), fileName);
    }
}
