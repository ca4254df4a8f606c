/*
 * Immutable result holding a code and a message. Only failed responses can be created here, and
 * both fields are copied from a FailureMsg.
 */
package shz.core.model;

import shz.core.msg.FailureMsg;

/**
 * 响应结果
 */
public class Response<T> {
    private final int code;
    private final String msg;

    private Response(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public static <T> Response<T> fail(FailureMsg failureMsg) {
        return new Response<>(failureMsg.code(), failureMsg.msg());
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
