/*
 * Makes the data source subclass chosen for newer runtimes by loading it by name at run time, so
 * that nothing links to that class directly.
 */
package com.obvivio.pool;

public class PoolClassCreatorForJDBC40 implements PoolClassCreator {
    
    private static String footprint = "$Revision:   1.0.1.0  $";
    static String pooledConnectionDataSourceClassName =
                      "com.obvivio.pool.PooledConnectionDataSource40";

    public PoolClassCreatorForJDBC40() { }
    
    public PooledConnectionDataSource createPooledConnectionDataSource() {
        PooledConnectionDataSource pcds = null;
        try {
            pcds = (PooledConnectionDataSource)
                    Class.forName(
                            PoolClassCreatorForJDBC40.
                                pooledConnectionDataSourceClassName
                    ).newInstance();
        } catch (Exception x) {
            // ignored, null is returned
        }
        return pcds;
    }
}
