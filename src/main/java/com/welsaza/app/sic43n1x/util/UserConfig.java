/*
 * Builds the user's configuration by setting and clearing single bits of the static conf0 and
 * conf1 arrays, and turns hex or text input into byte arrays. Each setter works on one byte. The
 * two conf1 byte 0 setters start from an old byte supplied by the caller, so unrelated bits keep
 * their values; the other setters change the current array value in place. Several methods also
 * write static fields of the fragment classes (password buffers, blank flags, memory-format bytes,
 * payload bytes), so these classes share that state. Hex input is checked only by its length, and
 * non-hex characters make Integer.parseInt throw NumberFormatException.
 */
package com.welsaza.app.sic43n1x.util;

import com.welsaza.app.sic43n1x.config.InitialNDEFFragment;
import com.welsaza.app.sic43n1x.config.MemoryFormatFragment;
import com.welsaza.app.sic43n1x.config.PasswordFragment;

public class UserConfig {

    public static byte[] conf0 = new byte[4]; //Configuration0 config by user;
    public static byte[] conf1 = new byte[4]; //Configuration1 config by user;

    /**
     * Bit 3 follows SleepEnable. Bits 0–1 take the spinner index as a two-bit value: 0 gives 00, 1
     * gives 01 and 2 gives 10. Any other index, negative ones included, gives 11. The other bits
     * of conf0[0] keep their values.
     */
    public static void setConf0Byte0FDP(boolean SleepEnable, int SpinnerSelectFDT) {

        if (SleepEnable) {
            conf0[0] |= (1 << 3);
        } else {
            conf0[0] &= ~(1 << 3);
        }

        switch (SpinnerSelectFDT) {
            case 0:
                conf0[0] &= ~(3 << 0);
                break;
            case 1:
                conf0[0] |= (1 << 0);
                conf0[0] &= ~(1 << 1);
                break;
            case 2:
                conf0[0] |= (1 << 1);
                conf0[0] &= ~(1 << 0);
                break;
            default:
                conf0[0] |= (3 << 0);
        }
    }

    /**
     * Parses the hex text and keeps only its low eight bits, so "1FF" gives 0xFF. Empty input
     * stores nothing, sets PasswordFragment.blankAUTH0 and returns false; any non-empty input
     * returns true.
     */
    public static boolean setConf0Byte3AUTH0(String Hex_AUTH0) {
        boolean OverThanEnable = true;

        if (Hex_AUTH0.length() != 0)
            conf0[3] = (byte) Integer.parseInt(Hex_AUTH0, 16);
        else if(Hex_AUTH0.length() == 0) {
            PasswordFragment.blankAUTH0 = true;
            OverThanEnable = false;
        }
        else
            PasswordFragment.blankAUTH0 = false;

        return OverThanEnable;
    }
    /**
     * The old byte is copied first, so only bit 6 can differ from the caller's value, and whatever
     * conf1[0] held before is discarded.
     */
    public static void setConf1Byte0AUTHL_lockConf(boolean ProtectMEMCFG,byte Conf1Byte0_old) {
            conf1[0] = Conf1Byte0_old;

            if (ProtectMEMCFG) {
                //Set in 1
                conf1[0] |= (1 << 6);
            }else{
                conf1[0] &= ~(1 << 6);
            }

    }
    public static void setConf1Byte0AUTHL(boolean ProtectAnyCmdEnable, int SpinnerSelectAUTHL, byte Conf1Byte0_old) {

        conf1[0] = Conf1Byte0_old; //get old byte
        // Each case ORs in the index and clears its complement within the low three bits. Index 5
        // ORs 101 and clears 010, leaving 101. An index outside 0–7 matches no case and keeps the
        // old byte's low bits. Bit 7 then follows ProtectAnyCmdEnable.
        switch (SpinnerSelectAUTHL) {
            case 0:
                conf1[0] &= ~(7 << 0);
                break;
            case 1:
                conf1[0] |= (1 << 0);
                conf1[0] &= ~(6 << 0);
                break;
            case 2:
                conf1[0] |= (2 << 0);
                conf1[0] &= ~(5 << 0);
                break;
            case 3:
                conf1[0] |= (3 << 0);
                conf1[0] &= ~(4 << 0);
                break;
            case 4:
                conf1[0] |= (4 << 0);
                conf1[0] &= ~(3 << 0);
                break;
            case 5:
                conf1[0] |= (5 << 0);
                conf1[0] &= ~(2 << 0);
                break;
            case 6:
                conf1[0] |= (6 << 0);
                conf1[0] &= ~(1 << 0);
                break;
            case 7:
                conf1[0] |= (7 << 0);
                break;
        }
        if (ProtectAnyCmdEnable) //Set in 1
            conf1[0] |= (1 << 7);
        else                    //Set in 0
            conf1[0] &= ~(1 << 7);
    }

