package standin;

import android.content.Intent;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.os.Bundle;

import java.lang.reflect.Proxy;
import java.util.Arrays;

/**
 * Stand-in for a SIC43N1x NFC tag, a device that can't be had here. It keeps the tag's pages in
 * memory and answers what the app sends (READ 0x30, WRITE 0xA2, PWD_AUTH 0x1B, tamper status 0xAF)
 * as the tag does; anything else is a NAK. android.nfc.Tag reaches it through an INfcTag proxy.
 */
public class StandInTag {
    private static int serial;

    /** 4 bytes a page: UID in pages 0-2, CC in page 3, then user memory up to the ADR page. */
    public final byte[][] pages;
    /** The ADR page; conf0, conf1, password and PACK follow it. */
    public final int adr;
    public final byte[] uid;
    /** The tamper loop, closed until it is opened. */
    public boolean tamperOpen;
    /** False once the tag has left the field. */
    public boolean present = true;
    private boolean authenticated;
    private int auth0;
    private boolean prot;

    public StandInTag(int size) {
        this(size, (byte) 0x24);
    }

    /** size is 144, 888 or 944 bytes; type is UID byte 1. */
    public StandInTag(int size, byte type) {
        adr = size == 144 ? 0x28 : size == 888 ? 0xE2 : 0xF0;
        pages = new byte[adr + 5][4];
        uid = new byte[] {0x39, type, 0x01, 0x02, 0x03, 0x04, (byte) ++serial};
        pages[0] = new byte[] {uid[0], uid[1], uid[2], (byte) (0x88 ^ uid[0] ^ uid[1] ^ uid[2])};
        pages[1] = Arrays.copyOfRange(uid, 3, 7);
        pages[2][0] = (byte) (uid[3] ^ uid[4] ^ uid[5] ^ uid[6]);
        pages[adr][3] = (byte) 0xBD;
        pages[adr + 1][3] = (byte) 0xFF;
        // MEMCFG of the layout: 000 for 144, 011 for 888, 010 for 944.
        pages[adr + 2][3] = (byte) (size == 888 ? 3 : size == 944 ? 2 : 0);
        pages[adr + 3] = new byte[] {-1, -1, -1, -1};
    }

    /** The intent the phone hands the screen in front when the tag comes into the field. */
    public Intent tap() {
        present = true;
        activate();
        final boolean ndef = pages[3][0] == (byte) 0xE1 && pages[3][1] == 0x10 && pages[3][3] == 0;
        Bundle nfcA = new Bundle();
        nfcA.putShort("sak", (short) 0);
        nfcA.putByteArray("atqa", new byte[] {0x44, 0x00});
        Bundle ndefExtras = new Bundle();
        ndefExtras.putInt("ndefmaxlength", (adr - 4) * 4 - 3);
        ndefExtras.putInt("ndefcardstate", 2);
        ndefExtras.putInt("ndeftype", 2);
        INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(),
                new Class<?>[] {INfcTag.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "isTagUpToDate":
                    return true;
                case "isPresent":
                    return present;
                case "isNdef":
                    return ndef;
                case "connect":
                case "reconnect":
                    if (present) {
                        activate();
                    }
                    return present ? 0 : -1;
                case "resetTimeouts":
                    return null;
                case "transceive":
                    if (!present) {
                        return new TransceiveResult(TransceiveResult.RESULT_TAGLOST, null);
                    }
                    byte[] rx = command((byte[]) args[1]);
                    return new TransceiveResult(rx == null ? TransceiveResult.RESULT_FAILURE
                            : TransceiveResult.RESULT_SUCCESS, rx);
                case "ndefWrite":
                    return present && ndefWrite((NdefMessage) args[1]) ? 0 : -1;
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "equals":
                    return proxy == args[0];
                case "toString":
                    return "StandInTag";
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        });
        Tag tag = new Tag(uid, ndef ? new int[] {1, 6} : new int[] {1},
                ndef ? new Bundle[] {nfcA, ndefExtras} : new Bundle[] {nfcA}, 1, 1L, service);
        return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
    }

    /** AUTH0 and PROT take effect, and authentication ends, at each activation. */
    private void activate() {
        authenticated = false;
        auth0 = pages[adr + 1][3] & 0xFF;
        prot = (pages[adr + 2][0] & 0x80) != 0;
    }

    /** Answers one command; null is a NAK. */
    protected byte[] command(byte[] cmd) {
        int p = cmd.length > 1 ? cmd[1] & 0xFF : -1;
        switch (cmd[0]) {
            case 0x30:
                if (cmd.length != 2 || p >= pages.length || (prot && !authenticated && p >= auth0)) {
                    return null;
                }
                byte[] rx = new byte[16];
                for (int i = 0; i < 4; i++) {
                    int q = (p + i) % pages.length;
                    // Password and PACK read as zeros.
                    if (q < adr + 3) {
                        System.arraycopy(pages[q], 0, rx, i * 4, 4);
                    }
                }
                return rx;
            case (byte) 0xA2:
                return cmd.length == 6 && write(p, Arrays.copyOfRange(cmd, 2, 6)) ? new byte[] {0x0A} : null;
            case 0x1B:
                if (cmd.length != 5 || !Arrays.equals(Arrays.copyOfRange(cmd, 1, 5), pages[adr + 3])) {
                    return null;
                }
                authenticated = true;
                return Arrays.copyOf(pages[adr + 4], 2);
            case (byte) 0xAF:
                if (cmd.length != 2 || cmd[1] != 0) {
                    return null;
                }
                return tamperOpen ? new byte[] {-1, -1} : new byte[2];
            default:
                return null;
        }
    }

    private boolean write(int p, byte[] data) {
        if (p < 3 || p >= pages.length || (!authenticated && p >= auth0)) {
            return false;
        }
        if (p == 3 || p == adr) {
            // Bits once set stay set; the ADR byte stays 0xBD.
            for (int i = 0; i < 4; i++) {
                pages[p][i] |= data[i];
            }
            pages[adr][3] = (byte) 0xBD;
        } else {
            pages[p] = data;
        }
        return true;
    }

    /** Stores the TLV 03 len message FE from page 4. */
    private boolean ndefWrite(NdefMessage message) {
        byte[] m = message.toByteArray();
        byte[] tlv = new byte[m.length + 3];
        tlv[0] = 0x03;
        tlv[1] = (byte) m.length;
        System.arraycopy(m, 0, tlv, 2, m.length);
        tlv[tlv.length - 1] = (byte) 0xFE;
        if (m.length > 0xFE || 4 + (tlv.length + 3) / 4 > adr) {
            return false;
        }
        for (int i = 0; i < tlv.length; i += 4) {
            if (!write(4 + i / 4, Arrays.copyOfRange(tlv, i, i + 4))) {
                return false;
            }
        }
        return true;
    }
}
