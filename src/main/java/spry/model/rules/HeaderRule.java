/*
 * Holds rules for STDF header records: regex and integer checks on MIR and SDR fields, plus field
 * changes to apply when every check passes. Setup calls addCheck, addNumberCheck and addChange;
 * matchAndReplace then runs matched and, on success, writes each change into the records by bean
 * reflection. The same MIR and SDR objects are changed in place, so callers see the new values.
 */
package spry.model.rules;

import java.beans.PropertyDescriptor;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import spry.input.DataRecord;
import spry.input.DataRecordType;
import spry.reader.stdf.MIR;
import spry.reader.stdf.SDR;

public
class HeaderRule
{
    private static Logger logger = Logger.getLogger("spry.model.rules");
    /**
     * Each map is created lazily on its first add, so a null map means no checks of that kind.
     */
    Map <String, String> mirChecks=null;
    Map <String, String> sdrChecks=null;
    Map <String, Integer> numberChecks=null;
    /**
     * Keys are lowercased "mir.x" or "sdr.x" names; LinkedHashMap keeps changes in the order they
     * were added.
     */
    Map <String, String> changes;
    private boolean silent=false;

    /**
     * Method matchAndReplace.
     *
     * @param mir
     *                STDF MIR
     *
     * @param sdr
     *                STDF SDR
     *
     * @param fileName
     *                String
     * 
     * @return boolean
     */
    public boolean matchAndReplace (MIR mir, SDR sdr, String fileName)
    {
	boolean matched= matched(mir, sdr, fileName);
	if (matched)
	    {
		if (changes==null)
		    {
			logger.info ("Changes was null");
			return true;
		    }

		// Changes run in insertion order on the live records, so a later change that copies
		// "mir.a" reads any value an earlier change wrote to it.
		for (Map.Entry <String, String> change : changes.entrySet())
		    {
			PropertyDescriptor property=null;
			String fieldName=null;
			String newValue= change.getValue();


			try {
			    Class <?> propertyClass=null;
			    DataRecord record=null;

			    if (change.getKey().startsWith("mir"))
				{
				    propertyClass=MIR.class;
				    // Drops the three-letter prefix and the separator after it, so "mir.lot_id"
				    // gives "lot_id".
				    fieldName= change.getKey().substring(4);
				    record=mir;
				}
			    else if (change.getKey().startsWith("sdr"))
				{
				    propertyClass=SDR.class;
				    fieldName= change.getKey().substring(4);
				    record=sdr;
				}
			    else
				{
				    logger.warning ("Unknown field "+change.getKey() );
				    continue;
				}


			    if (record==null)
				continue;

			    // A value of the form "mir.field" or "sdr.field" is copied from that record
			    if (newValue.startsWith("mir"))
				{
				    PropertyDescriptor changeProp=new PropertyDescriptor(newValue.substring(4),
											 MIR.class);
				    Object v= DataRecordType.getTextValue(mir, changeProp);
				    newValue= v==null? null : v.toString ();
				}
			    else if (newValue.startsWith("sdr"))
				{
				    PropertyDescriptor changeProp=new PropertyDescriptor(newValue.substring(4),
											 SDR.class);
				    Object v= DataRecordType.getTextValue(sdr, changeProp);
				    newValue= v==null? null : v.toString ();
				}
			 
			    property = new PropertyDescriptor(fieldName, propertyClass);
			    logger.info ("Change "+fieldName+" from "+
					 DataRecordType.getTextValue(record, property)+
					 " to "+change.getValue()+" "+newValue);

			    DataRecordType.setTextValue(record, property, newValue);
							    
			} catch (Exception e)
			{
			    e.printStackTrace ();
			    if (property==null)
				{
				    JOptionPane.showMessageDialog (null, change.getValue()+" is not a legal value for "+
								   fieldName+", which may not be a valid property");
				}
			    else
				JOptionPane.showMessageDialog (null, change.getValue()+" is not a legal value for "+
							       fieldName+" of type "+property.getPropertyType());
			}
			catch (Throwable t)
			{
			    t.printStackTrace ();
			}

		    }
	    }

	// True even when some changes failed, since failures are only reported.
	return matched;

	
    }

