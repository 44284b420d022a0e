/*
 * Declares a public class that has no fields or methods.
 */
package spry.model.tables;

public class BinSummaryTableModel {
}
