/*
 * Runs the example on a random port against the configured database and checks each feature end to
 * end. It covers the beans auto-configuration registers and the properties that switch them off,
 * date binding in parameters and JSON, and repeatable bodies. It also covers validation, snowflake
 * ids, JDBC round trips, trace rows and field labelling. Cases that write share table op_log, so
 * trace compares against the newest row rather than counting rows.
 */
package shz.spring.example;

import static org.assertj.core.api.Assertions.*;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.stream.LongStream;

import javax.validation.ConstraintViolationException;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.ConfigDataApplicationContextInitializer;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.LinkedMultiValueMap;

import shz.IdProducer;
import shz.PRException;
import shz.jdbc.JdbcExecutor;
import shz.jdbc.JdbcServer;
import shz.jdbc.db.DefaultMysqlJdbcExecutor;
import shz.spring.converter.LogConverter;
import shz.spring.example.ExampleApplication.*;
import shz.spring.trace.TraceAnnotationHandler;
import shz.tuple.Tuple2;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ExampleApplicationTest {
	/**
	 * T is the shared date-time text, Q is that text as a JSON string, and LDT is its
	 * LocalDateTime value.
	 */
	static final String T = "2026-12-17 10:11:12";
	static final String Q = '"' + T + '"';
	static final LocalDateTime LDT = LocalDateTime.of(2026, 12, 17, 10, 11, 12);

	@Autowired
	ApplicationContext context;
	@Autowired
	TestRestTemplate rest;
	@Autowired
	JdbcTemplate jdbc;
	@Autowired
	ExampleController controller;
	@Autowired
	ReadType readType;

	/**
	 * Builds a separate context on each run, so a case can change properties without touching the
	 * shared one. ConfigDataApplicationContextInitializer loads the application's config files
	 * into it.
	 */
	final ApplicationContextRunner runner = new ApplicationContextRunner().withInitializer(new ConfigDataApplicationContextInitializer())
			.withUserConfiguration(ExampleApplication.class);

	/**
	 * Takes the newest row by id; ids grow over time, so this is the latest insert.
	 */
	Map<String, Object> lastLog() {
		return jdbc.queryForMap("SELECT trace, input, output, error FROM op_log ORDER BY id DESC LIMIT 1");
	}

	@Test
	void autoConfiguration() {
		assertThat(context.getBeanDefinitionNames()).contains("logConverter", "stringToDateConverter", "jackson2ObjectMapperBuilderCustomizer", "reusableRequestFilter",
				"idProducer", "jdbcServer", "traceAdvisor");
	}

	@Test
	void switches() {
		// With the string-local-date switch off, Jackson writes its default ISO form with a T
		// instead of the configured pattern.
		runner.withPropertyValues("spring.auto.converter.string-local-date=false")
				.run(c -> assertThat(c.getBean(ObjectMapper.class).writeValueAsString(LDT)).isEqualTo("\"2026-12-17T10:11:12\""));
		runner.withPropertyValues("spring.auto.filter.reusable=false", "trace.enabled=false", "jdbc-executor.enabled=false").run(c -> assertThat(c)
				.doesNotHaveBean("reusableRequestFilter").doesNotHaveBean("traceAdvisor").doesNotHaveBean(JdbcExecutor.class).doesNotHaveBean(JdbcServer.class));
		// An H2 URL makes the context fail to start, with a PRException at the root of the
		// failure.
		runner.withPropertyValues("spring.datasource.url=jdbc:h2:mem:shz").run(c -> assertThat(c).getFailure().hasRootCauseInstanceOf(PRException.class));
	}

	@Test
	void requestParameters() {
		// Dates come back in the same text as they were sent.
		assertThat(rest.getForObject("/params?d={t}&ld=2026-12-17&ldt={t}", String.class, T, T)).isEqualTo("[" + Q + ",\"2026-12-17\"," + Q + "]");
		// Both the empty d and the ld holding a single space bind as null.
		assertThat(rest.getForObject("/params?d=&ld= ", String.class)).isEqualTo("[null,null,null]");
		// A date with no time cannot bind to ldt, which gives status 400.
		assertThat(rest.getForEntity("/params?ldt=2026-12-17", String.class).getStatusCodeValue()).isEqualTo(400);
	}

	@Test
	void json() {
		assertThat(rest.postForObject("/json", Map.of("d", T, "ld", "2026-12-17", "ldt", T), String.class))
				.isEqualTo("{\"d\":" + Q + ",\"ld\":\"2026-12-17\",\"ldt\":" + Q + "}");
	}

	@Test
	void logConverter() {
		// LogConverter writes through the application's ObjectMapper, so LDT comes out as Q,
		// quotes included.
		assertThat(context.getBean(LogConverter.class).convert(LDT)).isEqualTo(Q);
	}

	@Test
	void reusableRequest() {
		// The endpoint reads the body twice and gets abc both times.
		assertThat(rest.postForObject("/body", "abc", String.class)).isEqualTo("[\"abc\",\"abc\"]");
		// A form post still binds ld, so the wrapper leaves form parameters intact.
		assertThat(rest.postForObject("/params", new LinkedMultiValueMap<>(Map.of("ld", List.of("2026-12-17"))), String.class)).isEqualTo("[null,\"2026-12-17\",null]");
	}

	@Test
	void validation() {
		// The call goes directly through the bean proxy, not over HTTP, so the violation arrives
		// as the exception itself.
		assertThatThrownBy(() -> controller.hello(" ")).isInstanceOf(ConstraintViolationException.class);
	}

	@Test
	void ids() {
		final IdProducer<?, ?> producer = context.getBean(IdProducer.class);
		// Ten thousand ids in a tight loop outrun the clock, so several must share one millisecond
		// and differ by sequence.
		final long[] ids = LongStream.range(0, 10000).map(i -> (Long) producer.next(null)).toArray();
		assertThat(ids).isSorted().doesNotHaveDuplicates();
		// Shifting by 12 and masking with 1023 keeps the ten bits above the sequence: the
		// datacenter in the high five and the worker in the low five, expected as 2<<5|3 = 67.
		assertThat(ids[0] >> 12 & 1023).isEqualTo(2 << 5 | 3);
	}

	@Test
	void jdbc() {
		assertThat(context.getBean(JdbcExecutor.class)).isInstanceOf(DefaultMysqlJdbcExecutor.class);
		final OpLog opLog = new OpLog();
		opLog.trace = "T";
		// insert reports one changed row and fills opLog.id, which the next lines read by.
		assertThat(context.getBean(JdbcServer.class).<Integer>apply((c, je) -> je.insert(c, opLog))).isEqualTo(1);
		assertThat(((OpLog) readType.read(opLog)).trace).isEqualTo("T");
		assertThat(((OpLog) readType.read(Tuple2.apply(OpLog.class, opLog.id))).trace).isEqualTo("T");
		// Id 0 matches no row, and an entity with no id finds nothing; both give null.
		assertThat(readType.read(Tuple2.apply(OpLog.class, 0L))).isNull();
		assertThat(readType.read(new OpLog())).isNull();
	}

	@Test
	void trace() {
		assertThat(rest.getForObject("/echo?text=hi", String.class)).isEqualTo("hi");
		// READ stores in and out as JSON text, hence the quotes around hi.
		assertThat(lastLog()).hasToString("{trace=READ, input=\"hi\", output=\"hi\", error=null}");
		// Called directly, the failure arrives wrapped in PRException, and a row is still written
		// with the message and a null output.
		assertThatThrownBy(() -> controller.echo("")).isInstanceOf(PRException.class).hasRootCauseInstanceOf(IllegalArgumentException.class);
		assertThat(lastLog()).hasToString("{trace=READ, input=\"\", output=null, error=empty text}");
		assertThat(controller.note("note")).isEqualTo("NOTE");
		assertThat(lastLog()).hasToString("{trace=WRITE, input=\"note\", output=\"NOTE\", error=null}");
		// Once the traced call ends, this thread holds no type.
		assertThat(TraceAnnotationHandler.getType()).isNull();
		final Map<String, Object> before = lastLog();
		final String text = "x".repeat(300);
		assertThat(controller.echo(text)).isEqualTo(text);
		// The call with 300 characters succeeds, yet the newest row is unchanged, so it wrote no
		// row.
		assertThat(lastLog()).isEqualTo(before);
	}

	@Test
	void mappingFieldLabels() {
		final Dates dates = new Dates();
		dates.ld = LocalDate.of(2026, 12, 17);
		final String labels = "{d=null, ld=2026-12-17, ldt=null}";
		// Dates becomes a map of its field names while 1 stays as it is; inside a map, both key
		// and value are mapped.
		assertThat(readType.labels(List.of(dates, 1))).hasToString("[" + labels + ", 1]");
		assertThat(readType.labels(Map.of(dates, dates))).hasToString("{" + labels + "=" + labels + "}");
		final Object[] array = {dates};
		// An array is mapped in place: the same array comes back with its element replaced by the
		// label map.
		assertThat(readType.labels(array)).isSameAs(array);
		assertThat(array[0]).hasToString(labels);
	}
}
