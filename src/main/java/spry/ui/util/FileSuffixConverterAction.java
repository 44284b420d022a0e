/*
 * Menu action that lets the user pick files with one suffix, converts each file with the converter
 * registered for that suffix, and hands the results to the UI. The constructor gives OpenAction a
 * SuffixSelectAction and puts a SuffixFileFilter on the inherited chooser, so only folders and
 * matching files are listed. SuffixSelectAction collects the converted data files and data stores,
 * reports each file that fails, and sends the stores if there are any, otherwise the data files.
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

/**
 * An OpenAction for files with a particular file suffix.
 *
 */
public class FileSuffixConverterAction extends OpenAction {
  private static Logger logger = Logger.getLogger("spry.ui.util");
  
  public FileSuffixConverterAction (String suffix, String desc, boolean multiSelect) {
    super("Make STDF From " + suffix.toUpperCase(), null, 
        new SuffixSelectAction (suffix, multiSelect));
    chooserTitle = "Open " + suffix.toUpperCase() + " File";
    chooser.setFileFilter(new SuffixFileFilter(suffix, desc));
  }
  
  private static class SuffixSelectAction implements FileSelectAction {
    String suffix;
    boolean multiSelect;
    
    public SuffixSelectAction(String suffix, boolean multiSelect) {
      this.suffix = suffix;
      this.multiSelect = multiSelect;
    }
    public void selectFiles(File[] files) {
      List<DataFile> dataFilesList = Lists.newArrayList();
      List<DataStore> dataStoreList = Lists.newArrayList();
      for (int i = 0; i < files.length; i++) {
        // The converter result is cast to a pair; a null result means the conversion failed for
        // that file, and the loop moves on to the next file.
        Pair<DataFile, DataStore> df = (Pair) FormatConverters.getInstance().getConverter(suffix).apply(files[i], null);
            if (df == null) {
          JOptionPane.showMessageDialog(null, "Could not create STDF from " + files[i].getAbsolutePath());
        } else {
          if (df.first != null) {
            Logger.getLogger("spry.ui").info(df.first.getSourceFile().getName());
            dataFilesList.add(df.first);
          }
          if (df.second != null) {
            dataStoreList.add(df.second);
          }
        }
      }
      // Stores take priority: if any file produced a store, the collected data files are not sent;
      // if none did, the file list is sent even when it is empty.
      if (!dataStoreList.isEmpty()) {
        sendDataStoresToUI(dataStoreList);
      } else {
        sendFilesToUI(dataFilesList);
      }
      logger.fine("After sendFilesToUI");
    }

    @Override
    public boolean allowMultiSelect() {
      return multiSelect;
    }
  }
  
  private static class SuffixFileFilter extends FileFilter implements java.io.FileFilter {
    
    private String suffix;
    private String desc;

    public SuffixFileFilter(String suffix, String desc) {
      this.suffix = suffix;
      this.desc = desc;
    }

    @Override
    public boolean accept(File f) {
      if (f == null) {
        return false;
      }

      // Directories pass so the user can browse into them.
      if (f.isDirectory()) {
        return true;
      }

      String extension = FileUtils.getExtension(f);
      if (extension != null) {
        // The extension is lower-cased and prefix-matched, so the suffix must be lower case; for
        // suffix "csv", both "CSV" and "csvx" pass.
        if (extension.toLowerCase().startsWith(suffix)){
          return true;
        }
      }

      return false;
    }

    //The description of this filter
    @Override
    public String getDescription() {
        return desc;
    }
    
  }
  
}
