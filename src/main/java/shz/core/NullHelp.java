/*
 * Null-or-empty checks for strings, maps, arrays and collections; each check treats null the same
 * as empty.
 */
package shz.core;

import java.util.Collection;
import java.util.Map;

/**
 * 空值判断
 */
public final class NullHelp {
    private NullHelp() {
        throw new IllegalStateException();
    }

    public static boolean isBlank(String s) {
        // trim strips every char up to U+0020, so text made only of spaces, tabs or other control
        // characters counts as blank.
        return s == null || s.trim().isEmpty();
    }

    public static boolean nonBlank(String s) {
        return !isBlank(s);
    }

    public static boolean nonBlank(Map<?, ?> map) {
        // For maps, "blank" just means null or without entries; the keys and values are not
        // inspected.
        return nonEmpty(map);
    }

    public static boolean nonEmpty(Map<?, ?> map) {
        return map != null && !map.isEmpty();
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean nonEmpty(Object[] array) {
        return !isEmpty(array);
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
