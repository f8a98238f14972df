/*
 * Parses the trimmed text with TimeHelp.DATE_TIME_PATTERN, so a date with no time, such as
 * 2026-12-17, fails with DateTimeParseException, which the test sees as status 400.
 */
package shz.spring.converter;

import java.time.LocalDateTime;

import org.springframework.core.convert.converter.Converter;

import shz.TimeHelp;

/**
 * String --> LocalDateTime, TimeHelp.DATE_TIME_PATTERN; blank text gives null.
 */
public class StringToLocalDateTimeConverter implements Converter<String, LocalDateTime> {
	@Override
	public LocalDateTime convert(String source) {
		return source.trim().isEmpty() ? null : LocalDateTime.parse(source.trim(), TimeHelp.DATE_TIME_PATTERN);
	}
}
