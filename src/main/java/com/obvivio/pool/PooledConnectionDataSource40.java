/*
 * Makes the pooled data source usable wherever a JDBC DataSource is expected: connections and
 * properties come from the superclass, while the wrapper methods and a parent-logger method that
 * always throws are added here.
 */
package com.obvivio.pool;

import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * The PooledConnectionDataSource as a JDBC 4.0 DataSource, made by PoolClassCreatorForJDBC40.
 */
public class PooledConnectionDataSource40 extends PooledConnectionDataSource
	implements DataSource
{
	private static String footprint = "$Revision:   1.0.0.0  $";

	public PooledConnectionDataSource40() { }

	public boolean isWrapperFor(Class iface) throws SQLException
	{
		return iface.isInstance(this);
	}

	public Object unwrap(Class iface) throws SQLException
	{
		// For any interface this object implements, the object itself is returned, so no delegate
		// is ever unwrapped.
		if (!isWrapperFor(iface)) {
			throw new SQLException("Not a wrapper for " + iface.getName());
		}
		return this;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException
	{
		throw new SQLFeatureNotSupportedException("getParentLogger");
	}

} // PooledConnectionDataSource40
