/*
 * Lets the user choose an ATDF file, converts it through AtdfReader into a data file with its data
 * store, and hands the successful results to the UI in one batch. The OpenAction base supplies the
 * file chooser; this constructor sets the chooser's title and an ATDF-only filter. The nested
 * select action runs the conversion per file, and the nested filter decides which files the
 * chooser shows.
 */
package spry.ui.util;

import com.google.common.collect.Lists;

import java.io.File;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

import spry.input.AtdfReader;
import spry.input.DataFile;
import spry.model.DataStore;
import spry.util.FileUtils;
import spry.util.Pair;
import spry.util.StringUtils;

public class StdfFromAtdfAction extends OpenAction
{
	public StdfFromAtdfAction() {
		// The third argument is the callback that OpenAction runs on the chosen files.
		super("Make STDF From ATDF", null, new AtdfSelectAction());
		chooserTitle = "Open ATDF File";
		chooser.setFileFilter(new AtdfFileFilter());
	}

	private static class AtdfSelectAction implements FileSelectAction
	{
		@Override
		public void selectFiles(File[] files) {
			List<DataFile> dataFilesList = Lists.newArrayList();
			for (int i = 0; i < files.length; i++)
			{
				try
				{
					Pair<DataFile, DataStore> output = AtdfReader.createDataFromAtdf(files[i], null);
					// A null pair or a null data file means the conversion failed, and the user is
					// told which path could not be used.
					if (output != null && output.first != null)
					{
						Logger.getLogger("spry.ui").info(output.first.getSourceFile().getName());
						dataFilesList.add(output.first);
					}
					else
					{
						// Usually because the ATDF didn't have necessary columns
						JOptionPane.showMessageDialog(null,
								"Could not create STDF from " + files[i].getAbsolutePath()
										+ " because it does not contain necessary columns or it has duplicate columns or empty columns.");
					}

				}
				catch (Throwable t)
				{
					String st = StringUtils.getStackTraceString(t);
					Logger.getLogger("spry.reader").warning(st);
				}

			}

			// Called even when no file converted, in which case the UI receives an empty list.
			OpenAction.sendFilesToUI(dataFilesList);
		}

		@Override
		public boolean allowMultiSelect() {
			// The chooser offers one file at a time, though selectFiles loops over any array it
			// gets.
			return false;
		}

	}

	/**
	 * Extends both filter types so the same object can serve a JFileChooser and java.io.File
	 * listings.
	 */
	private static class AtdfFileFilter extends FileFilter implements java.io.FileFilter
	{
		@Override
		public boolean accept(File f) {
			if (f == null)
			{
				return false;
			}

			// Directories pass so the user can browse into them.
			if (f.isDirectory())
			{
				return true;
			}

			String extension = FileUtils.getExtension(f);
			if (extension != null)
			{
				// Matching is case-insensitive and by prefix, so "ATDF" or "atdf2" extensions also
				// pass.
				if (extension.toLowerCase().startsWith("atdf"))
				{
					return true;
				}
			}

			return false;
		}

		@Override
		public String getDescription() {
			return "ATDF File";
		}
	}
}
