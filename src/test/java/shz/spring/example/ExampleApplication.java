/*
 * Boots a Spring Boot app whose controller exercises the library: date binding, repeatable request
 * bodies, method validation and operation tracing. @Operation marks a traced method, and the
 * Handler bean maps that annotation to its Action. The Action's type() names the OperationType
 * that records the call as an OpLog row. READ uses a ReadType bean whose in and out the advice
 * fills; WRITE's type has no bean, so the traced method sets in and out itself through
 * TraceAnnotationHandler.getType().
 */
package shz.spring.example;

import java.io.IOException;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.validation.constraints.NotBlank;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.stereotype.Component;
import org.springframework.util.StreamUtils;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import shz.spring.BeanContainer;
import shz.spring.converter.LogConverter;
import shz.spring.trace.AbstractReadType;
import shz.spring.trace.OperationType;
import shz.spring.trace.Trace;
import shz.spring.trace.TraceAnnotationHandler;
import shz.tuple.Tuple2;

/**
 * The host application of the example: the library's jobs over HTTP, with MariaDB behind them.
 */
@SpringBootApplication
public class ExampleApplication {
	public static void main(String[] args) {
		SpringApplication.run(ExampleApplication.class, args);
	}

	/**
	 * The fields are public, so Jackson binds them by name without accessors.
	 */
	public static class Dates {
		public Date d;
		public LocalDate ld;
		public LocalDateTime ldt;
	}

	/**
	 * These are rows of table op_log, which the test queries. id is left null, and after an insert
	 * it holds the new key, which the test's jdbc case reads.
	 */
	public static class OpLog {
		public Long id;
		public String trace;
		public String input;
		public String output;
		public String error;
	}

	/**
	 * Runtime retention on methods lets the tracing advice find the annotation by reflection.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	public @interface Operation {
		Action value();
	}

	public enum Action implements Trace<String, String> {
		/**
		 * Each constant names the OperationType class that records it. Its toString, READ or
		 * WRITE, is what opLog stores as trace.
		 */
		READ(ReadType.class), WRITE(WriteType.class);

		final Class<? extends OperationType> type;

		Action(Class<? extends OperationType> type) {
			this.type = type;
		}

		@Override
		public Class<? extends OperationType> type() {
			return type;
		}
	}

	@Component
	static class Handler extends TraceAnnotationHandler<Operation> {
		@Override
		public Trace<?, ?> trace(Operation annotation) {
			return annotation.value();
		}
	}

	/**
	 * Builds the row: in and out become JSON text through the LogConverter bean, a null value
	 * stays null, and only the message of the cause is kept. For example, echo with "hi" gives
	 * input and output both equal to "hi" with its quotes, and trace READ.
	 */
	static OpLog opLog(Trace<?, ?> trace, Object in, Object out, Throwable cause) {
		final LogConverter converter = BeanContainer.get(LogConverter.class);
		final OpLog opLog = new OpLog();
		opLog.trace = trace.toString();
		opLog.input = converter.convert(in);
		opLog.output = converter.convert(out);
		opLog.error = cause == null ? null : cause.getMessage();
		return opLog;
	}

	/**
	 * A bean; the advice fills in and out.
	 */
	@Component
	static class ReadType extends AbstractReadType {
		@Override
		public void record(Trace<?, ?> trace, Throwable cause) {
			// In and out pass through mappingFieldLabels first; a plain String such as "hi" comes
			// back as it was.
			insert(opLog(trace, labels(getIn()), labels(getOut()), cause));
		}

		Object labels(Object obj) {
			// Accepts every field. The test shows objects inside lists and maps turned into maps
			// of field names, and array elements replaced in place.
			return mappingFieldLabels(obj, f -> true);
		}

		/**
		 * Takes an entity or a Tuple2 of class and id. The test shows null for an unknown id or
		 * for an entity whose id is null.
		 */
		Object read(Object obj) {
			return getById(obj);
		}
	}

	/**
	 * No bean: the advice creates it, and the traced method sets in and out.
	 */
	static class WriteType extends OperationType {
		@Override
		public void record(Trace<?, ?> trace, Throwable cause) {
			// Unlike ReadType, no label mapping is applied; in and out are stored as the method
			// set them.
			insert(opLog(trace, getIn(), getOut(), cause));
		}
	}

	@RestController
	@Validated
	static class ExampleController {
		@Autowired
		ReadType readType;

		@RequestMapping("/params")
		public Object[] params(@RequestParam(required = false) Date d, @RequestParam(required = false) LocalDate ld, @RequestParam(required = false) LocalDateTime ldt) {
			return new Object[]{d, ld, ldt};
		}

		@PostMapping("/json")
		public Dates json(@RequestBody Dates dates) {
			return dates;
		}

		@PostMapping("/body")
		public String[] body(HttpServletRequest request, @RequestBody String body) throws IOException {
			return new String[]{StreamUtils.copyToString(request.getInputStream(), StandardCharsets.UTF_8), body};
		}

		@GetMapping("/hello")
		public String hello(@RequestParam @NotBlank String name) {
			return "hello " + name;
		}

		@Operation(Action.READ)
		@GetMapping("/echo")
		public String echo(@RequestParam String text) {
			// An empty text makes the traced call fail, so the row gets the message as error and a
			// null output.
			if (text.isEmpty())
				throw new IllegalArgumentException("empty text");
			return text;
		}

		@Operation(Action.WRITE)
		@PostMapping("/notes")
		public String note(@RequestBody String text) {
			// getType() gives this thread's OperationType for the running traced call and is null
			// outside one, as the test checks, so these calls work only inside @Operation methods.
			TraceAnnotationHandler.getType().setIn(text);
			final String out = text.toUpperCase();
			TraceAnnotationHandler.getType().setOut(out);
			return out;
		}

		@GetMapping("/logs/{id}")
		public Object log(@PathVariable long id) {
			// Reads the row back by class and id through the ReadType bean; an unknown id gives
			// null.
			return readType.read(Tuple2.apply(OpLog.class, id));
		}
	}
}
