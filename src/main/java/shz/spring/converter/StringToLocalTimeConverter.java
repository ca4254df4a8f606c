/*
 * Parses request strings as HH:mm:ss times: blank input gives null, and a string that does not fit
 * the pattern makes LocalTime.parse throw.
 */
package shz.spring.converter;

import java.time.LocalTime;

import org.springframework.core.convert.converter.Converter;

import shz.core.NullHelp;
import shz.core.TimeHelp;

/**
 * 字符串(HH:mm:ss)转 LocalTime
 */
public class StringToLocalTimeConverter implements Converter<String, LocalTime> {
    @Override
    public LocalTime convert(String source) {
        return NullHelp.isBlank(source) ? null : LocalTime.parse(source, TimeHelp.TIME_PATTERN);
    }
}
