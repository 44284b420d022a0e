/*
 * Maps lowercase file suffixes to reader classes and returns a new DataFileReader for each
 * request. The first getInstance call creates the single instance and runs initialize, which reads
 * a comma-separated "readers" list from a properties resource and instantiates each listed class.
 * Those instances are then discarded, so suffix entries appear only when registerReader is called.
 * The lookups return null and print a message when no reader fits.
 */
package spry.input;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import spry.util.FileUtils;

public class DataFileReaderFactory {
	private static DataFileReaderFactory instance;
	private Map<String, Class<?>> readers;

	public static DataFileReaderFactory getInstance() {
		if (instance == null) {
			// The instance is assigned before initialize runs, so a getInstance call made during
			// initialize returns this same object rather than building a second one.
			instance = new DataFileReaderFactory();
			instance.initialize();
		}
		return instance;
	}

	private DataFileReaderFactory() {
	}

	private void initialize() {
		// the reader classes are listed in a properties file
		readers = new HashMap<>();
		// The resource is fetched through the system class loader; if it is absent, the map stays
		// empty and nothing is printed.
		String	resourceName = "spry/input/Readers.properties";
		InputStream	properties = ClassLoader.getSystemResourceAsStream(resourceName);
		if (properties != null) {
			Properties	props = new Properties();
			try {
				// If loading fails, props may hold no "readers" key, and the code falls through to
				// the "No reader list found" message.
				props.load(properties);
			} catch (IOException ioException) {
				ioException.printStackTrace();
			}
			// get the list of classes
			String	readerStr = null;
			if (props != null) {
				readerStr = props.getProperty("readers");
			}
			if (readerStr == null) {
				System.err.println("No reader list found.");
			} else {
				// Names are not trimmed, so a list written as "a.B, c.D" asks Class.forName for "
				// c.D" with the leading space.
				String[]	readerList = readerStr.split(",");
				for (int index = 0; index < readerList.length; index++) {
					Class<?>	readerClass;
					try {
						// A class that cannot be found or built is printed and skipped, and the
						// loop carries on with the next name.
						readerClass = Class.forName(readerList[index]);
						// load and instantiate each listed reader class
						if (readerClass != null) {
							readerClass.newInstance();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	public void registerReader(Class<?> readerClass, String fileSuffix) {
		// Keys are stored lowercased, and registering the same suffix again replaces the earlier
		// class.
		readers.put(fileSuffix.toLowerCase(), readerClass);
	}

	public DataFileReader getReaderForSuffix(String suffix) {
		if (suffix == null) {
			return null;
		}
		Class<?>	readerClass;
		try {
			// The suffix is used exactly as given, so "CSV" misses a reader registered as "csv";
			// getReader lowercases first.
			readerClass = readers.get(suffix);
			if (readerClass != null) {
				// A new reader is created on every call, so callers never share reader state.
				DataFileReader reader = (DataFileReader)readerClass.newInstance();
				return reader;
			}
		} catch (ClassCastException castException) {
			System.out.println("Entry of unexpected class found in readers list");
		} catch (IllegalAccessException accessException) {
			accessException.printStackTrace();
		} catch (InstantiationException instantiationException) {
			instantiationException.printStackTrace();
		}
		// A missing key, a failed cast and a failed instantiation all end here and return null.
		System.out.println("Cannot load unknown file type " + suffix);
		return null;
	}

	public DataFileReader getReader(File dataFile) {
		// Only this path lowercases the extension before lookup, so "Data.CSV" finds the "csv"
		// reader.
		String		suffix = FileUtils.getOriginalExtension(dataFile);
		Class<?>	readerClass;
		try {
			readerClass = readers.get(suffix == null ? null : suffix.toLowerCase());
			if (readerClass != null) {
				DataFileReader reader = (DataFileReader)readerClass.newInstance();
				return reader;
			}
		} catch (ClassCastException castException) {
			System.out.println("Entry of unexpected class found in readers list");
		} catch (IllegalAccessException accessException) {
			accessException.printStackTrace();
		} catch (InstantiationException instantiationException) {
			instantiationException.printStackTrace();
		}
		System.out.println("Cannot load unknown file type " + suffix);
		return null;
	}

}
