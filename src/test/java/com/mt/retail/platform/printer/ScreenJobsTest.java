package com.mt.retail.platform.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.mt.retail.mtutil.MtPreferencesUtil;
import com.mt.retail.platform.printer.UI.ActivityPrintMain;
import com.mt.retail.platform.printer.UI.UpdateFirmwareActivity;
import com.mt.retail.standin.AndroidHost;
import com.mt.retail.standin.StandInPrinter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/**
 * One test a screen, driven through ActivityPrintMain as the app starts.
 */
public class ScreenJobsTest extends AppTestBase {

    /**
     * Builds and sets up the activity and passes it to keep, then runs the host for 200 ms so the
     * work posted during start-up has come due before the caller reads the screen.
     */
    private ActivityPrintMain startApp() {
        ActivityPrintMain activity = keep(Robolectric.buildActivity(ActivityPrintMain.class).setup());
        AndroidHost.run(200);
        return activity;
    }

    /**
     * Runs the host for 100 ms after the click so the handlers, fragment changes and replies it
     * posts are processed before the next lookup or assertion. The id must exist on the shown
     * screen, or findViewById gives null and the click throws.
     */
    private static void click(ViewGroup screen, int id) {
        screen.findViewById(id).performClick();
        AndroidHost.run(100);
    }

