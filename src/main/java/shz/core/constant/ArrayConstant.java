/*
 * Holds a shared zero-length String array; it has no elements to change, so one instance can be
 * reused.
 */
package shz.core.constant;

public final class ArrayConstant {
    private ArrayConstant() {
        throw new IllegalStateException();
    }

    public static final String[] EMPTY_STRING_ARRAY = new String[0];
}
