package tw.alrodor.mikelee.common;

import android.util.Base64;

import java.io.IOException;

/**
 * Standard Base64 (RFC 4648 alphabet, '=' padding, no line breaks) for the DES texts of MLDES.
 */
public class MLBase64 {

    public static String encodeBytes(byte[] source) {
        return Base64.encodeToString(source, Base64.NO_WRAP);
    }

    /**
     * Throws IOException for any text that is not exactly such an encoding (android.util.Base64
     * alone would skip stray characters).
     */
    public static byte[] decode(String s) throws IOException {
        try {
            byte[] bytes = Base64.decode(s, Base64.DEFAULT);
            if (encodeBytes(bytes).equals(s)) return bytes;
        } catch (IllegalArgumentException e) {
            // reported below
        }
        throw new IOException("not Base64 text");
    }
}
