/*
 * Declares an empty class in this output package, with no declared members.
 */
package spry.output;

public class AtdfStreamer {
}
