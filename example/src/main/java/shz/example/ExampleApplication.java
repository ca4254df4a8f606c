/*
 * Starts a Spring Boot application and registers an AspectAnnotationHandler bean that ties two
 * interceptors to the Mark annotation. Each interceptor gets the annotation, the called method,
 * its arguments and a supplier for the next layer. The logging interceptor passes the inner result
 * through unchanged. The wrapping interceptor surrounds whatever its next layer returns with the
 * annotation value.
 */
package shz.example;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

import shz.spring.AspectAnnotationHandler;
import shz.spring.AspectAnnotationHandler.InterceptorInfo;

@SpringBootApplication
public class ExampleApplication {
    private final static Logger log = LoggerFactory.getLogger(ExampleApplication.class);

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    /**
     * 示例注解: 返回值被包装为 value(返回值)
     */
    @Target(ElementType.METHOD)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Mark {
        /**
         * Used as the prefix by the wrapping interceptor: with value "A" and an inner result of 5,
         * the caller sees "A(5)".
         */
        String value();
    }

    /**
     * 两个拦截器嵌套: 先记录日志,再包装返回值
     */
    @Bean
    AspectAnnotationHandler aspectAnnotationHandler() {
        // 列表只建一次: 每次被拦截的调用都会取它
        List<InterceptorInfo<?>> interceptorInfoList = Arrays.asList(
                new InterceptorInfo<>(Mark.class, (mark, method, args, next) -> mark.value() + "(" + next.get() + ")"),
                new InterceptorInfo<>(Mark.class, (mark, method, args, next) -> {
                    // The method name and mark value are logged before next.get() runs, so this
                    // line appears even when an inner layer throws.
                    log.info("切面拦截,method:{},mark:{}", method.getName(), mark.value());
                    // Calling next.get() is what lets the inner layers and the target method run;
                    // returning without it would skip them.
                    return next.get();
                }));
        // A lambda works here because interceptorInfoList is the interface's only abstract method;
        // every call returns the same captured list.
        return () -> interceptorInfoList;
    }
}
