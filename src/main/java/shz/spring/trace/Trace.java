/*
 * Describes a trace entry: an IEnum whose type() names the OperationType class that the trace
 * advice instantiates. In and Out mark local variables at source level only.
 */
package shz.spring.trace;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import shz.IEnum;

/**
 * 日志配置节点.
 *
 */
public interface Trace<C, V> extends IEnum<C, V> {

	/**
	 * 获取日志类型
	 */
	Class<? extends OperationType> type();

	@Retention(RetentionPolicy.SOURCE)
	@Target({ElementType.LOCAL_VARIABLE})
	@interface Out {
	}

	@Retention(RetentionPolicy.SOURCE)
	@Target({ElementType.LOCAL_VARIABLE})
	@interface In {
	}

}
