package shz;

import java.time.format.DateTimeFormatter;

/**
 * Stand-in for the maker's core library: the date and time patterns.
 */
public final class TimeHelp {
	public static final DateTimeFormatter DATE_PATTERN = DateTimeFormatter.ofPattern("yyyy-MM-dd");
	public static final DateTimeFormatter DATE_TIME_PATTERN = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
}
