package shz.jdbc;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;
import org.springframework.util.ReflectionUtils;

import shz.AccessibleHelp;
import shz.IdProducer;

/**
 * Stand-in for the maker's core library: writes entities as rows and reads them back. An entity
 * maps to the table, and a field to the column, of its name in snake_case; a null id is filled from
 * the IdProducer.
 */
public abstract class JdbcExecutor {
	private final IdProducer<Object, ?> idProducer;

	protected JdbcExecutor(IdProducer<Object, ?> idProducer) {
		this.idProducer = idProducer;
	}

	protected abstract String quote(String name);

	private String name(String javaName) {
		return quote(javaName.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase());
	}

	private String columns(List<Field> fields, String suffix) {
		return fields.stream().map(f -> name(f.getName()) + suffix).collect(Collectors.joining(", "));
	}

	private static JdbcTemplate template(Connection conn) {
		return new JdbcTemplate(new SingleConnectionDataSource(conn, true));
	}

	public boolean isIdField(Field field) {
		return "id".equals(field.getName());
	}

	public int insert(Connection conn, Object entity) {
		final List<Field> fields = AccessibleHelp.fields(entity.getClass(), f -> true);
		for (Field f : fields)
			if (isIdField(f) && AccessibleHelp.getField(f, entity) == null)
				ReflectionUtils.setField(f, entity, idProducer.next(entity));
		return template(conn).update("INSERT INTO " + name(entity.getClass().getSimpleName()) + " (" + columns(fields, "") + ") VALUES ("
				+ fields.stream().map(f -> "?").collect(Collectors.joining(", ")) + ")", fields.stream().map(f -> AccessibleHelp.getField(f, entity)).toArray());
	}

	public <T> T selectById(Connection conn, Class<T> cls, Object id) {
		final List<Field> fields = AccessibleHelp.fields(cls, f -> true);
		return template(conn).query("SELECT " + columns(fields, "") + " FROM " + name(cls.getSimpleName()) + " WHERE " + columns(AccessibleHelp.fields(cls, this::isIdField), " = ?"), rs -> {
			if (!rs.next())
				return null;
			final T entity = AccessibleHelp.newObject(cls);
			for (int i = 0; i < fields.size(); ++i)
				ReflectionUtils.setField(fields.get(i), entity, rs.getObject(i + 1, fields.get(i).getType()));
			return entity;
		}, id);
	}
}
