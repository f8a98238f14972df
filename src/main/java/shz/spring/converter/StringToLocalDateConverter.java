/*
 * Parses the trimmed text with TimeHelp.DATE_PATTERN. A failure throws DateTimeParseException
 * itself, not wrapped as in StringToDateConverter.
 */
package shz.spring.converter;

import java.time.LocalDate;

import org.springframework.core.convert.converter.Converter;

import shz.TimeHelp;

/**
 * String --> LocalDate, TimeHelp.DATE_PATTERN; blank text gives null.
 */
public class StringToLocalDateConverter implements Converter<String, LocalDate> {
	@Override
	public LocalDate convert(String source) {
		return source.trim().isEmpty() ? null : LocalDate.parse(source.trim(), TimeHelp.DATE_PATTERN);
	}
}
