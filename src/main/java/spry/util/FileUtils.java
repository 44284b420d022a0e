package spry.util;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.prefs.Preferences;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.ImageIcon;

/**
 * File name helpers. A gzipped file keeps the extension of its contents under ".gz" (lot.stdf.gz); that inner
 * extension is its original extension.
 */
public class FileUtils
{
	private static final String LAST_DIRECTORY = "LastDirectory";

	private FileUtils()
	{
	}

	/** @return the name without its directory, without ".gz" and without the extension under it */
	public static String getBaseName(File f)
	{
		String name = stripGz(nameOf(f.getName()));
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}

	/** @return the last extension of the name, without the dot; "" when there is none */
	public static String getExtension(File f)
	{
		String ext = extensionOf(f.getName());
		return ext == null ? "" : ext;
	}

	/** @return the extension under ".gz" for a gzipped file, else the extension; null when there is none */
	public static String getOriginalExtension(File f)
	{
		return getOriginalExtension(f.getName(), null);
	}

	/**
	 * @param name a file or zip entry name, possibly with directories
	 * @param dflt answer when the name has no extension
	 */
	public static String getOriginalExtension(String name, String dflt)
	{
		String ext = extensionOf(stripGz(nameOf(name)));
		return ext == null ? dflt : ext;
	}

	/** @return true when the name says the file is gzipped (".gz" or ".stdgz") */
	public static boolean isGzipped(File f)
	{
		String ext = extensionOf(f.getName());
		return "gz".equalsIgnoreCase(ext) || "stdgz".equalsIgnoreCase(ext);
	}

	/** @return the entries of the zip that are STDF files (original extension std*), in zip order */
	public static List<ZipEntry> getZipStdfEntries(ZipFile zip)
	{
		List<ZipEntry> entries = new ArrayList<ZipEntry>();
		Enumeration<? extends ZipEntry> all = zip.entries();
		while (all.hasMoreElements())
		{
			ZipEntry entry = all.nextElement();
			String ext = getOriginalExtension(entry.getName(), null);
			if (!entry.isDirectory() && ext != null && ext.toLowerCase().startsWith("std"))
			{
				entries.add(entry);
			}
		}
		return entries;
	}

	/** Makes the directory (and its parents) when missing. */
	public static File createDirIfNotPresent(String path)
	{
		File dir = new File(path);
		if (!dir.exists())
		{
			dir.mkdirs();
		}
		return dir;
	}

	/** @return the application's directory: the working directory it was started in */
	public static File getAppDir()
	{
		return new File(System.getProperty("user.dir"));
	}

	/** @return the icon of the class path resource, or null when it is missing */
	public static ImageIcon getIcon(String resource)
	{
		URL url = FileUtils.class.getClassLoader().getResource(resource);
		return url == null ? null : new ImageIcon(url);
	}

	/** @return the directory saved by saveLastDirectory, or null */
	public static File getLastDirectory()
	{
		String dir = Preferences.userNodeForPackage(FileUtils.class).get(LAST_DIRECTORY, null);
		return (dir == null || dir.isEmpty()) ? null : new File(dir);
	}

	public static void saveLastDirectory(File dir)
	{
		if (dir != null)
		{
			Preferences.userNodeForPackage(FileUtils.class).put(LAST_DIRECTORY, dir.getAbsolutePath());
		}
	}

	private static String nameOf(String path)
	{
		int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
		return path.substring(slash + 1);
	}

	private static String stripGz(String name)
	{
		return name.toLowerCase().endsWith(".gz") ? name.substring(0, name.length() - 3) : name;
	}

	private static String extensionOf(String name)
	{
		name = nameOf(name);
		int dot = name.lastIndexOf('.');
		return (dot < 0 || dot == name.length() - 1) ? null : name.substring(dot + 1);
	}
}
