/*
 * Reads a version string from a classpath resource and returns the resource's whole text, or
 * "Unknown" when the resource is missing or cannot be read. The resource is found either by Class
 * rules (relative to the class's package unless the path starts with "/") or by name through a
 * ClassLoader. Both lookups pass the opened stream to readFromStream.
 */
package spry.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class VersionFile {
    
    private static final String UNKNOWN = "Unknown";

    /**
     * Only this lookup reports a missing resource on standard error.
     */
    public static String getVersion(Class<?> owningClass, String versionFilePath) {
	    InputStream is = owningClass.getResourceAsStream(versionFilePath);
	    if (is == null) {
	    	System.err.println("version is null for "+versionFilePath);
	        return UNKNOWN;
	    }
	        
	    return readFromStream(is);
    }

    public static String getVersionFromLoader(ClassLoader loader, String versionFilePath) {
        InputStream is = loader.getResourceAsStream(versionFilePath);
        if (is == null) {
            return UNKNOWN;
        }

        return readFromStream(is);
    }

    /**
     * Reads one char at a time until end of stream, in the platform default charset, keeping all
     * whitespace, so a file holding "1.2" and a newline returns both.
     */
    private static String readFromStream(InputStream is) {
        InputStreamReader reader = new InputStreamReader(is);
        ArrayList<Character> byteArray = new ArrayList<Character>();
        
        String version = UNKNOWN;
        boolean moreData = true;
        int nextByte;
        
        try {
	        while (moreData) {
	        	nextByte = reader.read();
	        	if (nextByte >= 0) {
	        		byteArray.add((char) nextByte);
	        	} else {
	        		moreData = false;
	        	}
	        }
	        
	        char[] chars = new char[byteArray.size()];
	        for (int i=0; i < chars.length; i++) {
	            chars[i] = byteArray.get(i);
	        }
	        version = new String(chars);
        } catch (IOException e) {
        	version = UNKNOWN;
        	System.err.println("version file exception "+e.toString());
        }

        return version;
    }
}
