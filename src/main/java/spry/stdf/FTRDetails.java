/*
 * Parses one FTR record body from a ByteBuffer into package-visible fields, and serializes an FTR
 * back into a buffer in the same field order. read fills the fields in wire order, copyIntoFTR
 * hands them to an FTR through its setters, and the static write pulls them from an FTR's getters.
 * A field moved in read must therefore be moved in write, or records will not round-trip. The two
 * index counts come early because they size the index and nibble-packed status arrays that follow
 * them.
 */
package spry.stdf;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import spry.model.util.BitArray;
import spry.reader.stdf.FTR;
import spry.reader.stdf.FieldReader;

public class FTRDetails {
	/**
	 * Unsigned values read through FieldReader are kept one Java type wider than their names
	 * suggest. An unsigned short of 65535 does not fit in a Java short, whose maximum is 32767, so
	 * the counts are int. The same reasoning makes the unsigned ints long and patg_num a short.
	 */
	long cycl_cnt;
	long rel_vadr;
	long rept_cnt;
	long num_fail;
	int xfail_ad;
	int yfail_ad;
	short vect_off;
	int rtn_icnt;
	int pgm_icnt;
	int[] rtn_indx;
	short[] rtn_stat;
	int[] pgm_indx;
	short[] pgm_stat;
	BitArray fail_pin;
	String vect_nam;
	String time_set;
	String op_code;
	String alarm_id;
	String prog_txt;
	String rslt_txt;
	short patg_num;
	BitArray spin_map;
	
	

	
	/**
	 * Each of the 22 fields is passed to its FTR setter. The call order here does not follow the
	 * wire order.
	 */
	public void copyIntoFTR(FTR ftr) {
		ftr.setRel_vadr(this.getRel_vadr());
		ftr.setRtn_indx(this.getRtn_indx());
		ftr.setRslt_txt(this.getRslt_txt());
		ftr.setTime_set(this.getTime_set());
		ftr.setSpin_map(this.getSpin_map());
		ftr.setProg_txt(this.getProg_txt());
		ftr.setOp_code(this.getOp_code());
		ftr.setPgm_icnt(this.getPgm_icnt());
		ftr.setRtn_stat(this.getRtn_stat());
		ftr.setPatg_num(this.getPatg_num());
		ftr.setVect_nam(this.getVect_nam());
		ftr.setCycl_cnt(this.getCycl_cnt());
		ftr.setVect_off(this.getVect_off());
		ftr.setPgm_stat(this.getPgm_stat());
		ftr.setAlarm_id(this.getAlarm_id());
		ftr.setPgm_indx(this.getPgm_indx());
		ftr.setRtn_icnt(this.getRtn_icnt());
		ftr.setYfail_ad(this.getYfail_ad());
		ftr.setXfail_ad(this.getXfail_ad());
		ftr.setFail_pin(this.getFail_pin());
		ftr.setRept_cnt(this.getRept_cnt());
		ftr.setNum_fail(this.getNum_fail());
	}
	
	
	
	public String getVect_nam() {
		return vect_nam;
	}
	public String getTime_set() {
		return time_set;
	}
	

	
	
	public long getRel_vadr() {
		return rel_vadr;
	}
	public int[] getRtn_indx() {
		return rtn_indx;
	}
	public String getRslt_txt() {
		return rslt_txt;
	}
	public BitArray getSpin_map() {
		return spin_map;
	}
	
	
	public String getProg_txt() {
		return prog_txt;
	}
	public String getOp_code() {
		return op_code;
	}
	public int getPgm_icnt() {
		return pgm_icnt;
	}
	public short[] getRtn_stat() {
		return rtn_stat;
	}
	/**
	 * Throws ArrayIndexOutOfBoundsException for an index outside the array, and
	 * NullPointerException if read has not filled the array.
	 */
	public short getRtn_stat(int index) {
		return rtn_stat[index];
	}
	public short getPatg_num() {
		return patg_num;
	}
	public long getCycl_cnt() {
		return cycl_cnt;
	}
	public short getVect_off() {
		return vect_off;
	}
	public short[] getPgm_stat() {
		return pgm_stat;
	}
	public short getPgm_stat(int index) {
		return pgm_stat[index];
	}

	/**
	 * Returns the same element as getPgm_stat(int).
	 */
	public short get_gm_stat(int index) {
		return pgm_stat[index];
	}

