package spry.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.beans.IndexedPropertyDescriptor;
import java.beans.PropertyDescriptor;
import java.util.Arrays;

import org.junit.Test;

import spry.input.DataRecordType;
import spry.model.util.BitArray;
import spry.reader.stdf.FTR;
import spry.reader.stdf.GDR;

/**
 * The record form (DataRecordCreatorWindow) shows and reads a bit field such as an FTR's fail_pin through the
 * editor it registers: the text it shows reads back as the same bits. So does a GDR's bit field, which it sets
 * from the text.
 */
public class BitArrayPropertyEditorTest {

	@Test
	public void recordFormReadsBackTheBitsItShows() throws Exception {
		Class.forName(DataRecordCreatorWindow.class.getName());
		FTR ftr = new FTR();
		ftr.setFail_pin(BitArray.fromBinaryString("1000000001"));
		PropertyDescriptor failPin = new PropertyDescriptor("fail_pin", FTR.class);
		String shown = (String) DataRecordType.getTextValue(ftr, failPin);
		assertEquals(10, shown.length());
		assertEquals(ftr.getFail_pin().toString().substring(0, 10), shown);

		byte[] before = ftr.getFail_pin().getBytes().clone();
		DataRecordType.setTextValue(ftr, failPin, shown);
		assertArrayEquals(before, ftr.getFail_pin().getBytes());
		assertEquals(10, ftr.getFail_pin().getBitLength());

		DataRecordType.setTextValue(ftr, failPin, "1100 0000 01");
		assertEquals("1100000001", DataRecordType.getTextValue(ftr, failPin));
		DataRecordType.setTextValue(ftr, failPin, "");
		assertNull(ftr.getFail_pin());
		try {
			DataRecordType.setTextValue(ftr, failPin, "12");
			fail("not bits");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void gdrBitFieldReadsBackTheBitsItShows() throws Exception {
		GDR gdr = new GDR();
		gdr.setValues(new Object[] { BitArray.fromIntList(Arrays.asList(5L)) });
		IndexedPropertyDescriptor genData = new IndexedPropertyDescriptor("gen_data", GDR.class);
		String shown = (String) DataRecordType.getIndexedTextValue(gdr, genData, 0);
		byte[] before = ((BitArray) gdr.getGen_data(0)).getBytes().clone();
		gdr.setGen_data(0, shown);
		assertArrayEquals(before, ((BitArray) gdr.getGen_data(0)).getBytes());
	}
}
