/*
 * Shutdown hook thread; running it closes every pool of its group.
 */
package com.obvivio.pool;

class ConnectionPoolShutdown extends Thread
{
	ConnectionPoolGroup pools;

	private static String footprint = "$Revision:   1.2.3.0  $";

	ConnectionPoolShutdown(ConnectionPoolGroup pools)
	{
		this.pools = pools;
	}

	public void run()
	{
		pools.close();
	}
}
