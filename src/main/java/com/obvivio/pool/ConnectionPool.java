/*
 * Keeps physical pooled connections for one group and one set of credentials: cache holds every
 * holder it has created, and free holds the idle ones, taken from the front and returned at the
 * back. Borrowers go through getConnection, which reuses a free holder or creates and checks a new
 * one. Holders report back through connectionClosed, which frees them for reuse, or
 * connectionErrorOccurred, which drops them. The group's maintenance thread calls doMaintenance to
 * dump idle connections and keep the free count between the minimum and maximum. The methods that
 * change the lists are synchronized, or are private helpers called only from them or from the
 * constructor.
 */
package com.obvivio.pool;

import com.obvivio.jdbc.extensions.ExtConnection;
import com.obvivio.jdbc.extensions.ExtPooledConnection;

import java.io.PrintWriter;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

class ConnectionPool 
{
	private List free;  		 		 // available Pooled Connections
	private List cache;  		 		 // Pooled Connections
	private ConnectionPoolDataSource ds;
	private int initialPoolSize;
	private int minPoolSize;
	/**
	 * Zero means no maximum: enforceMaximum skips its work when it is zero.
	 */
	private int maxPoolSize;
	private String user;
	private String password;

	private static String footprint = "$Revision:   1.12.1.0  $";

	private String groupName;
	private boolean tracing;
	/**
	 * Must not be null, because writeTrace and createCachedConnection call equalsIgnoreCase on it.
	 */
	private String reauthentication;
    /**
     * Set after the first connection passes the reauthentication capability test, so that test
     * runs at most once per pool.
     */
    private boolean reauthenticationChecked;
	private PrintWriter traceWriter = new PrintWriter(System.out, true);



	/**
	 * With no pool credentials, new connections come from the data source's no-argument
	 * getPooledConnection.
	 */
	ConnectionPool(String groupName, ConnectionPoolDataSource ds,
					int initialPoolSize, int minPoolSize, int maxPoolSize,
					boolean tracing, String reauthentication)
		throws SQLException
	{
		this(groupName, ds,
			initialPoolSize, minPoolSize, maxPoolSize,
			tracing, reauthentication,
			null, null);
	}


