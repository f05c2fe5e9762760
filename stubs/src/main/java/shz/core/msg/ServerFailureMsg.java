/*
 * Stand-in for the maker's library (shz.core.msg), which can't be had: only the members this project calls.
 */
package shz.core.msg;

import shz.core.PRException;

public final class ServerFailureMsg {

    private ServerFailureMsg() {
        throw new IllegalStateException();
    }

    /**
     * Throws the formatted message when the condition is true.
     */
    public static void requireNon(boolean condition, String format, Object... args) {
        if (condition) throw PRException.of(String.format(format, args));
    }
}
