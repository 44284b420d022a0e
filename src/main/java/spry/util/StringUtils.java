/*
 * Turns bins, pins, parts, wafers, dates and reflected indexed properties into display strings,
 * with the formats chosen by named options read from the NewOptionsManager singleton. The date
 * methods share static SimpleDateFormat instances. Each call first resets the formatter's time
 * zone from the "Use UTC Instead of Local Time" option, so changing that option affects the next
 * format or parse. The remaining helpers build HTML labels, quoted values, regex filters and
 * joined lists of failed tests.
 */
package spry.util;

import com.google.common.base.Joiner;

import java.beans.IndexedPropertyDescriptor;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

import spry.model.Pin;
import spry.model.Test;
import spry.model.Wafer;
import spry.model.bin.Bin;
import spry.model.part.PartInsertion;

public class StringUtils {
    /**
     * Fetched once when the class loads and used by formatBinName and getWaferStr; the other
     * methods call getInstance() again.
     */
    private static NewOptionsManager om = NewOptionsManager.getInstance();

    /**
     * Used by makeDate, which resets its time zone through defineDateOnlyFormat before every
     * format.
     */
    public static DateFormat dateOnly = new SimpleDateFormat("yyyy-MM-dd");
    private static DateFormat timeOnly = new SimpleDateFormat("HH:mm:ss");


    public StringUtils() {
    }

    /**
     * The input is inserted without escaping, so "A<B" stays as it is, and a null input appends
     * the text "null".
     */
    static public String convertToBoldHtml(String input) {
        StringBuffer sb = new StringBuffer( "<html><b>" );
        sb.append( input );
        sb.append( "</b></html>");
        return sb.toString();
    }

    /**
     * Returns null for a null bin, and Bin.toString() when the option is off or the bin has no
     * name.
     */
    static public String formatBinName(Bin bin) {
    	if (bin == null) {
    		return null;
    	}

        if (!om.optionIsTrue("Include Bin Name in Description") || bin.getName() == null)
            return bin.toString();
        // With number 5 and name "Pass" the result is "5 Pass"; a name of "5 Pass" is returned
        // unchanged because it already starts with the number's text. A named bin must have a
        // non-null number here.
        if (!bin.getName().startsWith(bin.getNumber().toString())) {
            StringBuilder sb = new StringBuilder();
            sb.append(bin.getNumber());
            sb.append(" ");
            sb.append(bin.getName());
            return sb.toString();
        } else {
            return bin.getName();
        }

    }


    /**
     * Formats physical, logical, and/or channel names based on format options
     */
    static public String formatPinName(Pin p) {
    	// A null pin gives an empty label rather than an exception.
    	if (p == null) {
    		return "";
    	}

        NewOptionsManager om = NewOptionsManager.getInstance();
        StringBuilder sb = new StringBuilder();

        // Each option value is compared by identity with Boolean.TRUE, so only a Boolean TRUE
        // turns a part on; enabled names are joined by single spaces in the order channel,
        // physical, logical.
        if (om.getOption("Describe Pin With Channel Name") == Boolean.TRUE)
            sb.append(p.getChan_nam());

        if (om.getOption("Describe Pin With Physical Name") == Boolean.TRUE) {
            if (sb.length() > 0) {
                sb.append(" ");
            }
            sb.append(p.getPhy_nam());
        }

        if ((p.getLog_nam() != null) && (om.getOption("Describe Pin With Logical Name") == Boolean.TRUE)) {
            if (sb.length() > 0) {
                sb.append(" ");
            }
            sb.append(p.getLog_nam());
        }

        // When no option added anything, the channel name is used as the fallback label.
        if (sb.length() == 0) {
            sb.append(p.getChan_nam());
        }

        return sb.toString();
    }


    /**
     * Prints the full trace, including any causes, into an in-memory writer and returns the text.
     */
    static public String getStackTraceString( final Throwable t ) {
        StringWriter sw = new StringWriter();
        t.printStackTrace( new PrintWriter(sw) );
        return sw.toString();
    }


    /**
     * The value is in seconds since the epoch and is multiplied by 1000 for Date's milliseconds,
     * so 60 becomes 1970-01-01 00:01:00 when the UTC option is on.
     */
    public static String makeDateTime( long value ) {
        Date date = new Date(value*1000); 
        return makeDateTime(date);
    }

    /**
     * Stays null until the first defineFormat call; makeDateTime and parseDateTime call
     * defineFormat before each use.
     */
    protected static SimpleDateFormat dtFormat = null;
    
