package shz.spring.converter;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.beans.factory.annotation.Autowired;

import shz.PRException;

/**
 * The text stored for a value of an operation log: JSON written by the application's ObjectMapper.
 */
public class LogConverter {
	@Autowired
	private ObjectMapper objectMapper;

	public String convert(Object value) {
		if (value == null)
			return null;
		try {
			return objectMapper.writeValueAsString(value);
		} catch (JsonProcessingException e) {
			throw PRException.of(e);
		}
	}
}
