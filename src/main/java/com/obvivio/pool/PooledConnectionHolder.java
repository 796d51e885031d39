package com.obvivio.pool;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;

/**
 * Holds a PooledConnection of a ConnectionPool and passes its close and error events to the
 * pool.
 */
class PooledConnectionHolder implements ConnectionEventListener
{
	private static String footprint = "$Revision:   1.0.0.0  $";

	private ConnectionPool pool;
	PooledConnection pc;
	private long freeSince;		// when the connection went back to the free list

	PooledConnectionHolder(ConnectionPool pool, PooledConnection pc)
	{
		this.pool = pool;
		this.pc = pc;
	}

	PooledConnection getPooledConnection()
	{
		return pc;
	}

	void reset()
	{
		freeSince = 0;
	}

	void free()
	{
		freeSince = System.currentTimeMillis();
	}

	long timeIdle(long now)
	{
		return now - freeSince;
	}

	public void connectionClosed(ConnectionEvent event)
	{
		pool.connectionClosed(this);
	}

	public void connectionErrorOccurred(ConnectionEvent event)
	{
		pool.connectionErrorOccurred(this);
	}

} // PooledConnectionHolder