    public static void setConf1Byte2REFCFG(boolean TamperDetectEnable,
                                           boolean AutoTaskEnable,
                                           boolean Input_OutputTamper,
                                           boolean OnlyTampChkEnable,
                                           int SpinerSelectTamperConfig) {
        //check  Input_OutputTamper
        if (Input_OutputTamper) {
            conf1[2] |= (1 << 2);
        } else {
            conf1[2] &= ~(1 << 2);
        }
        //check OnlyTampChkEnable
        if (OnlyTampChkEnable) {
            conf1[2] |= (1 << 3);
        } else {
            conf1[2] &= ~(1 << 3);
        }

        // Enabling tamper detection clears bit 7, but AutoTaskEnable is applied later and can set
        // it again, so the AutoTask step decides bit 7.
        if (TamperDetectEnable) {
            conf1[2] |= (1 << 4);           //Set bit 4 ---> 1
            conf1[2] &= ~(1 << 7);
        } else {
            conf1[2] &= ~(1 << 4);
        }
        // Index 1 sets bits 6–5 to 01, 2 sets them to 10 and 3 sets them to 11. Any other index
        // clears both.
        switch (SpinerSelectTamperConfig) {
            case 1:
                conf1[2] |= (1 << 5);
                conf1[2] &= ~(1 << 6);
                break;
            case 2:
                conf1[2] |= (1 << 6);
                conf1[2] &= ~(1 << 5);
                break;
            case 3:
                conf1[2] |= (3 << 5);
                break;
            default:
                conf1[2] &= ~(3 << 5);
        }

        // This step runs last, so it overrides the earlier Input_OutputTamper choice: with
        // AutoTask on, bit 2 is cleared even when Input_OutputTamper was true.
        if (AutoTaskEnable) {
            conf1[2] |= (1 << 7);
            conf1[2] &= ~(1 << 2);
            //uncheck Input_OutputTamper
        } else {
            conf1[2] &= ~(1 << 7);
        }
    }

    /**
     * Writes the index into bits 0–2 of conf1[3] (0→000, 1→011, 2→010, 3→100) and sets the
     * matching MemoryFormatFragment values. Cases 0 and 3 write the same fragment values. Any
     * other index changes nothing.
     */
    public static void setConf1Byte3MEMCFG(byte SpinnerSelectMEMCFG) {
        switch (SpinnerSelectMEMCFG) {

            case 0:
                conf1[3] &= ~(3 << 0);
                conf1[3] &= ~(1 << 2);
                MemoryFormatFragment.DataCC[2] = 0x12;
                MemoryFormatFragment.AddrSizeLock = 0x28;
                break;

            case 1:
                conf1[3] &= ~(1 << 2);
                conf1[3] |= (3 << 0);
                MemoryFormatFragment.DataCC[2] = 0x6f;
                MemoryFormatFragment.AddrSizeLock = (byte) 0xe2;
                break;

            case 2:
                conf1[3] |= (1 << 1);
                conf1[3] &= ~(1 << 0);
                conf1[3] &= ~(1 << 2);
                MemoryFormatFragment.DataCC[2] = 0x76;
                MemoryFormatFragment.AddrSizeLock = (byte) 0xF0;
                break;

            case 3:
                conf1[3] &= ~(3 << 0);
                conf1[3] |= (1 << 2);
                MemoryFormatFragment.DataCC[2] = 0x12;
                MemoryFormatFragment.AddrSizeLock = 0x28;
                break;
        }
    }

