/*
 * Each static level call passes through log, which takes a one-shot thread-local tag or works one
 * out from the caller's stack, then hands the message to the single planted Tree. The Tree drops
 * messages below the tag's minimum level, which falls back to the global module's level and then
 * to a default. It formats the arguments, any stack trace and a timestamp into one line and writes
 * it through doLog, which a subclass can redirect. Levels are set directly or loaded from a
 * SharedPreferences file that the subclass names. Until plant is called, every log call returns
 * without output.
 */
package com.mt.retail.mtutil;

import android.content.Context;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The logging facade behind MtLog: one planted tree decides per tag whether a message is written
 * and where it goes.
 */
public final class MtTimber {
    /**
     * One letter for each Android priority from VERBOSE (2) to ASSERT (7), indexed by priority
     * minus VERBOSE; WARN (5) gives index 3, 'W'.
     */
    private static final String LEVEL_LETTERS = "VDIWEA";
    /**
     * Holds a tag for only the next log call on one thread; log clears it whether or not anything
     * is written.
     */
    private static final ThreadLocal<String> EXPLICIT_TAG = new ThreadLocal<>();
    /**
     * volatile so that a tree planted on one thread is seen by loggers on other threads.
     */
    private static volatile Tree sTree;

    private MtTimber() {
    }

    /**
     * Replaces any earlier tree; planting null makes every later call return without logging.
     */
    public static void plant(Tree tree) {
        sTree = tree;
    }

    /**
     * Sets the tag of the next log call on this thread.
     */
    public static void tag(String tag) {
        EXPLICIT_TAG.set(tag);
    }

    public static void v(String message, Object... args) {
        log(Log.VERBOSE, null, message, args);
    }

    public static void v(Throwable t, String message, Object... args) {
        log(Log.VERBOSE, t, message, args);
    }

    public static void v(Throwable t) {
        // The throwable-only forms pass a null message and no arguments, so the body is just the
        // stack trace.
        log(Log.VERBOSE, t, null);
    }

    public static void d(String message, Object... args) {
        log(Log.DEBUG, null, message, args);
    }

    public static void d(Throwable t, String message, Object... args) {
        log(Log.DEBUG, t, message, args);
    }

    public static void d(Throwable t) {
        log(Log.DEBUG, t, null);
    }

    public static void i(String message, Object... args) {
        log(Log.INFO, null, message, args);
    }

    public static void i(Throwable t, String message, Object... args) {
        log(Log.INFO, t, message, args);
    }

    public static void i(Throwable t) {
        log(Log.INFO, t, null);
    }

    public static void w(String message, Object... args) {
        log(Log.WARN, null, message, args);
    }

    public static void w(Throwable t, String message, Object... args) {
        log(Log.WARN, t, message, args);
    }

    public static void w(Throwable t) {
        log(Log.WARN, t, null);
    }

    public static void e(String message, Object... args) {
        log(Log.ERROR, null, message, args);
    }

    public static void e(Throwable t, String message, Object... args) {
        log(Log.ERROR, t, message, args);
    }

    public static void e(Throwable t) {
        log(Log.ERROR, t, null);
    }

    public static void wtf(String message, Object... args) {
        log(Log.ASSERT, null, message, args);
    }

    public static void wtf(Throwable t, String message, Object... args) {
        log(Log.ASSERT, t, message, args);
    }

    public static void wtf(Throwable t) {
        log(Log.ASSERT, t, null);
    }

    private static void log(int priority, Throwable t, String message, Object... args) {
        String tag = EXPLICIT_TAG.get();
        // The tag is cleared before the tree check, so a tag set while no tree is planted can't
        // carry over to a later call.
        EXPLICIT_TAG.remove();
        Tree tree = sTree;
        if (tree == null) {
            return;
        }
        if (tag == null) {
            // The stack is walked only when no explicit tag was set.
            tag = callerTag();
        }
        tree.log(priority, tag, t, message, args);
    }

