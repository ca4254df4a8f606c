/*
 * Cleans every parameter value with hutool's HTMLFilter and trims it on each read; headers and the
 * body are passed through untouched.
 */
package shz.spring.filter;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import cn.hutool.http.HTMLFilter;

import shz.core.NullHelp;

public class XssRequestWrapper extends HttpServletRequestWrapper {
    public XssRequestWrapper(HttpServletRequest request) {
        super(request);
    }

    @Override
    public final String[] getParameterValues(String name) {
        String[] values = super.getParameterValues(name);
        if (NullHelp.nonEmpty(values))
            Arrays.setAll(values, i -> clean(values[i]));
        return values;
    }

    @Override
    public final String getParameter(String name) {
        String value = super.getParameter(name);
        return value == null ? null : clean(value);
    }

    @Override
    public final Map<String, String[]> getParameterMap() {
        // Copies the map and builds new value arrays, so the wrapped request's map itself is not
        // modified.
        Map<String, String[]> map = new LinkedHashMap<>(super.getParameterMap());
        map.replaceAll((k, v) -> Arrays.stream(v).map(this::clean).toArray(String[]::new));
        return map;
    }

    private String clean(String s) {
        // A new HTMLFilter is created on each call.
        return new HTMLFilter().filter(s).trim();
    }
}
