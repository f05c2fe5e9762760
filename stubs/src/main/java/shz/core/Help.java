/*
 * Stand-in for the maker's library (shz.core), which can't be had: only the members this project calls.
 */
package shz.core;

public final class Help {

    private Help() {
        throw new IllegalStateException();
    }

    public static String format(String format, Object... args) {
        return String.format(format, args);
    }
}
