package com.obvivio.pool;

import java.io.File;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
	Connection Pool Manager (version information)<br>
	<br>
	PoolManagerInfo extracts the Connection Pool Manager name (Vendor
	and Title) and version (Implementation) from 
	the JAR file <code>pool.jar</code> based on the 
	JDK JAR support.
	<br>
	PoolManagerInfo provides two public methods that return 
	the Connection Pool Manager name and version respectively, 
	and has a <code>main</code> method to print the content 
	of the JAR file manifest.
*/

class PoolManagerInfo
{
	private static String footprint = "$Revision:   1.1.3.0  $";

	/**
	 * Mode values for queryManifest. DUMP prints the manifest and RECORD stores vendor, title and
	 * version.
	 */
	static int DUMP = 0;
	static int RECORD = 1;

	private static String vendor = null;
	private static String title = null;
	private static String version = null;

	/**
		Main method used to print the content of the JAR file manifest.
	*/
	public static void main(String[] args) 
	{
        queryManifest(DUMP);
	}

	/**
		Return a string value that includes Connection Pool Manager	
		Vendor and Title separated by a space 
	*/
	public static String getPoolManagerName()
	{ 
		// The manifest is read again on every call while either value is still null. If it is
		// never found, StringBuffer appends the text "null" for each missing value.
		if ((vendor == null) || (title == null)) {
			queryManifest(RECORD);
		}

		return new StringBuffer()
				.append(vendor)
				.append(" ").append(title).toString();
	}

	/**
		Return a string value that represents the Connection Pool 
		Manager JAR file version
	*/
	public static String getPoolManagerVersion()
	{
		if (version == null) queryManifest(RECORD);
		return version;
	}
	
	/** 
		Auxiliary method to extract the Connection Pool Manager JAR file
		manifest. <br> <br>

		The Connection Pool Manager JAR file is specified in the Java classpath.
		The Connection Pool Manager loads the associated Manifest file, and 
		parses the vendor, title, and version.

		Depending on the value of mode, queryManifest either prints the 
		entire list of the properties in the manifest file (with the name
		value pairs), or it records the Connection Pool Manager name and
		version.
	*/
	
	private static void queryManifest(int mode)
	{
		JarFile jf = null;
		Manifest mf = null;
		String cp = null;

		try {
			// Get the Java classpath
			cp = System.getProperty("java.class.path");
			
			// Locate the Connection Pool jar file in the classpath.
			StringTokenizer tokens = new StringTokenizer(cp, File.pathSeparator);
			String token;
			while(tokens.hasMoreTokens()) {
				token = tokens.nextToken();

				// Every matching entry is read, so the last match in the classpath sets the
				// recorded values.
				if (token.toLowerCase().endsWith("pool.jar")) {
					if (jf != null) jf.close();
					jf = new JarFile(token); 
					mf = jf.getManifest();

					if (mode == DUMP) {
						System.out.println();	// empty line
						mf.write(System.out);
					}
					else {
						Attributes attr = mf.getMainAttributes();
		
						vendor = attr.getValue("Implementation-Vendor");
						title = attr.getValue("Implementation-Title");
						version = attr.getValue("Implementation-Version");
					}
				}
			}
		} 
		catch (Exception e) {
		     // Any failure, including a jar with no manifest, is printed and leaves values unset.
		     // The finally block still closes the last jar opened.
		     System.out.println(e);
		}
		finally {
			try {
				if (jf != null) jf.close();
			}
			catch (Exception e) {}
		}
	}
}
