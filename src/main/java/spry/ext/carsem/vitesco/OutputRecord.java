package spry.ext.carsem.vitesco;

import java.sql.Date;

/**
 * One row of the vitesco_log table: an MES file read, whether it succeeded, the number of FSP entries
 * put in its zip and the name of that zip.
 */
public class OutputRecord {
	String mesFile = null;
	boolean successful = false;
	int quantity = 0;
	Date createDate = null;
	String generatedFile = null;
}
