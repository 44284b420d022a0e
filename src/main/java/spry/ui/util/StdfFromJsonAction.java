/*
 * Lets the user choose a JSON file, converts it with the converter registered in FormatConverters
 * under the "json" suffix, and passes the resulting data files to the UI. The OpenAction base owns
 * the chooser; this class sets its title and a JSON filter. The suffix constant drives both the
 * converter lookup and the filter's extension test.
 */
package spry.ui.util;

import com.google.common.collect.Lists;

import java.io.File;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

import spry.input.DataFile;
import spry.model.DataStore;
import spry.stdf.converter.FormatConverters;
import spry.util.FileUtils;
import spry.util.Pair;

public class StdfFromJsonAction extends OpenAction {
	/**
	 * Shared by the converter lookup and the file filter, so changing it changes both.
	 */
	private final static String suffix = "json";
	private static Logger logger = Logger.getLogger("spry.ui.util");

	public StdfFromJsonAction() {
		super("Make STDF From JSON", null, new JsonSelectAction());
		chooserTitle = "Open JSON File";
		chooser.setFileFilter(new JsonFileFilter());
	}

	private static class JsonSelectAction implements FileSelectAction {
		@Override
		public void selectFiles(File[] files) {
			List<DataFile> dataFilesList = Lists.newArrayList();
			for (int i = 0; i < files.length; i++) {
				// The converter's result is cast to a data file and data store pair; there is no
				// try block, so an exception from the converter leaves selectFiles before
				// sendFilesToUI runs.
				@SuppressWarnings("unchecked")
				Pair<DataFile, DataStore> output = (Pair<DataFile, DataStore>) FormatConverters.getInstance()
						.getConverter(suffix).apply(files[i], null);

				// A null result is reported to the user with the file's path, and the file is
				// skipped.
				if (output == null) {
					JOptionPane.showMessageDialog(null, "Could not create STDF from " + files[i].getAbsolutePath());
				} else {
					Logger.getLogger("spry.ui").info(output.first.getSourceFile().getName());
					dataFilesList.add(output.first);
				}
			}

			OpenAction.sendFilesToUI(dataFilesList);
			logger.info("After sendFilesToUI");
		}

		@Override
		public boolean allowMultiSelect() {
			// Only one file is chosen at a time, though the loop handles any array length.
			return false;
		}
	}

	private static class JsonFileFilter extends FileFilter implements java.io.FileFilter {
		@Override
		public boolean accept(File f) {
			if (f == null) {
				return false;
			}

			if (f.isDirectory()) {
				return true;
			}

			String extension = FileUtils.getExtension(f);
			if (extension != null) {
				// Case-insensitive prefix match on the extension, so "JSON" also passes.
				if (extension.toLowerCase().startsWith(suffix)) {
					return true;
				}
			}

			return false;
		}

		@Override
		public String getDescription() {
			return "JSON File";
		}
	}
}
