package spry.stdf;

/********************************************************
 * Holds the dynamically sized arrays of an MPR record.
 * 
 *******************************************************/
class MPRDetails {
	short[] rtn_stat;
	float[] rtn_rslt;
	/****************************************
	 *  RTN_INDX is not populated and is left null.
	 * **************************************/
	int[] rtn_indx = null;
}