	ConnectionPool(String groupName, ConnectionPoolDataSource ds,
					int initialPoolSize, int minPoolSize, int maxPoolSize,
					boolean tracing, String reauthentication,
					String user, String password)
		throws SQLException
	{
		cache = new LinkedList();
		free  = new LinkedList();
		this.ds = ds;
		this.groupName = groupName;
		this.initialPoolSize = initialPoolSize;
		this.minPoolSize = minPoolSize;
		// Adjust maxPoolSize if necessary.
		if (maxPoolSize != 0) {	 			   // there *is* a maximum
			// A maximum below the minimum is raised to it, for example min 5 and max 3 give 5;
			// when zero is passed the field keeps its default of zero.
			this.maxPoolSize = Math.max(this.minPoolSize, maxPoolSize);
		}
		this.user = user;
		this.password = password;
		this.tracing = tracing;
		this.reauthentication = reauthentication;
		this.reauthenticationChecked = false;
		writeTrace(new StringBuffer()
					.append("*** ConnectionPool Created(")
					.append(groupName).append(", ")
					.append(ds).append(", ")
					.append(initialPoolSize).append(", ")
					.append(minPoolSize).append(", ")
					.append(maxPoolSize).append(", ")
					.append(user).append(", ")
					.append("*******")
					.append(")").toString());
		// Creates initialPoolSize free connections at once; any creation failure propagates, so
		// the constructor throws.
		enforceMinimum(initialPoolSize);
	}

	
	synchronized Connection getConnection()
		throws SQLException
	{
		return getCachedConnection().getConnection();
	}
 	
 	
	/**
	 * Makes one pass over the free list, taking each holder from the front. A holder whose current
	 * user matches is handed out; a non-matching one is appended again unless it is the last.
	 * Example: free [A(u1), B(u2)] and a request for u3: A is re-appended, giving [B, A]; B is
	 * last, so it is switched to u3 and handed out, leaving [A]. The user must not be null, and
	 * free connections must be ExtPooledConnection.
	 */
	synchronized Connection getConnection(String user, String password)
		throws SQLException
	{
		int n = free.size();
		for (int i = 0; i < n; i++) {
			PooledConnectionHolder ch = (PooledConnectionHolder)free.remove(0);
			PooledConnection pc = ch.pc;
			if (user.equals(((ExtPooledConnection) pc).getCurrentUser())) {
				ch.reset();
				writeTrace("Reused free connection.");
				return pc.getConnection();
			}
			// Cycle through the cache
			if (i < n - 1) {
				free.add(ch);
				continue;
			}
			// No match available, the last one is switched to the new user 
			try {
				((ExtPooledConnection) pc).setCurrentUser(user);
				ch.reset();
				writeTrace("Reused free connection.");
				writeTrace("Switch the user of the existing connection to " 
					+ user);
				return pc.getConnection();
			}
			catch (Exception ex) {
				// if switching user is not possible, create a new connection
				free.add(ch); // put the connection back to free list
				ch = createCachedConnection(user, password);
				writeTrace("Created new connection.");
				return ch.getPooledConnection().getConnection();
			}
		}
		// Reached only when the free list was empty, because every non-empty pass returns from
		// inside the loop.
		PooledConnectionHolder ch = createCachedConnection(user, password);
		writeTrace("Created new connection.");
		return ch.getPooledConnection().getConnection();
	}
 	
 	
	/**
	 * The holder never left cache, so here it only needs to be marked free and put back at the end
	 * of the free list.
	 */
	synchronized void connectionClosed(PooledConnectionHolder ch) 
	{
		ch.free();
		free.add(ch);
		writeTrace("Connection was closed and added to the cache.");
	}


	/**
	 * The holder leaves cache and its physical connection is closed; a failure to close is
	 * ignored.
	 */
	synchronized void connectionErrorOccurred(PooledConnectionHolder ch)
	{
		PooledConnection pc = ch.getPooledConnection();
		cache.remove(ch);
		try { pc.close(); } catch (Throwable t) {}
		writeTrace("Connection error occured.");
	}


	// Invoked by the Pool Manager's maintenance thread to enforce properties
	// defined by the Connection Pool Group.  In particular, dump idle
	// connections from the cache (free list), and make sure there are at
	// least minPoolSize connections in the cache.
	
	synchronized void doMaintenance(long maxIdleTime)
	{
		// A maxIdleTime of zero turns idle dumping off. Matches are gathered first because
		// removing from free while iterating over it would throw ConcurrentModificationException.
		if (maxIdleTime != 0) {
			LinkedList toDump = new LinkedList();
			Iterator it = free.iterator();
			long currentTime = System.currentTimeMillis();
			while (it.hasNext()) {
				PooledConnectionHolder ch =
					(PooledConnectionHolder) it.next();
				if (ch.timeIdle(currentTime) >= maxIdleTime) {
					toDump.add(ch);
				}
			}

			it = toDump.iterator();
			while (it.hasNext()) {
				PooledConnectionHolder ch =
					(PooledConnectionHolder) it.next();
				free.remove(ch);
				// Detaching the listener stops the holder from receiving any further events for
				// this physical connection.
				ch.pc.removeConnectionEventListener(ch);
				cache.remove(ch);
				try {
					ch.pc.close();
					writeTrace("Dumped free connection.");
				}
				catch (SQLException se) {
					// ignored
				}
			}
		}
		 
		try {
			// The minimum is enforced after dumping, so dumped connections are replaced at once:
			// with min 2 and three idle connections, all three are closed and two new ones are
			// made.
			enforceMinimum(minPoolSize); 
		}
		catch (SQLException se) {
			writeTrace("SQLException ocurred during maintenance:");
			writeTrace(se.getMessage());
			writeTrace(Arrays.toString(se.getStackTrace()));
		}
		enforceMaximum(maxPoolSize);  
	}

