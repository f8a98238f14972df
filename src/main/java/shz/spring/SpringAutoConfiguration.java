/*
 * Registers the library's default Spring beans, each skipped when the context already holds a bean
 * of that type or name, and most switchable by a property that defaults to on. String converters
 * for Date, LocalDate and LocalDateTime feed a Jackson customizer, so JSON reading uses the same
 * parsing as request binding. A DataSource and an IdProducer lead to a database-specific
 * JdbcExecutor and then a JdbcServer. A TraceAnnotationHandler leads to traceAdvice and then
 * traceAdvisor. Running after DataSourceAutoConfiguration lets the DataSource conditions see that
 * bean, and running before JacksonAutoConfiguration puts the customizer in place before Jackson's
 * builder is set up.
 */
package shz.spring;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.ser.std.DateSerializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateSerializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateTimeSerializer;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.Objects;

import javax.servlet.DispatcherType;
import javax.sql.DataSource;

import org.aopalliance.aop.Advice;
import org.aopalliance.intercept.MethodInterceptor;
import org.springframework.aop.Advisor;
import org.springframework.aop.aspectj.AspectJExpressionPointcut;
import org.springframework.aop.support.DefaultPointcutAdvisor;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.jackson.Jackson2ObjectMapperBuilderCustomizer;
import org.springframework.boot.autoconfigure.jackson.JacksonAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.validation.beanvalidation.MethodValidationPostProcessor;

import shz.AccessibleHelp;
import shz.IdProducer;
import shz.PRException;
import shz.SFIdProducer;
import shz.TimeHelp;
import shz.jdbc.JdbcExecutor;
import shz.jdbc.JdbcServer;
import shz.jdbc.db.DBHelp;
import shz.jdbc.db.DefaultMysqlJdbcExecutor;
import shz.jdbc.db.DefaultOracleJdbcExecutor;
import shz.spring.converter.LogConverter;
import shz.spring.converter.StringToDateConverter;
import shz.spring.converter.StringToLocalDateConverter;
import shz.spring.converter.StringToLocalDateTimeConverter;
import shz.spring.filter.ReusableRequestFilter;
import shz.spring.trace.AbstractReadType;
import shz.spring.trace.OperationType;
import shz.spring.trace.Trace;
import shz.spring.trace.TraceAnnotationHandler;

/**
 * 自动配置
 *
 */
@Configuration(proxyBeanMethods = false)
@AutoConfigureAfter(DataSourceAutoConfiguration.class)
@AutoConfigureBefore(JacksonAutoConfiguration.class)
class SpringAutoConfiguration {
	/**
	 * With matchIfMissing the bean is created when the property is absent, and only a value other
	 * than "true" turns it off. The same rule holds for every converter switch below.
	 */
	@Bean
	@ConditionalOnProperty(name = "spring.auto.converter.log", havingValue = "true", matchIfMissing = true)
	@ConditionalOnMissingBean(LogConverter.class)
	LogConverter logConverter() {
		return new LogConverter();
	}

	/**
	 * String --> Date
	 */
	@Bean
	@ConditionalOnProperty(name = "spring.auto.converter.string-date", havingValue = "true", matchIfMissing = true)
	@ConditionalOnMissingBean(StringToDateConverter.class)
	public StringToDateConverter stringToDateConverter() {
		return new StringToDateConverter();
	}

	/**
	 * String --> LocalDate
	 */
	@Bean
	@ConditionalOnProperty(name = "spring.auto.converter.string-local-date", havingValue = "true", matchIfMissing = true)
	@ConditionalOnMissingBean(StringToLocalDateConverter.class)
	public StringToLocalDateConverter stringToLocalDateConverter() {
		return new StringToLocalDateConverter();
	}

	/**
	 * String --> LocalDateTime
	 */
	@Bean
	@ConditionalOnProperty(name = "spring.auto.converter.string-local-date-time", havingValue = "true", matchIfMissing = true)
	@ConditionalOnMissingBean(StringToLocalDateTimeConverter.class)
	public StringToLocalDateTimeConverter stringToLocalDateTimeConverter() {
		return new StringToLocalDateTimeConverter();
	}

