/*
 * Holds how a wafer map is drawn: the rotation, which way positive X and Y point, the flat
 * orientation, the die size and optional per-bin colours. fromWCR builds a configuration from a
 * wafer configuration record and falls back to defaults for blank fields. fromDataStore reuses the
 * configuration a DataStore returns and applies the caller's rotation to it. reverseX and reverseY
 * turn the stored directions into the flags the drawing code reads.
 */
package spry.model;

import com.google.common.collect.Maps;

import java.util.Map;

import spry.reader.stdf.WCR;

public class WaferMapConfiguration {

	private enum PositiveXDirection {
		L, R
	}

	private enum PositiveYDirection {
		U, D
	}

	private enum WaferFlatOrientation {
		U, D, L, R
	} 
	
	/**
	 * Returns null when ds is null or has no configuration, so callers must handle null; otherwise
	 * the returned object gets the given rotation.
	 */
	public static WaferMapConfiguration fromDataStore(DataStore ds, WaferMapRotation rotation) {
		WaferMapConfiguration config = null;
		if (ds != null) {
			config = ds.getWaferMapConfiguration();
		}

		if (config != null)
			config.setRotation(rotation);
		
		return config;
	}
	
	/**
	 * A null wcr returns constructor defaults: flat D, 1x1 dies, X toward R and Y toward U. A
	 * non-null wcr with a blank X field gives L instead.
	 */
	public static WaferMapConfiguration fromWCR(WCR wcr) {
		
		WaferMapConfiguration config = new WaferMapConfiguration();
		
		if (wcr != null) {
			
			// A single space marks an unset field. Any letter not in the enum makes valueOf throw
			// IllegalArgumentException.
			if (wcr.getWf_flat() != null && !wcr.getWf_flat().equals(" ")) {
				config.flatOrientation = WaferFlatOrientation.valueOf(wcr.getWf_flat());
			} else {
				config.flatOrientation = WaferFlatOrientation.D;
			}
	
			if (wcr.getPos_x() != null && !wcr.getPos_x().equals(" ")) {
				config.xDirection = PositiveXDirection.valueOf(wcr.getPos_x());
			} else {
				config.xDirection = PositiveXDirection.L;
			}
			
			if (wcr.getPos_y() != null && !wcr.getPos_y().equals(" ")) {
				config.yDirection = PositiveYDirection.valueOf(wcr.getPos_y());
			} else {
				config.yDirection = PositiveYDirection.U;
			}

			// Sizes below 0.1 become 1, so 0.05 gives 1 and 0.1 is kept as 0.1.
			if (wcr.getDie_ht() < 0.1f) {
				config.dieHeight = 1f;
			} else {
				config.dieHeight = wcr.getDie_ht();
			}
	
			if (wcr.getDie_wid() < 0.1f) {
				config.dieWidth = 1f;
			} else {
				config.dieWidth = wcr.getDie_wid();
			}
		}
		
		
		return config;
	}

	// Wafer rotation, X and Y directions
	private WaferMapRotation rotation = WaferMapRotation.zero;
	private Float dieHeight;
	private Float dieWidth;
	private PositiveXDirection xDirection = PositiveXDirection.R;
	private PositiveYDirection yDirection = PositiveYDirection.U;
	private WaferFlatOrientation flatOrientation;
	/**
	 * Stays null until the first addBinColorOverride, so getBinColorOverrides can return null.
	 */
	private Map<Integer, Object> binColorOverrides;

	public WaferMapConfiguration() {
		dieHeight = 1f;
		dieWidth = 1f;
		flatOrientation = WaferFlatOrientation.D;
	}
	
	public WaferMapRotation getRotation() {
		return rotation;
	}

	public void setRotation(WaferMapRotation rotation) {
		this.rotation = rotation;
	}

	public Float getDieHeight() {
		return dieHeight;
	}

	public void setDieHeight(Float dieHeight) {
		this.dieHeight = dieHeight;
	}

	public Float getDieWidth() {
		return dieWidth;
	}

	public void setDieWidth(Float dieWidth) {
		this.dieWidth = dieWidth;
	}

	public PositiveXDirection getxDirection() {
		return xDirection;
	}

	public void setxDirection(PositiveXDirection xDirection) {
		this.xDirection = xDirection;
	}

	public PositiveYDirection getyDirection() {
		return yDirection;
	}

	public void setyDirection(PositiveYDirection yDirection) {
		this.yDirection = yDirection;
	}

	public WaferFlatOrientation getFlatOrientation() {
		return flatOrientation;
	}

	public void setFlatOrientation(WaferFlatOrientation flatOrientation) {
		this.flatOrientation = flatOrientation;
	}

	/**
	 * True when positive X points left, which is the fromWCR default for a blank field.
	 */
	public boolean reverseX() {
		return xDirection == PositiveXDirection.L;
	}
	
	public boolean reverseY() {
		return yDirection == PositiveYDirection.D;
	}

	
	/**
	 * The LinkedHashMap keeps first-insertion order. Adding the same bin again replaces its paint
	 * but leaves it in its original position.
	 */
	public void addBinColorOverride(Integer bin, Object paint) {
		if (binColorOverrides == null)
			binColorOverrides = Maps.newLinkedHashMap();
		
		binColorOverrides.put(bin, paint);
		
	}
	
	public Map<Integer, Object> getBinColorOverrides() {
		return binColorOverrides;
	}
}
