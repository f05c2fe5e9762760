/*
 * Stand-in for the maker's library (shz.core.msg), which can't be had: only the members this project calls.
 */
package shz.core.msg;

import shz.core.PRException;

/**
 * A client's failures; requireNon throws the failure when its condition is true.
 */
public enum ClientFailure {
    UNAUTHORIZED, MISSING_TOKEN, INVALID_TOKEN;

    public void requireNon(boolean condition) {
        if (condition) throw PRException.of(this);
    }
}
