package shz.spring.filter;

import java.util.Arrays;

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

    private String clean(String s) {
        return new HTMLFilter().filter(s).trim();
    }
}
