package spry.model.equipment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import spry.model.DataHolder;
import spry.model.DataHolderType;
import spry.model.ModelClass;

/**
 * <p>
 * 	Equipment used with a tester.
 * </p>
 *
 */
public class Equipment implements Comparable<Equipment>, ModelClass, Serializable, DataHolder {
	
	/**
	 * Shared by every instance; the only key name registered is "Id", and getKey answers with the
	 * identifier whatever name is asked for.
	 */
	private static DataHolderType dataHolderType = new DataHolderType();
	static {
		dataHolderType.addKeyName("Id");
	}
	
	// serial version id shows compatible equipment serialization version.
	private static final long serialVersionUID = 1L;
	
	/**
	 * name of equipment, for example a load board number.
	 */
	private String name;
	/**
	 * model of piece of equipment
	 */
	private String model;
	/**
	 * type of equipment
	 */
	private EquipmentType type;
	// sites
	private transient ArrayList<TesterHeadSite> headSites = null;
	
	/**
	 * head numbers in use
	 */
	private Set<Integer> headValues;
	/**
	 * site numbers in use.
	 */
	private Set<Integer> siteValues;;
	

	/**
	 * Make piece of equipment.
	 * 
	 * @param model
	 * @param id
	 * @param type
	 * @return Equipment if id is neither null nor empty, otherwise null
	 */
	public static Equipment make(String model, String id, EquipmentType type) {
		// A null or empty id yields null instead of an Equipment, so callers must check the
		// result; model and type may still be null.
		if (id != null && !id.isEmpty()) {
			Equipment e = new Equipment();
			e.setModel(model);
			e.type = type;
			e.name = id;
			return e;
		}
		return null;
	}

	/**
	 * dummy constructor for serialization
	 */
	public Equipment() {
		// Both constructors keep name non-null, because equals, hashCode and compareTo call
		// methods on it directly.
		name = "";
	}
	/**
	 * create equipment with the given name (null is treated as empty)
	 */
	public Equipment(String n) {
		if (n != null) {
			name = n;
		} else {
			name = "";
		}
	}

	// lazy initialization
	private void initHeadSite() {
		// headSites is transient, so after deserialization it starts empty here while headValues
		// and siteValues keep their stored numbers.
		if (headSites == null) {
			headSites = new ArrayList<>();
		}
		if (siteValues == null) {
			siteValues = new TreeSet<>();
		}
		if (headValues == null) {
			headValues = new TreeSet<>();
		}
	}
	
	/**
	 * get or create head site.
	 * @param head head number
	 * @param site site number
	 * @param createIfNotExists true means create record if not exists.
	 * @return null if record not found or exceeds size 256
	 */
	public TesterHeadSite getHeadSite(int head, int site, boolean createIfNotExists) {
		// Site must lie in 0..255; head only has an upper bound, since a negative head is a
		// wildcard in the search below.
		if (site < 0 || site >= 256 || head >= 256) {
			return null;
		}
		initHeadSite();
		TesterHeadSite wantedHeadSite = null;
		Iterator<TesterHeadSite> iter = headSites.iterator();
		// site head that is negative matches all heads
		while(wantedHeadSite == null && iter.hasNext()) {
			TesterHeadSite hs = iter.next();
			if (hs != null) {
				// First match in insertion order wins; with head -1 and site 3, any entry on site
				// 3 is returned, whatever its head.
				if ((hs.getHeadNumber().intValue() == head || head < 0) && hs.getSiteNumber().intValue() == site) {
					wantedHeadSite = hs;
				}
			}
		}
		// A created record is also added to the head and site sets, so those sets list every
		// number ever created here.
		if (wantedHeadSite == null && createIfNotExists) {
			wantedHeadSite = new TesterHeadSite(head, site);
			headSites.add(wantedHeadSite);
			headValues.add(head);
			siteValues.add(site);
		}
		return wantedHeadSite;
	}
	
	/**
	 * get a list of all sites currently in this object
	 * @return may be empty
	 */
	public List<TesterHeadSite> getHeadSites() {
		initHeadSite();
		// Returns the live list, so additions by callers bypass the head and site sets.
		return headSites;
	}

	@Override
	public int compareTo(Equipment other) {
		if (other == null) {
			return -1;
		}
		// toString returns name, so this orders equipment by name, and null sorts after any
		// equipment.
		return name.compareTo(other.toString());
	}

	public boolean equals(Object other) {
		if (other instanceof Equipment) {
			return name.equals(((Equipment) other).name);
		}
		return name.equals(other);
	}

	public int hashCode() {
		return name.hashCode();
	}
	
	/**
	 * @return name
	 */
	public String toString() {
		return name;
	}

	/**
	 * get a collection of head numbers
	 * @return may be empty, but not null
	 */
	public Collection<Integer> getHeadValues() {
		initHeadSite();
		// The live set is returned; changes made by callers show up in later calls.
		return headValues;
	}
	
	/**
	 * get a collection of site numbers
	 * @return may be empty.
	 */
	public Collection<Integer>  getSiteValues() {
		initHeadSite();
		return siteValues;
	}

	@Override
	public String getIdentifier() {
		return name;
	}

	@Override
	public void setIdentifier(String value) {
		name = value;
	}

	/**
	 * get model type
	 * @return the model
	 */
	public String getModel() {
		return model;
	}

	/**
	 * set model type
	 * @param type the model to set
	 */
	public void setModel(String type) {
		this.model = type;
	}

	@Override
	public Iterator<String> getKeyNames() throws UnsupportedOperationException {
		return dataHolderType.getKeyNames().iterator();
	}

	@Override
	public Object getKey(String name) throws UnsupportedOperationException {
		return getIdentifier();
	}

	@Override
	public void setKey(String name, String value) throws UnsupportedOperationException {
	}

	@Override
	public Iterator<String> getValueNames() throws UnsupportedOperationException {
		return dataHolderType.getValueNames();
	}

	@Override
	public Object getValue(String valueName) throws UnsupportedOperationException {
		return null;
	}

	@Override
	public void setValue(String valueName, String value) throws UnsupportedOperationException {
	}

	@Override
	public Iterator<String> getParentNames() throws UnsupportedOperationException {
		return dataHolderType.getParentNames();
	}

	@Override
	public DataHolder getParent(String parentName) throws UnsupportedOperationException {
		return null;
	}

	@Override
	public void setParent(String parentName, DataHolder parent) throws UnsupportedOperationException {
	}

	@Override
	public List<String> getSubListNames() throws UnsupportedOperationException {
		return dataHolderType.getSubListNames();
	}

	@Override
	public List<? extends DataHolder> getSubList(String listName) throws UnsupportedOperationException {
		return null;
	}



}
