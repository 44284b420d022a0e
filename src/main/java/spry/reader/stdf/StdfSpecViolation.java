/*
 * Checked exception holding only a caller-supplied message, which the constructor hands straight
 * to Exception.
 */
package spry.reader.stdf;

public class StdfSpecViolation extends Exception
{

    private static final long serialVersionUID = 22L;

    public StdfSpecViolation(String str)
    {
        super(str);
    }

}
