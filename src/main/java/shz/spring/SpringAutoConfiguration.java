/*
 * Spring configuration that registers a default uncaught-exception handler, unless disabled or
 * already defined. When an AspectAnnotationHandler bean exists, it also registers an interceptor
 * and an advisor that applies it to methods carrying any of the handler's registered annotation
 * types. At call time the interceptor builds a chain of suppliers around the real invocation, one
 * layer per registered annotation found on the method. Bean methods are not proxied, so
 * dependencies arrive as parameters.
 */
package shz.spring;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.aopalliance.aop.Advice;
import org.aopalliance.intercept.MethodInterceptor;
import org.springframework.aop.Advisor;
import org.springframework.aop.aspectj.AspectJExpressionPointcut;
import org.springframework.aop.support.DefaultPointcutAdvisor;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import shz.core.NullHelp;
import shz.core.PRException;
import shz.core.msg.ServerFailureMsg;

@Configuration(proxyBeanMethods = false)
@SuppressWarnings("unused")
class SpringAutoConfiguration {
    @Bean
    @ConditionalOnProperty(name = "handler.exception.uncaught", havingValue = "true",
            matchIfMissing = true)
    @ConditionalOnMissingBean(DefaultUncaughtExceptionHandler.class)
    DefaultUncaughtExceptionHandler defaultUncaughtExceptionHandler() {
        return new DefaultUncaughtExceptionHandler();
    }

    @Bean("aspectAnnotationAdvice")
    @ConditionalOnProperty(name = "handler.aspect", havingValue = "true",
            matchIfMissing = true)
    @ConditionalOnBean(AspectAnnotationHandler.class)
    Advice aspectAnnotationAdvice(AspectAnnotationHandler aspectAnnotationHandler) {
        return (MethodInterceptor) invocation -> {
            // The list is read again on every intercepted call, and an empty list is reported as a
            // server failure.
            List<AspectAnnotationHandler.InterceptorInfo<?>> interceptorInfoList = aspectAnnotationHandler.interceptorInfoList();
            ServerFailureMsg.requireNon(NullHelp.isEmpty(interceptorInfoList), "注解切面列表为空");
            Method method = invocation.getMethod();
            Object[] args = invocation.getArguments();
            // Supplier cannot throw checked exceptions, so failures from the real call are
            // rethrown wrapped in PRException.
            AtomicReference<Supplier<Object>> supplier = new AtomicReference<>(() -> {
                try {
                    return invocation.proceed();
                } catch (Throwable t) {
                    throw PRException.of(t);
                }
            });
            // Later matching entries wrap earlier ones, so with list [A, B] and both present the
            // call runs B, then A, then the method; each layer decides whether to call next.
            for (AspectAnnotationHandler.InterceptorInfo<?> interceptorInfo : interceptorInfoList) {
                Annotation annotation = method.getAnnotation(interceptorInfo.cls);
                if (annotation == null) continue;
                // 包装上一层调用链
                Supplier<Object> next = supplier.get();
                supplier.set(() -> interceptorInfo.invoke(method, args, next));
            }
            // When no registered annotation is present this simply proceeds with the original
            // call.
            return supplier.get().get();
        };
    }

    @Bean("aspectAnnotationAdvisor")
    @ConditionalOnBean(name = "aspectAnnotationAdvice")
    Advisor aspectAnnotationAdvisor(AspectAnnotationHandler aspectAnnotationHandler,
                                    @Qualifier("aspectAnnotationAdvice") Advice aspectAnnotationAdvice) {
        AspectJExpressionPointcut pointcut = new AspectJExpressionPointcut();
        // With annotation types A and B the expression is "@annotation(A) || @annotation(B)",
        // using the full type names.
        String expression = aspectAnnotationHandler.interceptorInfoList().stream()
                .map(interceptorInfo -> "@annotation(" + interceptorInfo.cls.getTypeName() + ")")
                .collect(Collectors.joining(" || "));
        pointcut.setExpression(expression);
        return new DefaultPointcutAdvisor(pointcut, aspectAnnotationAdvice);
    }
}
