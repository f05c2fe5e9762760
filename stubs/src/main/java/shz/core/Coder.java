/*
 * Stand-in for the maker's library (shz.core), which can't be had: only the members this project calls.
 */
package shz.core;

import org.springframework.util.DigestUtils;

public final class Coder {

    private Coder() {
        throw new IllegalStateException();
    }

    /**
     * MD5 as lower-case hex.
     */
    public static String md5(byte[] bytes) {
        return DigestUtils.md5DigestAsHex(bytes);
    }
}
