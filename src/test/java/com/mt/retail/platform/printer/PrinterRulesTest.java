package com.mt.retail.platform.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;

import com.mt.retail.mtutil.PathUtils;
import com.mt.retail.standin.AndroidHost;
import com.mt.retail.standin.StandInPrinter;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The rules the service rests on: the binder's checks, the factory's printer names, each driver's
 * status bytes, the ESC/POS parser, log levels per tag and the firmware upgrade's errors.
 */
public class PrinterRulesTest extends AppTestBase {

    /**
     * Folds a boolean call and its result into one int, 0 on success or else the result's code, so
     * each assert compares a single number.
     */
    private static int code(boolean ok, MtPrintResult result) {
        return ok ? 0 : result.getReturnCode();
    }

    @Test
    public void binderRejectsUnknownPrintersAndBadParameters() throws Exception {
        // Only aps is plugged, so ticket_2inch is the one name served: other names answer -3,
        // while bad arguments to ticket_2inch answer -4.
        AndroidHost.plug("aps", true);
        IMtPrintService print = printClient();
        MtPrintResult r = new MtPrintResult();
        Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);

        assertEquals(-3, code(print.printText("linerless_2inch", "x", r), r));
        assertEquals(-3, print.getSpeed("label_2inch"));
        // Sizes 11 and 161 are refused and 160 accepted, so 160 is the largest size the binder
        // takes.
        assertEquals(-4, code(print.printTextWithFont("ticket_2inch", "x", 11, r), r));
        assertEquals(-4, code(print.printTextWithFont("ticket_2inch", "x", 161, r), r));
        assertEquals(0, code(print.printTextWithFont("ticket_2inch", "x", 160, r), r));
        assertEquals(-4, code(print.printText("ticket_2inch", "", r), r));
        assertEquals(-4, code(print.setDefaultFontSize("ticket_2inch", 300, r), r));
        assertEquals(-4, code(print.setLeftMargin("ticket_2inch", -1, r), r));
        assertEquals(-4, code(print.setRightMargin("ticket_2inch", 441, r), r));
        assertEquals(-4, code(print.setPaperWidth("ticket_2inch", 1, r), r));
        assertEquals(-4, code(print.setDefaultAlignment("ticket_2inch", (byte) 3, r), r));
        assertEquals(-4, code(print.printBitmap("ticket_2inch", bitmap, (byte) 4, 0, r), r));
        assertEquals(-4, code(print.printBitmap("ticket_2inch", bitmap, (byte) 0, -1, r), r));
        assertEquals(-4, code(print.printBitmap("ticket_2inch", null, (byte) 0, 0, r), r));
        assertEquals(-4, code(print.feedPaper("ticket_2inch", 0, r), r));
        assertEquals(-4, code(print.printColumnsText("ticket_2inch", new String[]{"a", "b"}, new int[]{50}, new int[]{0, 2}, r), r));
        assertEquals(-4, code(print.printColumnsText("ticket_2inch", new String[0], new int[0], new int[0], r), r));
        assertEquals(-4, code(print.printColumnsText("ticket_2inch", null, null, null, r), r));
        // Command 9 is a bad parameter (-4) while command 6 answers -3, and the non-integer text
        // "2.5" is -4.
        assertEquals(-4, code(print.setCommand("ticket_2inch", 9, 0, null, r), r));
        assertEquals(-3, code(print.setCommand("ticket_2inch", 6, 1, null, r), r));
        assertEquals(-4, code(print.setCommand("ticket_2inch", 1, 0, "2.5", r), r));
        assertEquals(-4, code(print.setExtCommand("ticket_2inch", 1, 0, null, new MtByteArray(new byte[]{0x0A}), r), r));
        // The print binder's write answers -8, while the maintenance binder below accepts write
        // and refuses only an empty string.
        assertEquals(-8, print.write("ticket_2inch", "x"));

