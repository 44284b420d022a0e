/*
 * Lets a record report its head number and a single site number.
 */
package spry.reader.stdf;

public interface SiteTaggedRecord {
	short getHead_num();
	short getSite_num();
}
