/*
 * Declares an empty public class in the model package with no members.
 */
package spry.model;

public class LotInsertionsFile {
}
