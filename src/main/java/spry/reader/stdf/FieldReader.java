package spry.reader.stdf;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import spry.model.util.BitArray;

/**
 * Reads and writes STDF V4 fields (U*n, C*n, D*n, N*1 ...) in a ByteBuffer.
 * Multi-byte values use the buffer's own byte order, which is never changed here:
 * the reader sets it from FAR.CPU_TYPE, the internal caches use the default big-endian order.
 * Strings are single-byte characters (ISO-8859-1).
 */
public class FieldReader {
	/** Length of the last variable-length field read (diagnostic only). */
	private static int lastLengthRead = 0;

	private FieldReader() {
	}

	public static void clearLastLengthRead() {
		lastLengthRead = 0;
	}

	// ---- reading ----

	public static short readUnsignedByte(ByteBuffer bb) {
		return (short) (bb.get() & 0xFF);
	}

	public static int readUnsignedShort(ByteBuffer bb) {
		return bb.getShort() & 0xFFFF;
	}

	public static long readUnsignedInt(ByteBuffer bb) {
		return bb.getInt() & 0xFFFFFFFFL;
	}

	public static BigInteger readUnsignedLong(ByteBuffer bb) {
		long value = bb.getLong();
		BigInteger result = BigInteger.valueOf(value & Long.MAX_VALUE);
		return value < 0 ? result.setBit(63) : result;
	}

	/** C*n of a known length; never null. */
	public static String readFixedLengthString(ByteBuffer bb, int length) {
		byte[] bytes = new byte[length];
		bb.get(bytes);
		return new String(bytes, StandardCharsets.ISO_8859_1);
	}

	/** C*n: a U*1 length followed by the characters; "" when the length is 0. */
	public static String readVariableLengthString(ByteBuffer bb) {
		lastLengthRead = readUnsignedByte(bb);
		return readFixedLengthString(bb, lastLengthRead);
	}

	public static String[] readVariableLengthStringArray(ByteBuffer bb, int count) {
		String[] values = new String[count];
		for (int i = 0; i < count; i++) {
			values[i] = readVariableLengthString(bb);
		}
		return values;
	}

	public static short[] readUnsignedByteArray(ByteBuffer bb, int count) {
		short[] values = new short[count];
		for (int i = 0; i < count; i++) {
			values[i] = readUnsignedByte(bb);
		}
		return values;
	}

	public static int[] readUnsignedShortArray(ByteBuffer bb, int count) {
		int[] values = new int[count];
		for (int i = 0; i < count; i++) {
			values[i] = readUnsignedShort(bb);
		}
		return values;
	}

	public static long[] readUnsignedIntArray(ByteBuffer bb, int count) {
		long[] values = new long[count];
		for (int i = 0; i < count; i++) {
			values[i] = readUnsignedInt(bb);
		}
		return values;
	}

	/** U*8 values kept in the bits of a long. */
	public static long[] readUnsignedLongArray(ByteBuffer bb, int count) {
		long[] values = new long[count];
		for (int i = 0; i < count; i++) {
			values[i] = bb.getLong();
		}
		return values;
	}

	/** xU*f: count unsigned values of size bytes each (1, 2, 4 or 8). */
	public static long[] readVariableSizeNumberArray(ByteBuffer bb, int count, short size) {
		long[] values = new long[count];
		for (int i = 0; i < count; i++) {
			switch (size) {
			case 1:
				values[i] = readUnsignedByte(bb);
				break;
			case 2:
				values[i] = readUnsignedShort(bb);
				break;
			case 4:
				values[i] = readUnsignedInt(bb);
				break;
			default:
				values[i] = bb.getLong();
				break;
			}
		}
		return values;
	}

	/** D*n: a bit count (lengthBytes long, 1 or 2) followed by the bytes holding the bits. */
	public static BitArray readVariableLengthBitArray(ByteBuffer bb, int lengthBytes) {
		int bits = lengthBytes == 1 ? readUnsignedByte(bb) : readUnsignedShort(bb);
		lastLengthRead = bits;
		byte[] bytes = new byte[(bits + 7) / 8];
		bb.get(bytes);
		return new BitArray(bytes, bits);
	}

	/**
	 * N*1 array element index: the even elements are the low nibble of a byte, the odd ones its high
	 * nibble. The byte is consumed with the odd element; finishReadingNibbleArray consumes the last
	 * half-filled byte of an odd count.
	 */
	public static short readNibble(ByteBuffer bb, int index) {
		if (index % 2 == 0) {
			return (short) (bb.get(bb.position()) & 0x0F);
		}
		return (short) ((bb.get() >> 4) & 0x0F);
	}

