package spry.reader.stdf;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.LinkedHashSet;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.input.DataRecordType;
import spry.input.DataRecordTypeList;
import spry.input.SaveInfo;

public class RDR implements DataRecord{

	private static final long serialVersionUID = 1L;

	private final String recordType = "RDR";	    
	
	/** num_bins  **/
	private int num_bins;
	
	public int getNum_bins() {return num_bins;}
	public void setNum_bins(int newValue) {this.num_bins = newValue;}
	
	/** RTST_BIN  **/
	private int[] rtst_bin;
	
	public int getRtst_bin(int index) {return rtst_bin[index];}
	public int[] getRtst_bin() {return rtst_bin;}
	public void setRtst_bin(int index, int newValue) {this.rtst_bin[index] = newValue;}
	public void setRtst_bin(int[] newValue) {this.rtst_bin = newValue;}
	    
    /** The one-based physical record number of this record. */
    private transient int recordNumber;
    public int getRecordNumber(){return recordNumber;}
    public void setRecordNumber(int recordNumber){this.recordNumber = recordNumber;}
	
	/*********************************************************************
	 * readRecord(buffer)
	 *
	 * Reads this object from the input buffer.
	 *
	 * @param bb        java.nio.ByteBuffer object for this record.
	 *********************************************************************/
	public void readRecord(ByteBuffer bb)
	{
	    num_bins = FieldReader.readUnsignedShort(bb);
	    rtst_bin = FieldReader.readUnsignedShortArray(bb, num_bins);
	    
	}
		
	/*********************************************************************
	 * writeRecord(buffer)
	 *
	 * Writes this object to the output buffer.
	 *
	 * @param saveInfo  The real-time info needed for reading/writing records.
	 * @param bb        java.nio.ByteBuffer object for this record.
	 *********************************************************************/
	public void writeRecord(SaveInfo saveInfo, ByteBuffer bb)
	{
	    // Record type and subtype
	    bb.put( (byte) 1 );
	    bb.put( (byte) 70 );
	    
	    FieldReader.writeUnsignedShort(bb, num_bins);
	    FieldReader.writeUnsignedShortArray(bb, num_bins, rtst_bin);
	    
	}
	
	
	/**********************************************************************
	 * getDescription()
	 * 
	 * @return The description associated with this record.
	 **********************************************************************/
	public String getDescription()
	{
		return "Retest Data Record";
	}
	
	/**
     * Returns the type of the record, e.g. "MIR".
     */
    public String getRecordType() {
        return recordType;
    }

    /**
     * Returns 0 if the DataRecord instances are logically the same.
     * @param o The DataRecord to compare to this one.
     */
    public int compareTo(DataRecord o)
    {
        if (o == null) {
            return -1;
        }
        
        return toString().compareTo( o.toString() );
    }

    /** The data file where we got this record. */
    private transient DataFile sourceFile = null;
    
    /**
     * Returns the data file where we got this record.
     */
    public DataFile getSourceFile() {
        return sourceFile;
    }

    /**
     * Sets the data file where we got this record.
     */
    public void setSourceFile(DataFile newSource) {
        sourceFile = newSource;
    }

	/**********************************************************************
	 * static code
	 * 
	 * Registers the record types in this file.
	 **********************************************************************/
	
	// Register this record now when this class is loaded.
	static {
		addType();
	}
	
	/**
	 * @return the record type string
	 */
	public String toString()
	{
		return recordType;
	}

	/**
     * Adds this data record type to the type list.
     */
    public static void addType()
    {
        LinkedHashSet<String> atts = new LinkedHashSet<String>();
        atts.add( "num_bins" );
        atts.add( "rtst_bin" );
        
        HashMap<String,String> arrayIndexFields = new HashMap<String,String>(4);
        
        arrayIndexFields.put("rtst_bin", "num_bins");
        
        
        DataRecordTypeList.getInstance().addType(
                new DataRecordType( 
                        RDR.class, 
                        "RDR", 
                        "Retest Data Record", 
                        "spry.ui.stdf.CreateRDR",
                        atts, arrayIndexFields));
    }

	   
}
