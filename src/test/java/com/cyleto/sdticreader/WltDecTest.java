/*
 * Checks the WLT decoder under Robolectric: a synthetic 1024-byte input must become a 38862-byte
 * BMP that decodes to 102 by 126 pixels, different inputs must give different images, and empty
 * input must give null.
 */
package com.cyleto.sdticreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WltDecTest {
    private static Bitmap decode(int seed) {
        byte[] wlt = new byte[1024];
        // The index times the seed fills the buffer, so seeds 7 and 13 give different byte
        // patterns.
        for (int i = 0; i < wlt.length; i++) wlt[i] = (byte) (i * seed);
        byte[] bmp = new WltDec().decodeToBitmap(wlt);
        assertEquals(38862, bmp.length);
        return BitmapFactory.decodeByteArray(bmp, 0, bmp.length);
    }

    @Test
    public void decodesWltToBmp() {
        Bitmap first = decode(7);
        assertEquals(102, first.getWidth());
        assertEquals(126, first.getHeight());
        assertFalse(first.sameAs(decode(13)));
        assertNull(new WltDec().decodeToBitmap(new byte[0]));
    }
}
