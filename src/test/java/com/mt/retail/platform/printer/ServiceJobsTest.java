package com.mt.retail.platform.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import com.mt.retail.standin.AndroidHost;
import com.mt.retail.standin.StandInPrinter;
import com.mt.retail.standin.UsbHostShadow;

import org.junit.Test;

import java.util.Arrays;

/**
 * The service's print and query calls, through MtPrintService.onBind and the stand-in printers.
 */
public class ServiceJobsTest extends AppTestBase {

    /**
     * Fills the whole bitmap with black, so its ink rectangle is exactly its own size wherever it
     * is placed.
     */
    private static Bitmap block(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        return bitmap;
    }

    /**
     * Client type 3 gets MtPrintBinderV1_1 for API 1.0.0 and 1.7.0 but nothing for 2.0.0. Type 4
     * gets MtMaintainPrinterBinder for 1.0.0 but nothing for 1.7.0, and type 5 gets nothing; a
     * refused bind comes back as null from onBind.
     */
    @Test
    public void bindGivesTheBinderOfTheClientTypeAndVersion() {
        AndroidHost.plug("aps", true);
        assertEquals(MtPrintBinderV1_1.class, AndroidHost.bindPrintService(3, "1.0.0").getClass());
        assertEquals(MtPrintBinderV1_1.class, AndroidHost.bindPrintService(3, "1.7.0").getClass());
        assertEquals(MtMaintainPrinterBinder.class, AndroidHost.bindPrintService(4, "1.0.0").getClass());
        assertNull(AndroidHost.bindPrintService(3, "2.0.0"));
        assertNull(AndroidHost.bindPrintService(4, "1.7.0"));
        assertNull(AndroidHost.bindPrintService(5, "1.0.0"));
    }

    @Test
    public void pluggedPrintersBecomePrintersAndListenersSeeThem() throws Exception {
        StandInPrinter aps = AndroidHost.plug("aps", false);
        IMtPrintService print = printClient();
        Events events = new Events();
        print.registerCallback(events);
        waitUntil(() -> events.log.contains("list [ticket_2inch]"));

        // Event log entries read list followed by the names, or plug followed by a name and 1
        // after attaching or 0 after detaching.
        AndroidHost.plug("fwp", false);
        waitUntil(() -> events.log.contains("list [ticket_2inch, label_2inch]"));
        assertTrue(events.log.contains("plug label_2inch 1"));

        AndroidHost.unplug(aps);
        // With aps gone, fwp is listed as auto_2inch instead of label_2inch, so a printer's name
        // depends on which other printers are attached.
        waitUntil(() -> events.log.contains("list [auto_2inch]"));
        assertTrue(events.log.contains("plug ticket_2inch 0"));

        AndroidHost.plug("linerless56", true);
        waitUntil(() -> events.log.contains("list [linerless_2inch, auto_2inch]"));
        StandInPrinter wide = AndroidHost.plug("linerless80", true);
        waitUntil(() -> events.log.contains("plug linerless_3inch 1"));
        assertTrue(print.printText("linerless_3inch", "80 mm", new MtPrintResult()));
        assertEquals(640, printedJob(wide).getWidth());

        UsbHostShadow.userAgrees = false;
        AndroidHost.plug("aps", false);
        AndroidHost.run(1000);
        assertFalse(print.getPrinterList().contains("ticket_2inch"));
    }

    @Test
    public void printTextRendersItAlignedAndReportsTheEnd() throws Exception {
        StandInPrinter aps = AndroidHost.plug("aps", true);
        IMtPrintService print = printClient();
        Events events = new Events();
        print.registerCallback(events);
        MtPrintResult result = new MtPrintResult();

        // Alignment 2 with font size 40 puts the ink's right edge between 426 and 440, at most 8
        // pixels from the 448 pixel edge, and the print event reports code 0.
        assertTrue(print.printTextWithFontAndAlignment("ticket_2inch", "Total", 40, (byte) 2, result));
        Rect right = ink(printedJob(aps));
        assertTrue(right.right <= 440 && right.right > 425);
        assertTrue(right.width() > 80 && right.width() < 130);
        waitUntil(() -> events.log.contains("print 0"));

        // Alignment 1 through printTextWithParams centres the text at 224, within 4 pixels.
        assertTrue(print.printTextWithParams("ticket_2inch", "Total", 40, (byte) 1, 200, result));
        assertEquals(224, ink(printedJob(aps)).centerX(), 4);
    }

