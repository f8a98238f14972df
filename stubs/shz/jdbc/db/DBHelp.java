package shz.jdbc.db;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import shz.PRException;

/**
 * Stand-in for the maker's core library: the database behind a DataSource, by its product name.
 */
public final class DBHelp {
	public enum DBType {
		MYSQL, ORACLE, OTHER;

		public static DBType of(DataSource dataSource) {
			try (Connection conn = dataSource.getConnection()) {
				final String name = conn.getMetaData().getDatabaseProductName().toLowerCase();
				return name.contains("mysql") || name.contains("mariadb") ? MYSQL : name.contains("oracle") ? ORACLE : OTHER;
			} catch (SQLException e) {
				throw PRException.of(e);
			}
		}
	}
}
