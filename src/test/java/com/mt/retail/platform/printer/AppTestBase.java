package com.mt.retail.platform.printer;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import com.mt.retail.mtutil.MtLog;
import com.mt.retail.standin.AndroidHost;
import com.mt.retail.standin.StandInPrinter;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The app as a device runs it: the stand-in printers plugged through Robolectric's USB host,
 * MtPrintService bound through its onBind, the screens through ActivityPrintMain.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Each activity started through keep is held here so that switchOff can tear it down after the
     * test.
     */
    private final List<ActivityController<? extends Activity>> mActivities = new ArrayList<>();

    @After
    public void switchOff() {
        for (ActivityController<? extends Activity> controller : mActivities) {
            // The lifecycle runs backwards from a started activity before the host it talks to is
            // shut down.
            controller.pause().stop().destroy();
        }
        AndroidHost.shutdown();
    }

    <T extends Activity> T keep(ActivityController<T> controller) {
        mActivities.add(controller);
        return controller.get();
    }

    /**
     * Starts the app's process afresh: the log and its test hooks are read again when the service
     * is created next.
     */
    static void restartProcess() {
        // Clearing these flags makes the next service start read the log settings and test hooks
        // again, including saved levels.
        ReflectionHelpers.setStaticField(MtLog.class, "m_IsInit", false);
        ReflectionHelpers.setStaticField(MtPrintService.class, "initGlobalLogFlag", false);
    }

    static IMtPrintService printClient() {
        // The arguments decide which binder answers. The print client's write returns -8, and only
        // the maintenance client can write.
        return IMtPrintService.Stub.asInterface(AndroidHost.bindPrintService(3, "1.7.0"));
    }

    static IMtPrintService maintainClient() {
        return IMtPrintService.Stub.asInterface(AndroidHost.bindPrintService(4, "1.0.0"));
    }

    static void waitUntil(BooleanSupplier condition) {
        // This waits at most 300 rounds of 50 ms of host time before the assertion below fails.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            AndroidHost.run(50);
        }
        // Checked once more so that a timeout fails with "timed out" rather than returning
        // quietly.
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * Waits until the printer has printed and stopped, and returns what it printed since the last
     * call.
     */
    static Bitmap printedJob(StandInPrinter printer) {
        // The row count is first awaited above zero. It must then stay unchanged across 400 ms, so
        // a job pausing longer than that would be split in two.
        waitUntil(() -> printer.printedRows() > 0);
        int rows;
        do {
            rows = printer.printedRows();
            AndroidHost.run(400);
        } while (rows != printer.printedRows());
        Bitmap printed = printer.printed();
        // Cleared so that the next call returns only what is printed after this one.
        printer.clearPrinted();
        return printed;
    }

    /**
     * A client's listener that records the service's events.
     */
    static class Events extends IMtPrintServiceListener.Stub {
        /**
         * Binder callbacks add entries from other threads while the test reads the list.
         */
        final List<String> log = new CopyOnWriteArrayList<>();

        @Override
        public void onPlugEvent(String printerName, int event) {
            log.add("plug " + printerName + " " + event);
        }

        @Override
        public void onPrinterListChanged(List<String> printerList) {
            log.add("list " + printerList);
        }

        @Override
        public void onPrintFinished(int retCode) {
            log.add("print " + retCode);
        }

        @Override
        public void onCalibrationFinished(int retCode) {
            log.add("calibration " + retCode);
        }

        @Override
        public void onFeedPaperFinished(int retCode) {
            log.add("feed " + retCode);
        }
    }

    /**
     * The text of the file, or "" while it does not exist.
     */
    static String read(File file) {
        try {
            // A missing file reads as "" so waitUntil can poll a log that has not been created
            // yet.
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            // The checked exception is wrapped so that read fits inside BooleanSupplier lambdas.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The smallest rectangle holding every black dot of the area, or an empty one.
     */
    static Rect ink(Bitmap bitmap, Rect area) {
        Rect bounds = new Rect();
        for (int y = area.top; y < area.bottom; y++) {
            for (int x = area.left; x < area.right; x++) {
                if (bitmap.getPixel(x, y) == Color.BLACK) {
                    // Rect.union on an empty rectangle takes the given one. Only exact Color.BLACK
                    // pixels count.
                    bounds.union(x, y, x + 1, y + 1);
                }
            }
        }
        return bounds;
    }

    static Rect ink(Bitmap bitmap) {
        return ink(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()));
    }
}
