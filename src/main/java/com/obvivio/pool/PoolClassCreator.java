/*
 * Factory for the data source; PoolClassUtility picks which implementation to use.
 */
package com.obvivio.pool;

public interface PoolClassCreator {
    public static String footprint = "$Revision:   1.1.1.0  $";
    public PooledConnectionDataSource createPooledConnectionDataSource();
}
