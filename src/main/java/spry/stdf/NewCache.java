/*
 * Declares a public generic class over K and V with no members.
 */
package spry.stdf;

public class NewCache<K,V>{
}
