package spry.model.equipment;

import com.google.common.base.Objects;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import spry.model.DataHolder;
import spry.util.NewOptionsManager;

/**
 * 	Combination of tester head and site.
 */
public class TesterHeadSite implements Comparable<TesterHeadSite>, Serializable, DataHolder {
	
	private static transient ArrayList<String> valueNames = new ArrayList<>(10);

	static {
		valueNames.add("Head");
		valueNames.add("Site");
		valueNames.add("Tester");
		valueNames.add("Handler");
		valueNames.add("Load Board");
		valueNames.add("Contactor");
		valueNames.add("Probe System");
		valueNames.add("Probe Card");
	}

	
	private static final long serialVersionUID = 1L;

	private Integer headNumber;
	private Integer siteNumber;
	
	/**
	 * if sites have extra equipment and other information associated with them.
	 */
	private transient TestSiteGroup siteGroup = null;
	
	public static final int MAX_HEAD = 0xff;
	public static final int MAX_SITE = 0xff;
	/**
	 * default if no head or site information is specified..
	 */
	public static transient TesterHeadSite defaultHeadSite = new TesterHeadSite(MAX_HEAD, MAX_SITE);
	
	/**
	 * Define a site.
	 * @param head head number
	 * @param site site number
	 */
	public TesterHeadSite(int head, int site) {
		headNumber = head;
		siteNumber = site;
	}

	/**
	 * @return head number
	 */
	public Integer getHeadNumber() {
		return headNumber;
	}

	/**
	 * set head number
	 * @param head new head number
	 */
	public void setHeadNumber(Integer head) {
		this.headNumber = head;
	}

	/**
	 * get site number
	 * @return site number
	 */
	public Integer getSiteNumber() {
		return siteNumber;
	}

	/**
	 * set site number
	 * @param site new site number
	 */
	public void setSiteNumber(Integer site) {
		this.siteNumber = site;
	}

	/**
	 * description of head site
	 */
	public String toString() {
		if (NewOptionsManager.getInstance().optionIsTrue("Include Head in Site Description")) {
			return "("+headNumber.toString()+","+siteNumber.toString()+")";
		} else {
			return "Site "+siteNumber.toString();
		}
	}
	
	public boolean equals(Object other) {
		if (other != null && other instanceof TesterHeadSite) {
			return compareTo((TesterHeadSite) other) == 0;
		}
		return false;
	}

	@Override
	public int compareTo(TesterHeadSite other) {
		if (other == null) {
			return -1;
		}
		return compareWithoutTester(other);
	}

	/**
	 * get link to group of sites associated with this site.
	 * @return group of sites this site is associated with (may be null)
	 */
	public TestSiteGroup getSiteGroup() {
		return siteGroup;
	}

	/**
	 * set link to group of sites (may be null)
	 * @param siteGroup group of sites associated with this site
	 */
	public void setSiteGroup(TestSiteGroup siteGroup) {
		this.siteGroup = siteGroup;
	}

	@Override
	public Iterator<String> getKeyNames() throws UnsupportedOperationException {
		return null;
	}

	@Override
	public Object getKey(String name) throws UnsupportedOperationException {
		return null;
	}

	@Override
	public void setKey(String name, String value) throws UnsupportedOperationException {
		// ignore
	}

	@Override
	public Iterator<String> getValueNames() throws UnsupportedOperationException {
		return valueNames.iterator();
	}

	@Override
	public Object getValue(String valueName) throws UnsupportedOperationException {
		if (valueName.equals("Head")) {
			return headNumber;
		}
		if (valueName.equals("Site")) {
			return siteNumber;
		}
		if (siteGroup != null) {
			if (valueName.equals("Handler")) {
				return siteGroup.getHandler();
			} else
			if (valueName.equals("Load Board")) {
				return siteGroup.getLoadBoard();
			} else 
			if (valueName.equals("Contactor")) {
				return siteGroup.getContactor();
			} else
			if (valueName.equals("Probe System")) {
				return siteGroup.getProbeSystem();
			} else 
			if (valueName.equals("Probe Card")) {
				return siteGroup.getProbeCard();
			}
		}
		return "";
	}
	
	public int hashCode() {
		return Objects.hashCode(headNumber, siteNumber);
	}

	/**
	 * compare with head / sites
	 * @param other
	 * @return negative, zero or positive as for compareTo; null numbers sort last
	 */
	public int compareWithoutTester(TesterHeadSite other) {
		int headCompare = 0;
		if (headNumber == null) {
			if (other.headNumber != null) {
				return 1;
			}
		} else {
			if (other.headNumber == null) {
				return -1;
			}
			headCompare = headNumber.compareTo(other.headNumber);
		}
		if (headCompare == 0) {
			if (siteNumber == null) {
				return other.siteNumber != null ? 1 : 0;
			} else {
				if (other.siteNumber == null) {
					return -1;
				}
				return siteNumber.compareTo(other.siteNumber);
			}
		} else {
			return headCompare;
		}
	}
	
	@Override
	public void setValue(String valueName, String value) throws UnsupportedOperationException {
		// do nothing
	}

	@Override
	public Iterator<String> getParentNames() throws UnsupportedOperationException {
		return null;
	}

	@Override
	public DataHolder getParent(String parentName) throws UnsupportedOperationException {
		return null;
	}

	@Override
	public void setParent(String parentName, DataHolder parent) throws UnsupportedOperationException {
		// do nothing
	}

	@Override
	public List<String> getSubListNames() throws UnsupportedOperationException {
		return null;
	}

	@Override
	public List<? extends DataHolder> getSubList(String listName) throws UnsupportedOperationException {
		return null;
	}

}
