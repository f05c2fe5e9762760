/*
 * Stand-in for the maker's library (shz.core), which can't be had: only the members this project calls.
 */
package shz.core;

import java.util.Collection;
import java.util.Map;

public final class NullHelp {

    private NullHelp() {
        throw new IllegalStateException();
    }

    /**
     * Null, or text of white space only.
     */
    public static boolean isBlank(Object obj) {
        return obj == null || obj instanceof CharSequence && obj.toString().isBlank();
    }

    public static boolean nonBlank(Object obj) {
        return !isBlank(obj);
    }

    public static void requireNonBlank(Object obj) {
        if (isBlank(obj)) throw new IllegalArgumentException("blank argument");
    }

    public static void requireNonAnyBlank(Object... objs) {
        for (Object obj : objs) requireNonBlank(obj);
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isEmpty(byte[] bytes) {
        return bytes == null || bytes.length == 0;
    }

    public static boolean nonEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }

    public static boolean nonEmpty(Object[] array) {
        return array != null && array.length > 0;
    }

    public static boolean nonEmpty(Map<?, ?> map) {
        return map != null && !map.isEmpty();
    }
}
