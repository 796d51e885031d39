/*
 * Makes the base PooledConnectionDataSource, used when the specification version is below 1.6.
 */
package com.obvivio.pool;

public class PoolClassCreatorForPreJDBC40 implements PoolClassCreator {
    
    private static String footprint = "$Revision:   1.0.1.0  $";
    
    public PoolClassCreatorForPreJDBC40() { }
    
    public PooledConnectionDataSource createPooledConnectionDataSource() {
        return (new PooledConnectionDataSource());
    }
}
