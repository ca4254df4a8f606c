/*
 * Parses request strings as yyyy-MM-dd dates: blank input gives null, and any other mismatch, such
 * as 2024/01/02, makes LocalDate.parse throw.
 */
package shz.spring.converter;

import java.time.LocalDate;

import org.springframework.core.convert.converter.Converter;

import shz.core.NullHelp;
import shz.core.TimeHelp;

/**
 * 字符串(yyyy-MM-dd)转 LocalDate
 */
public class StringToLocalDateConverter implements Converter<String, LocalDate> {
    @Override
    public LocalDate convert(String source) {
        return NullHelp.isBlank(source) ? null : LocalDate.parse(source, TimeHelp.DATE_PATTERN);
    }
}
