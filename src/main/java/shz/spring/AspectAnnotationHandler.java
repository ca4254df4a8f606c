/*
 * Contract for a bean that lists interceptors, each tied to one annotation type. An
 * InterceptorInfo looks up its annotation on the called method. It then hands the annotation, the
 * method, the arguments and a supplier for the next layer to its Interceptor, whose return value
 * is what the caller of that layer receives.
 */
package shz.spring;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.List;
import java.util.function.Supplier;

/**
 * 注解切面处理器,由应用声明为 bean,列出注解及其拦截器
 */
public interface AspectAnnotationHandler {
    List<InterceptorInfo<?>> interceptorInfoList();

    /**
     * 注解拦截器
     */
    @FunctionalInterface
    interface Interceptor<A extends Annotation> {
        /**
         * @param next 调用链的下一层(最内层为目标方法)
         */
        Object intercept(A annotation, Method method, Object[] args, Supplier<Object> next);
    }

    final class InterceptorInfo<A extends Annotation> {
        final Class<A> cls;
        final Interceptor<A> interceptor;

        public InterceptorInfo(Class<A> cls, Interceptor<A> interceptor) {
            this.cls = cls;
            this.interceptor = interceptor;
        }

        Object invoke(Method method, Object[] args, Supplier<Object> next) {
            // getAnnotation returns null when the method does not carry cls, and the interceptor
            // then receives null.
            return interceptor.intercept(method.getAnnotation(cls), method, args, next);
        }
    }
}
