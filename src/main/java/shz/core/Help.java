/*
 * Delegates to String.format, so templates use Formatter syntax such as %s or %d, not {}
 * placeholders.
 */
package shz.core;

public final class Help {
    private Help() {
        throw new IllegalStateException();
    }

    /**
     * 格式化字符串
     */
    public static String format(String format, Object... args) {
        return String.format(format, args);
    }
}
