package com.obvivio.pool;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.ConnectionPoolDataSource;

/**
 * Hands out pooled connections of the ConnectionPoolDataSource set with setCpds. The group of
 * pools is made on first use, so the properties are set before the first connection is asked for.
 * maxIdleTime and propertyCycle are in seconds; a maxPoolSize of 0 means no maximum.
 */
public class PooledConnectionDataSource
{
	private static String footprint = "$Revision:   1.0.0.0  $";

	private ConnectionPoolGroup group;
	private ConnectionPoolDataSource cpds;
	private int initialPoolSize;
	private int minPoolSize;
	private int maxPoolSize;
	private int maxIdleTime;
	private int propertyCycle;
	private boolean tracing;
	private String poolName;
	private String dataSourceName;
	private String reauthentication = "disable";
	private PrintWriter logWriter;
	private int loginTimeout;

	public PooledConnectionDataSource() { }

	/**
	 * Uses the data source default credentials.
	 */
	public Connection getConnection()
		throws SQLException
	{
		return getGroup().getConnectionPool("", "", "").getConnection();
	}

	/**
	 * With reauthentication "enable" all users share one pool whose free connections switch
	 * users; otherwise each user and password has a pool of its own.
	 */
	public Connection getConnection(String user, String password)
		throws SQLException
	{
		if (reauthentication.equalsIgnoreCase("enable")) {
			return getGroup().getConnectionPool("", "", "")
						.getConnection(user, password);
		}
		return getGroup().getConnectionPool(user, password,
						user + "\u0000" + password).getConnection();
	}

	private synchronized ConnectionPoolGroup getGroup()
		throws SQLException
	{
		if (group == null) {
			group = new ConnectionPoolGroup(this);
		}
		return group;
	}

	public ConnectionPoolDataSource getCpds() { return cpds; }
	public void setCpds(ConnectionPoolDataSource cpds) { this.cpds = cpds; }
	public int getInitialPoolSize() { return initialPoolSize; }
	public void setInitialPoolSize(int initialPoolSize) { this.initialPoolSize = initialPoolSize; }
	public int getMinPoolSize() { return minPoolSize; }
	public void setMinPoolSize(int minPoolSize) { this.minPoolSize = minPoolSize; }
	public int getMaxPoolSize() { return maxPoolSize; }
	public void setMaxPoolSize(int maxPoolSize) { this.maxPoolSize = maxPoolSize; }
	public int getMaxIdleTime() { return maxIdleTime; }
	public void setMaxIdleTime(int maxIdleTime) { this.maxIdleTime = maxIdleTime; }
	public int getPropertyCycle() { return propertyCycle; }
	public void setPropertyCycle(int propertyCycle) { this.propertyCycle = propertyCycle; }
	public boolean isTracing() { return tracing; }
	public void setTracing(boolean tracing) { this.tracing = tracing; }
	public String getPoolName() { return poolName; }
	public void setPoolName(String poolName) { this.poolName = poolName; }
	public String getDataSourceName() { return dataSourceName; }
	public void setDataSourceName(String dataSourceName) { this.dataSourceName = dataSourceName; }
	public String getReauthentication() { return reauthentication; }
	public void setReauthentication(String reauthentication) { this.reauthentication = reauthentication; }

	public PrintWriter getLogWriter() throws SQLException { return logWriter; }
	public void setLogWriter(PrintWriter out) throws SQLException { logWriter = out; }
	public int getLoginTimeout() throws SQLException { return loginTimeout; }
	public void setLoginTimeout(int seconds) throws SQLException { loginTimeout = seconds; }

} // PooledConnectionDataSource
