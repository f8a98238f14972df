package shz.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.function.BiFunction;

import javax.sql.DataSource;

import shz.PRException;

/**
 * Stand-in for the maker's core library: runs a function with a connection of the DataSource and
 * the executor, and closes the connection.
 */
public record JdbcServer(JdbcExecutor executor, DataSource dataSource) {
	public static JdbcServer of(JdbcExecutor executor, DataSource dataSource) {
		return new JdbcServer(executor, dataSource);
	}

	public <T> T apply(BiFunction<Connection, JdbcExecutor, T> function) {
		try (Connection conn = dataSource.getConnection()) {
			return function.apply(conn, executor);
		} catch (SQLException e) {
			throw PRException.of(e);
		}
	}
}
