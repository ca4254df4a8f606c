/*
 * Parses with TimeHelp.DATE_TIME_PATTERN and attaches no time zone. Null or blank input gives
 * null, and malformed text throws DateTimeParseException.
 */
package shz.spring.converter;

import java.time.LocalDateTime;

import org.springframework.core.convert.converter.Converter;

import shz.core.NullHelp;
import shz.core.TimeHelp;

/**
 * 字符串(yyyy-MM-dd HH:mm:ss)转 LocalDateTime
 */
public class StringToLocalDateTimeConverter implements Converter<String, LocalDateTime> {
    @Override
    public LocalDateTime convert(String source) {
        return NullHelp.isBlank(source) ? null : LocalDateTime.parse(source, TimeHelp.DATE_TIME_PATTERN);
    }
}
