package spry.ui.util;

/**
 * Closes the currently selected tab.
 *
 */
public interface TabCloser
{
	/**
	 * The contract leaves what happens when no tab is selected to implementations.
	 */
	public void closeSelectedTab();
}
