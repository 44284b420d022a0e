package spry.ui.util;

import java.util.function.Consumer;
import java.util.function.Predicate;

import spry.model.BasicSummary;
import spry.model.DataStore;
import spry.model.part.PartFilter;
import spry.model.part.PartInsertion;
import spry.ui.QuickEditApp;

public class FilterUtils {
  public static PartFilter getCurrentViewPartFilter () {
    boolean setFilter = false;
    PartFilter partFilter = null; // Don't assume we have a QuickEditApp
    try {
      if (QuickEditApp.getInstance() != null && QuickEditApp.getInstance().getCurrentView() != null) {
        partFilter = QuickEditApp.getInstance().getCurrentView().getPartFilter();
        setFilter = true;
      }
    } catch (NoClassDefFoundError ign) {
      // UI classes unavailable; fall back to the options filter
    }
    if (!setFilter) {
      partFilter = PartFilter.getPartFilterFromOptions();
    }
    return partFilter;
  }

  /**
   * Convenience method that gets the parts, but only ones that pass
   * the PartFilter.
   * Applies piFunc to each part.
   * @param ds
   * @param piFunc
   */
  public static void filterParts(DataStore ds, Consumer<PartInsertion> piFunc) {
    PartFilter partFilter = getCurrentViewPartFilter();
    Iterable<PartInsertion> parts = null;
    if (ds != null && ds.getPartResultHolder() != null) {
      parts = ds.getPartResultHolder().getParts();
    }
    if (parts != null) {
      for (PartInsertion value:parts)	{
        if (partFilter != null && !partFilter.test(value)) {
          continue;		
        }
        piFunc.accept(value);
      }
    }
  }

  public static Predicate<BasicSummary<?>> getCurrentViewTestFilter() {
    Predicate<BasicSummary<?>> testFilter = null;
    try {
      if (QuickEditApp.getInstance() != null && QuickEditApp.getInstance().getCurrentView() != null) {
        testFilter = QuickEditApp.getInstance().getCurrentView().getTestFilter();
      }
    } catch (NoClassDefFoundError ign) {
      // UI classes unavailable; no test filter
    }
    return testFilter;
  }

}
