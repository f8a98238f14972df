/*
 * Subclasses implement record, and every other method forwards to the TraceAnnotationHandler bean.
 * That bean holds the running call's in and out per thread and does the label mapping, lookups and
 * inserts. It is fetched from BeanContainer on each call rather than cached, so instances created
 * outside Spring reach it as well.
 */
package shz.spring.trace;

import java.lang.reflect.Field;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shz.spring.BeanContainer;

/**
 * What a traced call records. One instance serves many threads at once: in and out are kept per
 * thread by the handler.
 */
public abstract class OperationType {
	final private static Logger LOG = LoggerFactory.getLogger(OperationType.class);

	private static TraceAnnotationHandler<?> handler() {
		return BeanContainer.get(TraceAnnotationHandler.class);
	}

	public void setIn(Object in) {
		handler().setIn(in);
	}

	public void setOut(Object out) {
		handler().setOut(out);
	}

	protected Object getIn() {
		return handler().getIn();
	}

	protected Object getOut() {
		return handler().getOut();
	}

	protected Object mappingFieldLabels(Object obj, Predicate<Field> predicate) {
		return handler().mappingFieldLabels(obj, predicate);
	}

	protected Object getById(Object obj) {
		return handler().getById(obj);
	}

	protected int insert(Object entity) {
		return handler().insert(entity);
	}

	/**
	 * The cause is the failure of the traced call, or null when the call succeeded, as opLog
	 * shows.
	 */
	public abstract void record(Trace<?, ?> trace, Throwable cause);

	public void log(Throwable t) {
		LOG.error("Failed to record the operation", t);
	}
}
