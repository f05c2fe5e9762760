/*
 * Stand-in for the maker's library (shz.core), which can't be had: only the members this project calls.
 */
package shz.core;

/**
 * Unchecked failure whose message is the failure it was made of.
 */
public class PRException extends RuntimeException {

    public PRException(String message) {
        super(message);
    }

    public static PRException of(Object failure) {
        return new PRException(String.valueOf(failure));
    }
}
