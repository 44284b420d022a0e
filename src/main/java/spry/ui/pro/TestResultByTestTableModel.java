/*
 * Shows test results as a table with one row per test and one column per part. Five fixed key
 * columns (number, name, unit, low and high limits) come first, then one column for each part that
 * passes the current view's part filter. Seven extra rows hold per-part file info (description,
 * start time and date, test time, bins and site), placed before or after the test rows depending
 * on an option. makeColumnLists builds the PartTestMatrix and the column arrays that getRowCount,
 * getRowUnit and getValue later read, so it must run before rows are queried. Edits to the
 * description row are saved through a LotInsertionTableModel; other edits change test attributes
 * or result strings.
 */
package spry.ui.pro;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import spry.model.LotInsertion;
import spry.model.NullDataStoreException;
import spry.model.RecordBasedDataStore;
import spry.model.Test;
import spry.model.part.PartInsertion;
import spry.model.tables.AbstractDataStoreBasedTableModel;
import spry.model.tables.FilterableTableModel;
import spry.model.tables.LotInsertionTableModel;
import spry.model.tables.PartTestMatrix;
import spry.model.tables.TestResultBasedTableModel;
import spry.model.test.ParametricTest;
import spry.model.test.TestResult;
import spry.model.test.TestResultList;
import spry.stdf.FTRResult;
import spry.ui.util.FilterUtils;
import spry.util.NewOptionsManager;

