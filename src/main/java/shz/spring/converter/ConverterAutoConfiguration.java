/*
 * Registers one Spring bean for each string-to-date/time converter, plus a Jackson object-mapper
 * customizer built on those converters. Each converter bean is created only when its converter.*
 * property is "true" or absent and no bean of its type is already defined. The customizer needs
 * all four converter beans: it reads Date, LocalDate, LocalDateTime and LocalTime JSON values by
 * passing the token text to the matching converter's convert, and writes those four types with
 * fixed text patterns.
 */
package shz.spring.converter;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.ser.std.DateSerializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateSerializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateTimeSerializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalTimeSerializer;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Date;

import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import shz.core.TimeHelp;

@Configuration(proxyBeanMethods = false)
class ConverterAutoConfiguration {
	/**
	 * A user-defined LogConverter bean replaces this one, and setting converter.log to anything
	 * other than true turns it off.
	 */
	@Bean
	@ConditionalOnProperty(name = "converter.log", havingValue = "true", matchIfMissing = true)
	@ConditionalOnMissingBean(LogConverter.class)
	LogConverter logConverter() {
		return new LogConverter();
	}

	@Bean
	@ConditionalOnProperty(name = "converter.string-date", havingValue = "true", matchIfMissing = true)
	@ConditionalOnMissingBean(StringToDateConverter.class)
	StringToDateConverter stringToDateConverter() {
		return new StringToDateConverter();
	}

	@Bean
	@ConditionalOnProperty(name = "converter.string-local-date", havingValue = "true", matchIfMissing = true)
	@ConditionalOnMissingBean(StringToLocalDateConverter.class)
	StringToLocalDateConverter stringToLocalDateConverter() {
		return new StringToLocalDateConverter();
	}

	@Bean
	@ConditionalOnProperty(name = "converter.string-local-date-time", havingValue = "true", matchIfMissing = true)
	@ConditionalOnMissingBean(StringToLocalDateTimeConverter.class)
	StringToLocalDateTimeConverter stringToLocalDateTimeConverter() {
		return new StringToLocalDateTimeConverter();
	}

	@Bean
	@ConditionalOnProperty(name = "converter.string-local-time", havingValue = "true", matchIfMissing = true)
	@ConditionalOnMissingBean(StringToLocalTimeConverter.class)
	StringToLocalTimeConverter stringToLocalTimeConverter() {
		return new StringToLocalTimeConverter();
	}

	/**
	 * All four converter beans must exist, so turning off any one of the string-* properties also
	 * removes this customizer.
	 */
	@Bean
	@ConditionalOnProperty(name = "converter.json-object", havingValue = "true", matchIfMissing = true)
	@ConditionalOnBean({StringToDateConverter.class, StringToLocalDateConverter.class, StringToLocalDateTimeConverter.class, StringToLocalTimeConverter.class})
	@ConditionalOnMissingBean(JsonToObject.class)
	JsonToObject jsonToObject(final StringToDateConverter stringToDateConverter, final StringToLocalDateConverter stringToLocalDateConverter,
							  final StringToLocalDateTimeConverter stringToLocalDateTimeConverter, final StringToLocalTimeConverter stringToLocalTimeConverter) {
		// The lambda is the customize method of JsonToObject, which Spring Boot applies to its
		// Jackson2ObjectMapperBuilder.
		return builder -> builder
				.deserializerByType(Date.class, new JsonDeserializer<Date>() {
					@Override
					public Date deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
						// getText returns the current token's text whatever its kind, so a numeric
						// token such as 0 reaches the converter as the string "0".
						return stringToDateConverter.convert(p.getText());
					}
				})
				.deserializerByType(LocalDate.class, new JsonDeserializer<LocalDate>() {
					@Override
					public LocalDate deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
						return stringToLocalDateConverter.convert(p.getText());
					}
				})
				.deserializerByType(LocalDateTime.class, new JsonDeserializer<LocalDateTime>() {
					@Override
					public LocalDateTime deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
						return stringToLocalDateTimeConverter.convert(p.getText());
					}
				})
				.deserializerByType(LocalTime.class, new JsonDeserializer<LocalTime>() {
					@Override
					public LocalTime deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
						return stringToLocalTimeConverter.convert(p.getText());
					}
				})
				.serializerByType(Date.class, new DateSerializer(Boolean.FALSE, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")))
				.serializerByType(LocalDate.class, new LocalDateSerializer(TimeHelp.DATE_PATTERN))
				.serializerByType(LocalDateTime.class, new LocalDateTimeSerializer(TimeHelp.DATE_TIME_PATTERN))
				.serializerByType(LocalTime.class, new LocalTimeSerializer(TimeHelp.TIME_PATTERN));
	}
}
