/*
 * Keeps one ConnectionPool per key, all sharing the data source's settings. getConnectionPool
 * creates a missing pool, registers a JMX monitor for it and starts a single maintenance thread
 * for the group. That thread calls doMaintenance each cycle, which maintains every pool and
 * removes empty ones. When no pools are left the thread is stopped and cleared, so the next new
 * pool starts another. A shutdown hook closes every pool when the JVM exits.
 */
package com.obvivio.pool;

import java.lang.management.ManagementFactory;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Iterator;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.sql.ConnectionPoolDataSource;

class ConnectionPoolGroup 
{
	private static String footprint = "$Revision:   1.8.2.0  $";

	private Hashtable pools;
	private String name;
	private ConnectionPoolMaintenance maintenance;
	private int initialPoolSize;
	private int minPoolSize;
	private int maxPoolSize;
	private long maxIdleTime;
	private long propertyCycle;
	private ConnectionPoolDataSource cpds;
	private boolean tracing;
	private String reauthentication;

	
	ConnectionPoolGroup(PooledConnectionDataSource pds)
	    throws SQLException
	{
		pools = new Hashtable();
		initialPoolSize = pds.getInitialPoolSize();
		minPoolSize = pds.getMinPoolSize();
		maxPoolSize = pds.getMaxPoolSize();
		// Multiplied by 1000 because the pools and the maintenance thread work in milliseconds,
		// through currentTimeMillis and sleep.
		maxIdleTime = 1000 * pds.getMaxIdleTime();
		propertyCycle = 1000 * pds.getPropertyCycle();
		tracing = pds.isTracing();
		name = pds.getPoolName();
		reauthentication = pds.getReauthentication();
		if (name == null) {
			name = pds.getDataSourceName();
		}

		cpds = pds.getCpds();
		
		// Shut down the pool upon exit; failures to register the hook
		// are ignored.
		
		try {
			Runtime.getRuntime().addShutdownHook(new ConnectionPoolShutdown(this));
		}
		catch (NoSuchMethodError nsme) { }
		catch (Exception e) { } // ignore exceptions here also
	}

	
	synchronized ConnectionPool getConnectionPool(String user, String password,
													String key)
		throws SQLException
	{
		ConnectionPool cp = (ConnectionPool)pools.get(key);
		if (cp == null) {
		    // An empty user makes a pool that uses the data source's default credentials.
		    if ("".equals(user)) {
				cp = new ConnectionPool(name, cpds, initialPoolSize,
								minPoolSize, maxPoolSize,
								tracing, reauthentication);
		    } else {
				cp = new ConnectionPool(name, cpds, initialPoolSize,
								minPoolSize, maxPoolSize,
								tracing, reauthentication, user, password);
		    }
			
			pools.put(key, cp);

			// A JMX monitor per pool, named by group and user; a pool made again under the same
			// name takes the registration over. Failures to register are ignored.
			try {
				MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
				ObjectName on = new ObjectName("com.obvivio.pool:group="
						+ ObjectName.quote(String.valueOf(name))
						+ ",user=" + ObjectName.quote(String.valueOf(user)));
				if (mbs.isRegistered(on)) {
					mbs.unregisterMBean(on);
				}
				mbs.registerMBean(new ConnectionPoolMonitor(cp, name), on);
			}
			catch (Exception e) { } // ignored
		
			if (tracing) {
				cp.setTracing(true);
			}
			// Only one maintenance thread runs per group; it serves every pool in it.
			if (maintenance == null) {
				maintenance = new ConnectionPoolMaintenance(this, propertyCycle);
				maintenance.start();
			}
		}
		return cp;
	}


	synchronized void doMaintenance()
	{
		ConnectionPool pool;
		boolean emptyGroup = true;

		for (Iterator it = pools.values().iterator(); it.hasNext();) {
			pool = (ConnectionPool)it.next();
			pool.doMaintenance(maxIdleTime);
			if (pool.isEmpty()) {
				// dump empty pools
				it.remove();
			} else {
				emptyGroup = false;
			}
		}

		if (emptyGroup && maintenance != null) {
			maintenance.stopMaintenance();
			maintenance = null;
		}
	}


	synchronized void close()
	{
		if (maintenance != null) {
			maintenance.stopMaintenance();
			maintenance = null;
		}

		for (Iterator it = pools.values().iterator(); it.hasNext();) {
			((ConnectionPool) it.next()).close();
		}
	}

} // ConnectionPoolGroup