    /**
     * The id must name a TextView, or the cast throws; the text is copied to a String so it can be
     * compared with equals or matches.
     */
    private static String text(ViewGroup screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Clicks every child whose text equals the printer name. contentEquals compares against any
     * CharSequence, so styled text also matches. If no child matches, nothing is clicked but the
     * host still runs for 100 ms.
     */
    private static void choosePrinter(ViewGroup screen, int groupId, String printer) {
        RadioGroup group = screen.findViewById(groupId);
        for (int i = 0; i < group.getChildCount(); i++) {
            if (printer.contentEquals(((TextView) group.getChildAt(i)).getText())) {
                group.getChildAt(i).performClick();
            }
        }
        AndroidHost.run(100);
    }

    /**
     * Screens are swapped inside this one container, so lookups through it find the views of
     * whichever screen is showing.
     */
    private static ViewGroup screenOf(ActivityPrintMain activity) {
        return activity.findViewById(R.id.idFragmentContainer);
    }

    /**
     * Each menu item must open a screen holding its own marker view, and back must bring the menu
     * back, or the next click in the same container finds nothing.
     */
    @Test
    public void mainMenuOpensEachScreenAndBackReturns() {
        ActivityPrintMain activity = startApp();
        ViewGroup screen = screenOf(activity);
        click(screen, R.id.idMenuPrintTest);
        assertNotNull(screen.findViewById(R.id.idPrintTicket));
        // Back goes through the dispatcher, as the system back key does; no host run follows it
        // here, so the next click's run processes it.
        activity.getOnBackPressedDispatcher().onBackPressed();
        click(screen, R.id.idMenuConfig);
        assertNotNull(screen.findViewById(R.id.idRadioGroupPrinterList));
        activity.getOnBackPressedDispatcher().onBackPressed();
        click(screen, R.id.idMenuLog);
        assertNotNull(screen.findViewById(R.id.idRadioGrpLog));
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertNotNull(screen.findViewById(R.id.idMenuPrintTest));
    }

    @Test
    public void printTestPrintsAndShowsTheResults() {
        StandInPrinter aps = AndroidHost.plug("aps", true);
        StandInPrinter fwp = AndroidHost.plug("fwp", true);
        // The controller is kept rather than only the activity, because recreate near the end
        // needs it.
        ActivityController<ActivityPrintMain> app = Robolectric.buildActivity(ActivityPrintMain.class).setup();
        ViewGroup screen = screenOf(keep(app));
        AndroidHost.run(200);
        click(screen, R.id.idMenuPrintTest);

        click(screen, R.id.idPrintTicket);
        assertTrue(ink(printedJob(aps)).height() > 200);
        waitUntil(() -> text(screen, R.id.idResultView).equals("Print finished: 0"));
        // The ticket print also ends in one 0x6D command at aps, so later counts of 0x6D start
        // from 1.
        waitUntil(() -> aps.count(0x6D) == 1);
        click(screen, R.id.idPrintPic);
        Rect picture = ink(printedJob(aps));
        // The picture's ink is centred at 224, half of the 448 pixel job width, and measures about
        // 308 by 185, each within 2 pixels.
        assertEquals(224, picture.centerX(), 2);
        assertEquals(308, picture.width(), 2);
        assertEquals(185, picture.height(), 2);
        click(screen, R.id.idPrinterList);
        waitUntil(() -> text(screen, R.id.idResultView).equals("Printer list: [ticket_2inch, label_2inch]"));
        click(screen, R.id.idGetPrinterStatus);
        waitUntil(() -> text(screen, R.id.idResultView).equals("Printer status: 0 Idle"));
        click(screen, R.id.idCutPaper);
        // The cut click raises the 0x6D count from 1 to 2.
        waitUntil(() -> aps.count(0x6D) == 2);

        // Checking loop starts repeated jobs that push the count to at least 4. After unchecking,
        // 2.5 s is allowed for the job in progress, then the count must stay the same through a
        // further 2.5 s.
        click(screen, R.id.idCbLoop);
        waitUntil(() -> aps.count(0x6D) >= 4);
        click(screen, R.id.idCbLoop);
        AndroidHost.run(2500);
        int cuts = aps.count(0x6D);
        AndroidHost.run(2500);
        assertEquals(cuts, aps.count(0x6D));

        // With label_2inch selected, the firmware query answers from fwp, and the label
        // calibration sends fwp one '{' command.
        choosePrinter(screen, R.id.idRGPrinterListTest, "label_2inch");
        click(screen, R.id.idGetFirmware);
        waitUntil(() -> text(screen, R.id.idResultView).equals("Firmware version: FWP-1.02"));
        click(screen, R.id.idCalibrateLabelPaper);
        waitUntil(() -> fwp.count('{') == 1 && text(screen, R.id.idResultView).matches("Calibrat.*: 0"));
        // Ticket calibration still reaches aps while label_2inch is selected, as one 0x84 command
        // there shows.
        click(screen, R.id.idCalibrateTicketPaper);
        waitUntil(() -> aps.count(0x84) == 1);

        app.recreate(); // a rotation: the restored print test screen shows the results
        AndroidHost.run(200);
        // recreate destroys the old activity, so the container is looked up again through
        // app.get(); the old screen must not be used.
        ViewGroup restored = screenOf(app.get());
        click(restored, R.id.idGetPrinterStatus);
        waitUntil(() -> text(restored, R.id.idResultView).equals("Printer status: 0 Idle"));
    }

    /**
     * Each change on the configuration screen must both reach the printer and be stored in
     * preferences under the printer's name.
     */
    @Test
    public void configurationReachesThePrinterAndIsSaved() {
        StandInPrinter aps = AndroidHost.plug("aps", true);
        StandInPrinter fwp = AndroidHost.plug("fwp", true);
        ActivityPrintMain activity = startApp();
        ViewGroup screen = screenOf(activity);
        click(screen, R.id.idMenuConfig);

        click(screen, R.id.idButtonMinusSpeed);
        // One minus click leaves the saved ticket_2inch speed at 115, and aps has meanwhile
        // received 0x73 with 0x04 as its second parameter byte.
        waitUntil(() -> MtPreferencesUtil.getConfiguration(activity, "ticket_2inch", "print_speed", 0) == 115);
        assertEquals(0x04, aps.lastParams(0x73)[1]);
        // The roll back switch is hidden while the ticket printer is chosen and becomes visible
        // once label_2inch is chosen.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.idSwRollBack).getVisibility());

        choosePrinter(screen, R.id.idRadioGroupPrinterList, "label_2inch");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.idSwRollBack).getVisibility());
        click(screen, R.id.idSwRollBack);
        // Turning roll back on sends fwp an 'x' command with parameter text 200000 and saves
        // print_enableRollBack as 1 for label_2inch.
        waitUntil(() -> "200000".equals(fwp.lastParamsText('x')));
        assertEquals(1, MtPreferencesUtil.getConfiguration(activity, "label_2inch", "print_enableRollBack", 0));

