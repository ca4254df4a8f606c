/*
 * Turns any exception that escapes a REST controller into a failure Response and logs it. Binding
 * errors and constraint violations report their first validation message, unreadable bodies and
 * unsupported methods get fixed messages, and every other throwable goes through PRException. The
 * checks run in order and the first match returns. The advice is registered only when
 * RestControllerAdvice is on the classpath and the property handler.exception.global is "true" or
 * absent.
 */
package shz.spring;

import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.validation.BindException;
import org.springframework.validation.BindingResult;
import org.springframework.validation.FieldError;
import org.springframework.validation.ObjectError;
import org.springframework.web.HttpRequestMethodNotSupportedException;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

import shz.core.PRException;
import shz.core.model.Response;
import shz.core.msg.ClientFailureMsg;

@ConditionalOnClass(RestControllerAdvice.class)
@ConditionalOnProperty(name = "handler.exception.global", havingValue = "true", matchIfMissing = true)
@SuppressWarnings("unused")
@RestControllerAdvice
class RestControllerExceptionHandler {
    private final static Logger log = LoggerFactory.getLogger(RestControllerExceptionHandler.class);

    @ExceptionHandler(value = Throwable.class)
    Response<?> exceptionHandler(Throwable t, HttpServletRequest request) {
        // Both binding exception types carry a BindingResult, so they share one branch; it stays
        // null for every other throwable.
        BindingResult bindingResult = null;
        if (t instanceof BindException)
            bindingResult = ((BindException) t).getBindingResult();
        else if (t instanceof MethodArgumentNotValidException)
            bindingResult = ((MethodArgumentNotValidException) t).getBindingResult();

        if (bindingResult != null) {
            FieldError fieldError = bindingResult.getFieldError();
            // A field error wins; only when there is none does the object-level (global) error
            // supply the message.
            ObjectError error = fieldError == null ? bindingResult.getGlobalError() : fieldError;
            // States the precondition that a binding result reaching here holds at least one
            // error; it is only checked when JVM assertions are enabled.
            assert error != null;
            // The log names the field for a field error, or the object name for a global error.
            if (log.isWarnEnabled())
                log.warn("参数校验异常,field:{},msg:{},url:{}"
                        , fieldError == null ? error.getObjectName() : fieldError.getField(), error.getDefaultMessage(), request.getRequestURI());
            return Response.fail(ClientFailureMsg.fail(error.getDefaultMessage()));
        }

        // 对于@Validated校验的则抛出的异常
        if (t instanceof ConstraintViolationException) {
            ConstraintViolationException cve = (ConstraintViolationException) t;
            Set<ConstraintViolation<?>> cvs = cve.getConstraintViolations();
            // Only one violation is reported even when several exist, and which one depends on the
            // set's iteration order.
            ConstraintViolation<?> cv = cvs.iterator().next();
            if (log.isWarnEnabled())
                log.warn("参数校验异常,msg:{},url:{}", cv.getMessage(), request.getRequestURI());
            return Response.fail(ClientFailureMsg.fail(cv.getMessage()));
        }

        if (t instanceof HttpMessageNotReadableException) {
            if (log.isWarnEnabled())
                log.warn("请求数据格式错误,url:{}", request.getRequestURI());
            return Response.fail(ClientFailureMsg.fail("请求数据格式错误"));
        }

        if (t instanceof HttpRequestMethodNotSupportedException) {
            if (log.isWarnEnabled())
                log.warn("不支持的请求方法,url:{}", request.getRequestURI());
            return Response.fail(ClientFailureMsg.fail("不支持的请求方法"));
        }

        // Every remaining throwable is wrapped by PRException, whose exceptionCaught builds the
        // returned response and hands the wrapped exception to the callback, which logs it at
        // error level with its stack trace.
        return PRException.of(t).exceptionCaught(e -> log.error(e.getMessage(), e));
    }
}
