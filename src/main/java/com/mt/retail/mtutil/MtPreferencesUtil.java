/*
 * Reads and writes int and string settings in Android SharedPreferences files opened in private
 * mode. Each getter and saver takes an explicit file name, and a shorter overload forwards to the
 * default_configuration file. Key constants join a prefix with a field name, for example
 * print_speed, so all printer keys share one prefix. Saves use apply, which updates the in-memory
 * preferences at once and writes to disk in the background, so a read right after a save sees the
 * new value.
 */
package com.mt.retail.mtutil;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public class MtPreferencesUtil {
    /**
     * MODE_PRIVATE limits access to the files to the calling app or apps sharing its user ID.
     */
    private static final int MODE = Context.MODE_PRIVATE;

    public static final String DEFAULT_CONFIG_FILE = "default_configuration";
    public static final String PREFIX_UI = "ui.";
    public static final String PREFIX_LOAD_CELL = "loadCell_";
    public static final String PREFIX_PRINTER = "print_";

    //printer
    public static final String KEY_PRINT_PRINT_OFFSET = PREFIX_PRINTER + "printOffset";
    public static final String KEY_PRINT_SPEED = PREFIX_PRINTER + "speed";
    public static final String KEY_PRINT_CONTRAST = PREFIX_PRINTER + "contrast";
    public static final String KEY_PRINT_LEFT_MARGIN = PREFIX_PRINTER + "leftMargin";
    public static final String KEY_PRINT_RIGHT_MARGIN = PREFIX_PRINTER + "rightMargin";
    public static final String KEY_PRINT_PAPER_WIDTH = PREFIX_PRINTER + "paperWidth";
    public static final String KEY_PRINT_CUT_PAPER_MODE = PREFIX_PRINTER + "cutPaperMode";
    public static final String KEY_PRINT_CUT_PAPER_PERCENT = PREFIX_PRINTER + "cutPaperPercent";
    public static final String KEY_PRINT_ROTATE_LABEL_IMAGE = PREFIX_PRINTER + "rotateLabelImage";
    public static final String KEY_PRINT_TAKE_UP_DETECTION = PREFIX_PRINTER + "enableTakeUpDetection";
    public static final String KEY_PRINT_TAKE_UP_MOTOR_DIRECTION = PREFIX_PRINTER + "enableTakeUpMotorDirection";
    public static final String KEY_PRINT_BLACK_DETECTION = PREFIX_PRINTER + "detectBlack";
    public static final String KEY_PRINT_ROLL_BACK = PREFIX_PRINTER + "enableRollBack";

    public static final String KEY_PRINT_TEXT_ALIGNMENT = PREFIX_PRINTER + "alignment";
    public static final String KEY_PRINT_TEXT_SCALE_X = PREFIX_PRINTER + "scaleX";
    public static final String KEY_PRINT_TEXT_FONT_SIZE = PREFIX_PRINTER + "fontSize";


    /**
     * Returns defaultValue when the key is absent; getInt throws ClassCastException if the stored
     * value under that key is not an int.
     */
    public static int getConfiguration(Context context, String filename, String key, int defaultValue) {
        SharedPreferences settings = context.getSharedPreferences(filename, MODE);
        return settings.getInt(key, defaultValue);
    }

    /**
     * Returns defaultValue when the key is absent; getString throws ClassCastException if the
     * stored value is not a string.
     */
    public static String getConfiguration(Context context, String filename, String key, String defaultValue) {
        SharedPreferences settings = context.getSharedPreferences(filename, MODE);
        return settings.getString(key, defaultValue);
    }

    /**
     * apply returns without waiting for the disk write and reports no write failure to the caller.
     */
    public static void saveConfiguration(Context context, String filename, String key, int value) {
        context.getSharedPreferences(filename, MODE).edit().putInt(key, value).apply();
    }

    public static void saveConfiguration(Context context, String filename, String key, String value) {
        context.getSharedPreferences(filename, MODE).edit().putString(key, value).apply();
    }

    /**
     * These shorthand overloads always use DEFAULT_CONFIG_FILE, so values saved under another file
     * name cannot be seen through them.
     */
    public static int getConfiguration(Context context, String key, int defaultValue) {
        return getConfiguration(context, DEFAULT_CONFIG_FILE, key, defaultValue);
    }

    public static String getConfiguration(Context context, String key, String defaultValue) {
        return getConfiguration(context, DEFAULT_CONFIG_FILE, key, defaultValue);
    }

    public static void saveConfiguration(Context context, String key, int value) {
        saveConfiguration(context, DEFAULT_CONFIG_FILE, key, value);
    }

    public static void saveConfiguration(Context context, String key, String value) {
        saveConfiguration(context, DEFAULT_CONFIG_FILE, key, value);
    }

    /**
     * Returns every entry of the named file with values in their stored types; the
     * SharedPreferences contract says this map must not be modified.
     */
    public static Map<String, ?> getAll(Context context, String filename) {
        SharedPreferences settings = context.getSharedPreferences(filename, MODE);
        return settings.getAll();
    }
}
