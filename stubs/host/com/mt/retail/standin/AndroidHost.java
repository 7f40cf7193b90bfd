package com.mt.retail.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import com.mt.retail.platform.printer.MtPrintService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The host's part of an Android device, under Robolectric: plugs the stand-in printers into the
 * USB host (device list, permission, attach/detach broadcasts), mounts USB disks as removable
 * storage volumes, and creates and binds the app's services as Android would.
 */
public final class AndroidHost {
    private static final Map<String, StandInPrinter> PRINTERS = new ConcurrentHashMap<>();
    private static final Map<String, ServiceController<? extends Service>> SERVICES = new LinkedHashMap<>();
    private static final Map<String, File> DISKS = new LinkedHashMap<>();
    private static final long RUN_STEP_MS = 10;
    private static int sDeviceNo = 1;

    private AndroidHost() {
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static UsbManager usbManager() {
        return (UsbManager) app().getSystemService(Context.USB_SERVICE);
    }

    /**
     * Lets the device run for ms: the main looper works and the clock moves on in step with real
     * time, so delayed messages of every looper come due.
     */
    public static void run(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(RUN_STEP_MS));
            try {
                Thread.sleep(RUN_STEP_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    /**
     * Plugs a stand-in printer (aps, linerless56, linerless80, fwp or fbc) into the USB host.
     */
    public static StandInPrinter plug(String kind, boolean hasPermission) {
        StandInPrinter printer = StandInPrinter.create(kind, String.format("/dev/bus/usb/001/%03d", ++sDeviceNo));
        PRINTERS.put(printer.device.getDeviceName(), printer);
        shadowOf(usbManager()).addOrUpdateUsbDevice(printer.device, hasPermission);
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, printer.device);
        return printer;
    }

    public static void unplug(StandInPrinter printer) {
        shadowOf(usbManager()).removeUsbDevice(printer.device);
        PRINTERS.remove(printer.device.getDeviceName());
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, printer.device);
    }

    public static List<StandInPrinter> printers() {
        return new ArrayList<>(PRINTERS.values());
    }

    static StandInPrinter printerOf(UsbDevice device) {
        return (device == null) ? null : PRINTERS.get(device.getDeviceName());
    }

    private static void broadcast(String action, UsbDevice device) {
        app().sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    /**
     * Mounts a removable storage volume with this label on a folder of its own, once.
     */
    public static synchronized File mountUsbDisk(String label) {
        File dir = DISKS.get(label);
        if (dir == null) {
            dir = new File(RuntimeEnvironment.getTempDirectory().createIfNotExists("udisk").toFile(), label.replace(' ', '_'));
            dir.mkdirs();
            StorageVolume volume = new StorageVolume("public:" + DISKS.size(), dir, dir, label, false, true, false,
                    false, false, 0L, Process.myUserHandle(), null, label, Environment.MEDIA_MOUNTED);
            shadowOf((StorageManager) app().getSystemService(Context.STORAGE_SERVICE)).addStorageVolume(volume);
            DISKS.put(label, dir);
        }
        return dir;
    }

    public static File musicDir() {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        dir.mkdirs();
        return dir;
    }

    /**
     * Binds one of the app's services: it is created on the first bind, then onBind answers.
     */
    static synchronized IBinder bind(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = SERVICES.get(name);
        if (controller == null) {
            try {
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
            SERVICES.put(name, controller);
        }
        // Here onBind answers every bind, even when only the extras differ. Android calls onBind
        // once for intents that match apart from extras and hands later clients the same binder.
        return controller.get().onBind(intent);
    }

    /**
     * Binds MtPrintService as a client of this type and API version would.
     */
    public static IBinder bindPrintService(int clientType, String apiVersion) {
        return bind(new Intent(app(), MtPrintService.class)
                .putExtra(MtPrintService.CLIENT_TYPE_TAG, clientType)
                .putExtra(MtPrintService.CLIENT_API_VERSION_TAG, apiVersion));
    }

    /**
     * Destroys the services and forgets the printers and disks (the device is switched off).
     */
    public static synchronized void shutdown() {
        for (ServiceController<? extends Service> controller : SERVICES.values()) {
            controller.destroy();
        }
        SERVICES.clear();
        PRINTERS.clear();
        DISKS.clear();
        UsbHostShadow.userAgrees = true;
    }
}
