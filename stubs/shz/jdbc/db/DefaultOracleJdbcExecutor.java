package shz.jdbc.db;

import shz.IdProducer;
import shz.jdbc.JdbcExecutor;

/**
 * Stand-in for the maker's core library: the JdbcExecutor for Oracle, whose quoted names are upper
 * case.
 */
public class DefaultOracleJdbcExecutor extends JdbcExecutor {
	public DefaultOracleJdbcExecutor(IdProducer<Object, ?> idProducer) {
		super(idProducer);
	}

	@Override
	protected String quote(String name) {
		return '"' + name.toUpperCase() + '"';
	}
}
