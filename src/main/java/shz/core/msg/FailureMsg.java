/*
 * A code paired with a message text. of() returns an anonymous implementation that captures both
 * arguments and returns them unchanged.
 */
package shz.core.msg;

/**
 * 失败信息
 */
public interface FailureMsg {
    int code();

    String msg();

    static FailureMsg of(int code, String msg) {
        return new FailureMsg() {
            @Override
            public int code() {
                return code;
            }

            @Override
            public String msg() {
                return msg;
            }
        };
    }
}
