package spry.ui;

import java.beans.PropertyEditorSupport;

import spry.model.util.BitArray;

/**
 * Edits a BitArray as the text of its bits, "0" and "1", in the order BitArray.toString shows them (bit 0 of each
 * byte first); the text has as many bits as the field. White space is skipped; empty text is no value.
 */
public class BitArrayPropertyEditor extends PropertyEditorSupport {

	@Override
	public String getAsText() {
		Object value = getValue();
		if (!(value instanceof BitArray)) {
			return "";
		}
		// the field's own bits, without the padding of its last byte
		String bits = value.toString();
		int length = ((BitArray) value).getBitLength();
		return length >= 0 && length < bits.length() ? bits.substring(0, length) : bits;
	}

	@Override
	public void setAsText(String text) throws IllegalArgumentException {
		if (text == null) {
			setValue(null);
			return;
		}
		String bits = text.replaceAll("\\s", "");
		if (bits.isEmpty()) {
			setValue(null);
			return;
		}
		if (!bits.matches("[01]+")) {
			throw new IllegalArgumentException(text + " is not a string of bits");
		}
		BitArray array = new BitArray(new byte[(bits.length() + 7) / 8], bits.length());
		for (int i = 0; i < bits.length(); i++) {
			array.set(i, bits.charAt(i) == '1');
		}
		setValue(array);
	}
}
