/*
 * Adds an action that lets the user pick a WAF file in a file chooser, converts it through
 * WafFileReader's converter and opens the resulting data in a new QuickEditApp view. Chosen files
 * go to WafSelectAction, which builds one DataFile per file before creating a single view from all
 * of them.
 */
package spry.ext.tdkinvensense;

import java.io.File;
import java.util.logging.Logger;

import javax.swing.filechooser.FileFilter;

import spry.input.DataFile;
import spry.model.DataStore;
import spry.ui.QuickEditApp;
import spry.ui.util.FileSelectAction;
import spry.ui.util.OpenAction;
import spry.util.FileUtils;
import spry.util.NewOptionsManager;
import spry.util.Pair;

public class WafFileOpenAction extends OpenAction {

  public WafFileOpenAction() {
    super("Make STDF From WAF", null, new WafSelectAction());
    chooserTitle = "Open CSV File";
    chooser.setFileFilter(new WafFileFilter());
  }

  @Override
  public void setFileSelectAction(FileSelectAction value) {
    super.setFileSelectAction(value);
  }

  private static class WafSelectAction implements FileSelectAction {

     public void selectFiles(File[] files) {
      DataFile[] dataFiles = new DataFile[files.length];
      for (int i = 0; i < files.length; i++) {
        WafFileReader reader = new WafFileReader();
        // A new reader is made per file; only the DataFile half of the returned pair is kept.
        Pair<DataFile, DataStore> rtn = reader.getConverter().apply(files[i], null);
        dataFiles[i] = rtn.first;
        Logger.getLogger("spry.ui").info(rtn.first.getSourceFile().getAbsolutePath());
      }

      // now that we have the file(s) opened, process them
      QuickEditApp.getInstance().createView(dataFiles,
              NewOptionsManager.getInstance().optionIsTrue("Merge Simultaneously Opened Files"), null, null);
    }

    /**
     * Multi-select is off, so the chooser normally passes one file, though the loop handles any
     * count.
     */
    public boolean allowMultiSelect() {
      return false;
    }
  }

  private static class WafFileFilter extends FileFilter implements java.io.FileFilter {

    public boolean accept(File f) {
      if (f == null) {
        return false;
      }

      if (f.isDirectory()) {
        return true;
      }

      String extension = FileUtils.getExtension(f);
      // The match is a case-insensitive prefix, so "WAF2" and "wafer" are both accepted.
      if ((extension != null) && (extension.toLowerCase().startsWith("waf"))) {
        return true;
      }
      else {
        return false;
      }
    }

    public String getDescription() {
      return "WAF File";
    }
  }
}
