package com.mt.retail.platform.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Rect;
import android.util.Log;

import com.mt.retail.mtutil.PathUtils;
import com.mt.retail.standin.AndroidHost;
import com.mt.retail.standin.StandInPrinter;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import java.util.stream.Collectors;

/**
 * Logging, the maintenance binder, firmware, the test hooks and the boot receiver.
 */
public class DeviceJobsTest extends AppTestBase {

    @Test
    public void logLevelsAreSavedLoadedAgainAtStartAndTheFileLogIsWritten() throws Exception {
        restartProcess();
        AndroidHost.plug("aps", true);
        IMtPrintService print = printClient();
        assertEquals(0, print.setLogLevel("global", Log.DEBUG));
        assertEquals(-6, print.setLogLevel("global", 9));
        assertEquals(Log.DEBUG, print.getLogLevel("global"));
        assertTrue(print.printText("ticket_2inch", "logged", new MtPrintResult()));
        File log = new File(PathUtils.getInternalAppLogPath(RuntimeEnvironment.getApplication()), "PrintLog1.log");
        waitUntil(() -> read(log).contains(" D/MtPrintBinderV1_1: ==> Rcv Req: ticket_2inch printTextWithParams: logged"));

        AndroidHost.shutdown();
        restartProcess();
        assertEquals(Log.DEBUG, printClient().getLogLevel("global"));
        assertEquals(0, print.setLogLevel("global", Log.WARN));
    }

    @Test
    public void maintenanceBinderReadsWritesAndSetsThePrinter() throws Exception {
        StandInPrinter aps = AndroidHost.plug("aps", true);
        StandInPrinter fwp = AndroidHost.plug("fwp", true);
        IMtPrintService maintain = maintainClient();
        MtPrintResult result = new MtPrintResult();

        assertEquals(3, maintain.write("label_2inch", "\u0001\u001BZ"));
        assertEquals(6, maintain.read("label_2inch", 1000, result));
        assertEquals("\u0001\u001B\u0000Z\u0000\u0000", result.getMsg());

        assertEquals(0, maintain.setMaintenanceCommand("ticket_2inch", 1, 0, null));
        assertEquals(1, aps.count(0x64));
        assertEquals(0, maintain.setMaintenanceCommand(null, 3, Log.INFO, "MtEscPos"));
        assertEquals(Log.INFO, maintain.setMaintenanceCommand(null, 2, 0, "MtEscPos"));
        assertEquals(0, maintain.setMaintenanceCommand("label_2inch", 4, 24, null));
        assertEquals("024", fwp.lastParamsText('O'));
        assertEquals(0, maintain.setMaintenanceCommand("label_2inch", 5, 1, null));
        assertEquals("200000", fwp.lastParamsText('x'));
        assertEquals(0, maintain.setMaintenanceCommand("label_2inch", 6, 1, null));
        assertEquals("1", fwp.lastParamsText('A'));
        assertEquals(0, maintain.setMaintenanceCommand("label_2inch", 7, 1, null));
        assertEquals("1", fwp.lastParamsText(0x91));
        assertEquals(0, maintain.setMaintenanceCommand("label_2inch", 8, 1, null));
        assertEquals("1", fwp.lastParamsText(0xC8));
        assertEquals(0, maintain.setMaintenanceCommand("ticket_2inch", 10, 30, null));
        assertEquals(0, maintain.setMaintenanceCommand("ticket_2inch", 9, 0, null));
        assertTrue(maintain.cutPaper("ticket_2inch", 50, result));
        waitUntil(() -> aps.count(0x6D) == 1);
        assertArrayEquals(new byte[]{0x53, 30}, aps.lastParams(0x6D));
    }

    @Test
    public void firmwareIsWrittenToThePrintersDiskAndTheMcuIsUpgraded() throws Exception {
        AndroidHost.plug("fbc", true);
        IMtPrintService maintain = maintainClient();
        byte[] firmware = new byte[262144];
        new Random(7).nextBytes(firmware);
        File inMusic = new File(AndroidHost.musicDir(), "printer.bin");
        Files.write(inMusic.toPath(), firmware);

        assertEquals(0, maintain.setMaintenanceCommand("label_2inch", 11, 0, null));
        File written = new File(AndroidHost.mountUsbDisk("CRP DISABLD"), "firmware.bin");
        assertArrayEquals(firmware, Files.readAllBytes(written.toPath()));
        assertFalse(inMusic.exists());

        written.delete();
        File onDisk = new File(AndroidHost.mountUsbDisk("USB DISK"), "printer.bin");
        Files.write(onDisk.toPath(), firmware);
        MtPrinterLabel_FBC.upgradePrinterFirmwareDirectlyFlag = true;
        assertEquals(0, maintain.setMaintenanceCommand("label_2inch", 11, 0, null));
        MtPrinterLabel_FBC.upgradePrinterFirmwareDirectlyFlag = false;
        assertArrayEquals(firmware, Files.readAllBytes(written.toPath()));
        assertTrue(onDisk.exists());

        File mcu = new File(AndroidHost.musicDir(), "mtfbcmcu.bin");
        Files.write(mcu.toPath(), new byte[]{1, 2, 3});
        assertEquals(0, maintain.setMaintenanceCommand("label_2inch", 12, 0, null));
        assertFalse(mcu.exists());
    }

    @Test
    public void testHooksPrintTheTestPictureAndSaveThePrintedBitmap() throws Exception {
        AndroidHost.run(3100); // the test-hook threads of services of earlier tests end
        restartProcess();
        File music = AndroidHost.musicDir();
        Files.write(new File(music, "labelbitmaplog.txt").toPath(), "enable=true\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(music, "printtestcmd.txt").toPath(), new byte[0]);
        StandInPrinter fwp = AndroidHost.plug("fwp", true);
        printClient();

        assertEquals(new Rect(64, 64, 384, 256), ink(printedJob(fwp)));
        new File(music, "printtestcmd.txt").delete();
        assertTrue(MtBitmap.getEnableDebug());
        assertEquals(448, MtBitmap.readBitmapFromFile("org_pic.png").getWidth());
        MtBitmap.setEnableDebug(false);
    }

    @Test
    public void bootReceiverLogsBootAndShutdown() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        AndroidHost.run(100);
        String logged = ShadowLog.getLogsForTag("BootReceiver").stream().map(item -> item.msg).collect(Collectors.joining("\n"));
        assertTrue(logged.contains("PrinterService onReceive ACTION_BOOT_COMPLETED."));
        assertTrue(logged.contains("PrinterService onReceive ACTION_SHUTDOWN."));
    }
}
