/*
 * Loader contract: fetch a location with a method, load a stream, and expose a base URL.
 */
package activitysupport;

import java.io.InputStream;

public interface ResourceLoader
{
	String fetch(String location, String method);
	
	boolean loadStream(InputStream stream);
	
	String getBaseUrl();
}
