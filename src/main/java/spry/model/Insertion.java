/*
 * Exposes an identifier for an insertion.
 */
package spry.model;

public interface Insertion {
    public String getId();
}