    /**
     * Create the date/time format
     */
    private static void defineFormat() {
        if (dtFormat == null) { //initialize it only once
            dtFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        }

        // The zone is reapplied on every call rather than once, so toggling the option needs no
        // restart.
        if (NewOptionsManager.getInstance().optionIsTrue("Use UTC Instead of Local Time")) {
            dtFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        } else {
            dtFormat.setTimeZone (TimeZone.getDefault());
        }
    }

    /**
     * Set the time zone of the date-only format
     */
    private static void defineDateOnlyFormat() {
        if (NewOptionsManager.getInstance().optionIsTrue("Use UTC Instead of Local Time")) {
            dateOnly.setTimeZone(TimeZone.getTimeZone("GMT"));
        } else {
            dateOnly.setTimeZone (TimeZone.getDefault());
        }
    }

    /**
     * Works the same way as defineDateOnlyFormat, but for the time-only formatter.
     */
    private static void defineTimeOnlyFormat() {
        if (NewOptionsManager.getInstance().optionIsTrue("Use UTC Instead of Local Time")) {
            timeOnly.setTimeZone(TimeZone.getTimeZone("GMT"));
        } else {
            timeOnly.setTimeZone (TimeZone.getDefault());
        }
    }

    /**
     * Convert the value to a string representation of the date
     */
    public static String makeDate(Date date) {
        // A null date gives "" instead of an exception, as in makeTime and makeDateTime.
        if (date == null) return "";

        defineDateOnlyFormat();
        return dateOnly.format(date);
    }

    /**
     * Convert the value to a string representation of the time
     */
    public static String makeTime(Date date) {
        if (date == null) return "";

        defineTimeOnlyFormat();
        return timeOnly.format(date);
    }

    /**
     * Convert the value to a string representation of the date/time
     */
    public static String makeDateTime(Date date) {
        if (date == null) return "";

        defineFormat();
        return dtFormat.format(date);
    }

    /**
     * Parse the date/time value from the string
     */
    public static Date parseDateTime(String dtStr) {
        // A null input, or text that does not start with the yyyy-MM-dd HH:mm:ss pattern, gives
        // null. Text written by makeDateTime parses back to the same second if the option has not
        // changed in between.
        if (dtStr == null) return null;

        defineFormat();
        try {
            // DateFormat.parse(String) reads from the start and may ignore trailing text.
            return dtFormat.parse(dtStr);
        } catch (ParseException pe) {
            return null;
        }
    }




    /**
     * Reads the values at index 0, 1, 2 and so on through the indexed read method and puts each
     * non-null value, followed by a space, inside brackets. For example, the values a, null and b
     * followed by an IndexOutOfBoundsException give "[a b ]". Other errors are printed, and
     * whatever was collected is still returned.
     */
    static public String getValuesString(IndexedPropertyDescriptor descriptor, Object record) {
        System.out.println(descriptor.getDisplayName());
        StringBuffer values = new StringBuffer("[");
        Method method = descriptor.getIndexedReadMethod();
        // Reset by every non-null value, so only a run of 500 consecutive nulls ends the loop.
        int nullsSeen = 0;
        try {

            int valueIndex = 0; //Stop after 500 null readings in a row
            while (nullsSeen < 500) {
                Object[] args = {valueIndex};
                Object result = method.invoke(record, args);
                if  (result != null) {
                    values.append(result);
                    values.append(" ");
                    nullsSeen = 0;
                } else {
                    nullsSeen++;
                }
                valueIndex++;
            }
            // The loop only ends normally by running out on nulls, so reaching here means no index
            // exception was seen.
            if (nullsSeen >= 500) {
                System.out.println("Did not seen expected index stop exception for "+descriptor.getDisplayName());
            }
        } catch (InvocationTargetException e) {
            // An IndexOutOfBoundsException from the read method marks the end of the values and is
            // not printed.
            if (!(e.getTargetException() instanceof IndexOutOfBoundsException)) {
                e.printStackTrace();
            }
        } catch (IllegalAccessException iae) {
            iae.printStackTrace();
        }

        values.append("]");

        return values.toString();
    }

    /**
     * Keeps the text before the first space, so "abc def" gives "abc". A string with no space is
     * returned whole, and a null value throws NullPointerException.
     */
    public static String truncateAtSpace(String value) {
        int spaceIndex = value.indexOf(" ");
        if (spaceIndex > -1) {
            return value.substring(0,spaceIndex);
        } else {
            return value;
        }
    }


