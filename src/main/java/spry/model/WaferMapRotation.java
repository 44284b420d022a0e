/*
 * Lists the four quarter-turn map rotations. Each one stores its angle in radians, a "Rotate N"
 * label, and flags that tell the drawing code whether to swap axes and whether to mirror X or Y.
 * fromWcr picks a rotation from the record's flat letter.
 */
package spry.model;

import spry.reader.stdf.WCR;

public enum WaferMapRotation {
	
	zero(0, false, false, false),
	/**
	 * Ninety degrees swaps X and Y and reverses X, while two hundred seventy swaps them and
	 * reverses Y.
	 */
	ninety(90, true, true, false),
	oneeighty(180, false, true, true),
	twoseventy(270, true, false, true);

	private final double rotationRads;
	private String label;
	private boolean switchXY;
	private boolean reverseX;
	private boolean reverseY;
	
	
	WaferMapRotation(int value, boolean switchXY, boolean reverseX, boolean reverseY) {
		this.rotationRads = Math.toRadians(value);
		this.label = "Rotate " + Integer.toString(value);
		this.switchXY = switchXY;
		this.reverseX = reverseX;
		this.reverseY = reverseY;
	}
	
	public double getRotation() {
		return this.rotationRads;
	}
	
	public boolean isSwitchXY() {
		return switchXY;
	}

	public boolean isReverseX() {
		return reverseX;
	}

	public boolean isReverseY() {
		return reverseY;
	}
	
	@Override
	public String toString() {
		return label;
	}

	public static WaferMapRotation fromWcr(WCR wcr) {
		if (wcr == null)
			return zero;
		
		// positive U - 180
		// positive R - 270
		// positive L - 90
		// positive D - 0
		
		switch (wcr.getWf_flat()) {
		case "U" : 
			return oneeighty;
		case "R" :
			return twoseventy;
		case "L" :
			return ninety;
		case "D" :
		case " " :
		default :
			return zero;
		}
	}

}
