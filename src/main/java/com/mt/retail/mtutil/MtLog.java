package com.mt.retail.mtutil;

import android.util.Log;

public class MtLog {
    public static final int LOG_LEVEL_DEFAULT = 5;
    public static final String LOG_MODULE_GLOBAL = "global";    //global module
    private static final String TAG = "MtLog";
    /**
     * Makes init effective once; later calls are ignored, even with a different tree.
     */
    private static boolean m_IsInit = false; //is initialized?
    private static MtTimber.Tree m_Tree = null;

    /**
     * 初始化日志资源,程序开头调用一次
     */
    public synchronized static void init(MtTimber.Tree tree) {
        if (!m_IsInit) {
            m_IsInit = true;
            // A null tree falls back to MtDebugTree.
            if (tree == null) {
                m_Tree = new MtDebugTree();
            } else {
                m_Tree = tree; //设置自定义日志树
            }
            // The tree is planted before levels are set, and the default global level is applied
            // before loadConfig, so values from the configuration can override it.
            MtTimber.plant(m_Tree);
            // m_IsInit is already true here, so this call is not rejected by its own init check.
            setGlobalOutputLevel(LOG_LEVEL_DEFAULT);
            m_Tree.loadConfig();
        }
    }

    /**
     * 设置各个模块的日志级别
     *
     * @param tag   级别名称,如@module,一般为对应的类名
     * @param Level 日志输出级别
     */
    public static boolean setOutputLevel(String tag, int Level) {
        // Before init every setter and getter only warns and returns false, 0 or an empty string.
        if (!m_IsInit) {
            Log.w(TAG, "[MtLog] not init!");
            return false;
        }
        // The result is whatever the tree reports, so false can also mean the tree refused the
        // level.
        return m_Tree.setOutputLevel(tag, Level);
    }

    public static boolean setGlobalOutputLevel(int Level) {
        if (!m_IsInit) {
            Log.w(TAG, "[MtLog] setGlobalOutputLevel not init!");
            return false;
        }
        return m_Tree.setOutputLevel(LOG_MODULE_GLOBAL, Level);
    }

    /**
     * 获取级别设置值
     *
     * @param tag 级别名称
     * @return 该级别的日志输出设置值
     */
    public static int getOutputLevel(String tag) {
        if (!m_IsInit) {
            Log.w(TAG, "[MtLog] getOutputLevel not init!");
            return 0;
        }
        if (m_Tree == null) {
            return 0;
        }
        return m_Tree.getOutputLevel(tag);
    }

    /**
     * 获取配置文件名字
     *
     * @return 配置文件名字
     */
    public static String getConfigFileName() {
        if (!m_IsInit || m_Tree == null) {
            Log.w(TAG, "[MtLog] getConfigFileName not init!");
            return "";
        }
        return m_Tree.getConfigFileName();
    }

    /**
     * 增加Tag到目前线程
     *
     * @param tag 需要增加的Tag
     */
    public static void tag(String tag) {
        // The tag is handed to MtTimber and applies only to the current thread.
        MtTimber.tag(tag);
    }

    /**
     * Log at {link Log#VERBOSE} level.
     */
    public static void v(String message, Object... args) {
        MtTimber.v(message, args);
    }

    /**
     * Log at {link Log#VERBOSE} level.
     */
    public static void v(Throwable t, String message, Object... args) {
        MtTimber.v(t, message, args);
    }

    /**
     * Log at {link Log#VERBOSE} level.
     */
    public static void v(Throwable t) {
        MtTimber.v(t);
    }

    /**
     * Log at {link Log#DEBUG} level.
     */
    public static void d(String message, Object... args) {
        MtTimber.d(message, args);
    }

    /**
     * Log at {link Log#DEBUG} level.
     */
    public static void d(Throwable t, String message, Object... args) {
        MtTimber.d(t, message, args);

    }

    /**
     * Log at {link Log#DEBUG} level.
     */
    public static void d(Throwable t) {
        MtTimber.d(t);
    }

    /**
     * Log at {link Log#INFO} level.
     */
    public static void i(String message, Object... args) {
        MtTimber.i(message, args);
    }

    /**
     * Log at {link Log#INFO} level.
     */
    public static void i(Throwable t, String message, Object... args) {
        MtTimber.i(t, message, args);
    }

    /**
     * Log at {link Log#INFO} level.
     */
    public static void i(Throwable t) {
        MtTimber.i(t);
    }

    /**
     * Log at {link Log#WARN} level.
     */
    public static void w(String message, Object... args) {
        MtTimber.w(message, args);
    }

    /**
     * Log at {link Log#WARN} level.
     */
    public static void w(Throwable t, String message, Object... args) {
        MtTimber.w(t, message, args);
    }

    /**
     * Log at {link Log#WARN} level.
     */
    public static void w(Throwable t) {
        MtTimber.w(t);
    }

    /**
     * Log at {link Log#ERROR} level.
     */
    public static void e(String message, Object... args) {
        MtTimber.e(message, args);
    }

    /**
     * Log at {link Log#ERROR} level.
     */
    public static void e(Throwable t, String message, Object... args) {
        MtTimber.e(t, message, args);
    }

    /**
     * Log at {link Log#ERROR} level.
     */
    public static void e(Throwable t) {
        MtTimber.e(t);
    }

    /**
     * Log at {link Log#ASSERT} level.  "What a Terrible Failure" Report a condition that should
     * never happen.
     */
    public static void wtf(String message, Object... args) {
        MtTimber.wtf(message, args);
    }

    /**
     * Log at {link Log#ASSERT} level.  "What a Terrible Failure" Report a condition that should
     * never happen.
     */
    public static void wtf(Throwable t, String message, Object... args) {
        MtTimber.wtf(t, message, args);

    }

    /**
     * Log at {link Log#ASSERT} level.  "What a Terrible Failure" Report a condition that should
     * never happen.
     */
    public static void wtf(Throwable t) {
        MtTimber.wtf(t);
    }
}