    @Test
    public void printBitmapPlacesItByAlignmentAndOffset() throws Exception {
        StandInPrinter aps = AndroidHost.plug("aps", true);
        IMtPrintService print = printClient();
        MtPrintResult result = new MtPrintResult();
        // Expected left edges of the 100 pixel block: 8 for alignment 0; (448 - 100) / 2 = 174 for
        // 1; 448 - 8 - 100 = 340 for 2; and 8 again for 3.
        int[] expectedLeft = {8, 174, 340, 8};
        for (byte align = 0; align <= 3; align++) {
            assertTrue(print.printBitmap("ticket_2inch", block(100, 20), align, 0, result));
            assertEquals(new Rect(expectedLeft[align], 0, expectedLeft[align] + 100, 20), ink(printedJob(aps)));
        }
        // An offset of 30 with left alignment moves the block from 8 to 8 + 30 = 38.
        assertTrue(print.printBitmap("ticket_2inch", block(100, 20), (byte) 0, 30, result));
        assertEquals(38, ink(printedJob(aps)).left);
    }

    @Test
    public void printBarcodeWithCaptionBelowAndQrCode() throws Exception {
        StandInPrinter aps = AndroidHost.plug("aps", true);
        IMtPrintService print = printClient();
        MtPrintResult result = new MtPrintResult();

        // The bars fill the top 60 rows and are centred within 10 pixels. The caption is drawn
        // below row 60 and is narrower than the bars.
        assertTrue(print.printBarCode("ticket_2inch", "12345678", 8, 300, 60, (byte) 1, 2, 0, result));
        Bitmap printed = printedJob(aps);
        Rect bars = ink(printed, new Rect(0, 0, 448, 60));
        assertEquals(224, bars.centerX(), 10);
        assertTrue(bars.width() > 200 && bars.height() == 60);
        Rect caption = ink(printed, new Rect(0, 60, 448, printed.getHeight()));
        assertFalse(caption.isEmpty());
        assertTrue(caption.width() < bars.width());

        assertTrue(print.printQRCode("ticket_2inch", "MT Retail", 200, (byte) 1, 0, result));
        Rect qr = ink(printedJob(aps));
        assertEquals(qr.width(), qr.height());
        assertEquals(224, qr.centerX(), 4);

        // Status bytes 0x24, 0x00 make the barcode call return false with code -2003; the status
        // query reports the same bytes as OutOfPaper.
        aps.status = new byte[]{0x24, 0x00};
        assertFalse(print.printBarCode("ticket_2inch", "12345678", 8, 300, 60, (byte) 1, 2, 0, result));
        assertEquals(-2003, result.getReturnCode());
    }

    @Test
    public void printColumnsLaysOutEachColumnInItsShare() throws Exception {
        StandInPrinter aps = AndroidHost.plug("aps", true);
        IMtPrintService print = printClient();
        MtPrintResult result = new MtPrintResult();

        // Two columns of 50 each: A, aligned left, starts within 15 pixels of the left edge; B,
        // aligned right, ends past 432; the band from 60 to 388 has no ink.
        assertTrue(print.printColumnsText("ticket_2inch", new String[]{"A", "B"}, new int[]{50, 50}, new int[]{0, 2}, result));
        Bitmap printed = printedJob(aps);
        assertTrue(ink(printed, new Rect(0, 0, 60, printed.getHeight())).left < 15);
        assertTrue(ink(printed, new Rect(388, 0, 448, printed.getHeight())).right > 432);
        assertTrue(ink(printed, new Rect(60, 0, 388, printed.getHeight())).isEmpty());
    }

    @Test
    public void printBlankLinesSeparationLineAndTestPaper() throws Exception {
        StandInPrinter aps = AndroidHost.plug("aps", true);
        IMtPrintService print = printClient();
        MtPrintResult result = new MtPrintResult();

        // Two blank lines give a job taller than 60 pixels with no ink in it.
        assertTrue(print.printBlankLine("ticket_2inch", 2, result));
        Bitmap blank = printedJob(aps);
        assertTrue(blank.getHeight() > 60 && ink(blank).isEmpty());

        assertTrue(print.printSeparationLine("ticket_2inch", "-", result));
        Rect line = ink(printedJob(aps));
        assertTrue(line.left < 20 && line.right > 420);

        // The test paper call puts the printer version into the result message.
        assertTrue(print.printTestPaper("ticket_2inch", result));
        assertEquals("APS-STANDIN 1.0", result.getMsg());
        assertTrue(ink(printedJob(aps)).width() > 200);
    }

