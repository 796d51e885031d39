// Stand-in for the extension interface of the maker's JDBC driver, which can't be had here.
package com.obvivio.jdbc.extensions;

public interface ExtConnection
{
	public boolean supportsReauthentication();
}
