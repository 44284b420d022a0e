// STAND-IN for the maker's licence scheme (spry.model.util.license.LicenseChecker), whose verification is not
// known. It stores and finds serial numbers, but VerifyValidSerialNumber refuses every number: no licence passes.
// QuickEditApp also uses this class as the anchor for loading /spry/ui/QuickEdit.properties (an absolute
// resource path, so any class of the same class loader would do).
package spry.model.util.license;

import java.math.BigInteger;
import java.util.Date;
import java.util.Set;
import java.util.prefs.Preferences;

public class LicenseChecker
{
	private LicenseChecker()
	{
	}

	/**
	 * @param baseName the licence store name of the application ("quickEdit", "StdfConverter")
	 * @return the serial number saved for it by saveNewSerialNumber, or null when none was saved
	 */
	public static BigInteger findSerialNumber(String baseName)
	{
		String saved = prefs().get(baseName, null);
		return saved == null ? null : new BigInteger(saved);
	}

	/** Same as findSerialNumber(String); the flag of the real scheme has no meaning here. */
	public static BigInteger findSerialNumber(String baseName, boolean flag)
	{
		return findSerialNumber(baseName);
	}

	public static void saveNewSerialNumber(String baseName, BigInteger serialNumber)
	{
		prefs().put(baseName, serialNumber.toString());
	}

	/** Always false: the real verification is not known. */
	public static boolean VerifyValidSerialNumber(BigInteger serialNumber, Set<Long> keys, Set<BigInteger> blackList,
			long apiKey)
	{
		return false;
	}

	/** @return null: no expiration is known */
	public static Date getExpiration(BigInteger serialNumber)
	{
		return null;
	}

	private static Preferences prefs()
	{
		return Preferences.userNodeForPackage(LicenseChecker.class);
	}
}
