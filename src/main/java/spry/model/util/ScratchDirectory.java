package spry.model.util;

import java.io.File;
import java.util.prefs.Preferences;

import spry.stdf.FixedRecordCache;

/**
 * Singleton to manage the scratch directory. A "qc" directory is created inside the directory named by the
 * ScratchDirectory preference, falling back to the system temporary directory if that cannot be created.
 */

public class ScratchDirectory {
	private static ScratchDirectory instance = null;
	private File scratchDir = null;

	private ScratchDirectory() {
		Preferences prefs = Preferences.userNodeForPackage(FixedRecordCache.class);
		String dirName = prefs.get("ScratchDirectory", System.getProperty("user.home") + File.separator + "qc"
				+ File.separator + "cache");
		File dir = null;
		if (!dirName.equals("")) {
			dir = new File(dirName);
			if (!dir.exists())
				dir.mkdir();
			if (!dir.exists())
				dir = null;
		}

		if (dir == null)
			dir = new File(System.getProperty("java.io.tmpdir"));
		
		scratchDir = new File(dir, "qc");
		if (scratchDir.exists() && !scratchDir.isDirectory())
			scratchDir.delete();
		if (!scratchDir.exists())
			scratchDir.mkdir();
	}

	public static ScratchDirectory getInstance() {
		if (instance == null)
			instance = new ScratchDirectory();
		return instance;
	}

	public File getScratchDir() {
		return scratchDir;
	}
	
	public void setScratchDir(File value) {
		if (value != null && value.exists() && value.canWrite())			
			this.scratchDir = value;
	}
}
