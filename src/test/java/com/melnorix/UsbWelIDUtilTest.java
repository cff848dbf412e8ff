/*
 * Tests UsbWelIDUtil against Robolectric's shadow USB manager. attach adds devices, and reply
 * fakes the system's permission answer by broadcasting the permission intent and draining the main
 * looper. The tests check that only the 0400:C35A device is returned. They check that held
 * permission returns true without registering a receiver. They check that each reply reaches the
 * callback once and that no receiver stays registered afterward.
 */
package com.melnorix;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UsbWelIDUtilTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    /**
     * Collects the device and grant flag from each callback, in the order they arrive.
     */
    private final List<Object> answers = new ArrayList<>();

    /**
     * Only the name and the vendor and product IDs vary, and the false flag adds the device
     * without permission.
     */
    static UsbDevice attach(UsbManager usbManager, String name, int vid, int pid) {
        UsbDevice device = new UsbDevice.Builder(name, vid, pid, 0, 0, 0, "m", "p", "1.0",
                new UsbConfiguration[0], "s", false, false, false, false, false).build(new IUsbSerialReader.Default());
        Shadows.shadowOf(usbManager).addOrUpdateUsbDevice(device, false);
        return device;
    }

    static void reply(Context context, UsbDevice device, boolean granted) {
        context.sendBroadcast(new Intent("com.android.USB_PERMISSION.UsbWelID")
                .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        // Broadcasts are delivered on the main looper, so idling it makes the callback run before
        // reply returns.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private int receivers() {
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size();
    }

    @Test
    public void findsTheReaderAmongOtherDevices() {
        attach(usbManager, "other", 0x1234, 0x5678);
        UsbWelIDUtil util = new UsbWelIDUtil(context);
        assertNull(util.getUsbWelDevice());
        UsbDevice reader = attach(usbManager, "reader", 0x0400, 0xC35A);
        assertSame(reader, util.getUsbWelDevice());
    }

    @Test
    public void grantedPermissionAsksNothing() {
        UsbDevice reader = attach(usbManager, "reader", 0x0400, 0xC35A);
        usbManager.grantPermission(reader);
        assertTrue(new UsbWelIDUtil(context).requestPermission(reader, (d, p) -> fail()));
        // A count of zero shows that no permission request was started.
        assertEquals(0, receivers());
    }

    @Test
    public void systemReplyReachesTheCallback() {
        UsbDevice reader = attach(usbManager, "reader", 0x0400, 0xC35A);
        UsbWelIDUtil util = new UsbWelIDUtil(context);
        UsbWelIDUtil.OnUsbPermissionCallback callback = (d, p) -> { answers.add(d); answers.add(p); };
        assertFalse(util.requestPermission(reader, callback));
        reply(context, reader, true);
        assertFalse(util.requestPermission(reader, callback));
        reply(context, reader, false);
        assertEquals(List.of(reader, true, reader, false), answers);
        assertEquals(0, receivers());
    }
}
