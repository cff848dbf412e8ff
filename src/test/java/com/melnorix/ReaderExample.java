/*
 * Runs as a test under Robolectric: it finds and authorizes the card reader, then decodes the
 * photo file named by the wlt system property. Two simulated devices are attached, and the second
 * carries the IDs the util treats as the reader. If permission is not already held, the test
 * grants it and broadcasts the system reply itself so the callback fires. The BMP bytes are then
 * decoded to a Bitmap and written next to the input with a .bmp suffix.
 */
package com.melnorix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.cyleto.sdticreader.WltDec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;

/** mvn -B test -Dtest=ReaderExample -Dwlt=PATH */
@RunWith(RobolectricTestRunner.class)
public class ReaderExample {
    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbWelIDUtilTest.attach(usbManager, "/dev/bus/usb/001/001", 0x1234, 0x5678);
        UsbWelIDUtilTest.attach(usbManager, "/dev/bus/usb/001/002", 0x0400, 0xC35A);

        UsbWelIDUtil util = new UsbWelIDUtil(context);
        UsbDevice device = util.getUsbWelDevice();
        if (device == null) {
            System.out.println("no reader");
            return;
        }
        System.out.printf("reader %04X:%04X%n", device.getVendorId(), device.getProductId());
        // requestPermission returns true when permission is already held, as UsbWelIDUtilTest
        // shows, so the grant and reply run only on false.
        if (!util.requestPermission(device, (d, granted) -> System.out.println(d.getDeviceName() + " granted: " + granted))) {
            // The system's part: the user taps OK.
            usbManager.grantPermission(device);
            UsbWelIDUtilTest.reply(context, device, true);
        }

        Path wlt = Path.of(System.getProperty("wlt"));
        byte[] bmp = new WltDec().decodeToBitmap(Files.readAllBytes(wlt));
        Bitmap bitmap = BitmapFactory.decodeByteArray(bmp, 0, bmp.length);
        Path out = Files.write(Path.of(wlt + ".bmp"), bmp);
        System.out.println("bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight() + ", wrote " + out);
    }
}