    /**
     * 
     * @param rawField  Field name to be modified
     * @param newValue New value for the field
     */
    public void addChange (String rawField, String newValue)
    {
	if (rawField==null || newValue==null)
	    return;

	if (changes==null)
	    changes= new LinkedHashMap <String, String> ();
	
	// A second change for the same field replaces the first but keeps its original position.
	changes.put(rawField.toLowerCase(), newValue);
    }

    /**
     * Method addCheck.
     *
     * @param rawField
     *                String
     * @param regex
     *                String
     */
    public void addCheck(String rawField, String regex)
    {
	if (rawField==null)
	    return;
	
	String field=rawField.toLowerCase();

	if (field.startsWith("sdr"))
	    {
		if (sdrChecks==null)
		    sdrChecks=new LinkedHashMap <String, String> ();
		
		// Key is stored without its "sdr." prefix, matching the name passed to getField.
		sdrChecks.put(field.substring(4), regex);
	    }
	else if (field.startsWith("mir"))
	    {
		
		if (mirChecks==null)
		    mirChecks=new LinkedHashMap <String, String> ();
		
		mirChecks.put(field.substring(4), regex);
	    }
	else {
	    logger.warning ("Unknown field "+rawField);
	}
    }

    /**
     * Method addNumberCheck.
     *
     * @param field
     *                String
     * @param value
     *                Integer
     */
    public void addNumberCheck (String field, Integer value)
    {
	if (numberChecks==null)
	    numberChecks=new LinkedHashMap <String, Integer> ();

	// The "mir." prefix is optional here, and these checks are only ever run against the MIR.
	field= field.toLowerCase();
	if (field.startsWith("mir."))
	    {
		field= field.substring(4);
	    }

	numberChecks.put(field, value);
    }

    /**
     * Method matched.
     *
     * @param mir
     *                STDF MIR
     *
     * @param sdr
     *                STDF SDR
     *
     * @param stdf
     *                String
     * @return boolean
     */
    public boolean matched (MIR mir, SDR sdr, String stdf)
    {
	if (numberChecks!=null && mir !=null)
	    {
		Number n;
		for (Map.Entry <String, Integer> check: numberChecks.entrySet ())
		    {
			// The field must hold a Number; a missing field fails the check.
			n = (Number) mir.getField(check.getKey());
			if (n==null || n.intValue ()!= check.getValue())
			    {
				return false;
			    }
		    }
	    }

	// A null record skips its checks instead of failing them, so with no checks at all every
	// header matches.
	if (mirChecks!=null && mir !=null)
	    {
		for (Map.Entry <String, String>entry: mirChecks.entrySet())
		    {
			Object value= mir.getField(entry.getKey());
			// String.matches needs the whole text to match, so "AB.*" accepts "AB12" but not
			// "XAB1".
			if (value==null || !value.toString ().matches(entry.getValue ()))
			    {
				return false;
			    }
		    }
	    }
	
	if (sdrChecks!=null && sdr !=null)
	    {
		for (Map.Entry <String, String>entry: sdrChecks.entrySet())
		    {
			Object value= sdr.getField(entry.getKey());
			if (value==null ||
			    !value.toString ().matches(entry.getValue ()))
			    {
				return false;
			    }
		    }
	    }

	return true;
    }


    /**
     * Method isSilent.
     *
     * @return boolean
     */
    public boolean isSilent()
    {
	// Only stored and returned here; nothing in this class reads it.
	return silent;
    }

    /**
     * Method setSilent.
     *
     * @param value
     *                boolean
     */
    public void setSilent(boolean value)
    {
	silent = value;
    }

    
}
