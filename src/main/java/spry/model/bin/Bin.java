/*
 * Base class for numbered test bins, with pass or fail and hardness supplied by subclasses.
 * Ordering, equality and hashing all depend on the bin number and the concrete class. populate and
 * setIdentifier fill a bin from text fields.
 */
package spry.model.bin;

import java.io.Serializable;

import spry.model.ModelClass;

public abstract class Bin<B extends Bin> implements Comparable<B>, ModelClass, Serializable {

	private static final long serialVersionUID = 1L;
	public static final String INCLUDE_NAME_IN_DESCRIPTION = "Include Bin Name in Description";

	Integer number;
	String name;
	boolean retested = false;
	
	public Bin() {
	}

	public Bin(Integer number) {
		this.number = number;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getNumber() {
		return number;
	}

	public void setNumber(Integer num) {
		this.number = num;
	}

	public abstract String getHardness();

	@Override
	public String getIdentifier() {
		// A null number gives an empty identifier.
		return number == null ? "" : number.toString();
	}

	@Override
	public void setIdentifier(String value) {
		try {
			number = Integer.parseInt(value);
			name = value;
		} catch (NumberFormatException e) {
			;// pass
		}
	}

	/**
	 * Only P or p marks the bin passing and only F or f marks it failing. Any other flag leaves
	 * the pass state as it was.
	 */
	public void populate(String name, String pf) {
		if (name != null)
			setName(name);
		if (pf != null) {
			if (pf.equals("P") || pf.equals("p"))
				setPassing(Boolean.TRUE);
			else {
				if (pf.equals("F") || pf.equals("f"))
					setPassing(Boolean.FALSE);
			}
		}
	}
	public abstract Boolean isPassing();

	public abstract void setPassing(Boolean passing);

	@Override
	public int compareTo(B other) {
		if (other == null)
			return -1;
		if (!this.getClass().equals(other.getClass())) {
			return this.getClass().getName().compareTo(other.getClass().getName());
			}
		return number.compareTo(other.number);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Bin<?>))
			return false;
		// Two bins are equal only if they share a class and a number, which matches hashCode using
		// the number.
		return this.compareTo((B)obj)== 0;
	}
	@Override
	public String toString() {
		if (number != null) {
			return number.toString();
		}
		return "Unknown";
	}
	
	@Override
	public int hashCode() {
		if (number == null)
			return super.hashCode();
		return number.hashCode();
	}

	/**
	 * For example, bin 5 named Open with the prefix gives "Bin 5 Open", and without a name gives
	 * "Bin 5".
	 */
	public String getBinString(boolean includePrefix) {
		StringBuilder sb = new StringBuilder(includePrefix ? "Bin " : "");
		sb.append(getNumber().toString());
		if(getName() != null && !getName().isEmpty())
			sb.append(" ").append(getName());
		
		return sb.toString();
	}

	public boolean isRetested() {
		return retested;
	}
	
	public void setRetested(boolean retested) {
		this.retested = retested;
	}
}
