/*
 * Plays the device's part for the app under Robolectric, taking one command a line from standard
 * input, but keeps its own stack of activity controllers and drives their lifecycles itself, so it
 * handles activity starts and finishes differently from Android.
 */
package com.mt.retail.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.mt.retail.mtutil.MtAssetsUtil;
import com.mt.retail.mtutil.MtBytesUtil;
import com.mt.retail.platform.printer.IMtPrintService;
import com.mt.retail.platform.printer.IMtPrintServiceListener;
import com.mt.retail.platform.printer.MtByteArray;
import com.mt.retail.platform.printer.MtPrintResult;
import com.mt.retail.platform.printer.MtPrintService;
import com.mt.retail.platform.printer.UI.ActivityPrintMain;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The start command (stubs/start.sh): starts the app under Robolectric as a device would (the
 * Application, the launcher activity, which binds MtPrintService), with the stand-in printers
 * named on the command line plugged in, then reads commands from standard input, one a line, and
 * prints each result. It does the host's part (plugging, clicking, binding clients, files, time)
 * and no more. Arguments: printer kinds, and music:NAME=TEXT for a file that is in the Music
 * folder before the start.
 */
@RunWith(RobolectricTestRunner.class)
public class AppConsole {
    private static final String ARGS_PROPERTY = "appconsole.args";
    private static final Pattern TOKEN = Pattern.compile("\"([^\"]*)\"|(\\S+)");

    private final Deque<ActivityController<? extends Activity>> mActivities = new ArrayDeque<>();
    private final Map<String, StandInPrinter> mPrinters = new HashMap<>();
    private final Map<String, IMtPrintService> mClients = new HashMap<>();

    public static void main(String[] args) {
        System.setProperty(ARGS_PROPERTY, String.join(" ", args));
        Result result = new JUnitCore().run(AppConsole.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws IOException {
        for (String arg : System.getProperty(ARGS_PROPERTY, "").trim().split("\\s+")) {
            if (arg.startsWith("music:")) {
                String[] nameAndText = arg.substring(6).split("=", 2);
                writeFile(AndroidHost.musicDir(), nameAndText[0], nameAndText[1]);
            } else if (!arg.isEmpty()) {
                mPrinters.put(arg, AndroidHost.plug(arg, true));
            }
        }
        launch(new Intent(RuntimeEnvironment.getApplication(), ActivityPrintMain.class));
        AndroidHost.run(500);
        System.out.println("started " + top().getClass().getSimpleName() + " with " + mPrinters.keySet());

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.equals("quit")) {
                break;
            }
            try {
                System.out.println(command(line));
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
            AndroidHost.run(200);
            if (ShadowToast.shownToastCount() > 0) {
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
                ShadowToast.reset();
            }
            Intent started;
            // Robolectric only records an intent given to startActivity, where Android would
            // launch that activity, so after each command this loop builds every recorded activity
            // itself and pushes it on the stack.
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                launch(started);
                System.out.println("started " + top().getClass().getSimpleName());
            }
            if (mActivities.isEmpty()) {
                break;
            }
        }
        while (!mActivities.isEmpty()) {
            mActivities.pop().pause().stop().destroy();
        }
        AndroidHost.shutdown();
        System.out.println("quit");
    }

