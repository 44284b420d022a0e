/*
 * A Swing action that opens a file chooser filtered to STDF files, wraps the chosen files as
 * DataFile objects and asks the application from QuickEditApp.getInstance() to build a view from
 * them, merging them when the "Merge Simultaneously Opened Files" option is true. A
 * FileSelectAction decides whether several files may be picked and what happens to them, and the
 * chooser's multi-select mode is reset from it before each dialog. The last directory used is kept
 * in a field, in user preferences and through FileUtils, so the next dialog opens there.
 */
package spry.ui.util;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JFileChooser;

import spry.input.DataFile;
import spry.model.DataStore;
import spry.stdf.StdfFileFilter;
import spry.ui.QuickEditApp;
import spry.util.FileUtils;
import spry.util.NewOptionsManager;

public class OpenAction extends AbstractAction {
	private File lastDirectory = null;
	private Preferences prefs = null;

	private static final long serialVersionUID = 1L;

	FileSelectAction action;

	protected JFileChooser chooser;

	protected String chooserTitle = "Open STDF File";

	public static OpenAction getOpenAction(String name) {
		return new OpenAction(name, FileUtils.getIcon("spry/ui/open_document_16_h.gif"), getFileSelectAction(true));
	}

	/**
	 * The multi-select flag is fixed by the argument. selectFiles wraps each File in a DataFile,
	 * keeping the order, and passes the whole array on, so even an empty array reaches createView.
	 */
	protected static FileSelectAction getFileSelectAction(final boolean multiSelect) {
		return new FileSelectAction() {
			@Override
			public boolean allowMultiSelect() {
				return multiSelect;
			}

			@Override
			public void selectFiles(File[] files) {

				DataFile[] dataFiles = new DataFile[files.length];
				for (int i = 0; i < files.length; i++) {
					dataFiles[i] = new DataFile(files[i]);
				}
				sendFilesToUI(dataFiles);
			}
		};
	}

	/**
	 * Copies the list into an array in order. An empty list stops here, unlike the array overload,
	 * which always calls createView.
	 */
	protected static void sendFilesToUI(List<DataFile> dataFilesList) {
		if (!dataFilesList.isEmpty()) {
			DataFile[] dataFiles = new DataFile[dataFilesList.size()];
			for (int i = 0; i < dataFiles.length; i++) {
				dataFiles[i] = dataFilesList.get(i);
			}
			sendFilesToUI(dataFiles);
		}

	}

	protected static void sendDataStoresToUI(List<DataStore> dsList) {
		QuickEditApp.getInstance().createViewFromDataStores(dsList,
				NewOptionsManager.getInstance().optionIsTrue("Merge Simultaneously Opened Files"), null);
	}

	protected static void sendFilesToUI(DataFile[] dataFiles) {

		QuickEditApp.getInstance().createView(dataFiles,
				NewOptionsManager.getInstance().optionIsTrue("Merge Simultaneously Opened Files"), null, null);
	}

	/**
	 * The preferences node is chosen by the package of OpenAction. Multi-select starts off and is
	 * then set from selectAction when that is non-null.
	 */
	protected OpenAction(String name, Icon icon, FileSelectAction selectAction) {
		super(name, icon);
		this.prefs = Preferences.userNodeForPackage(OpenAction.class);
		chooser = new JFileChooser();
		chooser.setFileFilter(new StdfFileFilter());
		chooser.setMultiSelectionEnabled(false);
		setFileSelectAction(selectAction);
	}

	/**
	 * A null value is ignored, so the previous action and the chooser's mode both stay.
	 */
	public void setFileSelectAction(FileSelectAction value) {
		if (value != null) {
			this.action = value;
			this.chooser.setMultiSelectionEnabled(this.action.allowMultiSelect());
		}
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		// The directory is taken from the cached field first, then from FileUtils. If both are
		// null, the chooser keeps its default directory.
		if (lastDirectory == null) {
			lastDirectory = FileUtils.getLastDirectory();
		}
		if (lastDirectory != null) {
			chooser.setCurrentDirectory(lastDirectory);
		}
		// This is read again on every call, so the chooser follows whatever allowMultiSelect
		// returns at that moment.
		chooser.setMultiSelectionEnabled(action.allowMultiSelect());
		chooser.setDialogTitle(chooserTitle);
		int option = chooser.showOpenDialog(QuickEditApp.getInstance().getFrame());
		if (option == JFileChooser.APPROVE_OPTION) {
			if (chooser.isMultiSelectionEnabled()) {
				this.action.selectFiles(chooser.getSelectedFiles());
			} else {
				// In single-select mode the one file is put in a one-element array, so
				// FileSelectAction has a single entry point.
				File f = chooser.getSelectedFile();
				if (f != null) {
					File[] files = new File[1];
					files[0] = f;
					this.action.selectFiles(files);
				}
			}
			// This runs on every approval, even when no file came back. The directory is saved
			// under "SaveDirectory" in preferences and also through FileUtils.
			lastDirectory = chooser.getCurrentDirectory();
			prefs.put("SaveDirectory", lastDirectory.getAbsolutePath());
			FileUtils.saveLastDirectory(lastDirectory);

		}

	}
}
