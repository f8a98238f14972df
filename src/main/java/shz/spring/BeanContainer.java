/*
 * Keeps the application context, set when the initializer runs, so objects Spring did not create
 * can look up beans by type. Each lookup falls back to a supplier when no context is set yet or
 * the context has no such bean.
 */
package shz.spring;

import java.util.function.Supplier;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The beans of the application that starts, for objects that Spring does not create.
 */
public class BeanContainer implements ApplicationContextInitializer<ConfigurableApplicationContext> {
	/**
	 * Static so that any object can reach it. It stays null until initialize runs, and lookups
	 * made before then use the supplier.
	 */
	private static ApplicationContext context;

	@Override
	public void initialize(ConfigurableApplicationContext applicationContext) {
		context = applicationContext;
	}

	public static <T> T get(Class<T> cls) {
		return get(cls, () -> null);
	}

	public static <T> T get(Class<? extends T> cls, Supplier<? extends T> supplier) {
		final T bean = context == null ? null : context.getBeanProvider(cls).getIfAvailable();
		return bean == null ? supplier.get() : bean;
	}
}
