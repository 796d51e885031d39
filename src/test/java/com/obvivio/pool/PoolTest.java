/*
 * Exercises the pool against an in-memory H2 database, either through the data source with its
 * maintenance thread and platform MBean or by building a ConnectionPool directly and handing it
 * connections. Tests that check trace or manifest output redirect System.out into a buffer, and
 * restoreOut puts the real stream back after every test. Each test reads the free-connection count
 * after each step, so the order of calls inside a test is part of what it checks.
 */
package com.obvivio.pool;

import static org.junit.Assert.*;

import com.obvivio.jdbc.extensions.ExtPooledConnection;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.sql.ConnectionEvent;
import javax.sql.DataSource;
import javax.sql.PooledConnection;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * New physical connections are refused at the pool's driver check, so the tests hand the pool H2
 * pooled connections the way the pool does: through a holder registered as their listener.
 */
public class PoolTest
{
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private JdbcDataSource h2 = new JdbcDataSource();
	/**
	 * The real stream is kept so that restoreOut can reinstate it after tests that called
	 * captureOut.
	 */
	private PrintStream stdout = System.out;
	private ByteArrayOutputStream out = new ByteArrayOutputStream();

	{ h2.setURL("jdbc:h2:mem:pool"); }

	@After public void restoreOut() { System.setOut(stdout); }

	/**
	 * Autoflush is on so that every println reaches the buffer before the assertions read it.
	 */
	private void captureOut() { System.setOut(new PrintStream(out, true)); }

	/** Registers a holder and closes a logical connection, so the close event frees it. */
	private PooledConnectionHolder handOver(ConnectionPool pool, PooledConnection pc)
		throws SQLException
	{
		PooledConnectionHolder ch = new PooledConnectionHolder(pool, pc);
		// The listener must be in place before the close, or the close event would never reach the
		// pool and nothing would be freed.
		pc.addConnectionEventListener(ch);
		pc.getConnection().close();
		return ch;
	}

	private void assertClosed(PooledConnection pc)
	{
		// Any exception from getConnection counts as closed; getting a connection fails the test.
		try { pc.getConnection(); fail("open"); } catch (Exception closed) { }
	}

