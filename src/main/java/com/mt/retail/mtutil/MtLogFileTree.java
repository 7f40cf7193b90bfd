/*
 * Appends log messages to numbered files in the app's internal log directory, queuing each write
 * on one background thread. doLog opens the file for the current index on first use. Once that
 * file passes 5 MB, doLog advances the index, which wraps modulo 9, and deletes any old file at
 * the new index.
 */
package com.mt.retail.mtutil;

import android.util.Log;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MtLogFileTree extends MtTimber.Tree {
    private static final long LOG_FILE_MAX_SIZE = 1024 * 1024 * 5; // max size 5M
    private String mConfigFileName = "MLogConf";   //配置信息文件名字,的初始值
    private File m_FileHandle;
    private int logIndex = 1;

    /**
     * A single worker thread runs queued appends one at a time in submission order, so messages
     * reach the file in the order doLog was called.
     */
    private final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private String mLogFileName = "MLog";
    private String mLogDirPath;

    /**
     * A null name keeps the MLogConf and MLog defaults and leaves mLogDirPath unset.
     */
    public MtLogFileTree(String logFileName) {
        if ((logFileName != null)) {
            mConfigFileName = logFileName;
            mLogFileName = logFileName;
            mLogDirPath = PathUtils.getInternalAppLogPath(MtApplication.getContext());
        }
    }

    @Override
    protected String getConfigFileName() {
        return mConfigFileName;
    }

    @Override
    protected void doLog(int priority, String tag, final String message) {
        // On the first call this opens the file. When the current file is already over the limit,
        // it reopens the path for the unchanged index, which is the same file, so the switch to
        // the new index happens on the following call.
        if (m_FileHandle == null || m_FileHandle.length() > LOG_FILE_MAX_SIZE) {
            Log.e("MtLogFileTree", "create Log file");
            String logFilePath = String.format(Locale.getDefault(), "%s/%s%d.log", mLogDirPath, mLogFileName, logIndex);
            if (!FileUtils.createOrExistsFile(logFilePath)) {
                Log.e("MtLogFileTree", "create " + logFilePath + " failed!");
                return;
            }

            Log.i("MtLogFileTree", "Write Log File: " + logFilePath);

            m_FileHandle = FileUtils.getFileByPath(logFilePath);
            if (m_FileHandle == null) {
                Log.e("MtLogFileTree", "create " + logFilePath + " failed2!");
                return;
            }
        }

        if (m_FileHandle.length() > LOG_FILE_MAX_SIZE) {
            logIndex++;
            // The index starts at 1 and cycles through 0 to 8: from 8 it becomes 9, and 9 % 9
            // gives 0.
            logIndex = logIndex % 9;

            // 删除旧Log
            String logDirPath = PathUtils.getInternalAppLogPath(MtApplication.getContext());
            // Deleting the file at the next index means the next call, which still sees the
            // oversized handle, recreates that path and switches to it.
            File file = FileUtils.getFileByPath(String.format(Locale.getDefault(), "%s/%s%d.log", logDirPath, mLogFileName, logIndex));
            if (file != null && file.exists()) {
                Log.e("MtLogFileTree", "Delete Log file");
                file.delete();
            }
        }

        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // The true flag makes this append to the file instead of overwriting it.
                FileIOUtils.writeFileFromString(m_FileHandle, message, true);
            }
        });
    }
}
