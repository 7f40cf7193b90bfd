package com.mt.retail.platform.printer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.os.Environment;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.mt.retail.mtutil.MtLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 位图管理：把文本、表格、条码和图片绘制成打印头宽度的黑白位图。
 * The paper sits on the print head at its left edge (paper position 0) or centred (1); the
 * printable area is the paper less its left and right margins.
 */
public class MtBitmap {
    /**
     * When debug is on, this file is written into the public Music folder and overwrites the
     * previous one each time.
     */
    private static final String DEBUG_BITMAP_NAME = "org_pic.png";
    /**
     * Static and volatile: one switch for all instances, seen across threads.
     */
    private static volatile boolean sEnableDebug = false;

    private final int mPrintHeadWidth;
    private final int mPaperPosition;
    private final Typeface mTypeface;

    private int mDefaultFontSize = 24;
    private byte mDefaultAlignment = 0;
    private int mPaperWidth;
    private int mLeftMargin;
    private int mRightMargin;
    private float mScaleX = 1.0f;
    private boolean mRotateImage;

    MtBitmap(int printHeadWidth, int paperPosition, Typeface typeface) {
        mPrintHeadWidth = printHeadWidth;
        mPaperPosition = paperPosition;
        mTypeface = typeface;
        // The paper starts as wide as the head, so the printable width equals the head width until
        // the paper width or margins are set.
        mPaperWidth = printHeadWidth;
    }

    public static void setEnableDebug(boolean enable) {
        sEnableDebug = enable;
    }

    public static boolean getEnableDebug() {
        return sEnableDebug;
    }

    /**
     * @return the picture decoded from the public Music folder, or null.
     */
    public static Bitmap readBitmapFromFile(String fileName) {
        return BitmapFactory.decodeFile(getDebugDir() + File.separator + fileName);
    }

