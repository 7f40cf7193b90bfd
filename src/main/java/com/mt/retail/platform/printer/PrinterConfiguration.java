/*
 * Holds one printer's settings as plain mutable fields, read and written through getters and
 * setters, with no checks on any value. The no-argument constructor leaves every field at its Java
 * default of zero, 0.0f or false. The three-argument constructor sets speed, contrast and left
 * margin, and also gives the two cut-paper fields explicit values.
 */
package com.mt.retail.platform.printer;

public class PrinterConfiguration {
    private int mSpeed;
    private int mContrast;
    private int mLeftMargin;
    private int mRightMargin;
    private int mPaperWidth;
    private int mAlignment;
    private int mFontSize;
    /**
     * Horizontal scale as a float; both constructors leave it at 0.0f until setScaleX is called.
     */
    private float mScaleX;
    private int mPrintOffset;
    private int mTakeUpMotorDirection;
    private boolean mEnableBlackDetection;
    private boolean mEnableTakeUpDetection;
    private boolean mEnableRollBack;
    private int mCutPaperMode;
    private int mCutPaperPercent;
    private int mRotateBitmap;

    /**
     * Leaves the cut-paper percent at 0, unlike the three-argument constructor, which sets it to
     * 70.
     */
    public PrinterConfiguration() {
    }

    public PrinterConfiguration(int speed, int contrast, int leftMargin) {
        mSpeed = speed;
        mContrast = contrast;
        mLeftMargin = leftMargin;
        // Only the two cut-paper fields get values beyond the arguments. Right margin, paper
        // width, alignment, font size, scale, offset, motor direction, rotation and the three
        // flags stay at their defaults.
        mCutPaperMode = 0;
        mCutPaperPercent = 70;
    }

    public int getSpeed() {
        return mSpeed;
    }

    public void setSpeed(int speed) {
        this.mSpeed = speed;
    }

    public int getContrast() {
        return mContrast;
    }

    public void setContrast(int contrast) {
        this.mContrast = contrast;
    }

    public int getLeftMargin() {
        return mLeftMargin;
    }

    public void setLeftMargin(int leftMargin) {
        this.mLeftMargin = leftMargin;
    }

    public int getRightMargin() {
        return mRightMargin;
    }

    public void setRightMargin(int rightMargin) {
        this.mRightMargin = rightMargin;
    }

    public int getPaperWidth() {
        return mPaperWidth;
    }

    public void setPaperWidth(int paperWidth) {
        this.mPaperWidth = paperWidth;
    }

    public int getAlignment() {
        return mAlignment;
    }

    public void setAlignment(int alignment) {
        this.mAlignment = alignment;
    }

    public int getFontSize() {
        return mFontSize;
    }

    public void setFontSize(int fontSize) {
        this.mFontSize = fontSize;
    }

    public float getScaleX() {
        return mScaleX;
    }

    public void setScaleX(float scaleX) {
        this.mScaleX = scaleX;
    }

    public int getPrintOffset() {
        return mPrintOffset;
    }

    public int getTakeUpMotorDirection() {
        return mTakeUpMotorDirection;
    }

    public boolean isEnableBlackDetection() {
        return mEnableBlackDetection;
    }

    public boolean isEnableTakeUpDetection() {
        return mEnableTakeUpDetection;
    }

    public boolean isEnableRollBack() {
        return mEnableRollBack;
    }

    public void setEnableBlackDetection(boolean mEnableBlackDetection) {
        this.mEnableBlackDetection = mEnableBlackDetection;
    }

    public void setEnableTakeUpDetection(boolean enableTakeUpDetection) {
        this.mEnableTakeUpDetection = enableTakeUpDetection;
    }

    public void setEnableRollBack(boolean enableRollBack) {
        this.mEnableRollBack = enableRollBack;
    }

    public void setPrintOffset(int printOffset) {
        this.mPrintOffset = printOffset;
    }

    public void setTakeUpMotorDirection(int takeUpDirection) {
        this.mTakeUpMotorDirection = takeUpDirection;
    }

    /**
     * Returns 0 after the three-argument constructor and after the no-argument one unless set.
     */
    public int getCutPaperMode() {
        return mCutPaperMode;
    }

    public int getCutPaperPercent() {
        return mCutPaperPercent;
    }

    public void setCutPaperMode(int cutPaperMode) {
        this.mCutPaperMode = cutPaperMode;
    }

    /**
     * Stored as given; no range such as 0 to 100 is enforced here.
     */
    public void setCutPaperPercent(int cutPaperPercent) {
        this.mCutPaperPercent = cutPaperPercent;
    }

    public int getRotateBitmap() {
        return mRotateBitmap;
    }

    public void setRotateBitmap(int rotateBitmap) {
        this.mRotateBitmap = rotateBitmap;
    }
}
