/*
 * JMX view of one pool: each getter reads the pool's current counts or its size settings.
 */
package com.obvivio.pool;

public class ConnectionPoolMonitor implements ConnectionPoolMonitorMBean
{
	private ConnectionPool pool;
	private String name;

	private static String footprint = "$Revision:   1.1.3.0  $";

	public ConnectionPoolMonitor(ConnectionPool pool, String name)
	{
		this.pool = pool;
		this.name = name;
	}

	public String getName() 
	{
		return name;
	}

	public int getPoolSize()
	{
		return pool.getNrPooledConnections();
	}

	public int getNumAvailable()
	{
		return pool.getNrFreeConnections();
	}

	public int getNumActive()
	{
		// Active means handed out: with 5 cached and 2 free, 3 are active.
		return getPoolSize() - getNumAvailable();
	}

	public int getInitialPoolSize()
	{
		return pool.getInitialPoolSize();
	}

	public int getMinPoolSize()
	{
		return pool.getMinPoolSize();
	}

	public int getMaxPoolSize()
	{
		return pool.getMaxPoolSize();
	}

}