    @Test
    public void paperFeedCutAndCalibration() throws Exception {
        StandInPrinter aps = AndroidHost.plug("aps", true);
        IMtPrintService print = printClient();
        Events events = new Events();
        print.registerCallback(events);
        MtPrintResult result = new MtPrintResult();

        assertTrue(print.feedPaper("ticket_2inch", 10, result));
        // A feed of 10 reaches aps as 0x4A with parameters 0, 80, and the async feed of 5 as 0,
        // 40: each unit adds 8 to the last byte.
        assertArrayEquals(new byte[]{0, 80}, aps.lastParams(0x4A));
        assertTrue(print.feedPaperAsync("ticket_2inch", 5, result));
        waitUntil(() -> events.log.contains("feed 0"));
        assertArrayEquals(new byte[]{0, 40}, aps.lastParams(0x4A));

        // The 0x6D count is waited for rather than read at once; the cut of 50 arrives with
        // parameters 0x53 and 70.
        assertTrue(print.cutPaper("ticket_2inch", 50, result));
        waitUntil(() -> aps.count(0x6D) == 1);
        assertArrayEquals(new byte[]{0x53, 70}, aps.lastParams(0x6D));

        // The blocking and the async calibration each send 0x84, so the count is 2 once the async
        // calibration event has arrived.
        assertTrue(print.calibrateOutOfPaper("ticket_2inch", result));
        assertTrue(print.calibrateOutOfPaperAsync("ticket_2inch", result));
        waitUntil(() -> events.log.contains("calibration 0"));
        assertEquals(2, aps.count(0x84));

        // The 0x2A count is read first because earlier steps may already have sent 0x2A.
        // beginPrint adds exactly one more, and a text print still leaves ink afterwards.
        int begins = aps.count(0x2A);
        print.beginPrint("ticket_2inch");
        waitUntil(() -> aps.count(0x2A) == begins + 1);
        assertTrue(print.printText("ticket_2inch", "after begin", result));
        assertFalse(ink(printedJob(aps)).isEmpty());
    }

    @Test
    public void queriesAnswerFromThePrinter() throws Exception {
        StandInPrinter aps = AndroidHost.plug("aps", true);
        IMtPrintService print = printClient();
        MtPrintResult result = new MtPrintResult();

        assertTrue(print.getPrinterStatus("ticket_2inch", result));
        assertEquals("Idle", result.getMsg());
        aps.status = new byte[]{0x24, 0x00};
        assertFalse(print.getPrinterStatus("ticket_2inch", result));
        assertEquals(-2003, result.getReturnCode());
        assertEquals("OutOfPaper", result.getMsg());

        // The next 0x5A reply is a single 0x01 byte, which the status call reports as -9; the
        // serial number query after it succeeds.
        aps.answerOnce(0x5A, new byte[]{0x01});
        assertFalse(print.getPrinterStatus("ticket_2inch", result));
        assertEquals(-9, result.getReturnCode());

        assertTrue(print.getPrinterSerialNo("ticket_2inch", result));
        assertEquals("APS81940001", result.getMsg());
        assertTrue(print.getPrinterVersion("ticket_2inch", result));
        assertEquals("APS-STANDIN 1.0", result.getMsg());
        // Values read from the plugged printer: speed 125 and contrast 4. The cut counter gives
        // -8, the same code setPrintMode returns when refused.
        assertEquals(125, print.getSpeed("ticket_2inch"));
        assertEquals(4, print.getContrast("ticket_2inch"));
        assertEquals(-8, print.getCutPaperTimes("ticket_2inch"));
    }

