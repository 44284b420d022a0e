/*
 * Decides which files a chooser or listing shows: directories while includeSubDir is set, files
 * whose original extension starts with "std" in any case, and, with includeCsv on, any extension
 * for which a format converter is registered.
 */
package spry.stdf;

import java.io.File;

import javax.swing.filechooser.FileFilter;

import spry.stdf.converter.FormatConverters;
import spry.util.FileUtils;

public class StdfFileFilter extends FileFilter implements java.io.FileFilter {

	boolean includeCsv = false;
	boolean includeSubDir = true;

	public void setIncludeCsv(boolean value) {includeCsv = value;}
	
	/* (non-Javadoc)
	 * @see java.io.FileFilter#accept(java.io.File)
	 */
	@Override
	public boolean accept(File f) {
		if (f == null) {
			return false;
		}

		if (includeSubDir && f.isDirectory()) {
			return true;
		}
		String extension = FileUtils.getOriginalExtension(f);
		// Matching is a case-insensitive prefix test, so "STDF" and "std" both pass, but "xstd"
		// does not.
		if (extension != null && extension.toLowerCase().startsWith("std"))
			return true;
		if (includeCsv)
			return FormatConverters.getInstance().getConverter(extension) != null;
		else
			return false;
	}

	/* (non-Javadoc)
	 * @see javax.swing.filechooser.FileFilter#getDescription()
	 */
	@Override
	public String getDescription() {
		return "std and stdf files";
	}
}