	/** Adds the driver's user switch to an H2 pooled connection. */
	private ExtPooledConnection withUser(final PooledConnection pc, String user)
	{
		// A one-element array lets the lambda change the user, which the proxy answers itself
		// while forwarding every other method to the H2 connection.
		final String[] current = { user };
		return (ExtPooledConnection) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class[] { PooledConnection.class, ExtPooledConnection.class },
			(proxy, m, args) -> {
				if (m.getName().equals("getCurrentUser")) return current[0];
				if (m.getName().equals("setCurrentUser")) { current[0] = (String) args[0]; return null; }
				return m.invoke(pc, args);
			});
	}

	private PooledConnectionDataSource dataSource(String poolName, int propertyCycle)
	{
		PooledConnectionDataSource pds = PoolClassUtility.createPooledConnectionDataSource();
		pds.setCpds(h2);
		pds.setPoolName(poolName);
		pds.setMinPoolSize(1);
		pds.setMaxPoolSize(3);
		// The cycle is in seconds; for example, 600 makes the maintenance thread's timeout 600000,
		// as the first test expects.
		pds.setPropertyCycle(propertyCycle);
		return pds;
	}

	@Test public void dataSourceStartsPoolAndRefusesNewConnectionAtDriverCheck() throws Exception
	{
		PooledConnectionDataSource pds = dataSource("refused", 600);
		assertTrue(pds instanceof DataSource);
		try {
			// This first call builds the pool group; the physical connection it then needs is
			// refused at the driver check with the message below.
			pds.getConnection();
			fail("passed the driver check");
		} catch (SQLException se) {
			assertEquals("The Pool Manager is unable to create a pooled connection!", se.getMessage());
		}
		boolean maintained = false;
		// The test finds the maintenance thread by scanning every live thread.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			maintained |= t instanceof ConnectionPoolMaintenance
				&& ((ConnectionPoolMaintenance) t).timeout == 600000;
		}
		assertTrue(maintained);
	}

	@Test public void monitorShowsPoolSizesThroughPlatformMBeanServer() throws Exception
	{
		try {
			dataSource("monitored", 0).getConnection("scott", "tiger");
			fail("passed the driver check");
		} catch (SQLException refused) { }
		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		// The name holds the pool name and user in quoted values; the password is not part of it.
		ObjectName on = new ObjectName("com.obvivio.pool:group=\"monitored\",user=\"scott\"");
		assertEquals(0, mbs.getAttribute(on, "InitialPoolSize"));
		assertEquals(1, mbs.getAttribute(on, "MinPoolSize"));
		assertEquals(3, mbs.getAttribute(on, "MaxPoolSize"));
		// The pool size stays 0 because its only connection attempt was refused.
		assertEquals(0, mbs.getAttribute(on, "PoolSize"));
	}

	@Test public void freeConnectionIsHandedOutTakenBackAndDroppedOnError() throws Exception
	{
		ConnectionPool pool = new ConnectionPool("g", h2, 0, 0, 0, false, "disable");
		PooledConnectionHolder ch = handOver(pool, h2.getPooledConnection());
		assertEquals(1, pool.getNrFreeConnections());
		Connection conn = pool.getConnection();
		assertEquals(0, pool.getNrFreeConnections());
		conn.close();
		assertEquals(1, pool.getNrFreeConnections());
		pool.getConnection();
		// An error on a connection that is in use drops it rather than freeing it, so the free
		// count stays 0 and the physical connection is closed.
		ch.connectionErrorOccurred(new ConnectionEvent(ch.pc));
		assertEquals(0, pool.getNrFreeConnections());
		assertClosed(ch.pc);
	}

	@Test public void maintenanceTrimsToMaximumDumpsIdleAndRefillsToMinimum() throws Exception
	{
		captureOut();
		ConnectionPool pool = new ConnectionPool("g", h2, 0, 1, 1, true, "disable");
		PooledConnection oldest = handOver(pool, h2.getPooledConnection()).pc;
		PooledConnection newest = handOver(pool, h2.getPooledConnection()).pc;
		// With two free connections, the first pass is expected to close the oldest and keep one.
		pool.doMaintenance(0);
		assertEquals(1, pool.getNrFreeConnections());
		assertClosed(oldest);
		// The pause gives the newest connection a nonzero idle time before the second pass, which
		// should close it; refilling then fails at the driver check and is traced rather than
		// thrown.
		Thread.sleep(5);
		pool.doMaintenance(1);
		assertEquals(0, pool.getNrFreeConnections());
		assertClosed(newest);
		assertTrue(out.toString().contains("SQLException ocurred during maintenance:"));
	}

	@Test public void reauthenticationReusesUsersConnectionElseSwitchesLastFree() throws Exception
	{
		ConnectionPool pool = new ConnectionPool("g", h2, 0, 0, 0, false, "enable");
		ExtPooledConnection a = withUser(h2.getPooledConnection(), "a");
		ExtPooledConnection b = withUser(h2.getPooledConnection(), "b");
		handOver(pool, (PooledConnection) a);
		handOver(pool, (PooledConnection) b);
		// User b gets its own connection back unchanged, while c takes a, the only one still free,
		// and switches its user.
		pool.getConnection("b", "pw");
		pool.getConnection("c", "pw");
		assertEquals("c", a.getCurrentUser());
		assertEquals("b", b.getCurrentUser());
		assertEquals(0, pool.getNrFreeConnections());
	}

	@Test public void traceNamesUserButNeverPassword() throws Exception
	{
		captureOut();
		ConnectionPool pool = new ConnectionPool("g", h2, 0, 0, 0, true, "disable", "scott", "tiger");
		handOver(pool, h2.getPooledConnection());
		String trace = out.toString();
		// In the trace the password is masked with asterisks, while the user and pool name stay
		// readable.
		assertTrue(trace.contains("scott/********@g: Connection was closed and added to the cache."));
		assertFalse(trace.contains("tiger"));
	}

	@Test public void poolManagerInfoReadsManifestOfPoolJar() throws Exception
	{
		Manifest mf = new Manifest();
		Attributes attr = mf.getMainAttributes();
		attr.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		attr.put(Attributes.Name.IMPLEMENTATION_VENDOR, "Vendor");
		attr.put(Attributes.Name.IMPLEMENTATION_TITLE, "Title");
		attr.put(Attributes.Name.IMPLEMENTATION_VERSION, "9.1");
		File jar = new File(tmp.getRoot(), "pool.jar");
		new JarOutputStream(new FileOutputStream(jar), mf).close();
		String classPath = System.getProperty("java.class.path");
		// The test jar goes second on the class path, so the info must come from the jar that
		// holds the manifest and not just from the first entry.
		System.setProperty("java.class.path", "other.jar" + File.pathSeparator + jar);
		try {
			captureOut();
			PoolManagerInfo.main(new String[0]);
			assertTrue(out.toString().contains("Implementation-Title: Title"));
			// The name joins vendor and title with a space, giving Vendor Title.
			assertEquals("Vendor Title", PoolManagerInfo.getPoolManagerName());
			assertEquals("9.1", PoolManagerInfo.getPoolManagerVersion());
		} finally {
			// The class path is a JVM-wide property, so it is restored even when an assertion
			// fails.
			System.setProperty("java.class.path", classPath);
		}
	}
}
