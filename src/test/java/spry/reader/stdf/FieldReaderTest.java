package spry.reader.stdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

import spry.model.util.BitArray;

public class FieldReaderTest {

	@Test
	public void oddNibbleArrayTakesAWholeLastByte() {
		ByteBuffer bb = ByteBuffer.allocate(8);
		short[] values = { 1, 2, 3 };
		byte pending = 0;
		int i;
		for (i = 0; i < values.length; i++) {
			pending = FieldReader.writeNibble(bb, values[i], pending, i);
		}
		FieldReader.finishWritingNibbleArray(i, bb, pending);
		bb.put((byte) 0x5A);
		assertArrayEquals(new byte[] { 0x21, 0x03, 0x5A }, java.util.Arrays.copyOf(bb.array(), 3));

		bb.flip();
		short[] read = new short[values.length];
		for (i = 0; i < read.length; i++) {
			read[i] = FieldReader.readNibble(bb, i);
		}
		FieldReader.finishReadingNibbleArray(bb, i);
		assertArrayEquals(values, read);
		assertEquals(0x5A, bb.get());
	}

	@Test
	public void bitArraysKeepTheirBitCount() {
		ByteBuffer bb = ByteBuffer.allocate(16);
		BitArray written = BitArray.fromBinaryString("1000000001");
		FieldReader.writeTwoByteLengthVariableLengthBitArray(bb, written);
		FieldReader.writeTwoByteLengthVariableLengthBitArray(bb, null);
		assertEquals(2 + 2 + 2, bb.position());

		bb.flip();
		BitArray bits = FieldReader.readVariableLengthBitArray(bb, 2);
		assertEquals(10, bits.getBitLength());
		assertArrayEquals(written.getBytes(), bits.getBytes());
		assertEquals(0, FieldReader.readVariableLengthBitArray(bb, 2).getBitLength());
		assertEquals(0, bb.remaining());
	}

	@Test
	public void nullStringsAreWrittenEmpty() {
		ByteBuffer bb = ByteBuffer.allocate(16);
		FieldReader.writeVariableLengthString(bb, null);
		FieldReader.writeFixedLengthString(bb, null, 2);
		FieldReader.writeFixedLengthString(bb, "ABC", 2);
		FieldReader.writeVariableLengthStringArray(bb, 2, null);
		assertEquals(1 + 2 + 2 + 2, bb.position());

		bb.flip();
		assertEquals("", FieldReader.readVariableLengthString(bb));
		assertEquals("  ", FieldReader.readFixedLengthString(bb, 2));
		assertEquals("AB", FieldReader.readFixedLengthString(bb, 2));
		assertArrayEquals(new String[] { "", "" }, FieldReader.readVariableLengthStringArray(bb, 2));
	}

	@Test
	public void followsTheBufferOrder() {
		for (ByteOrder order : new ByteOrder[] { ByteOrder.LITTLE_ENDIAN, ByteOrder.BIG_ENDIAN }) {
			ByteBuffer bb = ByteBuffer.allocate(32).order(order);
			FieldReader.writeUnsignedShort(bb, 0xFFFE);
			FieldReader.writeUnsignedInt(bb, 0xFFFFFFFEL);
			FieldReader.writeUnsignedLong(bb, new BigInteger("18446744073709551614"));
			FieldReader.writeVariableSizeNumberArray(bb, 2, (short) 2, new long[] { 1, 0xFFFF });
			assertEquals(order, bb.order());
			byte[] first = { bb.array()[0], bb.array()[1] };
			assertArrayEquals(order == ByteOrder.LITTLE_ENDIAN ? new byte[] { (byte) 0xFE, (byte) 0xFF }
					: new byte[] { (byte) 0xFF, (byte) 0xFE }, first);

			bb.flip();
			assertEquals(0xFFFE, FieldReader.readUnsignedShort(bb));
			assertEquals(0xFFFFFFFEL, FieldReader.readUnsignedInt(bb));
			assertEquals(new BigInteger("18446744073709551614"), FieldReader.readUnsignedLong(bb));
			assertArrayEquals(new long[] { 1, 0xFFFF }, FieldReader.readVariableSizeNumberArray(bb, 2, (short) 2));
			assertEquals(order, bb.order());
		}
	}
}