        IMtPrintService maintain = maintainClient();
        // Command 13 is refused as -4, command 8 on the ticket printer answers -8, and a label
        // command with no label printer plugged answers -3.
        assertEquals(-4, maintain.setMaintenanceCommand("ticket_2inch", 4, -1, null));
        assertEquals(-4, maintain.setMaintenanceCommand("ticket_2inch", 13, 0, null));
        assertEquals(-8, maintain.setMaintenanceCommand("ticket_2inch", 8, 1, null));
        assertEquals(-3, maintain.setMaintenanceCommand("label_2inch", 1, 0, null));
        assertEquals(-4, maintain.write("ticket_2inch", ""));
    }

    @Test
    public void labelPrinterServesTheAutoAndTicketNames() throws Exception {
        // The fbc printer alone is listed only as auto_2inch, yet jobs named ticket_2inch or
        // label_2inch still print on it.
        StandInPrinter fbc = AndroidHost.plug("fbc", true);
        IMtPrintService print = printClient();
        MtPrintResult r = new MtPrintResult();
        assertEquals(Arrays.asList("auto_2inch"), print.getPrinterList());

        assertTrue(print.printText("ticket_2inch", "ticket", r));
        // Each job sets the paper mode with 'M': "1" for ticket, "0" for label.
        assertEquals("1", fbc.lastParamsText('M'));
        printedJob(fbc);
        assertTrue(print.printText("auto_2inch", "auto", r));
        // An auto job keeps the mode the last named job left, "1" here and "0" after the label job
        // below.
        assertEquals("1", fbc.lastParamsText('M'));
        printedJob(fbc);
        assertTrue(print.printText("label_2inch", "label", r));
        assertEquals("0", fbc.lastParamsText('M'));
        printedJob(fbc);
        assertTrue(print.printText("auto_2inch", "auto", r));
        assertEquals("0", fbc.lastParamsText('M'));
        // Four jobs but three 'M' commands counted, so not every job sends the mode.
        assertEquals(3, fbc.count('M'));
        printedJob(fbc);

        AndroidHost.unplug(fbc);
        waitUntil(() -> {
            try {
                return print.getPrinterList().isEmpty();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        StandInPrinter fwp = AndroidHost.plug("fwp", true);
        // The fwp driver sends one 'M' after plugging; waiting for it fixes the starting count.
        waitUntil(() -> fwp.count('M') == 1);
        fwp.answerOnce('M', new byte[]{0, 0x1B, 0x15}); // NAK: the ticket mode is sent again
        assertTrue(print.printText("ticket_2inch", "mode refused once", r));
        // The three 'M' commands are the one sent on plug, the one refused with NAK and the
        // repeat, whose parameter "1" is the ticket mode.
        assertEquals(3, fwp.count('M'));
        assertEquals("1", fwp.lastParamsText('M'));
        printedJob(fwp);
        AndroidHost.unplug(fwp);
        AndroidHost.plug("aps", true);
        AndroidHost.plug("fbc", true);
        // With a ticket printer present, fbc is listed as label_2inch rather than auto_2inch.
        waitUntil(() -> {
            try {
                return print.getPrinterList().equals(Arrays.asList("ticket_2inch", "label_2inch"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    public void eachDriverReadsItsStatusBytes() throws Exception {
        StandInPrinter aps = AndroidHost.plug("aps", true);
        StandInPrinter fwp = AndroidHost.plug("fwp", true);
        IMtPrintService print = printClient();
        MtPrintResult r = new MtPrintResult();
        Object[][] cases = {
                {aps, new byte[]{0x30, 0}, -2002}, {aps, new byte[]{0x21, 0}, -2004}, {aps, new byte[]{0x22, 0}, -2007},
                {aps, new byte[]{0x24, 0}, -2003}, {aps, new byte[]{0x00, 0}, -2001}, {aps, new byte[]{0x20, 0x04}, -2010},
                {fwp, new byte[]{0x20, 0}, -2010}, {fwp, new byte[]{0x09, 0}, -2005}, {fwp, new byte[]{0x02, 0}, -2003},
                {fwp, new byte[]{0x04, 0}, -2004}, {fwp, new byte[]{0x10, 0}, -2012}, {fwp, new byte[]{0x40, 0}, -2007},
                {fwp, new byte[]{0x00, 1}, -2002}, {fwp, new byte[]{0x00, 2}, -2001}, {fwp, new byte[]{0x00, 0}, 0},
        };
        for (Object[] c : cases) {
            StandInPrinter printer = (StandInPrinter) c[0];
            printer.status = (byte[]) c[1];
            // aps serves ticket_2inch and fwp label_2inch, so the name picks the driver; r is
            // reused and overwritten by each call.
            print.getPrinterStatus(printer == aps ? "ticket_2inch" : "label_2inch", r);
            assertEquals(printer.kind + " " + Arrays.toString((byte[]) c[1]), c[2], r.getReturnCode());
        }

        AndroidHost.unplug(fwp);
        StandInPrinter fbc = AndroidHost.plug("fbc", true);
        // Waiting until fbc has sent its 'V' or 0xDF command after plugging keeps that start-up
        // exchange apart from the status cases.
        waitUntil(() -> fbc.count('V') + fbc.count(0xDF) > 0);
        // For fbc, only 0x20,0 gives 0: a first byte of 0x00 is -2013, and extra bits with 0x20,
        // as in 0x22, give a fault code such as -2003.
        Object[][] fbcCases = {
                {new byte[]{0x22, 0}, -2003}, {new byte[]{0x00, 0}, -2013}, {new byte[]{0x28, 0}, -2005},
                {new byte[]{0x24, 0}, -2004}, {new byte[]{0x30, 0}, -2012}, {new byte[]{0x20, 1}, -2002},
                {new byte[]{0x20, 0x20}, -2006}, {new byte[]{0x20, 0}, 0},
        };
        for (Object[] c : fbcCases) {
            fbc.status = (byte[]) c[0];
            print.getPrinterStatus("label_2inch", r);
            assertEquals("fbc " + Arrays.toString((byte[]) c[0]), c[1], r.getReturnCode());
        }
    }

    @Test
    public void escPosParserPrintsCodesImagesAndFeeds() throws Exception {
        StandInPrinter aps = AndroidHost.plug("aps", true);
        IMtPrintService print = printClient();
        MtPrintResult r = new MtPrintResult();
        // GS H 2 places the human-readable text under the barcode, GS h 50 sets the bars 50 dots
        // tall, and GS k 'I' with length 4 prints "1234".
        byte[] barcode = {0x1D, 'H', 2, 0x1D, 'h', 50, 0x1D, 'k', 'I', 4, '1', '2', '3', '4'};
        // Command 2 of setExtCommand hands the raw bytes to the ESC/POS parser.
        assertTrue(print.setExtCommand("ticket_2inch", 2, 0, null, new MtByteArray(barcode), r));
        Bitmap printed = printedJob(aps);
        // The bars fill exactly the first 50 rows, as GS h 50 asks, and the text lies below them.
        assertEquals(50, ink(printed, new Rect(0, 0, 448, 50)).height());
        assertFalse(ink(printed, new Rect(0, 50, 448, printed.getHeight())).isEmpty());

        // ESC a 1 centres; the first GS ( k, whose length 5 covers 49, 80, 48 and "MT", stores the
        // QR data, and the second (49, 81, 48) prints it.
        byte[] qr = {0x1B, 'a', 1, 0x1D, '(', 'k', 5, 0, 49, 80, 48, 'M', 'T', 0x1D, '(', 'k', 3, 0, 49, 81, 48};
        assertTrue(print.setExtCommand("ticket_2inch", 2, 0, null, new MtByteArray(qr), r));
        Rect code = ink(printedJob(aps));
        // On the 448-dot line the centred code's middle is 224, give or take 4 dots, and a QR
        // symbol is square.
        assertEquals(224, code.centerX(), 4);
        assertEquals(code.width(), code.height());

        // GS v 0 with xL=1, xH=0, yL=2, yH=0 declares a raster one byte (8 dots) wide and two rows
        // high, rows 0xF0 and 0x0F.
        byte[] image = {0x1B, '@', 0x1D, 'v', '0', 3, 1, 0, 2, 0, (byte) 0xF0, (byte) 0x0F};
        assertTrue(print.setExtCommand("ticket_2inch", 2, 0, null, new MtByteArray(image), r));
        assertEquals(new Rect(8, 0, 16, 2), ink(printedJob(aps), new Rect(0, 0, 448, 2)));

        // ESC J 30 feeds 30 dots and ESC d 3 three lines, so the job is blank paper taller than 30
        // rows.
        byte[] feeds = {0x1B, 'J', 30, 0x1B, 'd', 3};
        assertTrue(print.setExtCommand("ticket_2inch", 2, 0, null, new MtByteArray(feeds), r));
        Bitmap blank = printedJob(aps);
        assertTrue(blank.getHeight() > 30 && ink(blank).isEmpty());

        assertTrue(print.setExtCommand("ticket_2inch", 2, 0, null, new MtByteArray(new byte[]{0x1D, 'V', 0}), r));
        waitUntil(() -> aps.count(0x6D) == 1);
    }

    @Test
    public void escPosParserRejectsBadInput() throws Exception {
        AndroidHost.plug("aps", true);
        IMtPrintService print = printClient();
        MtPrintResult r = new MtPrintResult();
        // Each array stops inside a command: a lone ESC, a lone FS, text ending in GS, and a
        // barcode declaring 9 data bytes with only two after it. All answer -4.
        byte[][] truncated = {{0x1B}, {0x1C}, {'x', 0x1D}, {0x1D, 'k', 'I', 9, '1', 0x1B}};
        for (byte[] bytes : truncated) {
            assertEquals(Arrays.toString(bytes), -4, code(print.setExtCommand("ticket_2inch", 2, 0, null, new MtByteArray(bytes), r), r));
        }
        // A lone 0x09 is answered -8, not -4 like the truncated input.
        assertEquals(-8, code(print.setExtCommand("ticket_2inch", 2, 0, null, new MtByteArray(new byte[]{0x09}), r), r));
    }

    @Test
    public void logLevelOfATagOverridesTheGlobalOne() throws Exception {
        restartProcess();
        AndroidHost.plug("aps", true);
        IMtPrintService print = printClient();
        assertEquals(0, print.setLogLevel("MtEscPos", Log.DEBUG));
        // Other tags stay at WARN, so DEBUG applies to MtEscPos alone.
        assertEquals(Log.WARN, print.getLogLevel("MtPrintBinderV1_1"));
        assertTrue(print.setExtCommand("ticket_2inch", 2, 0, null, new MtByteArray(new byte[]{0x1B, 'a', 1}), new MtPrintResult()));
        File log = new File(PathUtils.getInternalAppLogPath(RuntimeEnvironment.getApplication()), "PrintLog1.log");
        // The parser's debug line for ESC a 1 must reach the file under its tag, while no binder
        // debug line for the same request may appear.
        waitUntil(() -> read(log).contains(" D/MtEscPos: [CMD] SET_ALIGN ESC a n: 0x1"));
        assertFalse(read(log).contains(" D/MtPrintBinderV1_1: "));
    }

    @Test
    public void firmwareUpgradeReportsMissingFileWrongSizeAndMissingDisk() throws Exception {
        AndroidHost.plug("aps", true);
        AndroidHost.plug("fbc", true);
        IMtPrintService maintain = maintainClient();
        // With no printer.bin or MCU image in the music folder, commands 11 and 12 answer -4;
        // command 12 on the ticket printer answers -8.
        assertEquals(-4, maintain.setMaintenanceCommand("label_2inch", 11, 0, null));
        assertEquals(-4, maintain.setMaintenanceCommand("label_2inch", 12, 0, null));
        assertEquals(-8, maintain.setMaintenanceCommand("ticket_2inch", 12, 0, null));

        File firmware = new File(AndroidHost.musicDir(), "printer.bin");
        Files.write(firmware.toPath(), new byte[1000]);
        // A 1000-byte image is refused with -12; the 262144-byte one below passes that check.
        assertEquals(-12, maintain.setMaintenanceCommand("label_2inch", 11, 0, null));

        Files.write(firmware.toPath(), new byte[262144]);
        // With the direct flag set and no USB disk mounted, the upgrade answers -14 and leaves
        // printer.bin in place.
        MtPrinterLabel_FBC.upgradePrinterFirmwareDirectlyFlag = true;
        // The flag is static and outlives the test, so finally clears it even when the assert
        // fails.
        try {
            assertEquals(-14, maintain.setMaintenanceCommand("label_2inch", 11, 0, null));
        } finally {
            MtPrinterLabel_FBC.upgradePrinterFirmwareDirectlyFlag = false;
        }
        assertTrue(firmware.exists());
    }
}
