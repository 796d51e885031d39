/*
 * Daemon thread that sleeps for the property cycle, then runs its group's maintenance, and repeats
 * until stopMaintenance is called. A stop is seen only after the current sleep ends.
 * setPropertyCycle interrupts the sleep, so maintenance runs at once and the new cycle applies
 * afterwards.
 */
package com.obvivio.pool;

class ConnectionPoolMaintenance extends Thread
{
	ConnectionPoolGroup pools;
	long timeout;
	long propertyCycle;
	volatile boolean requestStop;

	private static String footprint = "$Revision:   1.3.3.0  $";

	ConnectionPoolMaintenance(ConnectionPoolGroup pools, long timeout)
	{
		this.pools = pools;

		// Default to 1 second initial cycle
		this.propertyCycle = (timeout == 0) ? 1000 : timeout;

		this.timeout = timeout;
		this.requestStop = false;
		this.setDaemon(true);
	}

	void setPropertyCycle(long propertyCycle)
	{
		this.propertyCycle = propertyCycle;
		this.interrupt(); // wake up the maintenance thread
	}

	void stopMaintenance()
	{
		requestStop = true;
	}
	
	public void run()
	{
		while (true) {
			try {
				sleep(propertyCycle);
			}
			catch(InterruptedException ie) {
				// ignored
			}
			
			if (requestStop) {
				break;
			}

 			pools.doMaintenance();
		}
	}

} // ConnectionPoolMaintenance
