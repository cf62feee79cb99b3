/*
 * Removes every space from the input before decoding it as unwrapped Base64.
 */
package com.ixrenix.jiyansdk.unicom.guess.crypto;

import android.util.Base64;

/**
 * Base64 decoding for AesCipher's text, which has a space after every 60 characters.
 */
public final class Base64Util {
    public static byte[] decode(String input) {
        return Base64.decode(input.replace(" ", ""), Base64.NO_WRAP);
    }
}