	/**
	 * All three converter beans must exist, so switching off any single converter property also
	 * drops this customizer. Any customizer bean registered earlier suppresses this one.
	 */
	@Bean
	@ConditionalOnProperty(name = "spring.auto.converter.json-mapper", havingValue = "true", matchIfMissing = true)
	@ConditionalOnBean({StringToDateConverter.class, StringToLocalDateConverter.class, StringToLocalDateTimeConverter.class})
	@ConditionalOnMissingBean(Jackson2ObjectMapperBuilderCustomizer.class)
	Jackson2ObjectMapperBuilderCustomizer jackson2ObjectMapperBuilderCustomizer(StringToDateConverter stringToDateConverter,
	                                                                            StringToLocalDateConverter stringToLocalDateConverter,
	                                                                            StringToLocalDateTimeConverter stringToLocalDateTimeConverter) {
		// Each deserializer passes the raw token text to the matching converter, so JSON accepts
		// the same formats as request parameters. Output uses fixed patterns, and Date is written
		// as text rather than a timestamp because DateSerializer gets false.
		return builder -> builder.deserializerByType(Date.class, new JsonDeserializer<Date>() {
			@Override
			public Date deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
				return stringToDateConverter.convert(p.getText());
			}
		}).deserializerByType(LocalDate.class, new JsonDeserializer<LocalDate>() {
			@Override
			public LocalDate deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
				return stringToLocalDateConverter.convert(p.getText());
			}
		}).deserializerByType(LocalDateTime.class, new JsonDeserializer<LocalDateTime>() {
			@Override
			public LocalDateTime deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
				return stringToLocalDateTimeConverter.convert(p.getText());
			}
		}).serializerByType(Date.class, new DateSerializer(false, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")))
				.serializerByType(LocalDate.class, new LocalDateSerializer(TimeHelp.DATE_PATTERN))
				.serializerByType(LocalDateTime.class, new LocalDateTimeSerializer(TimeHelp.DATE_TIME_PATTERN));
	}

	/**
	 * Unlike the other switches, this filter is off unless the property is explicitly "true". It
	 * wraps every URL at order 1 and only on REQUEST dispatches, so forwards and error dispatches
	 * pass through unwrapped.
	 */
	@Bean("reusableRequestFilter")
	@ConditionalOnProperty(name = "spring.auto.filter.reusable", havingValue = "true")
	@ConditionalOnMissingBean(name = "reusableRequestFilter")
	FilterRegistrationBean<ReusableRequestFilter> reusableRequestFilter() {
		final FilterRegistrationBean<ReusableRequestFilter> frb = new FilterRegistrationBean<>();
		frb.setAsyncSupported(true);
		frb.setDispatcherTypes(DispatcherType.REQUEST);
		frb.setEnabled(true);
		frb.setFilter(new ReusableRequestFilter());
		frb.setName("reusableRequestFilter");
		frb.setOrder(1);
		frb.addUrlPatterns("/*");
		return frb;
	}

	@Bean
	@ConditionalOnProperty(name = "spring.auto.validated", havingValue = "true", matchIfMissing = true)
	@ConditionalOnMissingBean(MethodValidationPostProcessor.class)
	MethodValidationPostProcessor methodValidationPostProcessor() {
		return new MethodValidationPostProcessor();
	}

	/**
	 * Both ids default to 1 when the id-config properties are absent, so several instances left
	 * unconfigured share the same worker and datacenter pair.
	 */
	@Bean
	@ConditionalOnMissingBean(IdProducer.class)
	IdProducer<?, ?> idProducer(@Value("${id-config.worker-id:1}") long workerId,
	                            @Value("${id-config.datacenter-id:1}") long datacenterId) {
		return new SFIdProducer(new SFIdProducer.IdInfo(workerId, datacenterId));
	}

	/**
	 * The raw cast lets the wildcard IdProducer reach the executors' constructors. Only MySQL and
	 * Oracle are handled; any other detected type throws during bean creation, which stops context
	 * startup.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	@Bean
	@ConditionalOnProperty (name = "jdbc-executor.enabled", havingValue = "true", matchIfMissing = true)
	@ConditionalOnBean({DataSource.class, IdProducer.class})
	@ConditionalOnMissingBean(JdbcExecutor.class)
	JdbcExecutor jdbcExecutor(DataSource dataSource, IdProducer<?, ?> idProducer) {
		final DBHelp.DBType dbType = DBHelp.DBType.of(dataSource);
		switch (dbType) {
			case MYSQL:
				return new DefaultMysqlJdbcExecutor((IdProducer) idProducer);
			case ORACLE:
				return new DefaultOracleJdbcExecutor((IdProducer) idProducer);
			default:
				throw PRException.impossible();
		}
	}

	/**
	 * Requires both the DataSource and the executor, so it disappears along with jdbcExecutor when
	 * that bean is switched off.
	 */
	@Bean
	@ConditionalOnBean({DataSource.class, JdbcExecutor.class})
	@ConditionalOnMissingBean(JdbcServer.class)
	JdbcServer jdbcServer(DataSource dataSource, JdbcExecutor jdbcExecutor) {
		return JdbcServer.of(jdbcExecutor, dataSource);
	}

	/**
	 * For each intercepted call: the handler turns the method's annotation into a Trace, and the
	 * Trace's type() class is fetched from BeanContainer or built by reflection. That instance is
	 * stored per thread so code inside the call can reach it through
	 * TraceAnnotationHandler.getType(). The call then runs, the outcome is recorded, and the
	 * thread state is cleared.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	@Bean("traceAdvice")
	@ConditionalOnProperty(name = "trace.enabled", havingValue = "true", matchIfMissing = true)
	@ConditionalOnBean(TraceAnnotationHandler.class)
	<A extends Annotation> Advice traceAdvice(TraceAnnotationHandler<A> traceHandler) {
		return (MethodInterceptor) invocation -> {
			final A annotation = invocation.getMethod().getAnnotation(traceHandler.annotationType());
			final Trace trace = traceHandler.trace(annotation);
			final Class<? extends OperationType> type = trace.type();
			// A null from both the container lookup and reflective creation fails here with a
			// NullPointerException before the target method runs.
			final OperationType operationType = Objects.requireNonNull(BeanContainer.get(type, () -> AccessibleHelp.newObject(type)));
			traceHandler.setType(operationType);
			if (operationType instanceof AbstractReadType) {
				final Object[] args = invocation.getArguments();
				// A single argument is stored unwrapped, and any other count is stored as the
				// array. For example, f(x) gives x, f(a, b) gives [a, b], and f() gives an empty
				// array.
				if (args != null && args.length == 1)
					operationType.setIn(args[0]);
				else
					operationType.setIn(args);
			}
			Object proceed = null;
			PRException cause = null;
			// Every Throwable, checked or not, is wrapped into a PRException, so callers of traced
			// methods see that type.
			try {
				proceed = invocation.proceed();
			} catch (Throwable t) {
				cause = PRException.of(t);
			} finally {
				// On failure proceed is still null, so read types record a null output alongside
				// the cause.
				if (operationType instanceof AbstractReadType)
					operationType.setOut(proceed);
				// A failure inside record is only logged, so tracing never replaces the method's
				// own result or exception.
				try {
					operationType.record(trace, cause);
				} catch (Throwable t) {
					operationType.log(t);
				}
				// Clears the static thread-locals so a pooled thread does not carry this call's
				// type, input or output into the next request.
				traceHandler.remove();
			}
			if (cause != null)
				throw cause;
			return proceed;
		};
	}

	@Bean("traceAdvisor")
	@ConditionalOnBean(name = "traceAdvice")
	Advisor traceAdvisor(TraceAnnotationHandler<?> traceHandler, @Qualifier("traceAdvice") Advice traceAdvice) {
		final AspectJExpressionPointcut pointcut = new AspectJExpressionPointcut();
		pointcut.setExpression("@annotation(" + traceHandler.annotationType().getTypeName() + ")");
		return new DefaultPointcutAdvisor(pointcut, traceAdvice);
	}
}