	synchronized void close() 
	{
		writeTrace(new StringBuffer()
					.append("Closing a pool of the group ")
					.append(groupName).toString());
		// close all Pooled Connections down from PooledConnectionCache
		minPoolSize = 0;
		maxPoolSize = 0;
		PooledConnectionHolder ch;
		PooledConnection pc;
		while(!cache.isEmpty())
		{
            ch = (PooledConnectionHolder)cache.remove(0);
            free.remove(ch);
            pc = ch.getPooledConnection();
			try
			{
				pc.close();
			}
			catch(SQLException se) {
				writeTrace("SQLException ocurred while removing the connection from the cache:");
				writeTrace(se.getMessage());
				writeTrace(Arrays.toString(se.getStackTrace()));
			}
		}
		writeTrace("Pool closed");
	}

	
	int getNrPooledConnections() {
		return cache.size();
	}


	int getNrFreeConnections() {
		return free.size();
	}
	
	
	boolean isEmpty() {
		return cache.size() == 0;
	}

	
	void setTracing(boolean tracing) {
		this.tracing = tracing;
	}


	/**
	 * Returns the physical connection; the caller opens the logical connection on it. Free holders
	 * are reused oldest first.
	 */
	private PooledConnection getCachedConnection() 
		throws SQLException
	{
		PooledConnectionHolder ch;
		if (!free.isEmpty()) {
			ch = (PooledConnectionHolder)free.remove(0);
			ch.reset();
			writeTrace("Reused free connection.");
			return ch.pc;
		} 
		else { // free list is empty, create new connection
			ch = createCachedConnection();
			writeTrace("Created new connection.");
			return ch.getPooledConnection(); 
		}
	}

											    
	/**
	 * Only free connections count toward the target, so busy ones do not satisfy it: with 1 free
	 * and a target of 3, two are created. The parameter hides the field.
	 */
	private void enforceMinimum(int minPoolSize)
     	throws SQLException
    {
 		int nrFreeConnections = getNrFreeConnections();
 		PooledConnectionHolder ch;
		for (int i = nrFreeConnections; i < minPoolSize; i++) {
			ch = createCachedConnection();
   			ch.free();
            free.add(ch);
    	}
		writeTrace(new StringBuffer()
					.append("Enforced minimum!\nNrFreeConnections was: ")
		            .append(nrFreeConnections).toString());
    }
    

    /**
     * Only free connections are trimmed, from the front: with 5 free and a maximum of 3, the two
     * at the front are closed and leave cache.
     */
    private void enforceMaximum(int maxPoolSize) 
	{
		if (maxPoolSize != 0) {			   // there *is* a maximum
			int nrFreeConnections = getNrFreeConnections();
			PooledConnectionHolder ch;
			PooledConnection pc;
			for (int i = nrFreeConnections; i > maxPoolSize; i--) {
				ch = (PooledConnectionHolder)free.remove(0);
				pc = ch.getPooledConnection();
                cache.remove(ch);
				try {
		            pc.close();
				}
				catch(SQLException se) {
					writeTrace("SQLException ocurred while removing the connection from the cache:");
					writeTrace(se.getMessage());
					writeTrace(Arrays.toString(se.getStackTrace()));
				}
			}
			writeTrace(new StringBuffer()
						.append("Enforced maximum!\nNrFreeConnections was: ")
		    			.append(nrFreeConnections).toString());
		}	
	}

	
	private PooledConnectionHolder createCachedConnection()
    	throws SQLException
  	{
		return createCachedConnection(null, null);
	}
 	
