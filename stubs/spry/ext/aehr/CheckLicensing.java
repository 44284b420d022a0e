// Stand-in for the licence client XmlToStdf --checklicense calls (spry.ext.aehr.CheckLicensing, not in the sources):
// it always refuses, so --checklicense ends with exit code 5.
package spry.ext.aehr;

public class CheckLicensing {
	public boolean isOptionEnable(String product) {
		return false;
	}
}