    private static String getDebugDir() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
    }

    public int getPrintHeadWidth() {
        return mPrintHeadWidth;
    }

    public int getDefaultFontSize() {
        return mDefaultFontSize;
    }

    public void setDefaultFontSize(int fontSize) {
        mDefaultFontSize = fontSize;
    }

    public byte getDefaultAlignment() {
        return mDefaultAlignment;
    }

    public void setAlignment(byte alignment) {
        mDefaultAlignment = alignment;
    }

    public int getPaperWidth() {
        return mPaperWidth;
    }

    public void setPaperWidth(int paperWidth) {
        mPaperWidth = paperWidth;
    }

    public int getLeftMargin() {
        return mLeftMargin;
    }

    public void setLeftMargin(int leftMargin) {
        mLeftMargin = leftMargin;
    }

    public int getRightMargin() {
        return mRightMargin;
    }

    public void setRightMargin(int rightMargin) {
        mRightMargin = rightMargin;
    }

    public float getScaleX() {
        return mScaleX;
    }

    public void setScaleX(float scaleX) {
        mScaleX = scaleX;
    }

    public void setRotateImage(boolean rotateImage) {
        mRotateImage = rotateImage;
    }

    private int getPrintableLeft() {
        // Paper position 1 centres the paper. For example, head 576 and paper 384 give paper left
        // 96; with left margin 8, printable left is 104.
        int paperLeft = (mPaperPosition == 1) ? (mPrintHeadWidth - mPaperWidth) / 2 : 0;
        return paperLeft + mLeftMargin;
    }

    private int getPrintableWidth() {
        // For example, paper 384 with margins 8 and 16 leaves 360 px.
        return mPaperWidth - mLeftMargin - mRightMargin;
    }

    /**
     * The x on the head of something width px wide, aligned 0 left, 1 centre or 2 right in the
     * printable area (any other value leaves it at the left).
     */
    private int getAlignedX(int width, int align) {
        int x = getPrintableLeft();
        if (align == 1) {
            // With printable width 360 and width 100, x moves 130 px right. Integer division
            // leaves an odd spare pixel on the right.
            x += (getPrintableWidth() - width) / 2;
        } else if (align == 2) {
            x += getPrintableWidth() - width;
        }
        return x;
    }

    private Bitmap createWhiteBitmap(int height) {
        // Always head-wide, so every part lines up on the head. The height is at least 1 because
        // createBitmap rejects 0.
        Bitmap bitmap = Bitmap.createBitmap(mPrintHeadWidth, Math.max(1, height), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        return bitmap;
    }

    private TextPaint createTextPaint(int size, boolean bold) {
        TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTypeface(mTypeface);
        paint.setTextSize(size);
        // The horizontal scale applies to all text, so it changes wrapping as well as appearance.
        paint.setTextScaleX(mScaleX);
        paint.setFakeBoldText(bold);
        return paint;
    }

    private StaticLayout buildTextLayout(String text, int size, int width, int align, boolean bold) {
        TextPaint paint = createTextPaint(size, bold);
        // ALIGN_OPPOSITE is the right edge for left-to-right text.
        Layout.Alignment alignment = (align == 1) ? Layout.Alignment.ALIGN_CENTER
                : (align == 2) ? Layout.Alignment.ALIGN_OPPOSITE : Layout.Alignment.ALIGN_NORMAL;
        // The width is at least 1 because StaticLayout needs a positive width. With padding off,
        // the height covers just the lines.
        return StaticLayout.Builder.obtain(text, 0, text.length(), paint, Math.max(1, width))
                .setAlignment(alignment).setIncludePad(false).build();
    }

    private int getColumnWidth(int width) {
        // A width of 0, a negative width, or one not below the printable width takes the full
        // printable width.
        return (width > 0 && width < getPrintableWidth()) ? width : getPrintableWidth();
    }

    /**
     * @return the text wrapped in a column width px wide (no wider than the printable area); the
     * column stands in the printable area by align, and the text is aligned in it the same way.
     */
    public Bitmap renderText(String text, int size, int width, byte align, boolean bold) {
        int columnWidth = getColumnWidth(width);
        StaticLayout layout = buildTextLayout(text, size, columnWidth, align, bold);
        Bitmap bitmap = createWhiteBitmap(layout.getHeight());
        Canvas canvas = new Canvas(bitmap);
        // align places the column and also aligns the text inside it, so align 2 gives
        // right-aligned text in a right-hand column.
        canvas.translate(getAlignedX(columnWidth, align), 0);
        layout.draw(canvas);
        return bitmap;
    }

    public int getTextHeight(String text, int size, int width) {
        // Measured left-aligned and not bold, using the same wrapping width rule as renderText.
        return buildTextLayout(text, size, getColumnWidth(width), 0, false).getHeight();
    }

    /**
     * @return one row of columns, each text laid out in its percentage of the printable width
     * with its own alignment; the row is as tall as its tallest column.
     */
    public Bitmap renderColumnsText(String[] texts, int[] widthPercents, int[] aligns, int fontSize) {
        // widthPercents and aligns must have at least texts.length entries.
        StaticLayout[] layouts = new StaticLayout[texts.length];
        int height = 0;
        for (int i = 0; i < texts.length; i++) {
            // For example, printable 360 at 40% gives 144 px. Integer division drops remainders,
            // so the columns can end a few px short of the right edge.
            layouts[i] = buildTextLayout(texts[i], fontSize, getPrintableWidth() * widthPercents[i] / 100, aligns[i], false);
            height = Math.max(height, layouts[i].getHeight());
        }
        Bitmap bitmap = createWhiteBitmap(height);
        Canvas canvas = new Canvas(bitmap);
        int x = getPrintableLeft();
        for (int i = 0; i < texts.length; i++) {
            canvas.save();
            canvas.translate(x, 0);
            layouts[i].draw(canvas);
            canvas.restore();
            // Each column starts where the previous column's share ends, regardless of its text
            // width. Percents totalling over 100 run past the printable area.
            x += getPrintableWidth() * widthPercents[i] / 100;
        }
        return bitmap;
    }

    /**
     * @return the separator repeated across the printable width at the default font size.
     */
    public Bitmap drawSeparationLine(String separator) {
        float width = createTextPaint(mDefaultFontSize, false).measureText(separator);
        // Only whole repeats fit: printable 360 with a 13 px "-" gives 27 copies. An empty
        // separator gives an empty line.
        int count = (width > 0) ? (int) (getPrintableWidth() / width) : 0;
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < count; i++) {
            line.append(separator);
        }
        return renderText(line.toString(), mDefaultFontSize, getPrintableWidth(), (byte) 0, false);
    }

    /**
     * @return a blank head-width bitmap height rows high.
     */
    public Bitmap drawWhiteRect(int width, int height, byte align, int offset) {
        // width, align and offset have no effect; only height counts, with a minimum of 1 row.
        return createWhiteBitmap(height);
    }

    public Bitmap redrawBitmapInTicket(Bitmap bitmap, byte align, int offset) {
        saveDebugBitmap(bitmap);
        // The debug copy is the picture as received, before any scaling.
        return placeOnHead(bitmap, align, offset);
    }

    /**
     * Like redrawBitmapInTicket, with the picture turned 180° when rotate image is on.
     */
    public Bitmap redrawLabel(Bitmap bitmap, byte align, int offset) {
        saveDebugBitmap(bitmap);
        if (mRotateImage) {
            Matrix matrix = new Matrix();
            matrix.postRotate(180);
            // A 180° turn keeps the picture's width and height, so alignment below is unchanged.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        return placeOnHead(bitmap, align, offset);
    }

    /**
     * Places the picture on a head-width canvas, scaled down to the printable width when wider,
     * aligned in the printable area and moved right by offset px.
     */
    private Bitmap placeOnHead(Bitmap bitmap, byte align, int offset) {
        // Only wider pictures are scaled, keeping the aspect ratio: 448 x 320 into 360 gives 360 x
        // 257. Narrower pictures are never enlarged.
        if (bitmap.getWidth() > getPrintableWidth()) {
            int height = Math.max(1, bitmap.getHeight() * getPrintableWidth() / bitmap.getWidth());
            bitmap = Bitmap.createScaledBitmap(bitmap, getPrintableWidth(), height, true);
        }
        Bitmap result = createWhiteBitmap(bitmap.getHeight());
        // offset is added after alignment. Any part pushed past the head edge is cut off.
        new Canvas(result).drawBitmap(bitmap, getAlignedX(bitmap.getWidth(), align) + offset, 0, null);
        return result;
    }

    public Bitmap zoomBitmap(Bitmap bitmap, float scaleX, float scaleY) {
        // No filtering, so pixel edges stay hard. Each side is rounded, e.g. 0.5 on 101 px gives
        // 51; a 0 px result makes createScaledBitmap throw.
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scaleX),
                Math.round(bitmap.getHeight() * scaleY), false);
    }

    private void saveDebugBitmap(Bitmap bitmap) {
        // With debug off, no file is touched.
        if (!sEnableDebug) {
            return;
        }
        try (FileOutputStream out = new FileOutputStream(new File(getDebugDir(), DEBUG_BITMAP_NAME))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            // A failed debug save is only logged, and printing goes on.
            MtLog.w("save %s failed: %s", DEBUG_BITMAP_NAME, e.toString());
        }
    }
}