    /**
     * The simple name of the class that called MtLog or MtTimber, without an anonymous class
     * suffix such as "$1".
     */
    private static String callerTag() {
        // Frames in MtTimber and MtLog are skipped, so the first remaining frame is the class that
        // made the log call.
        for (StackTraceElement element : new Throwable().getStackTrace()) {
            String className = element.getClassName();
            if (!className.equals(MtTimber.class.getName()) && !className.equals(MtLog.class.getName())) {
                String tag = className.substring(className.lastIndexOf('.') + 1);
                // For example "a.b.ActivityPrintMain$1" becomes "ActivityPrintMain$1" and then
                // "ActivityPrintMain"; a named nested class such as "Outer$Tree" keeps its suffix.
                return tag.replaceAll("(\\$\\d+)+$", "");
            }
        }
        // Used only when every frame belongs to the two logging classes.
        return "MtTimber";
    }

    public abstract static class Tree {
        /**
         * Minimum priority per tag; ConcurrentHashMap lets levels change while other threads log,
         * and it rejects null tags.
         */
        private final Map<String, Integer> mOutputLevels = new ConcurrentHashMap<>();

        /**
         * Names the SharedPreferences file that holds the saved level of each tag.
         */
        protected abstract String getConfigFileName();

        /**
         * Writes one whole line: time, level letter, tag and message, ending in a newline.
         */
        protected void doLog(int priority, String tag, String message) {
            // The default hands the finished line to logcat with the same priority and tag;
            // subclasses override this to send it elsewhere.
            Log.println(priority, tag, message);
        }

        public boolean setOutputLevel(String tag, int level) {
            // Only VERBOSE (2) through ASSERT (7) are stored; any other value is refused and the
            // old level stays.
            if (level < Log.VERBOSE || level > Log.ASSERT) {
                return false;
            }
            mOutputLevels.put(tag, level);
            return true;
        }

        /**
         * The level of the tag, or the "global" level when the tag has none.
         */
        public int getOutputLevel(String tag) {
            Integer level = mOutputLevels.get(tag);
            if (level == null) {
                // A tag with no level of its own uses the one stored under the global module key.
                level = mOutputLevels.get(MtLog.LOG_MODULE_GLOBAL);
            }
            return (level == null) ? MtLog.LOG_LEVEL_DEFAULT : level;
        }

        /**
         * Applies the levels saved in the configuration file, as MtPrintService.setLogLevel saves
         * them.
         */
        public void loadConfig() {
            // The context is set in MtApplication.onCreate, so loadConfig has to run after that.
            Context context = MtApplication.getContext();
            for (Map.Entry<String, ?> entry : MtPreferencesUtil.getAll(context, getConfigFileName()).entrySet()) {
                // Entries that aren't integers are skipped, and out-of-range integers are refused
                // by setOutputLevel.
                if (entry.getValue() instanceof Integer) {
                    setOutputLevel(entry.getKey(), (Integer) entry.getValue());
                }
            }
        }

        void log(int priority, String tag, Throwable t, String message, Object... args) {
            // The filter runs before any formatting, so suppressed calls don't pay for
            // String.format or stack traces.
            if (priority < getOutputLevel(tag)) {
                return;
            }
            String body = (message == null) ? "" : message;
            if (args != null && args.length > 0) {
                // The message is used as a format pattern only when arguments are given, so a lone
                // '%' without arguments is printed as is.
                body = String.format(body, args);
            }
            if (t != null) {
                StringWriter trace = new StringWriter();
                t.printStackTrace(new PrintWriter(trace, true));
                // With no message the trace becomes the body; otherwise it follows the message on
                // a new line.
                body = body.isEmpty() ? trace.toString() : body + "\n" + trace;
            }
            // A new SimpleDateFormat for each call, because the class can't be shared between
            // threads; the time is local month, day and time of day, with no year.
            String time = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
            // For example, DEBUG with tag "Foo" and body "hi" gives the time followed by " D/Foo:
            // hi" and a newline; trim removes the newline that printStackTrace leaves at the end.
            doLog(priority, tag, String.format(Locale.US, "%s %c/%s: %s\n",
                    time, LEVEL_LETTERS.charAt(priority - Log.VERBOSE), tag, body.trim()));
        }
    }
}
