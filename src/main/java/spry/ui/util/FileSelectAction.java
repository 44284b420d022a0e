package spry.ui.util;

import java.io.File;

/**
 * Interface for operating on a chosen file
 *
 */
public interface FileSelectAction {
  public void selectFiles(File[] files);
  public boolean allowMultiSelect();
}
