/*
 * Builds server failures with code 500. requireNon throws a PRException when its condition is
 * true, so callers pass the failing condition, not the expected one.
 */
package shz.core.msg;

import shz.core.PRException;

/**
 * 服务端失败信息(code 500)
 */
public final class ServerFailureMsg {
    private ServerFailureMsg() {
        throw new IllegalStateException();
    }

    public static FailureMsg fail(String msg) {
        return FailureMsg.of(500, msg);
    }

    /**
     * 条件成立时抛出服务端异常
     */
    public static void requireNon(boolean condition, String msg) {
        if (condition) throw new PRException(fail(msg));
    }
}
