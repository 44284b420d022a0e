/*
 * Callback given an option's name and its new value.
 */
package spry.util;

public interface NewOptionChangeListener
{
	void optionValueChanged(String name, Object newValue);
}
