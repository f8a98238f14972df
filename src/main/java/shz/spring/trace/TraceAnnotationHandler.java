/*
 * Base for handlers that map one annotation type to a Trace and hold the current call's operation
 * type, input and output in static thread-locals. The trace advice sets the type, reads these
 * values during the call and calls remove at the end. Subclasses also get helpers that turn
 * objects into label-to-value maps and that insert or look up entities through a JdbcServer
 * fetched from BeanContainer.
 */
package shz.spring.trace;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.function.Predicate;

import shz.AccessibleHelp;
import shz.ToList;
import shz.ToMap;
import shz.jdbc.JdbcServer;
import shz.spring.BeanContainer;
import shz.tuple.Tuple2;

public abstract class TraceAnnotationHandler<A extends Annotation> {
	/**
	 * Static, so code without a handler instance can reach the current type. It returns null
	 * outside a traced call or after remove.
	 */
	public static OperationType getType() {
		return TYPES.get();
	}

	final public void setType(OperationType operationType) {
		TYPES.set(operationType);
	}

	final Object getIn() {
		return IN.get();
	}

	final public void setIn(Object in) {
		IN.set(in);
	}

	final public Object getOut() {
		return OUT.get();
	}

	final public void setOut(Object out) {
		OUT.set(out);
	}

	final public void remove() {
		TYPES.remove();
		IN.remove();
		OUT.remove();
	}

	/**
	 * Static, so shared by every handler. Threads started during a traced call do not inherit them.
	 */
	final private static ThreadLocal<OperationType> TYPES = new ThreadLocal<>();
	final private static ThreadLocal<Object> IN = new ThreadLocal<>();
	final private static ThreadLocal<Object> OUT = new ThreadLocal<>();

	/**
	 * Resolved once per instance from the subclass's actual type argument for A, and used to read
	 * annotations and build the pointcut.
	 */
	final private Class<A> aCls = AccessibleHelp.getParameterizedType(this.getClass(), TraceAnnotationHandler.class, "A");

	final public Class<A> annotationType() {
		return aCls;
	}

	public abstract Trace<?, ?> trace(A annotation);

	public String mappingFieldLabel(Field field) {
		return field.getName();
	}

	private JdbcServer jdbcServer;

	/**
	 * Fetched on first use and cached; a null lookup is retried on the next call.
	 */
	final JdbcServer jdbcServer() {
		if (jdbcServer == null)
			jdbcServer = BeanContainer.get(JdbcServer.class);
		return jdbcServer;
	}

	/**
	 * Recursive. Null stays null and common types are returned as they are. Collections become
	 * lists of mapped elements, and maps get both keys and values mapped. Object arrays are
	 * overwritten in place, so the caller's array changes. Any other object becomes a map from
	 * mappingFieldLabel to the raw value of each field the predicate accepts, and those field
	 * values are not mapped further.
	 */
	final Object mappingFieldLabels(Object obj, Predicate<Field> predicate) {
		if (obj == null)
			return null;
		if (AccessibleHelp.isCommon(obj.getClass()))
			return obj;
		if (obj instanceof Collection) {
			final Collection<?> collection = (Collection<?>) obj;
			return ToList.explicitCollect(collection.stream().map(e -> mappingFieldLabels(e, predicate)), collection.size());
		}
		if (obj instanceof Map) {
			final Map<?, ?> map = (Map<?, ?>) obj;
			return ToMap.explicitCollect(map.keySet().stream(), e -> mappingFieldLabels(e, predicate), e -> mappingFieldLabels(map.get(e), predicate), map.size());
		}
		if (obj instanceof Object[]) {
			final Object[] array = (Object[]) obj;
			Arrays.setAll(array, i -> mappingFieldLabels(array[i], predicate));
			return array;
		}
		return ToMap.collect(AccessibleHelp.fields(obj.getClass(), predicate).stream().map(f -> Tuple2.apply(mappingFieldLabel(f), AccessibleHelp.getField(f, obj))), tuple2 -> tuple2._1, tuple2 -> tuple2._2);
	}

	protected int insert(Object entity) {
		final Integer row = jdbcServer().apply((ep, je) -> je.insert(ep, entity));
		// A null row count from the server is reported as 0.
		return row == null ? 0 : row;
	}

	/**
	 * A Tuple2 supplies the entity class and id directly. Otherwise the id comes from the object's
	 * field that the executor treats as the id field, and a null id returns null without running a
	 * query.
	 */
	final Object getById(Object obj) {
		return jdbcServer().apply((ep, je) -> {
			if (obj instanceof Tuple2) {
				@SuppressWarnings("unchecked")
				final Tuple2<Class<?>, Object> tuple2 = (Tuple2<Class<?>, Object>) obj;
				return je.selectById(ep, tuple2._1, tuple2._2);
			}
			final Object id = AccessibleHelp.getField(obj, je::isIdField);
			if (id == null)
				return null;
			return je.selectById(ep, obj.getClass(), id);
		});
	}
}
