/*
 * Unchecked exception that carries a FailureMsg, whose text becomes the exception message. of()
 * turns any throwable into one with code 500, unless it already is a PRException. exceptionCaught
 * runs a handler and then converts the failure into a failed Response with the same code and
 * message.
 */
package shz.core;

import java.util.function.Consumer;

import shz.core.model.Response;
import shz.core.msg.FailureMsg;
import shz.core.msg.ServerFailureMsg;

/**
 * 携带失败信息的运行时异常
 */
public class PRException extends RuntimeException {
    private final FailureMsg msg;

    public PRException(FailureMsg msg) {
        this(msg, null);
    }

    public PRException(FailureMsg msg, Throwable cause) {
        // msg.msg() is called here, so a null FailureMsg throws NullPointerException.
        super(msg.msg(), cause);
        this.msg = msg;
    }

    /**
     * 本身是 PRException 时原样返回,否则包装为服务端异常
     */
    public static PRException of(Throwable t) {
        // Returning the same instance keeps the original code and avoids double wrapping. A
        // throwable without a message gives a failure whose msg is null.
        return t instanceof PRException ? (PRException) t : new PRException(ServerFailureMsg.fail(t.getMessage()), t);
    }

    public FailureMsg msg() {
        return msg;
    }

    /**
     * 执行异常处理动作(如记录日志),返回失败响应
     */
    public <T> Response<T> exceptionCaught(Consumer<? super PRException> action) {
        // The action runs before the response is built and must not be null.
        action.accept(this);
        return Response.fail(msg);
    }
}
