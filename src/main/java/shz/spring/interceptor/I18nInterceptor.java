/*
 * Lets each user switch the request locale through a query parameter and keeps the choice in the
 * HTTP session, falling back to simplified Chinese. The class is both the locale-change
 * interceptor and the configuration that registers it and supplies the resolver it writes to. It
 * is active unless spring.messages.enabled is set to something other than true.
 */
package shz.spring.interceptor;

import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.web.servlet.WebMvcAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.LocaleResolver;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import org.springframework.web.servlet.i18n.LocaleChangeInterceptor;
import org.springframework.web.servlet.i18n.SessionLocaleResolver;

@Configuration(proxyBeanMethods = false)
@AutoConfigureBefore(WebMvcAutoConfiguration.class)
@ConditionalOnProperty(
    name = "spring.messages.enabled",
    havingValue = "true",
    matchIfMissing = true)
class I18nInterceptor extends LocaleChangeInterceptor implements WebMvcConfigurer {

  @Autowired
  I18nInterceptor(@Value("${spring.messages.param-name:locale}") final String localeName) {
    this.setParamName(localeName);
  }

  @Bean
  LocaleResolver localeResolver() {
    // The session resolver keeps a changed locale for that session's later requests; the default
    // applies until a change happens.
    final SessionLocaleResolver slr = new SessionLocaleResolver();
    slr.setDefaultLocale(Locale.SIMPLIFIED_CHINESE);
    return slr;
  }

  @Override
  public void addInterceptors(InterceptorRegistry registry) {
    // No path patterns are added, so the interceptor runs on every handled request.
    registry.addInterceptor(this);
  }
}