    private void launch(Intent intent) {
        Class<? extends Activity> activityClass;
        try {
            activityClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
        // The new activity is created, started and resumed on top without pausing or stopping the
        // one below, unlike Android, so every activity on the stack stays resumed until it is
        // popped.
        mActivities.push(Robolectric.buildActivity(activityClass, intent).setup());
    }

    private Activity top() {
        return mActivities.peek().get();
    }

    private String command(String line) throws Exception {
        List<String> words = new ArrayList<>();
        Matcher matcher = TOKEN.matcher(line);
        while (matcher.find()) {
            words.add(matcher.group(1) != null ? matcher.group(1) : matcher.group(2));
        }
        String arg = words.size() > 1 ? words.get(1) : "";
        switch (words.get(0)) {
            case "plug":
                mPrinters.put(arg, AndroidHost.plug(arg, !words.contains("nopermission")));
                return "plugged " + arg;
            case "unplug":
                AndroidHost.unplug(mPrinters.remove(arg));
                return "unplugged " + arg;
            case "click":
                View view = findView(top(), arg);
                view.performClick();
                return "clicked " + arg;
            case "back":
                return back();
            case "call":
                return call(arg, words.get(2), words.subList(3, words.size()));
            case "file":
                File dir = arg.equals("music") ? AndroidHost.musicDir() : AndroidHost.mountUsbDisk("USB DISK");
                String[] parts = line.split("\\s+", 4);
                File file = writeFile(dir, words.get(2), parts.length > 3 ? parts[3] : "");
                return "wrote " + file;
            case "screenshot":
                return "saved " + screenshot(top(), new File(arg));
            case "printed":
                mPrinters.get(arg).savePrinted(new File(words.get(2)));
                return "saved " + words.get(2) + " (" + mPrinters.get(arg).printedRows() + " rows)";
            case "wait":
                AndroidHost.run(Long.parseLong(arg));
                return "waited " + arg + " ms";
            default:
                return "unknown command: " + words.get(0);
        }
    }

    private static File writeFile(File dir, String name, String text) throws IOException {
        File file = new File(dir, name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * The view with this id name, else the one that shows this text (e.g. a printer's radio
     * button).
     */
    private static View findView(Activity activity, String name) {
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        View view = (id == 0) ? null : activity.findViewById(id);
        if (view == null) {
            view = findByText(activity.getWindow().getDecorView(), name);
        }
        if (view == null) {
            throw new IllegalArgumentException("no view " + name + " on " + activity.getClass().getSimpleName());
        }
        return view;
    }

    private static View findByText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findByText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private String back() {
        ActivityController<? extends Activity> controller = mActivities.peek();
        Activity activity = controller.get();
        if (activity instanceof AppCompatActivity) {
            ((AppCompatActivity) activity).getOnBackPressedDispatcher().onBackPressed();
        } else {
            activity.onBackPressed();
        }
        if (activity.isFinishing()) {
            // When the top activity finishes, Android resumes the one beneath it; here that one is
            // only left on top of the stack and gets no lifecycle call, since it was never paused.
            mActivities.pop().pause().stop().destroy();
            return "closed " + activity.getClass().getSimpleName();
        }
        return "back on " + activity.getClass().getSimpleName();
    }

    private static File screenshot(Activity activity, File png) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }

    /**
     * Calls an IMtPrintService method as a print (client type 3, API 1.7.0) or maintenance (4,
     * 1.0.0) client. An MtPrintResult or listener parameter is supplied here; the others are read
     * from the arguments: int[] and String[] comma-separated, a Bitmap as an asset name or a file,
     * an MtByteArray as hex.
     */
    private String call(String client, String methodName, List<String> args) throws Exception {
        IMtPrintService service = mClients.get(client);
        if (service == null) {
            service = client.equals("maintain")
                    ? IMtPrintService.Stub.asInterface(AndroidHost.bindPrintService(MtPrintService.CLIENT_TYPE_MAINTAIN, MtPrintService.MAINTAIN_API_VERSION_V1_0_0))
                    : IMtPrintService.Stub.asInterface(AndroidHost.bindPrintService(MtPrintService.CLIENT_TYPE_PRINT, MtPrintService.CLIENT_API_VERSION_VALUE));
            mClients.put(client, service);
        }
        for (Method method : IMtPrintService.class.getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            long given = Arrays.stream(types).filter(t -> t != MtPrintResult.class && t != IMtPrintServiceListener.class).count();
            if (!method.getName().equals(methodName) || given != args.size()) {
                continue;
            }
            Object[] values = new Object[types.length];
            MtPrintResult result = null;
            int next = 0;
            for (int i = 0; i < types.length; i++) {
                if (types[i] == MtPrintResult.class) {
                    values[i] = result = new MtPrintResult();
                } else if (types[i] == IMtPrintServiceListener.class) {
                    values[i] = new EventPrinter();
                } else {
                    values[i] = convert(types[i], args.get(next++));
                }
            }
            Object ret = method.invoke(service, values);
            return methodName + " -> " + ret
                    + (result == null ? "" : " (code " + result.getReturnCode() + ", msg " + result.getMsg() + ")");
        }
        return "no method " + methodName + " with " + args.size() + " arguments";
    }

    private static Object convert(Class<?> type, String text) throws IOException {
        if (type == int.class) {
            return Integer.parseInt(text);
        } else if (type == byte.class) {
            return (byte) Integer.parseInt(text);
        } else if (type == int[].class) {
            return Arrays.stream(text.split(",")).mapToInt(Integer::parseInt).toArray();
        } else if (type == String[].class) {
            return text.split(",");
        } else if (type == Bitmap.class) {
            Bitmap bitmap = MtAssetsUtil.openPictureInAsset(RuntimeEnvironment.getApplication(), text);
            return (bitmap != null) ? bitmap : android.graphics.BitmapFactory.decodeFile(text);
        } else if (type == MtByteArray.class) {
            return new MtByteArray(MtBytesUtil.toByteArray(text.toUpperCase()));
        }
        return text.equals("null") ? null : text;
    }

    /**
     * A client's listener: prints each event of the service.
     */
    private static class EventPrinter extends IMtPrintServiceListener.Stub {
        @Override
        public void onPlugEvent(String printerName, int event) {
            System.out.println("event onPlugEvent " + printerName + " " + event);
        }

        @Override
        public void onPrinterListChanged(List<String> printerList) {
            System.out.println("event onPrinterListChanged " + printerList);
        }

        @Override
        public void onPrintFinished(int retCode) {
            System.out.println("event onPrintFinished " + retCode);
        }

        @Override
        public void onCalibrationFinished(int retCode) {
            System.out.println("event onCalibrationFinished " + retCode);
        }

        @Override
        public void onFeedPaperFinished(int retCode) {
            System.out.println("event onFeedPaperFinished " + retCode);
        }
    }
}