	public String getAlarm_id() {
		return alarm_id;
	}
	public int[] getPgm_indx() {
		return pgm_indx;
	}
	public int getPgm_indx(int index) {
		return pgm_indx[index];
	}
	public int getRtn_icnt() {
		return rtn_icnt;
	}
	public int getYfail_ad() {
		return yfail_ad;
	}
	public int getXfail_ad() {
		return xfail_ad;
	}
	public BitArray getFail_pin() {
		return fail_pin;
	}
	public long getRept_cnt() {
		return rept_cnt;
	}
	public long getNum_fail() {
		return num_fail;
	}
	 /**
	  * Multi-byte fields written with putInt and putShort use the buffer's current byte order, so
	  * the caller must set it to match the reader. The counts are written before their arrays and
	  * also bound the loops, so the element counts come from the getters rather than from the
	  * array lengths.
	  */
	 public static void write(ByteBuffer bb, FTR record) {
			
			FieldReader.writeUnsignedInt(bb,record.getCycl_cnt());
			FieldReader.writeUnsignedInt(bb,record.getRel_vadr());
			FieldReader.writeUnsignedInt(bb,record.getRept_cnt());
			FieldReader.writeUnsignedInt(bb,record.getNum_fail());
			bb.putInt(record.getXfail_ad());
			bb.putInt(record.getYfail_ad());
			bb.putShort(record.getVect_off());
			
			FieldReader.writeUnsignedShort(bb, record.getRtn_icnt());
			FieldReader.writeUnsignedShort(bb, record.getPgm_icnt());
			FieldReader.writeUnsignedShortArray(bb,record.getRtn_icnt(),record.getRtn_indx());


			// writeNibble takes and returns the pending nibble, which carries state from one index
			// to the next. finishWritingNibbleArray then gets the final count and that leftover
			// nibble.
			byte lastNibble=0;
			int index = 0;
			for(index=0;index<record.getRtn_icnt();index++) {
				lastNibble = FieldReader.writeNibble(bb,record.getRtn_stat(index), lastNibble, index);
			}
			FieldReader.finishWritingNibbleArray(index,bb,lastNibble);
			
			// Reset so that the program status array starts from the same zero state as the return
			// status array did.
			lastNibble=0;

		
			//Program Index array
			FieldReader.writeUnsignedShortArray(bb, record.getPgm_icnt(), record.getPgm_indx());

	

			for(index=0;index<record.getPgm_icnt();index++) {
					lastNibble = FieldReader.writeNibble(bb,record.getPgm_stat(index), lastNibble, index);
			}
			FieldReader.finishWritingNibbleArray(index,bb, lastNibble);
			
		
			// The two-byte-length writer pairs with readVariableLengthBitArray(bb, 2) in read.
			FieldReader.writeTwoByteLengthVariableLengthBitArray(bb,record.getFail_pin());
			FieldReader.writeVariableLengthString(bb,record.getVect_nam());
			FieldReader.writeVariableLengthString(bb,record.getTime_set());
			FieldReader.writeVariableLengthString(bb,record.getOp_code());
			FieldReader.writeVariableLengthString(bb,record.getAlarm_id());
			FieldReader.writeVariableLengthString(bb,record.getProg_txt());
			FieldReader.writeVariableLengthString(bb,record.getRslt_txt());
			FieldReader.writeUnsignedByte(bb,record.getPatg_num());
			FieldReader.writeTwoByteLengthVariableLengthBitArray(bb,record.getSpin_map());

	}
	 
	 public void read(ByteBuffer bb) {
		 // If the buffer runs short or a string index overflows, the exception is caught. The
		 // fields read before that point keep their new values, and the later fields keep whatever
		 // they held before.
		 try {
		
			cycl_cnt = FieldReader.readUnsignedInt(bb);
		rel_vadr = FieldReader.readUnsignedInt(bb);
		rept_cnt  = FieldReader.readUnsignedInt(bb);
		num_fail = FieldReader.readUnsignedInt(bb);
		xfail_ad = bb.getInt();
		yfail_ad = bb.getInt();
		vect_off = bb.getShort();
		// A count of zero yields empty arrays, skips the nibble loop and calls
		// finishReadingNibbleArray with 0.
		rtn_icnt = FieldReader.readUnsignedShort(bb);
		pgm_icnt = FieldReader.readUnsignedShort(bb);
		rtn_indx = FieldReader.readUnsignedShortArray(bb,rtn_icnt);
		rtn_stat = new short[rtn_icnt];
		int index =0;
		for(index=0;index<this.rtn_icnt;index++) {
			 rtn_stat[index] = FieldReader.readNibble(bb, index);
		}
		 // The final index equals rtn_icnt, so the finishing call knows how many nibbles were
		 // consumed.
		 FieldReader.finishReadingNibbleArray(bb,index);
		
		pgm_indx = FieldReader.readUnsignedShortArray(bb,pgm_icnt); 
		pgm_stat = new short[pgm_icnt];

		for(index=0;index<this.pgm_icnt;index++) {
			 pgm_stat[index] = FieldReader.readNibble(bb, index);
		}
		FieldReader.finishReadingNibbleArray(bb,index);
		

		fail_pin =  FieldReader.readVariableLengthBitArray(bb, 2) ;
		vect_nam = FieldReader.readVariableLengthString(bb);
		time_set = FieldReader.readVariableLengthString(bb);
		op_code = FieldReader.readVariableLengthString(bb);
		 alarm_id = FieldReader.readVariableLengthString(bb);
		 prog_txt = FieldReader.readVariableLengthString(bb);
		 rslt_txt = FieldReader.readVariableLengthString(bb);
		 patg_num = FieldReader.readUnsignedByte(bb);
		 spin_map =FieldReader.readVariableLengthBitArray(bb, 2);}
	 catch(BufferUnderflowException | StringIndexOutOfBoundsException e) {			 
	}
	}
}
