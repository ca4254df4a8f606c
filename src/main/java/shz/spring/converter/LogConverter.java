/*
 * Looks up the current request and its client IP through ServletHelp each time an event is
 * converted, so every log line shows the IP current at conversion time.
 */
package shz.spring.converter;

import ch.qos.logback.classic.pattern.ClassicConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;

import shz.spring.ServletHelp;

/**
 * logback 转换器: 输出当前请求的客户端 IP,不在请求中时输出 "-"
 */
public class LogConverter extends ClassicConverter {
    @Override
    public String convert(ILoggingEvent event) {
        String ip = ServletHelp.getIp(ServletHelp.getRequest());
        return ip == null ? "-" : ip;
    }
}
