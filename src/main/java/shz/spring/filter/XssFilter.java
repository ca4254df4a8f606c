/*
 * Wraps requests in XssRequestWrapper so that their parameter values are sanitized. A request that
 * is already wrapped is passed on unchanged. HEAD, OPTIONS and CONNECT requests are not wrapped,
 * and neither is any request whose servlet path matches an exclusion pattern. Unlike
 * ReusableFilter, this filter also wraps GET and DELETE requests.
 */
package shz.spring.filter;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

final class XssFilter implements Filter {
	String[] excludePatterns;
	Map<String, Boolean> pathMatchCache;

	@Override
	public void init(FilterConfig filterConfig) {
		this.excludePatterns = FilterHelp.split(filterConfig.getInitParameter(FilterHelp.EXCLUDE_PATTERNS));
		// A null cache later means there are no exclusions, so every request whose method is not
		// listed is wrapped.
		if (excludePatterns.length > 0)
			pathMatchCache = new ConcurrentHashMap<>();
	}

	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
		// Stops a second wrap when the same request passes through this filter again.
		if (servletRequest instanceof XssRequestWrapper)
			filterChain.doFilter(servletRequest, servletResponse);
		else {
			HttpServletRequest request = (HttpServletRequest) servletRequest;
			boolean pass = true;
			switch (request.getMethod()) {
				case "HEAD":
				case "OPTIONS":
				case "CONNECT":break;
				default:
					if (pathMatchCache == null) {
						pass = false;
						break;
					}
					pass = FilterHelp.pathMatch(request.getServletPath(), pathMatchCache, excludePatterns);
			}
			if (pass)
				filterChain.doFilter(servletRequest, servletResponse);
			else
				filterChain.doFilter(new XssRequestWrapper(request), servletResponse);
		}
	}
}
