/*
 * Logs uncaught thread exceptions with the thread name. Constructing an instance registers it
 * JVM-wide, replacing any earlier default handler, so the last instance created is the one in
 * effect.
 */
package shz.spring;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 未捕获异常处理器,创建时设为 JVM 默认处理器
 */
public class DefaultUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final static Logger log = LoggerFactory.getLogger(DefaultUncaughtExceptionHandler.class);

    public DefaultUncaughtExceptionHandler() {
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // Passing e after the filled placeholders makes SLF4J log the full stack trace instead of
        // formatting it into the message.
        log.error("线程未捕获异常,thread:{}", t.getName(), e);
    }
}
