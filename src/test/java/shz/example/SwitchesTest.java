/*
 * Starts the application with every feature switch set to false, then checks that the related
 * beans are absent and that the locale resolver is no longer session-based. The property list and
 * the bean-name list go together, so a new switchable part needs an entry in each.
 */
package shz.example;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.web.servlet.i18n.SessionLocaleResolver;

@SpringBootTest(properties = {"handler.exception.global=false", "handler.exception.uncaught=false", "handler.aspect=false",
        "converter.log=false", "converter.string-date=false", "converter.string-local-date=false",
        "converter.string-local-date-time=false", "converter.string-local-time=false", "converter.json-object=false",
        "filter.reusable.enabled=false", "filter.xss.enabled=false", "filter.cors.enabled=false", "spring.messages.enabled=false"})
class SwitchesTest {
    @Autowired
    ApplicationContext context;

    @Test
    void switchedOffPartsAreGone() {
        // These names must match the ones registered when the switches are on, as checked in
        // ShzSpringTest.
        assertThat(Arrays.asList("shz.spring.RestControllerExceptionHandler", "defaultUncaughtExceptionHandler",
                "aspectAnnotationAdvice", "aspectAnnotationAdvisor", "logConverter", "stringToDateConverter",
                "stringToLocalDateConverter", "stringToLocalDateTimeConverter", "stringToLocalTimeConverter", "jsonToObject",
                "reusableFilter", "xssFilter", "corsFilter")).noneMatch(context::containsBean);
        // A localeResolver bean must still exist here, or getBean would throw; it only has to be a
        // different kind.
        assertThat(context.getBean("localeResolver")).isNotInstanceOf(SessionLocaleResolver.class);
    }
}
