/*
 * Lets the user pick the global log level and copy the app's log directory to the first USB disk
 * found. initView reads the stored level from the log configuration, falling back to warn, and
 * checks the matching radio button. Only after that does it install the change listener, which
 * turns the checked button into an android.util.Log priority and passes it to the hosting activity
 * under the module name "global". The copy button goes through onClick, which creates a
 * time-stamped folder on the disk and checks that the source log path exists. It then hands the
 * copy to a single background thread and reports each outcome in a message text view.
 */
package com.mt.retail.platform.printer.UI;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.mt.retail.mtutil.FileUtils;
import com.mt.retail.mtutil.MtLog;
import com.mt.retail.mtutil.MtPreferencesUtil;
import com.mt.retail.mtutil.PathUtils;
import com.mt.retail.platform.printer.R;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FragmentPrintLog extends Fragment implements View.OnClickListener{

    private static final String ARG_GLOBAL_LEVEL = "global_level";
    private static final String TAG = "MT_Fragment_Log";

    private String mGlobalLevel;

    private View mView;

    private OnLogLevelChangedListener mListener;

    public FragmentPrintLog() {
        // Required empty public constructor
    }

    public static FragmentPrintLog getInstance(){
        FragmentPrintLog fragment = new FragmentPrintLog();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mGlobalLevel = getArguments().getString(ARG_GLOBAL_LEVEL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_log, container, false);
        initView(mView);
        return mView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnLogLevelChangedListener) {
            mListener = (OnLogLevelChangedListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnLogLevelChangedListener");
        }
    }

    /**
     * Scans only the group's direct children and returns null when no child has the id, which
     * leaves every level unchecked.
     */
    private RadioButton getRadioBtnById(RadioGroup radioGrp, int id){
        for (int i = 0; i < radioGrp.getChildCount(); i++) {
            if (radioGrp.getChildAt(i).getId() == id) {
                return (RadioButton) radioGrp.getChildAt(i);
            }
        }
        return null;
    }


    private void initView(View view){
        Context context = view.getContext();
        // Log.WARN is the fallback when the configuration holds no global entry, so a fresh setup
        // shows Warn selected.
        int logPriority = MtPreferencesUtil.getConfiguration(context, MtLog.getConfigFileName(),
                "global", Log.WARN);
        Log.w("PrintLogFragment", " Log Config: " + logPriority);

        // mView is assigned in onCreateView just before initView runs, so it is the same view as
        // the parameter.
        RadioGroup logRadioGrp = mView.findViewById(R.id.idRadioGrpLog);
        RadioButton defaultLevel = null;
        // A stored value that matches none of the six priorities leaves defaultLevel null, and no
        // button is checked.
        switch (logPriority) {
            case Log.VERBOSE:
                defaultLevel = getRadioBtnById(logRadioGrp, R.id.idRadioBtnLogVerbose);
                break;
            case Log.DEBUG:
                defaultLevel = getRadioBtnById(logRadioGrp, R.id.idRadioBtnLogDebug);
                break;
            case Log.INFO:
                defaultLevel = getRadioBtnById(logRadioGrp, R.id.idRadioBtnLogInfo);
                break;
            case Log.WARN:
                defaultLevel = getRadioBtnById(logRadioGrp, R.id.idRadioBtnLogWarn);
                break;
            case Log.ERROR:
                defaultLevel = getRadioBtnById(logRadioGrp, R.id.idRadioBtnLogError);
                break;
            case Log.ASSERT:
                defaultLevel = getRadioBtnById(logRadioGrp, R.id.idRadioBtnLogAssert);
                break;
            default:
                break;
        }
        if (defaultLevel != null) {
            defaultLevel.setChecked(true);
        }
        // Installed after the initial setChecked, so restoring the stored level does not report a
        // change back to the activity.
        logRadioGrp.setOnCheckedChangeListener((group, checkedId) -> {
            int priority = 0;
            switch (checkedId) {
                case R.id.idRadioBtnLogVerbose:
                    priority = Log.VERBOSE;
                    break;
                case R.id.idRadioBtnLogDebug:
                    priority = Log.DEBUG;
                    break;
                case R.id.idRadioBtnLogInfo:
                    priority = Log.INFO;
                    break;
                case R.id.idRadioBtnLogWarn:
                    priority = Log.WARN;
                    break;
                case R.id.idRadioBtnLogError:
                    priority = Log.ERROR;
                    break;
                case R.id.idRadioBtnLogAssert:
                    priority = Log.ASSERT;
                    break;
                default:
                    Log.d(TAG, "Log Level Id Error, checkedId: " + checkedId);
                    // An id outside the six buttons returns without notifying the listener.
                    return;
            }
            Log.d(TAG, "Log level:" + priority);

            // Passes the mapped priority, for example Log.DEBUG when the Debug button becomes
            // checked.
            mListener.onLogLevelChanged("global", priority);
        });

        Button copyUDiskBtn = view.findViewById(R.id.idBtnCopyLog2Udisk);
        copyUDiskBtn.setOnClickListener(this);
    }

    /**
     * One thread shared by all instances, so copies started by repeated presses run one after
     * another, not at once.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.idBtnCopyLog2Udisk) {
            TextView textView = mView.findViewById(R.id.idTextViewMsg);
            if (textView == null) {
                Log.e("CreateLogDirInUDisk", " idTextViewMsg is NULL!");
            }

            List<String> udiskPathList = PathUtils.getUsbDiskPath(view.getContext());
            // A null list and an empty list both count as no disk. Only the first path is used
            // when several are mounted.
            if (udiskPathList == null || udiskPathList.size() == 0) {
                textView.setText(R.string.insertUdisk);
                return;
            }
            // The folder name has minute resolution from the MM-dd_HH_mm pattern, so presses
            // within the same minute produce the same folder path.
            DateFormat format = new SimpleDateFormat("MM-dd_HH_mm", Locale.getDefault());
            String nowTime = format.format(new Date());
            String writeLogDir = udiskPathList.get(0) + File.separator + "MtLog_" + nowTime;
            boolean result = FileUtils.createOrExistsDir(writeLogDir);
            // A false result stops the copy before any file is touched and shows the write-failed
            // message.
            if (result) {
                Log.i("CreateLogDirInUDisk", "Write Log Dir: " + writeLogDir);
            } else {
                Log.e("CreateLogDirInUDisk", "create Dir: " + writeLogDir + " failed!");
                textView.setText(R.string.writeUDiskFailed);
                return;
            }

            String srcDir = PathUtils.getInternalAppLogPath(mView.getContext());
            // The copy is not started when the app's log path does not exist.
            if (!FileUtils.isFileExists(srcDir)) {
                Log.e("CreateLogDirInUDisk", "src Dir Not Exist: " + srcDir);
                textView.setText(R.string.logDirNotExist);
                return;
            }

            File srcFile = FileUtils.getFileByPath(srcDir);
            File dstFile = FileUtils.getFileByPath(writeLogDir);
            // Set on the UI thread before the work is queued; the background task later replaces
            // it with the result message.
            textView.setText(R.string.copying);
            EXECUTOR.execute(() -> {
                // Runs on the executor thread, so the text view is updated only through
                // runOnUiThread.
                final boolean ret = FileUtils.syncCopy(srcFile, dstFile);
                if (ret) {
                    // getActivity returns null once the fragment is detached, so a copy that ends
                    // after leaving the screen shows no result.
                    Activity activity = getActivity();
                    if (activity != null) activity.runOnUiThread(() -> {
                        textView.setText(R.string.finishCopyLog);
                    });
                } else {
                    // Any false result from syncCopy is reported with the disk-full message,
                    // whatever caused it.
                    Activity activity = getActivity();
                    if (activity != null) activity.runOnUiThread(() -> {
                        textView.setText(R.string.UdiskIsfull);
                    });
                }
            });
        }
    }

    /**
     * Implemented by the hosting activity; this fragment always passes "global" as moduleName.
     */
    public interface OnLogLevelChangedListener {
        void onLogLevelChanged(String moduleName, int priority);
    }
}
