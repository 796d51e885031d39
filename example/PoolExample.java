// Asks a pooled data source for a connection to an in-memory H2 database.
// Run after `mvn -B package`, as README.md shows.
import java.sql.Connection;
import java.sql.SQLException;

import com.obvivio.pool.PoolClassUtility;
import com.obvivio.pool.PooledConnectionDataSource;

import org.h2.jdbcx.JdbcDataSource;

public class PoolExample
{
	public static void main(String[] args)
	{
		JdbcDataSource h2 = new JdbcDataSource();
		h2.setURL("jdbc:h2:mem:example");
		h2.setUser("sa");

		PooledConnectionDataSource pds = PoolClassUtility.createPooledConnectionDataSource();
		pds.setCpds(h2);
		pds.setPoolName("example");
		pds.setMinPoolSize(1);
		pds.setMaxPoolSize(5);
		pds.setTracing(true);

		try (Connection conn = pds.getConnection()) {
			System.out.println("Got " + conn);
		}
		catch (SQLException se) {
			System.out.println(se.getMessage());
		}
	}
}
