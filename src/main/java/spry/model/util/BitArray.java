/*
 * Treats a byte array as a sequence of bits, where bit i is bit i%8 (least significant first) of
 * byte i/8, with a separate logical bit length. Instances come from raw bytes, a zero-filled byte
 * count, a binary string, or a list of 32-bit values, which fromIntList turns into a string for
 * fromBinaryString. toString caches getBinaryString's result on first use. The static helpers use
 * the same bit order for a single short, a byte or a BitSet.
 */
package spry.model.util;

import com.google.common.collect.Lists;

import java.util.BitSet;
import java.util.List;

public class BitArray {
    byte[] bytes;
    String str = null;
    /**
     * Can be less than bytes.length*8 when built from a string whose length is not a multiple of
     * 8; getFailedPins stops here, getBinaryString does not.
     */
    int bitLength;

    public BitArray(byte[] b, int bits) {
        bytes = b;
        bitLength = bits;
    }

    public BitArray(int byteLength) {
        bytes = new byte[byteLength];
        for (int i=0; i < byteLength; i++) {
            bytes[i] = (byte) 0;
        }
        bitLength = byteLength * 8;
    }

    public String toString() {
        if (str == null) {
            str = getBinaryString();
        }
        return str;
    }

    /**
     * Bits come out least significant first within each byte, so a byte 0x05 gives "10100000";
     * padding bits past bitLength are included.
     */
    public String getBinaryString() {
        if (bytes == null) {
            return "";
        }
        StringBuffer binStr = new StringBuffer();
        for (int byteIndex = 0; byteIndex < bytes.length; byteIndex++) {
            for (int bitIndex = 0; bitIndex < 8; bitIndex++) {
                int mask = 1 << bitIndex;
                if ((bytes[byteIndex] & mask) != 0) {
                    binStr.append("1");
                } else {
                    binStr.append("0");
                }
            }
        }
        return binStr.toString();
    }

    /**
     * Collects the index of each set bit below bitLength, e.g. bits 0 and 2 set in the first byte
     * give [0, 2].
     */
    public List<Integer> getFailedPins() {
        List<Integer> failures = Lists.newArrayList();
        for (int i=0; i < bitLength; i++) {
            if (get(i)) failures.add(i);
        }
        return failures;
    }

    public static BitArray fromIntList(List<Long> unsignedInts) {
        StringBuilder sb = new StringBuilder();
        for ( Long i : unsignedInts ) {
            // Keeps the low 32 bits and zero-pads to 32 characters, most significant first, so 1L
            // becomes 31 zeros then "1" and sets only bit 31.
            sb.append(String.format("%32s", Integer.toBinaryString((int) (i & 0xffffffffL))).replace(' ', '0'));
        }
        return BitArray.fromBinaryString(sb.toString());
    }

    public static BitArray fromBinaryString(String str) {
        BitArray newArray = null;
        if (str == null) {
            return newArray;
        }

        int len = str.length() / Byte.SIZE;
        // Rounds up: 10 characters need 2 bytes, and the last byte's 6 unused bits stay 0.
        if (str.length() % Byte.SIZE > 0) len++;

        byte[] bytes = new byte[len];
        for (int byteIndex=0; byteIndex < len; byteIndex++) {
            bytes[byteIndex] = (byte) 0;
            for (int strIndex = byteIndex * Byte.SIZE; strIndex < (byteIndex + 1) * Byte.SIZE; strIndex++) {
                if (strIndex < str.length()) {
                    if (str.charAt(strIndex) == '1') {
                        bytes[byteIndex] = (byte) (bytes[byteIndex] | (1 << (strIndex % Byte.SIZE)));
                    }
                }
            }
        }
        newArray = new BitArray(bytes, str.length());
        return newArray;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public int getBitLength() {
        return this.bitLength;
    }

    /**
     * No check against bitLength; an index past the array throws ArrayIndexOutOfBoundsException.
     */
    public boolean get(int bitIndex) {
        int byteIndex = bitIndex / Byte.SIZE;
        int bit = bitIndex % Byte.SIZE;
        return (bytes[byteIndex] & (1 << bit)) != 0;
    }

    // Returns the changed byte
    public byte set(int bitIndex, boolean value) {
        int byteIndex = bitIndex / Byte.SIZE;
        int bit = bitIndex % Byte.SIZE;
        if (value) {
            bytes[byteIndex] |= (1 << bit);
        } else {
            // The XOR runs only when the bit is set, so clearing an already clear bit leaves it
            // clear.
            if ((bytes[byteIndex] & (1 << bit)) != 0) {
                bytes[byteIndex] ^= (1 << bit);
            }
        }
        return bytes[byteIndex];
    }
    
    public static boolean getFlag(short b, int index) {
    	return (b & (1 << index)) != 0;
    }
    
    /**
     * The short is passed by value, so callers must use the returned result.
     */
    public static short setFlag( short b, int index, boolean flagValue) {
    	if (flagValue) {
            b |= (1 << index);
        } else {
            if ((b & (1 << index)) != 0) {
                b ^= (1 << index);
            }
        }
    	return b;
    }

    /**
     * Reads only BitSet indices 0 to 7; higher bits are ignored.
     */
    public static byte byteFromBitSet(BitSet bs) {
        byte b = 0;
        for (int index=0; index < Byte.SIZE; index++) {
            if (bs.get(index)) {
                b |= (1 << index);
            }
        }
        return b;
    }

    public static BitSet recreateBitSet(byte stored) {
        BitSet b = new BitSet(Byte.SIZE);
        for (int index=0; index < Byte.SIZE; index++) {
            if ((stored & (1 << index)) != 0) {
                b.set(index);
            }
        }
        return b;
    }
}
