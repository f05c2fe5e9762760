/*
 * Stand-in for the maker's library (shz.core.msg), which can't be had: only the members this project calls.
 */
package shz.core.msg;

import shz.core.PRException;

/**
 * A client's failure with its message.
 */
public final class ClientFailureMsg {
    private final String msg;

    private ClientFailureMsg(String msg) {
        this.msg = msg;
    }

    public static ClientFailureMsg fail(String msg) {
        return new ClientFailureMsg(msg);
    }

    /**
     * Throws the formatted message when the condition is true.
     */
    public static void requireNon(boolean condition, String format, Object... args) {
        if (condition) throw PRException.of(fail(String.format(format, args)));
    }

    @Override
    public String toString() {
        return msg;
    }
}
