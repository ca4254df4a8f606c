/*
 * Compiles the pattern on each call and returns one capture group of the first match found at or
 * after start.
 */
package shz.core;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RegexHelp {
    private RegexHelp() {
        throw new IllegalStateException();
    }

    /**
     * 从 start 位置起查找第一个匹配,返回其指定分组,没有匹配时返回 null
     */
    public static String find(String input, int start, String regex, int group) {
        if (input == null) return null;
        Matcher matcher = Pattern.compile(regex).matcher(input);
        // start outside 0..length, or a group index the pattern lacks, throws
        // IndexOutOfBoundsException.
        return matcher.find(start) ? matcher.group(group) : null;
    }
}
