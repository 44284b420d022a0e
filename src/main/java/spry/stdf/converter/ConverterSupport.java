/*
 * Checks whether the converter may run: it looks up a serial number for the application and has
 * LicenseChecker verify it against a set of accepted keys, the converter's blacklist and a fixed
 * key.
 */
package spry.stdf.converter;

import java.math.BigInteger;
import java.util.Set;
import java.util.TreeSet;

import spry.model.util.license.LicenseChecker;

public final class ConverterSupport {
  public final static boolean isLicensed() {
    return isLicensed("StdfConverter", converterKeys);
  }

  /**
   * Returns true only when LicenseChecker accepts the serial number found for app.
   */
  public final static boolean isLicensed(String app, Set<Long> keys) {
    BigInteger serialNumber = LicenseChecker.findSerialNumber(app, false);

    if (!LicenseChecker.VerifyValidSerialNumber(serialNumber, keys,
                                                DataFileConverter
                                              .getBlackList(),apiKey)) {

      return false;
    }

    return true;
  }

  /**
   * Filled once by the static block below and used by the no-argument isLicensed.
   */
  private static final Set<Long> converterKeys = new TreeSet<Long>();
  private static long apiKey = 558054981681612l;

  static {
    converterKeys.add(737800643l);
    converterKeys.add(241842571684979l);
    converterKeys.add(184889743l);
  }
}
