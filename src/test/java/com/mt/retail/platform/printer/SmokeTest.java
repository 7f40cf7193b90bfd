package com.mt.retail.platform.printer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.mt.retail.standin.AndroidHost;
import com.mt.retail.standin.StandInPrinter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @After
    public void tearDown() {
        AndroidHost.shutdown();
    }

    @Test
    public void printsText() throws Exception {
        StandInPrinter aps = AndroidHost.plug("aps", true);
        IMtPrintService print = IMtPrintService.Stub.asInterface(AndroidHost.bindPrintService(3, "1.7.0"));
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("LIST " + print.getPrinterList());
        MtPrintResult r = new MtPrintResult();
        boolean ok = print.printText("ticket_2inch", "Hello World", r);
        System.out.println("OK " + ok + " " + r.getReturnCode());
        Thread.sleep(1500);
        System.out.println("ROWS " + aps.printedRows());
        aps.savePrinted(new java.io.File("/tmp/aps.png"));
        print.getPrinterVersion("ticket_2inch", r);
        System.out.println("VER " + r.getMsg());
    }
}
