package com.cyleto.sdticreader;

public class WltDec {
    static {
        System.loadLibrary("wlt2bmp");
    }


    public native int test(byte[] buf);

    /**
     * @param wlt 	原始的 wlt 数据
     * @return     	返回 bmp 结构数据，38862个字节；失败时返回 null。
     */
    public byte[] decodeToBitmap(byte[] wlt) {
        // The 38862-byte size is fixed by the native decoder's output format, and wlt2bmp writes
        // into this buffer without a length argument.
        byte[] bmp = new byte[38862];
        return wlt2bmp(wlt, bmp) == 1 ? bmp : null;
    }

    /**
     * @param wlt 	原始的 wlt 数据
     * @param bmp 	要输出的bmp结构数据，38862个字节。
     */
    private native int wlt2bmp(byte[] wlt, byte[] bmp);
}
