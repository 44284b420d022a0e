/*
 * Declares an empty, deprecated class that has no fields or methods.
 */
package spry.ui.pro;

/**
 * Code that uses this class gets a deprecation warning when compiled.
 */
@Deprecated
public class WaferTableModel {

}
