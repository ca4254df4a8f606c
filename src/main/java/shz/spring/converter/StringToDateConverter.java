package shz.spring.converter;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import org.springframework.core.convert.converter.Converter;

import shz.core.NullHelp;
import shz.core.TimeHelp;

/**
 * 字符串(yyyy-MM-dd HH:mm:ss)转 Date
 */
public class StringToDateConverter implements Converter<String, Date> {
    @Override
    public Date convert(String source) {
        if (NullHelp.isBlank(source)) return null;
        // The text is read as wall-clock time in the server's default zone, so the same string
        // gives different instants on servers in different zones. Malformed text throws
        // DateTimeParseException.
        return Date.from(LocalDateTime.parse(source, TimeHelp.DATE_TIME_PATTERN).atZone(ZoneId.systemDefault()).toInstant());
    }
}