    /**
     * Gets a string representation of the failed tests for the part.
     */
    static public String getFailedTestsString(PartInsertion part, boolean firstOnly) {
        // With firstOnly set, only the first test in the collection's iteration order is returned.
        Collection<Test> failedTests = part.getFailedTests();
        if ((failedTests == null) || failedTests.isEmpty()) {
            return "";
        } else if (firstOnly) {
            return failedTests.iterator().next().toString();
        }

        // Null tests are skipped, and the joined text is cut to 32000 characters, which can split
        // a test name.
        String str = Joiner.on(" ").skipNulls().join(failedTests);
        if (str.length() > 32000) {
            return str.substring(0,32000);
        } else {
            return str;
        }
    }

    /**
     * Surround a string with double-quotes
     */
    static public String quoteValue( String input ) {
    	// A null input gives an empty quoted pair. Embedded quotes are not escaped, so a"b becomes
    	// "a"b".
    	if (input == null) {
			return "\"\"";
		}
		StringBuilder sb = new StringBuilder("\"");
		sb.append(input).append("\"");
		return sb.toString();
	}


    /**
     * Format a short as hexadecimal, using %02x
     */
    public static String hexFormatShort(Short value) {
        if (value == null) return "";

        // byteValue keeps only the low 8 bits, and %x prints a negative byte as unsigned. For
        // example, 300 gives "0x2c" and 511 gives byte -1, printed as "0xff".
        return String.format("0x%02x", value.byteValue());

    }

    public static String emptyIfNull(String value) {
        if (value == null) return "";
        else return value;
    }
    
    /**
     * Builds a two-line HTML label, optionally centered.
     */
    public static String makeHtmlWithBreak(
    		String firstLine, String secondLine, boolean center) {
    	StringBuilder sb = new StringBuilder("<html>");
    	if (center) {
    		sb.append("<center>");
    	}
    	sb.append(firstLine).append("<br>").append(secondLine);
    	if (center) {
    		sb.append("</center>");
    	}
    	sb.append("</html>");
    	// Every whitespace character, including any inside the caller's text or markup, becomes
    	// &nbsp;, so "Bin 1" renders as one unbroken "Bin&nbsp;1".
    	return sb.toString().replaceAll("\\s","&nbsp;");
	}
    
    /**
     * Builds a regex alternation from a user filter: it splits on a case-sensitive OR with
     * whitespace around it, wraps each term in stars, and turns every star into ".*". For example,
     * "ab OR c*d" gives ".*ab.*|.*c.*d.*". Other regex metacharacters pass through unchanged, and
     * a null or empty filter gives null.
     */
    public static String transformStringFilter(String rawFilter) {
        if ((rawFilter == null) || (rawFilter.length() == 0)) return null;
        
        String[] filters = rawFilter.split("\\s+OR\\s+");
        List<String> fixedFilters = new ArrayList<>();
        
        for (String f : filters) {
            StringBuilder builder = new StringBuilder();
            builder.append("*");
            builder.append(f);
            builder.append("*");
            // In the replacement string the backslash makes the star literal, so each "*" becomes
            // ".*".
            fixedFilters.add(builder.toString().replaceAll("\\*", ".\\*"));
        }

        String combinedFilter = fixedFilters.stream().collect(Collectors.joining("|"));

        return combinedFilter;
    }
    
    /**
     * Returns "" when the part has no wafer, and the raw, unpadded id when the lot option is off.
     */
    public static String getWaferStr(PartInsertion part) {
    	if (part.getWafer() != null) {
    		Wafer wafer = part.getWafer();
    		if (om.optionIsTrue("Include Lot in Waferid")) {
    			StringBuilder combined = new StringBuilder();
    			if (wafer.getLot() != null ) {
    				combined.append(wafer.getLot().toString());
    			} 
    			// The dash is added only after non-empty lot text, so lot L1 with id "3" gives
    			// "L1-03", and a missing lot gives "03".
    			if (combined.length() > 0) {
    				combined.append("-");
    			}
    			if (wafer.getId().length() == 1) { //Zero-pad single-digit wafer ids
    				combined.append("0");
    	    	}
    	    	combined.append(wafer.getId());
				return combined.toString();
    		} else {
    			return wafer.getId();
    		}
    	}
    	return "";
    }
}