        click(screen, R.id.idBtnUpgradeFw);
        // Robolectric records the started intent instead of opening the activity, and
        // getNextStartedActivity reads it back.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(UpdateFirmwareActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void logScreenSetsTheLevelAndCopiesTheLogsToAUsbDisk() throws Exception {
        restartProcess();
        AndroidHost.plug("aps", true);
        ActivityPrintMain activity = startApp();
        ViewGroup screen = screenOf(activity);
        click(screen, R.id.idMenuLog);

        click(screen, R.id.idRadioBtnLogInfo);
        // getLogLevel is called through the service interface, which declares a checked exception,
        // so the lambda rethrows it unchecked to fit the condition it is passed as.
        waitUntil(() -> {
            try {
                return activity.getMtPrintService().getLogLevel("global") == Log.INFO;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // With no USB disk mounted, the copy only shows the insertUdisk message.
        click(screen, R.id.idBtnCopyLog2Udisk);
        assertEquals(activity.getString(R.string.insertUdisk), text(screen, R.id.idTextViewMsg));

        // mountUsbDisk adds a removable volume labelled USB DISK and backed by its own folder. The
        // second copy then writes exactly one entry there, which holds a non-empty PrintLog1.log.
        File disk = AndroidHost.mountUsbDisk("USB DISK");
        click(screen, R.id.idBtnCopyLog2Udisk);
        waitUntil(() -> text(screen, R.id.idTextViewMsg).equals(activity.getString(R.string.finishCopyLog)));
        File[] copies = disk.listFiles();
        assertEquals(1, copies.length);
        assertTrue(new File(copies[0], "PrintLog1.log").length() > 0);
        // The global level goes to WARN after the test set it to INFO.
        activity.getMtPrintService().setLogLevel("global", Log.WARN);
    }

    @Test
    public void firmwareScreenUpdatesMcuAndPrinterAndReportsOnClose() throws Exception {
        AndroidHost.plug("fbc", true);
        startApp();
        // The update reads both images from the public Music folder: a 3 byte MCU image and a
        // 262144 byte printer image.
        Files.write(new File(AndroidHost.musicDir(), "mtfbcmcu.bin").toPath(), new byte[]{1, 2, 3});
        Files.write(new File(AndroidHost.musicDir(), "printer.bin").toPath(), new byte[262144]);
        ActivityController<UpdateFirmwareActivity> controller = Robolectric.buildActivity(UpdateFirmwareActivity.class).setup();
        UpdateFirmwareActivity update = controller.get();
        // The update screen is a plain activity, not a fragment, so lookups go through its
        // window's decor view.
        ViewGroup screen = (ViewGroup) update.getWindow().getDecorView();
        String versions = "MCU Ver: MCU-STANDIN-1.0, Printer Ver: FBC-STANDIN-2.01";
        assertEquals(versions, text(screen, R.id.labelUpdateFirmwareStatus));

        click(screen, R.id.buttonUpdateMcuFirmware);
        waitUntil(() -> text(screen, R.id.labelUpdateFirmwareStatus).equals(update.getString(R.string.update_mcu_firmware_success)));
        click(screen, R.id.buttonUpdatePrinterFirmware);
        waitUntil(() -> text(screen, R.id.labelUpdateFirmwareStatus).equals(update.getString(R.string.update_printer_firmware_success)));
        // Clearing the log puts the status label back to the version line shown when the screen
        // opened.
        click(screen, R.id.buttonLogClear);
        assertEquals(versions, text(screen, R.id.labelUpdateFirmwareStatus));

        // Closing the screen must show a toast with the printer upgrade result; by then
        // printer.bin has been removed from the Music folder.
        controller.pause().stop().destroy();
        AndroidHost.run(100);
        assertEquals("Printer firmware upgrade: success", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(AndroidHost.musicDir(), "printer.bin").exists());
    }
}
