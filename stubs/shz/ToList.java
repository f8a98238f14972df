package shz;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Stand-in for the maker's core library: collects a stream to a list of a known size, in order.
 */
public final class ToList {
	public static <T> List<T> explicitCollect(Stream<T> stream, int size) {
		return stream.collect(Collectors.toCollection(() -> new ArrayList<>(size)));
	}
}
