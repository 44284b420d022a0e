/*
 * Lets the user pick several STDF files, loads each into a record-based data store, asks a retest
 * merge dialog which bins to use, merges the stores into one and opens a view of the result.
 * Loading stops at the first unreadable file, which shows an error and merges nothing. A transient
 * option is unset around the merge and restored after the view is created.
 */
package spry.ui.pro;

import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import org.apache.commons.compress.utils.Lists;

import spry.input.DataFile;
import spry.model.DataStoreFactory;
import spry.model.RecordBasedDataStore;
import spry.stdf.StdfDataStoreMerger;
import spry.ui.QuickEditApp;
import spry.ui.RetestMergeDialog;
import spry.ui.util.FileSelectAction;
import spry.ui.util.OpenAction;
import spry.util.FileUtils;
import spry.util.NewOptionsManager;

public class FtMergeAction extends OpenAction implements FileSelectAction {
  private static final long serialVersionUID = 1L;
  Logger logger = Logger.getLogger("spry.ui");

  public FtMergeAction() {
    super("Open and Merge FT STDF", FileUtils.getIcon("spry/ui/open_document_16_h.gif"), null);
    // Registers itself as the file-select callback, so the chosen files arrive in selectFiles.
    this.setFileSelectAction(this);
  }

  @Override
  public boolean allowMultiSelect() {
    // Multi-select is needed because a merge combines several files.
    return true;
  }

  @Override
  public void selectFiles(File files[]) {
    List<RecordBasedDataStore> dsList = Lists.newArrayList();
    for (int i = 0; i < files.length; i++) {
      try {
        logger.info("Reading files");
        RecordBasedDataStore newDataStore =
            DataStoreFactory.getInstance().loadDataFile(new DataFile(files[i]), null, null, true, true);
        dsList.add(newDataStore);
      } catch (IOException io) {
        io.printStackTrace();
        JOptionPane.showMessageDialog(null, "Could not read file " + files[i].getName() + ": " + io.getMessage(),
            "Open and Merge FT STDF", JOptionPane.ERROR_MESSAGE);
        // Returning here drops every store already loaded, so one bad file cancels the whole
        // merge.
        return;
      }
    }

    RetestMergeDialog dialog = new RetestMergeDialog(dsList);
    // The bins passed to the merge are read from this dialog right after draw returns.
    dialog.draw();

    logger.info("Start merging");
    // The option stays unset through both the merge and the view creation, and is then restored.
    NewOptionsManager.getInstance().unsetTransientOption("Use Current Limits When Recreating Summaries");
    RecordBasedDataStore merged = StdfDataStoreMerger.mergeRetest(dsList, dialog.getSelectedBins(), true);
    QuickEditApp.getInstance().createViewFromDataStores(ImmutableList.of(merged), false, null);
    NewOptionsManager.getInstance().restoreTransientOptions();
    logger.info("Finished merging");
  }
}
