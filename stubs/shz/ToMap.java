package shz;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Stream;

/**
 * Stand-in for the maker's core library: collects a stream to a map in order; null values are
 * kept.
 */
public final class ToMap {
	public static <T, K, V> Map<K, V> explicitCollect(Stream<T> stream, Function<T, K> keyMapper, Function<T, V> valueMapper, int size) {
		final Map<K, V> map = new LinkedHashMap<>(size * 4 / 3 + 1);
		stream.forEachOrdered(e -> map.put(keyMapper.apply(e), valueMapper.apply(e)));
		return map;
	}

	public static <T, K, V> Map<K, V> collect(Stream<T> stream, Function<T, K> keyMapper, Function<T, V> valueMapper) {
		return explicitCollect(stream, keyMapper, valueMapper, 12);
	}
}
