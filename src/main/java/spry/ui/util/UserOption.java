/*
 * Declares an empty interface with no methods to implement.
 */
package spry.ui.util;

public interface UserOption {
}
