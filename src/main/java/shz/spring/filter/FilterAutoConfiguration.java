/*
 * Registers three servlet filters, each switched by a filter.*.enabled property that is on when
 * absent. The body-caching and XSS filters go into FilterRegistrationBean entries with the same
 * order and REQUEST-only dispatch. Their URL patterns come from a comma list and default to all
 * paths. Their exclusion patterns are handed over as an init parameter, which each filter reads in
 * its own init. The CORS filter builds one CorsConfiguration from optional properties and binds it
 * to a single path pattern.
 */
package shz.spring.filter;

import java.util.Arrays;

import javax.servlet.DispatcherType;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.web.cors.CorsConfiguration;
import org.springframework.web.cors.UrlBasedCorsConfigurationSource;
import org.springframework.web.filter.CorsFilter;

import shz.core.NullHelp;

@Configuration(proxyBeanMethods = false)
class FilterAutoConfiguration {
	@Bean
    @ConditionalOnProperty(name = "filter.reusable.enabled", havingValue = "true", matchIfMissing = true)
	FilterRegistrationBean<ReusableFilter> reusableFilter(@Value("${filter.reusable.url-patterns:}") String urlPatterns,
														  @Value("${filter.reusable.exclude-patterns:}") String excludePatterns) {
        FilterRegistrationBean<ReusableFilter> frb = new FilterRegistrationBean<>();
        // Both registered filters use this same order value, so it does not place one before the
        // other.
        frb.setOrder(Ordered.HIGHEST_PRECEDENCE + 1);
        frb.setName("reusableFilter");
        // The init parameter is added only when non-blank; otherwise the filter's init reads null,
        // and FilterHelp.split turns that into an empty array.
        if (NullHelp.nonBlank(excludePatterns))
            frb.addInitParameter(FilterHelp.EXCLUDE_PATTERNS, excludePatterns);
        FilterHelp.addUrlPatterns(frb, urlPatterns);
        // Only original requests are filtered; forwards, includes and error dispatches are not run
        // through this filter again.
        frb.setDispatcherTypes(DispatcherType.REQUEST);
        frb.setFilter(new ReusableFilter());
        return frb;
    }

	@Bean
    @ConditionalOnProperty(name = "filter.xss.enabled", havingValue = "true", matchIfMissing = true)
	FilterRegistrationBean<XssFilter> xssFilter(@Value("${filter.xss.url-patterns:}") String urlPatterns,
												   @Value("${filter.xss.exclude-patterns:}") String excludePatterns) {
        FilterRegistrationBean<XssFilter> frb = new FilterRegistrationBean<>();
        frb.setOrder(Ordered.HIGHEST_PRECEDENCE + 1);
        frb.setName("xssFilter");
        if (NullHelp.nonBlank(excludePatterns))
            frb.addInitParameter(FilterHelp.EXCLUDE_PATTERNS, excludePatterns);
		FilterHelp.addUrlPatterns(frb, urlPatterns);
        frb.setDispatcherTypes(DispatcherType.REQUEST);
        frb.setFilter(new XssFilter());
		return frb;
	}

	@Bean
    @ConditionalOnProperty(name = "filter.cors.enabled", havingValue = "true", matchIfMissing = true)
	CorsFilter corsFilter(@Value("${filter.cors.path:/**}") String path,
								 @Value("${filter.cors.allowed-origins:}") String allowedOrigins,
								 @Value("${filter.cors.allowed-headers:}") String allowedHeaders,
								 @Value("${filter.cors.allowed-credentials:}") Boolean allowCredentials,
								 @Value("${filter.cors.allowed-methods:}") String allowedMethods,
								 @Value("${filter.cors.max-age:}") Long maxAge) {
		CorsConfiguration config = new CorsConfiguration();
		// Each list property is comma-separated and trimmed; an empty one leaves that setting at
		// CorsConfiguration's own default.
		String[] array = FilterHelp.split(allowedOrigins);
		if (array.length > 0)
			config.setAllowedOrigins(Arrays.asList(array));
		array = FilterHelp.split(allowedHeaders);
		if (array.length > 0)
			config.setAllowedHeaders(Arrays.asList(array));
		if (allowCredentials != null)
			config.setAllowCredentials(allowCredentials);
		array = FilterHelp.split(allowedMethods);
		if (array.length > 0)
			config.setAllowedMethods(Arrays.asList(array));
		if (maxAge != null)
			config.setMaxAge(maxAge);
		UrlBasedCorsConfigurationSource source = new UrlBasedCorsConfigurationSource();
		source.registerCorsConfiguration(path, config);
		return new CorsFilter(source);
	}
}
