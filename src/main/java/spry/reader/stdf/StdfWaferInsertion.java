/*
 * Empty deprecated class with no fields or methods, only the implicit default constructor.
 */
package spry.reader.stdf;

@Deprecated
public class StdfWaferInsertion
{
}
