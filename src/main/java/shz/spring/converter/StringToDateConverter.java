/*
 * Trims the text and parses it in the default time zone. A ParseException is rethrown wrapped in
 * PRException.
 */
package shz.spring.converter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.springframework.core.convert.converter.Converter;

import shz.PRException;

/**
 * String --> Date, "yyyy-MM-dd HH:mm:ss"; blank text gives null.
 */
public class StringToDateConverter implements Converter<String, Date> {
	@Override
	public Date convert(String source) {
		if (source.trim().isEmpty())
			return null;
		try {
			// Builds a new SimpleDateFormat on each call because that class is not thread-safe.
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(source.trim());
		} catch (ParseException e) {
			throw PRException.of(e);
		}
	}
}
