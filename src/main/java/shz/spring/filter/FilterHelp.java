/*
 * Static helpers shared by the filter registration and the filters: comma-list splitting, default
 * URL mapping and Ant-style path matching.
 */
package shz.spring.filter;

import java.util.Arrays;
import java.util.Map;

import javax.servlet.Filter;

import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.util.AntPathMatcher;

import shz.core.NullHelp;
import shz.core.constant.ArrayConstant;

final class FilterHelp {
    static final String EXCLUDE_PATTERNS = "excludePatterns";

    /**
     * Throwing here blocks instantiation even through reflection.
     */
    private FilterHelp() {
        throw new IllegalStateException();
    }

    /**
     * For example " /a, /b " gives ["/a", "/b"]; null or blank input gives the shared empty array.
     * Inner empty entries survive, so "a,,b" yields "a", "", "b".
     */
    static String[] split(String s) {
        if (NullHelp.isBlank(s))
            return ArrayConstant.EMPTY_STRING_ARRAY;
        String[] array = s.split(",");
        Arrays.setAll(array, i -> array[i].trim());
        return array;
    }

    static void addUrlPatterns(FilterRegistrationBean<? extends Filter> frb, String urlPatterns) {
        String[] array = split(urlPatterns);
        // With no configured patterns the filter is mapped to every path.
        if (array.length == 0)
            frb.addUrlPatterns("/*");
        else
            frb.addUrlPatterns(array);
    }

    static Boolean pathMatch(String path, Map<String, Boolean> cache, String[] patterns) {
        AntPathMatcher matcher = new AntPathMatcher();
        for (String pattern : patterns)
            if (matcher.match(pattern, path))
                return true;
        return false;
    }
}
