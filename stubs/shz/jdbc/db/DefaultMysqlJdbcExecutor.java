package shz.jdbc.db;

import shz.IdProducer;
import shz.jdbc.JdbcExecutor;

/**
 * Stand-in for the maker's core library: the JdbcExecutor for MySQL and MariaDB.
 */
public class DefaultMysqlJdbcExecutor extends JdbcExecutor {
	public DefaultMysqlJdbcExecutor(IdProducer<Object, ?> idProducer) {
		super(idProducer);
	}

	@Override
	protected String quote(String name) {
		return '`' + name + '`';
	}
}