    // Parses each two-character hex pair of stringHEX into consecutive bytes of keepHEXtoString
    public static void stringHextoInt(byte[] keepHEXtoString, String stringHEX, int length) {
        int byteIndex = 0;
        // Only even offsets start a pair, so for "A1B2" with length 4 the loop reads "A1" and then
        // "B2" into bytes 0 and 1. With an odd length the last character is ignored. The target
        // array needs length/2 slots.
        int lastPairStart = length - 2;
        for (int i = 0; i <= lastPairStart; i++) {
            if (i % 2 == 1) {
                continue;
            } else {
                String hexPair = stringHEX.substring(i, i + 2);
                int number = Integer.parseInt(hexPair, 16);
                keepHEXtoString[byteIndex++] = (byte) number;
            }
        }
    }

    public static void stringtoByte(byte[] changeCHARtoBYTE, String NAME) {
        for (int i = 0; i < NAME.length(); i++) {
            // The cast keeps the low eight bits of each char, so a character above 0xFF loses its
            // high bits. The array must be at least as long as NAME.
            changeCHARtoBYTE[i] = (byte) NAME.charAt(i);
        }
    }


    public static boolean password(String HEX_pass){
        boolean PasswordEditEnable = true;

        // Eight hex characters fill four bytes of PasswordFragment.pass. Empty input sets
        // blankPass, and any other length clears it; both of these return false and leave pass
        // untouched.
        if(HEX_pass.length() != 0 && HEX_pass.length() == 8){
            stringHextoInt(PasswordFragment.pass, HEX_pass, HEX_pass.length());
        }else if(HEX_pass.length() == 0){
            PasswordFragment.blankPass = true;
            PasswordEditEnable = false;
        }else{
            PasswordFragment.blankPass = false;
            PasswordEditEnable = false;
        }
        return PasswordEditEnable;
    }

    public static boolean pack(String HEX_pack){
        boolean PasswordACKEnable = true;

        // Works like password but expects four characters, which give two bytes of
        // PasswordFragment.passACK.
        if(HEX_pack.length() != 0 && HEX_pack.length() == 4){
            stringHextoInt(PasswordFragment.passACK, HEX_pack, HEX_pack.length());
        }else if(HEX_pack.length() == 0){
            PasswordFragment.blankPACK = true;
            PasswordACKEnable = false;
        }else{
            PasswordFragment.blankPACK = false;
            PasswordACKEnable = false;
        }
        return PasswordACKEnable;
    }

    public static void TLV(byte spnConfigMEM){
        // Only payload bytes 3, 4 and 6 are rewritten. Indexes 1 and 2 share the same values, and
        // an index outside 0–4 leaves the payload unchanged.
        switch (spnConfigMEM){
            case 0:
                InitialNDEFFragment.payload[3] = (byte) 0xA0;
                InitialNDEFFragment.payload[4] = (byte) 0x0F;
                InitialNDEFFragment.payload[6] = (byte) 0x34;
                break;

            case 1:
            case 2:
                InitialNDEFFragment.payload[3] = (byte) 0xF0;
                InitialNDEFFragment.payload[4] = (byte) 0x0E;
                InitialNDEFFragment.payload[6] = (byte) 0x46;
                break;

            case 3:
                InitialNDEFFragment.payload[3] = (byte) 0xE8;
                InitialNDEFFragment.payload[4] = (byte) 0x0F;
                InitialNDEFFragment.payload[6] = (byte) 0x66;
                break;

            case 4:
                InitialNDEFFragment.payload[3] = (byte) 0xA0;
                InitialNDEFFragment.payload[4] = (byte) 0x10;
                InitialNDEFFragment.payload[6] = (byte) 0x44;
                break;
        }
    }
}
