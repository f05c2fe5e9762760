/*
 * Stand-in for the maker's library (shz.core), which can't be had: only the members this project calls.
 */
package shz.core;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public final class Coder {

    private Coder() {
        throw new IllegalStateException();
    }

    /**
     * MD5 as lower-case hex.
     */
    public static String md5(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
