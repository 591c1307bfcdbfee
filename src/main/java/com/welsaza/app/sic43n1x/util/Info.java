/*
 * Holds shared, mutable static state: memory sizes and limits, an address counter, two four-byte
 * configuration arrays, and password, lock and check bytes.
 */
package com.welsaza.app.sic43n1x.util;

public class Info {
    public static byte lockMem;

    public static int sizeMem = 988;
    public static final int LimitSizeMem = 988;

    public static int nADR = 0;

    public static byte[] conf0 = {0, 0, 0, (byte) 0xFF};
    public static byte[] conf1 = {0, 0, 0, 0x00};
    public static int LimitAddr = 0x00FF;
    public static boolean passAUTH0 = false;
    public static byte[] passwordAUTH = {};
    public static byte[] dataLockMem = {};

    public static byte[] chkCC;


}
