/*
 * Checked exception that carries only a message and adds no fields.
 */
package spry.reader.stdf;

public class InvalidKeyException extends Exception {

    public InvalidKeyException(final String msg) {
        super(msg);
    }
}