	public static void finishReadingNibbleArray(ByteBuffer bb, int count) {
		if (count % 2 != 0) {
			bb.get();
		}
	}

	// ---- writing ----

	public static void writeUnsignedByte(ByteBuffer bb, short value) {
		bb.put((byte) value);
	}

	public static void writeUnsignedShort(ByteBuffer bb, int value) {
		bb.putShort((short) value);
	}

	public static void writeUnsignedInt(ByteBuffer bb, long value) {
		bb.putInt((int) value);
	}

	/** U*8; null is written as 0. */
	public static void writeUnsignedLong(ByteBuffer bb, BigInteger value) {
		bb.putLong(value == null ? 0L : value.longValue());
	}

	/** C*n of a fixed length: cut or padded with spaces; null is all spaces. */
	public static void writeFixedLengthString(ByteBuffer bb, String value, int length) {
		byte[] bytes = value == null ? new byte[0] : value.getBytes(StandardCharsets.ISO_8859_1);
		for (int i = 0; i < length; i++) {
			bb.put(i < bytes.length ? bytes[i] : (byte) ' ');
		}
	}

	/** C*n with a U*1 length (at most 255 characters); null is written as length 0. */
	public static void writeVariableLengthString(ByteBuffer bb, String value) {
		if (value == null) {
			bb.put((byte) 0);
			return;
		}
		byte[] bytes = value.getBytes(StandardCharsets.ISO_8859_1);
		int length = Math.min(bytes.length, 255);
		bb.put((byte) length);
		bb.put(bytes, 0, length);
	}

	/** count strings; a null array (or element) is written as empty strings. */
	public static void writeVariableLengthStringArray(ByteBuffer bb, int count, String[] values) {
		for (int i = 0; i < count; i++) {
			writeVariableLengthString(bb, values == null ? null : values[i]);
		}
	}

	public static void writeUnsignedByteArray(ByteBuffer bb, int count, short[] values) {
		for (int i = 0; i < count; i++) {
			writeUnsignedByte(bb, values == null ? 0 : values[i]);
		}
	}

	public static void writeUnsignedShortArray(ByteBuffer bb, int count, int[] values) {
		for (int i = 0; i < count; i++) {
			writeUnsignedShort(bb, values == null ? 0 : values[i]);
		}
	}

	public static void writeUnsignedIntArray(ByteBuffer bb, int count, long[] values) {
		for (int i = 0; i < count; i++) {
			writeUnsignedInt(bb, values == null ? 0 : values[i]);
		}
	}

	public static void writeUnsignedLongArray(ByteBuffer bb, int count, long[] values) {
		for (int i = 0; i < count; i++) {
			bb.putLong(values == null ? 0 : values[i]);
		}
	}

	public static void writeVariableSizeNumberArray(ByteBuffer bb, int count, short size, long[] values) {
		for (int i = 0; i < count; i++) {
			long value = values == null ? 0 : values[i];
			switch (size) {
			case 1:
				bb.put((byte) value);
				break;
			case 2:
				bb.putShort((short) value);
				break;
			case 4:
				bb.putInt((int) value);
				break;
			default:
				bb.putLong(value);
				break;
			}
		}
	}

	/** D*n with a U*2 bit count; null is written as a count of 0. */
	public static void writeTwoByteLengthVariableLengthBitArray(ByteBuffer bb, BitArray value) {
		if (value == null) {
			bb.putShort((short) 0);
			return;
		}
		int bits = value.getBitLength();
		bb.putShort((short) bits);
		byte[] bytes = value.getBytes();
		for (int i = 0; i < (bits + 7) / 8; i++) {
			bb.put(bytes != null && i < bytes.length ? bytes[i] : 0);
		}
	}

	/**
	 * Writes element index of an N*1 array. An even element is only kept (returned as the pending
	 * byte); the odd element completes the byte and writes it. finishWritingNibbleArray writes the
	 * pending byte of an odd count.
	 */
	public static byte writeNibble(ByteBuffer bb, short value, byte pending, int index) {
		if (index % 2 == 0) {
			return (byte) (value & 0x0F);
		}
		bb.put((byte) ((pending & 0x0F) | ((value & 0x0F) << 4)));
		return 0;
	}

	public static void finishWritingNibbleArray(int count, ByteBuffer bb, byte pending) {
		if (count % 2 != 0) {
			bb.put(pending);
		}
	}
}