public class TestResultByTestTableModel 
      extends AbstractDataStoreBasedTableModel<Test>
      implements FilterableTableModel, TestResultBasedTableModel {

   private static final long serialVersionUID = 1L;

   /**
    * Shared options lookup used by getValue to decide whether units are shown scaled.
    */
   private static NewOptionsManager om = NewOptionsManager.getInstance();
   /**
    * The data structure that supports this table model.
    */
   PartTestMatrix matrix;
   
   /**
    * Both formats are static, so the time zone that init sets on them applies to every instance of
    * this model.
    */
   private static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
   private static DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
   private int conditionCols = 0;
   /**
    * Equals the number of fixed key columns, so table column 7 maps to matrix part index 2.
    */
   private int firstPartCol = 5;
   private boolean useConditions = false;

   public TestResultByTestTableModel(final RecordBasedDataStore d) throws NullDataStoreException {
      super(d);
      // init runs before setDataStore, so the date formats already have their time zone when data
      // is loaded.
      init();
      setDataStore(d);
   }
   
   public TestResultByTestTableModel() {
      dataStore = null;
      // With no data store, getRowCount reports 0 rows.
      init();
   }
   
   private void init() {
      // The zone is only ever switched to GMT; when the option is false it is left as it was, and
      // nothing here resets it.
      if (NewOptionsManager.getInstance().optionIsTrue("Use UTC Instead of Local Time")) {
         dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
         timeFormat.setTimeZone(dateFormat.getTimeZone());
      }
   }
   
   @Override
   public int getKeyColumnCount() {
      // Matches the five fixed columns built in makeColumnLists.
      return 5;
   }


   @Override
   protected void makeColumnLists() {
      // useConditions must be read before getPartTestMatrix runs on the next lines, because that
      // method passes it into the matrix.
      useConditions = NewOptionsManager.getInstance().getOption("Read Test Conditions from DTR with COND:name=value,[name=value]...").equals(Boolean.TRUE);
      String[] fixedColNames = {
            "Test#",
            "Test_Name", 
            "Unit", 
            "Low_Limit", 
            "High_Limit"
            };
      Class<?>[] fixedColTypes = {
            Integer.class,
            String.class,
            String.class,
            String.class,
            String.class,
            };
      
      int columnCount = fixedColNames.length;
      // The matrix is rebuilt each time the columns are rebuilt, picking up the current view
      // filters.
      matrix = getPartTestMatrix();
      
      // Initialize the list of parts shown in this view.
      final List<PartInsertion> usableCols = new ArrayList<PartInsertion>();
      // The callback receives each part that passes the view's part filter, and columns are added
      // in that order.
      FilterUtils.filterParts(getDataStore(), pi -> usableCols.add(pi));
      columnCount += usableCols.size();
      columnNames = new String[columnCount];
      columnTypes = new Class<?>[columnCount];

      int index;
      // After this loop index is 5, so the part columns start right after the key columns.
      for (index = 0; index < fixedColNames.length; index++) {
         columnNames[index] = fixedColNames[index];
         columnTypes[index] = fixedColTypes[index];
      }
      
      for (PartInsertion value: usableCols) {
         columnNames[index] = value.toString();
         columnTypes[index++] = Object.class;
      }
   }
   
   /**
    * Protected so that a subclass can supply its own matrix; the filters are read fresh from
    * FilterUtils on each call.
    */
   protected PartTestMatrix getPartTestMatrix() {
      return new PartTestMatrix(
            dataStore, 
            false, 
            useConditions, 
            NewOptionsManager.getInstance().optionIsTrue("Make Separate Test Per MPR PIN"),
            FilterUtils.getCurrentViewTestFilter(),
            FilterUtils.getCurrentViewPartFilter());
   }


   @Override
   public int getRowCount() {
      if (dataStore == null)
         return 0;
      // For example, 10 tests give 17 rows: 10 test rows plus 7 info rows.
      return matrix.getRowTests().length + 7; // OK, we've got the test rows, here come the part rows
   }
   
   /**
    * Read once when the model is created, so changing the option later has no effect on an
    * existing model.
    */
   private boolean nonTestRowsFirst = NewOptionsManager.getInstance().optionIsTrue("Show Non-Test Rows First in Results by Test");

   
   @Override
   public PartInsertion getPartInsertion(int row, int col) {
      // Key columns belong to no part.
      if (col < firstPartCol)
         return null;
      return matrix.getPart(col-firstPartCol);
   }
   
   /**
    * @param row
    * @return The <strong>Test</strong> for the given row, or null if one doesn't exist.
    */
   @Override
   public Test getRowUnit(int row) {
      // When info rows come first, rows 0 to 6 have no test and row 9 maps to test 2; otherwise
      // any row past the matrix's row count is an info row.
      if (nonTestRowsFirst) {
         if (row < 7)
            return null;
         return matrix.getTest(row - 7);
      }
      else {
         try {
            if (row >= matrix.getRowCount()) 
               return null;
            return matrix.getTest(row);
         } catch (IndexOutOfBoundsException i) {i.printStackTrace();}
         return null;
      }
   }
   @Override
   public Test getTest(int row, int col) {
      return getRowUnit(row);
   }

   @Override
   protected Object getValue(int row, int column) {
      try {
         if (column < 0) {
            return "";
         }
         // Index into the matrix, without the seven leading info rows when they come first.
         int effectiveRow = nonTestRowsFirst ? row - 7 : row;
         Test rowUnit = getRowUnit(row);
         PartInsertion columnUnit = getPartInsertion(row, column);
         

         // A row with no test is an info row. It is remapped to an info index from 0 to 6 so that
         // File Desc sits at the outer edge. With info rows first, row 6 becomes 0 and row 0
         // becomes 6; otherwise, with 17 rows, row 16 becomes 0 and row 10 becomes 6.
         if (rowUnit == null) {
            // Extra rows to fill in file info.
            row = nonTestRowsFirst ? 6 - row : getRowCount() - (row + 1);
            // In info rows, column 1 carries the row label and the other key columns are blank.
            if (column == 0 || column == 2 || column == 3 || column == 4)
               return "";
            else if (column == 1) {
               if (row == 0) {
                  return "File Desc";
               }
               if (row == 1) {
                  return "Start Time";
               }
               if (row == 2) {
                  return "Start Date";
               }
               if (row == 3) {
                  return "Test_Time";
               }
               if (row == 4) {
                  return "Hardware_Bin";
               }
               if (row == 5) {
                  return "Software_Bin";
               }
               if (row == 6) {
                  return "Test_Site";
               }
            }
            if (columnUnit == null)
               return null;
            
            // Part Info
            if (row == 0 || row == 1 || row == 2) {
               LotInsertion li = columnUnit.getInsertion();
               if (li != null) {
                  if (row == 0 && li.getDataStore() != null && li.getDataStore().getDataFile(0) != null) {
                     return li.getDataStore().getDataFile(0).getDescription();
                  }
                  if (row == 1)
                     return timeFormat.format(li.getStartTime());
                  return dateFormat.format(li.getStartTime());
               }
            }
            // Bins, site and test time come from the part itself; rows 0 to 2 whose part has no
            // lot insertion reach the final null.
            if (row == 5)
               return columnUnit.getSoftwareBin();
            if (row == 4)
               return columnUnit.getHardwareBin();
            if (row == 6)
               return columnUnit.getHeadSite().getSiteNumber();
            if (row == 3)
               return columnUnit.getTestTime();
            return null;
         }

         // Test Rows
         if (column == 0) {
            return rowUnit.getNumber();
         }
         if (column == 1) {
            return rowUnit.getName();
         }
         if (column == 2) {
            if (rowUnit.getUnit() == null) return "";
            // The scaled unit is shown when either scaling option is on.
            if (rowUnit instanceof ParametricTest &&
                  (om.optionIsTrue("Display Scaled Test Results Using Format String") ||
                  om.optionIsTrue("Display Scaled Test Results")))
                 return ((ParametricTest)rowUnit).scaleUnit();
            return rowUnit.getUnit();
         }
         
         if (column == 3) { // Low limits
            return rowUnit != null && 
                   rowUnit instanceof ParametricTest ?
                     ((ParametricTest)rowUnit).formatLowLimit(true) : 
                     "";
         }
         
         if (column == 4) { // High limits
            return rowUnit != null && 
                   rowUnit instanceof ParametricTest ?
                     ((ParametricTest)rowUnit).formatHighLimit(true) : 
                     "";
         }
         
         try { 
            TestResult result;
            // Results come either from the data store's holder, keyed by the test and part
            // objects, or from the matrix, keyed by position.
            if (!isRetrievingByColumn())
               result = dataStore.getTestResultHolder().getResultForPart(rowUnit, columnUnit);
            else 
               result = matrix.getResult(effectiveRow, column - firstPartCol);
            if (result == null) { 
               return ""; 
            } 
         
            // When there is no usable value, the cell shows a pass/fail flag instead: "0" for
            // failed, "1" otherwise, and null if the failure itself is invalid.
            if (result.isCompleteResultNotValid() || result.getResultCount() <= 0) {
               if (result.isTestFailedInvalid()) 
                  return null;
               return result.isTestFailed() ? "0" :  "1";
            }
            // The latest entry is used only to detect a functional result; the value itself is
            // read from the last index of result, so 3 results give index 2.
            TestResult useRes = result instanceof TestResultList ? 
                     ((TestResultList)result).getLatestResult() : result;
            int i = result.getResultCount() - 1;
            if (i < 0) { 
               // Shouldn't happen
               return null; 
            }
            try {
               if (rowUnit != null) {
                  if (useRes instanceof FTRResult)
                     return ((FTRResult)useRes).getResultString();
                  // Non-functional results are formatted by the row's test, which is cast to
                  // ParametricTest.
                  return ((ParametricTest)rowUnit).formatResult(result.getResultN(i));
               }
               return result.getResultN(i);
            } catch (ArrayIndexOutOfBoundsException a) {}
            return "";
    
         } catch (NullPointerException n) {n.printStackTrace();}
         return "";
      } catch (OutOfMemoryError o) {o.printStackTrace(); return null;}
   }
   
   @Override
   protected void setValue(Object newValue, int row, int column) {
      try {
         PartInsertion columnUnit = getPartInsertion(row, column);

         // The File Desc row is row 6 when info rows come first and the last row otherwise.
         // Editing it sets the lot's user comment and file description, saves the lot through a
         // one-item LotInsertionTableModel, and rebuilds the table.
         if (row == (nonTestRowsFirst ? 6 : getRowCount() - 1) && newValue != null) {
            if (columnUnit == null)
               return;
            LotInsertion li = columnUnit.getInsertion();
            if (li != null) {
               li.setUserComment(newValue.toString());
               if (li.getDataStore() != null && li.getDataStore().getDataFile(0) != null) {
                  li.getDataStore().getDataFile(0).setDescription(newValue.toString());
                  LotInsertionTableModel litm = new LotInsertionTableModel();
                  ArrayList<LotInsertion> l = new ArrayList<LotInsertion>();
                  l.add(li);
                  litm.setLotInsertionList(l);
                  litm.saveToDb();
                  recreateTable();
               }
            }
         }
         Test rowUnit = getRowUnit(row);
         // Info rows end here, so the description edit above does not fire a row update.
         if (rowUnit == null) {
            return;
         }
         
         if (column != 0) {
            if (column == 1) {
               rowUnit.setName((String) newValue);
            } else if (column == 2) {
               rowUnit.setUnit((String) newValue);
            } else if (column == 3) { // Low limit
               // An empty string clears the limit; any other value must be a String that parses as
               // a float.
               rowUnit.setLowLimit(newValue.equals("") ? null : Float.parseFloat((String)newValue));
            } else if (column == 4) { // High limit
               rowUnit.setHighLimit(newValue.equals("") ? null : Float.parseFloat((String)newValue));
            } else if (column < 5 + conditionCols){
               return; // Should never happen
            }
         }
         // This also runs for key columns, where the part is null. A NullPointerException during
         // the lookup returns before the row-update event fires.
         if (column < firstPartCol + matrix.getColNames().length) {
            try {
               TestResult tr = dataStore.getTestResultHolder().getResultForPart(rowUnit, columnUnit);
               if (tr instanceof TestResultList) {
                  TestResultList trl = (TestResultList) tr;
                  // For a result list, only the first entry receives the edited string.
                  tr = (TestResult) trl.getResults().get(0);
               }
               if (tr != null) // Should never happen, but just in case....
                  tr.setResultString((String)newValue);
            } catch (NullPointerException n) {return;} // Should never happen
         }
      } catch (OutOfMemoryError o) {o.printStackTrace();}

      // Tells listeners that only this row changed.
      fireTableRowsUpdated(row, row);
      
   }
   
}
