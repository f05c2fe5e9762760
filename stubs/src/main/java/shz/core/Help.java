/*
 * Stand-in for the maker's library (shz.core), which can't be had: only the members this project calls.
 */
package shz.core;

public final class Help {

    private Help() {
        throw new IllegalStateException();
    }

    /**
     * "OrderAcceptor" gives "ORDER_ACCEPTOR".
     */
    public static String humpToUnderlineUpperCase(String hump) {
        return hump.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toUpperCase();
    }

    /**
     * True for null or false.
     */
    public static boolean isFalse(Boolean bool) {
        return bool == null || !bool;
    }

    /**
     * Null stays null.
     */
    public static String toString(Object obj) {
        return obj == null ? null : obj.toString();
    }

    public static String format(String format, Object... args) {
        return String.format(format, args);
    }
}
