/*
 * Management interface for ConnectionPoolMonitor; it exposes read-only attributes.
 */
package com.obvivio.pool;

public interface ConnectionPoolMonitorMBean
{
	public String footprint = "$Revision:   1.1.3.0  $";

	public String getName();
	public int getPoolSize();
	public int getNumActive();
	public int getNumAvailable();
	public int getInitialPoolSize();
	public int getMinPoolSize();
	public int getMaxPoolSize();
}