	/**
	 * Credentials are chosen in this order: the given user if there is one, else the pool's own
	 * user, else the data source's defaults.
	 */
	private PooledConnectionHolder createCachedConnection(String user,
														String password)
    	throws SQLException
  	{
		PooledConnection pc = null;
		if (user == null) {
			if (this.user == null) {
				pc = ds.getPooledConnection();
			}
			else {
				pc = ds.getPooledConnection(this.user, this.password);
			}
		}
		else {
			pc = ds.getPooledConnection(user, password);
		}

		try {
			// This logical connection is only for testing. The listener is added after it is
			// closed, so closing it does not reach connectionClosed.
			Connection conn = pc.getConnection();
			
			// Check reauthentication capability.
			if (reauthentication.equalsIgnoreCase("enable")
			    && !reauthenticationChecked) {
			    // The connection must be an ExtConnection. The UnsupportedOperationException is
			    // not caught below, so it reaches the caller.
			    if (!((ExtConnection) conn).supportsReauthentication()) {
			        throw new UnsupportedOperationException(
			                         "Reauthentication is not supported.");
			    }
			    reauthenticationChecked = true;
			}
			
			CallableStatement cs =
				conn.prepareCall("--!ddtc!\n{call ddtc(?)}");

			// A random long is sent as the procedure's parameter, and the value it returns is read
			// back from the same parameter.
			Random r = new Random();
			long sval = r.nextLong();
			cs.setLong(1, sval);
			cs.execute();
			long tval = cs.getLong(1);

			cs.close();
			conn.close();

			// Accept the connection only if the server answered the
			// challenge with the expected value.
			if (tval == (tval = ((sval ^ 0x1b69b4be052fab1l)/3))) {
				PooledConnectionHolder ch =
				    new PooledConnectionHolder(this, pc);

				pc.addConnectionEventListener(ch);
				cache.add(ch);
				// The holder is reset before return, just as a reused free holder is reset before
				// it is handed out.
				ch.reset();
				return ch;
			}
		} catch (SQLException e) {
		    // ignored, reported below
		} // fall through
		// Also thrown when the test calls raised a SQLException, since that exception is swallowed
		// above.
		throw new SQLException(
			"The Pool Manager is unable to create a pooled connection!");
	}

	int getInitialPoolSize() {
		return initialPoolSize;
	}
	int getMaxPoolSize() {
		return maxPoolSize;
	}
	int getMinPoolSize() {
		return minPoolSize;
	}
	
	/**
	 * Prints nothing unless tracing is on. Otherwise it prints the message with a prefix, followed
	 * by the pool and free counts; a password is shown only as asterisks.
	 */
	private void writeTrace(String message) 
	{
		if (!tracing) {
			return;
		}
		String prefix;
		// With reauthentication enabled, the prefix is the group name alone, even when the pool
		// has a user.
		if (reauthentication.equalsIgnoreCase("enable")) {
		     prefix = new StringBuffer()
						.append(groupName).append(": ").toString();
		}
		else if (user != null) {
			if (password != null) {
				prefix = new StringBuffer()
							.append(user)
							.append("/")
							.append("********")
							.append("@")
							.append(groupName)
			    			.append(": ").toString();
			}
			else {
				prefix = new StringBuffer()
							.append(user)
							.append("@")
							.append(groupName)
			    			.append(": ").toString();
			}
		}
		else {
			prefix = new StringBuffer()
						.append(groupName).append(": ").toString();
		}
		traceWriter.println();
		traceWriter.println(new StringBuffer()
					.append(prefix)
					.append(message).toString());
		traceWriter.println(new StringBuffer()
					.append(prefix)
					.append("Number pooled connections = ")
					.append(getNrPooledConnections())
					.append(".").toString());
		traceWriter.println(new StringBuffer()
					.append(prefix)
					.append("Number free connections = ")
					.append(getNrFreeConnections())
					.append(".").toString());
		traceWriter.println();
	}
 
} // ConnectionPool
