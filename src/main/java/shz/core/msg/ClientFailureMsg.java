/*
 * Builds client-side failures with the fixed code 400 through FailureMsg.of.
 */
package shz.core.msg;

/**
 * 客户端失败信息(code 400)
 */
public final class ClientFailureMsg {
    private ClientFailureMsg() {
        throw new IllegalStateException();
    }

    public static FailureMsg fail(String msg) {
        return FailureMsg.of(400, msg);
    }
}
