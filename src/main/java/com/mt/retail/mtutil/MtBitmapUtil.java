/*
 * Turns a string into a barcode or QR code image: ZXing encodes the content into a bit matrix,
 * which is copied pixel by pixel into an ARGB bitmap.
 */
package com.mt.retail.mtutil;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

public class MtBitmapUtil {
    /**
     * Code types as the printer service numbers them; 9 is the QR code.
     */
    private static final BarcodeFormat[] FORMATS = {
            BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8,
            BarcodeFormat.CODE_39, BarcodeFormat.ITF, BarcodeFormat.CODABAR, BarcodeFormat.CODE_93,
            BarcodeFormat.CODE_128, BarcodeFormat.QR_CODE};

    /**
     * @return the code drawn black on white, at least width x height pixels.
     */
    public static Bitmap generateBitmap(String content, int type, int width, int height) {
        BitMatrix matrix;
        try {
            // type indexes FORMATS directly, so only 0 to 9 are accepted; for example 8 selects
            // CODE_128, and any other value throws ArrayIndexOutOfBoundsException.
            matrix = new MultiFormatWriter().encode(content, FORMATS[type], width, height);
        } catch (WriterException e) {
            // An encoding failure reaches the caller as an unchecked IllegalArgumentException that
            // wraps the WriterException.
            throw new IllegalArgumentException(e);
        }
        // The matrix can come out larger than the requested size, so the bitmap takes the matrix's
        // own dimensions.
        int w = matrix.getWidth();
        int h = matrix.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // The pixel array is row-major at index y * w + x, which matches the stride w
                // given to setPixels.
                pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }
}