    @Test
    public void settingsAreSavedAndAppliedWhenThePrinterIsPluggedAgain() throws Exception {
        StandInPrinter aps = AndroidHost.plug("aps", true);
        IMtPrintService print = printClient();
        MtPrintResult result = new MtPrintResult();

        // Every setter succeeds except setPrintMode 1, which is refused with -8.
        assertTrue(print.setPrintSpeed("ticket_2inch", 100, result));
        assertTrue(print.setPrintContrast("ticket_2inch", 8, result));
        assertTrue(print.setLeftMargin("ticket_2inch", 40, result));
        assertTrue(print.setRightMargin("ticket_2inch", 0, result));
        assertTrue(print.setPaperWidth("ticket_2inch", 40, result));
        assertTrue(print.setDefaultAlignment("ticket_2inch", (byte) 0, result));
        assertTrue(print.setDefaultFontSize("ticket_2inch", 20, result));
        assertFalse(print.setPrintMode("ticket_2inch", (byte) 1, result));
        assertEquals(-8, result.getReturnCode());
        assertTrue(print.setDefaultTextLineWidth("ticket_2inch", 50, result));

        AndroidHost.unplug(aps);
        StandInPrinter again = AndroidHost.plug("aps", true);
        waitUntil(() -> again.count(0x61) == 1);
        assertArrayEquals(new byte[]{0x53, 0x04, (byte) 0xE2}, again.lastParams(0x73));
        assertArrayEquals(new byte[]{0x53, (byte) 0xFF}, again.lastParams(0x44));
        assertTrue(print.printText("ticket_2inch", "MMMMMMMMMM", result));
        Rect text = ink(printedJob(again));
        assertEquals(104, text.left, 3);
        assertTrue(text.height() < 20 && text.width() < 130);
    }

    @Test
    public void setCommandScalesRotatesReopensAndChecksTheLicence() throws Exception {
        AndroidHost.plug("aps", true);
        StandInPrinter fwp = AndroidHost.plug("fwp", true);
        IMtPrintService print = printClient();
        MtPrintResult result = new MtPrintResult();

        assertTrue(print.printText("label_2inch", "MM", result));
        int normalWidth = ink(printedJob(fwp)).width();
        // setCommand 1 with "2.0" makes the same text about twice as wide, within 0.2 of the
        // ratio.
        assertTrue(print.setCommand("label_2inch", 1, 0, "2.0", result));
        assertTrue(print.printText("label_2inch", "MM", result));
        assertEquals(2.0, ink(printedJob(fwp)).width() / (double) normalWidth, 0.2);

        Bitmap corner = Bitmap.createBitmap(100, 40, Bitmap.Config.ARGB_8888);
        corner.eraseColor(Color.WHITE);
        int[] black = new int[200];
        Arrays.fill(black, Color.BLACK);
        // A 20 by 10 black block goes into the top left corner of the white 100 by 40 bitmap, with
        // stride 20 for the 200 pixel array.
        corner.setPixels(black, 0, 20, 0, 0, 20, 10);
        // With setCommand 6 and 0, the block prints at 0,0; with 1 it prints at 80,30 to 100,40,
        // which is the bitmap turned half a turn.
        assertTrue(print.setCommand("label_2inch", 6, 0, null, result));
        assertTrue(print.printBitmap("label_2inch", corner, (byte) 0, 0, result));
        assertEquals(new Rect(0, 0, 20, 10), ink(printedJob(fwp)));
        assertTrue(print.setCommand("label_2inch", 6, 1, null, result));
        assertTrue(print.printBitmap("label_2inch", corner, (byte) 0, 0, result));
        assertEquals(new Rect(80, 30, 100, 40), ink(printedJob(fwp)));

        // Commands 4 and 5 are followed by a status query, which must still succeed.
        assertTrue(print.setCommand("label_2inch", 4, 0, null, result));
        assertTrue(print.setCommand("label_2inch", 5, 0, null, result));
        assertTrue(print.getPrinterStatus("label_2inch", result));

        // Command 3 with this text fails with code -4 and the message UID Auth Not OK.
        assertFalse(print.setCommand("label_2inch", 3, 0, "0123456789", result));
        assertEquals(-4, result.getReturnCode());
        assertEquals("UID Auth Not OK", result.getMsg());
    }

    @Test
    public void setExtCommandPrintsAnEscPosStream() throws Exception {
        StandInPrinter aps = AndroidHost.plug("aps", true);
        IMtPrintService print = printClient();
        MtPrintResult result = new MtPrintResult();
        // ESC/POS: initialise (ESC @), right alignment (ESC a 2), the text and a line feed, then a
        // cut (GS V 'B' 0). That is why the ink ends past 425 and one 0x6D reaches aps.
        byte[] escPos = {0x1B, 0x40, 0x1B, 0x61, 0x02, 'T', 'o', 't', 'a', 'l', 0x0A, 0x1D, 0x56, 'B', 0};

        assertTrue(print.setExtCommand("ticket_2inch", 2, 0, null, new MtByteArray(escPos), result));
        Rect text = ink(printedJob(aps));
        assertTrue(text.right > 425 && text.width() < 100);
        waitUntil(() -> aps.count(0x6D) == 1);
    }
}
