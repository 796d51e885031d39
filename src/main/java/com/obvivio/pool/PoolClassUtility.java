/*
 * Picks a creator once, when the class loads, from java.specification.version; every later
 * creation call goes through it.
 */
package com.obvivio.pool;

public class PoolClassUtility {
    
    private static String footprint = "$Revision:   1.1.1.0  $";
    
    public static PoolClassCreator classCreator = null;
    
    static {
        String spec = System.getProperty("java.specification.version");
        float version;
        // Only the text before a second dot is parsed: "1.6.0" gives 1.6, while "1.8" and "11"
        // have no second dot and are parsed whole.
        int offset = spec.indexOf('.');
        offset = spec.indexOf('.', offset + 1);
        if (offset == -1) {
            version = Float.parseFloat(spec);
        } else {
            version = Float.parseFloat(spec.substring(0, offset));
        }
        if (version < 1.6) {
            classCreator = new PoolClassCreatorForPreJDBC40();
        } else {
            classCreator = new PoolClassCreatorForJDBC40();
        }
    }
    
    public PoolClassUtility() { }
    
    public static PooledConnectionDataSource createPooledConnectionDataSource() {
        return classCreator.createPooledConnectionDataSource();
    }
}
