package spry.ui;

import com.google.common.collect.Lists;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.IndexedPropertyDescriptor;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditorManager;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;

import spry.input.DataRecord;
import spry.input.DataRecordType;
import spry.input.DataRecordTypeList;
import spry.model.RecordBasedDataStore;
import spry.model.util.BitArray;
import spry.reader.stdf.GDR;
import spry.ui.util.HandledException;
import spry.util.RecordPropertyChangeDistributor;

/**
 * This creates a Window for the user to populate new data records.  This is the part of editing records that
 * is reused from Window to Window.
 */
public class DataRecordCreatorWindow implements DataRecordCreator {
	private static Logger logger = Logger.getLogger("spry.ui");

	protected DataRecord newRecord = null;
	/** Optional, use only when the data store provides a list of allowed values */
	protected RecordBasedDataStore dataStore = null;

	protected JDialog dialog;

	/** The data type to create one of. */
	protected DataRecordType recordType;

	/** This is the most actual class of the type.  It might be a subclass of the data type. */
	protected Class<?> actualClass;

	// -- Listeners ------------------------------------------------------------
	/** The objects in here will be notified upon object creation */
	protected List<DataRecordCreationListener> listeners;
	// -------------------------------------------------------------------------

	private boolean editing;

	// -- Fields ---------------------------------------------------------------
	private HashMap<String, JComponent> formFields = new HashMap<String, JComponent>();
	private HashMap<String, JTextField[]> formArrayFields = new HashMap<String, JTextField[]>();
	/** True when the last call to updateProperties() could not apply all form values. */
	private boolean updateFailed = false;
	// -------------------------------------------------------------------------

	public DataRecordCreatorWindow( Class<?> dataClass ) {
		// The recordType is the generic type of the object
		this.actualClass = dataClass;
		// Get the appropriate type from the list of all recognized data types:
		this.recordType = DataRecordTypeList.getInstance().getType( dataClass );
	}// DataRecordCreatorWindow(..)

	/**
	 * This constructor leaves actualClass and recordType null.
	 */
	public DataRecordCreatorWindow() {
		this.editing = false;
		this.listeners = null;
	}//constructor

    /** (Re)allocates a new data record object for this window and data type. */
    @Override
	public void createNewRecord() throws IllegalAccessException, InstantiationException {
		// this.newRecord is the specific instance of the right class:
		this.newRecord = (DataRecord) this.actualClass.newInstance();
    }// createNewRecord()

	@Override
	public DataRecord getNewRecord() { return (this.newRecord); }

	/** Creates form entries for all fields in the data type. */
	protected int createFields( Box form ) throws Exception {
		PropertyDescriptor[] props = Introspector.getBeanInfo( this.recordType.getRecordClass() ).getPropertyDescriptors();

		int attsFound = 0;
		for ( String attName : this.recordType.getAttributeNames() ) {
			// Find the information in props for the field with the given name:
			PropertyDescriptor prop = null;
			// The first property whose name equals the attribute exactly is used. Unmatched
			// attributes are logged and get no field.
			for (int index = 0; index < props.length && prop == null; index++) {
				if (attName.equals(props[index].getName())) {
					prop = props[index];
				}
			}//for(index..)

			if ( prop != null ) {
				try {
					if ( prop instanceof IndexedPropertyDescriptor ) {
						this.formArrayFields.put( attName,
							printArrayField( form, attName, this.recordType.getArrayIndexAttribute( attName ) ) );
					}
					else {
						formFields.put( attName, createScalarField( form, attName ) );
					}
					attsFound++;
				} catch ( IntrospectionException e ) {
					// An attribute whose introspection fails gets no field and is not counted, so
					// it adds no height to the dialog.
					logger.fine( e.toString() );
				}
			}
			else {
				logger.info( "Could not find property for " + attName );
			}
		}//for(attName)
		// This count sets the dialog height in run().
		return attsFound;
	}//createFields(form)

    /** This holds the list of fields and last scroll location */
	JScrollPane topScrollPane = new JScrollPane();

	static {
		// The BitArray editor is registered once, when the class loads, before any window looks up
		// editors through PropertyEditorManager.
		PropertyEditorManager.registerEditor( BitArray.class, BitArrayPropertyEditor.class );
	}

    /** Builds the form and its buttons into a dialog and shows it. */
	@Override
	public void run() throws Exception {
		// The horizontal bar is always shown, because the dialog width is fixed at 300.
		topScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);

		int fields = drawFieldsArea();

		Box buttonBox = Box.createHorizontalBox();
		// The OK button:
		JButton ok = new JButton(this.editing ? "Save" : "Create");
		ok.addActionListener( new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				updateProperties();
				// On failure the dialog stays open and no listener is told. Properties assigned
				// before the failing one stay on the record.
				if ( updateFailed ) { return; }
				// Only edited records go back to the data store. New records reach callers only
				// through the listeners.
				if(editing && dataStore != null) { dataStore.updateRecord(newRecord); }
				notifyListener( true );
				dialog.dispose();
			} } );
		buttonBox.add( ok );
		// The Cancel button:
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener( new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) { notifyListener( false ); dialog.dispose(); } } );
		buttonBox.add( cancel );

		if ( this.editing ) {
			JButton nextButton = new JButton( "Next Record" );
			nextButton.addActionListener( new ActionListener() {
				@Override
				public void actionPerformed( ActionEvent e ) {
				}
			} );
			buttonBox.add( nextButton );
		}

		dialog = new JDialog();
		dialog.getContentPane().setLayout( new BoxLayout( dialog.getContentPane(), BoxLayout.Y_AXIS ) );
		dialog.getContentPane().add( topScrollPane );
		dialog.getContentPane().add( buttonBox );
		// 700 is the max height
		int height = 90 + (27 * fields);
		if ( height > 700 )
			height = 700;
		// 300 is fixed width
		dialog.setSize( 300, height );
		if (this.editing)
			dialog.setTitle( "Edit " + this.recordType.getTypeName() );
		else
			dialog.setTitle( "Create new " + this.recordType.getTypeName() );
		// The dialog is non-modal, so run() returns at once. Results arrive through
		// notifyListener.
		dialog.setModal( false );
		dialog.setVisible( true );
	} //run

	/**
	 * This is also called from each array Update button. The new form replaces the old view, and
	 * fields are stored again under the same names, replacing earlier map entries. The dialog size
	 * is not recomputed.
	 */
	private int drawFieldsArea() throws Exception {
		Box form = Box.createVerticalBox();
		int fields = createFields( form );
		topScrollPane.setViewportView( form );
		return fields;
	}

	/** Sets what object to edit */
	@Override
	public void setRecord(DataRecord editValue) {
		this.newRecord = editValue;
		// A null record leaves actualClass as it was.
		if ( this.newRecord != null )
			this.actualClass = this.newRecord.getClass();
	}//setRecord(..)

	/** Sets the data store that identifies possible field values */
	@Override
	public void setDataStore( RecordBasedDataStore value ) { this.dataStore = value; }//setDataStore(..)

	/** Assigns the value from the array of fields into the given array-valued property of the current record.
	 * Finds the appropriate setter method and type for the given array property. */
	protected void assignArrayValue(JTextField[] fields, String attName) throws Exception {
		IndexedPropertyDescriptor property = new IndexedPropertyDescriptor(attName, newRecord.getClass());
		Class<?> valueType = property.getIndexedReadMethod().getReturnType();

		// For a primitive valueType this builds a primitive array, and Array.set unwraps each
		// editor value into it.
		Object newArr = Array.newInstance(valueType, fields.length);

		// If there is no editor and the record is not a GDR, the element keeps the array default:
		// null, or zero for a primitive component type.
		for (int index = 0; index < fields.length; index++) {
			// Find the registered PropertyEditor for this scalar type
			java.beans.PropertyEditor editor = PropertyEditorManager.findEditor(valueType);

			if ( editor != null ) {
				try {
					editor.setAsText(fields[index].getText());
				}
				catch ( NumberFormatException nfe ) {
					JOptionPane.showMessageDialog( null, "Please provide a valid numeric value for all fields of " + attName );
					// The user has already seen a message. HandledException lets updateProperties
					// set updateFailed without showing a second dialog.
					throw new HandledException( nfe );
				}
				// Add the new item to the array, as the correct type of scalar object
				Array.set(newArr, index, editor.getValue());
			}
			// If this is a DataRecord of type GDR, then assign a value in a way we know
			else if ( this.newRecord instanceof GDR ) {
				// Set the individual item in the array
				((GDR) this.newRecord).setGen_data( index, fields[index].getText());
				// Clearing newArr skips the bulk setter below. GDR items are written one at a time
				// through setGen_data instead.
				newArr = null;
			}
		}//for(index..)

		if (newArr != null) {
			Method writeMethod = property.getWriteMethod();
			writeMethod.invoke(newRecord, new Object[] { newArr });
		}
	}//assignArrayValue(..)

	protected void assignValue(JComponent field, String name) throws Exception {
		if (field instanceof JTextField)
			setRegularProperty( name, ((JTextField) field).getText(), this.actualClass );
		else if (field instanceof JComboBox) {
            JComboBox cb = (JComboBox)field;
            // A combo box with no selection writes null to the property. Components other than
            // text fields and combo boxes are not applied.
            if ( cb.getSelectedItem() == null )
                setRegularProperty( name, null, this.actualClass );
            else
                setRegularProperty( name, ((JComboBox)field).getSelectedItem().toString(), this.actualClass );
        }
	}//assignValue(..)

	/** Converts the given text value to a BitSet object and assigns to the field, using the given setter method
	 * from that object. */
	protected void assignBitSetStringValue( JTextField field, String fieldName) throws Exception {
		PropertyDescriptor property = new PropertyDescriptor(fieldName, this.newRecord.getClass());
		Method setMethod = property.getWriteMethod();
		// The BitSet starts empty, so every bit past the last digit in the text ends up clear.
		BitSet value = new BitSet();
		String valueString = field.getText();
		char valueChar;
		int valueIndex = 0;
		// Only '0' and '1' count; any other character is skipped. So the spaces written by
		// initializeBitSetStringValue read back cleanly: "1011 0" sets bits 0, 2 and 3 and clears
		// bits 1 and 4.
		for ( int index = 0; index < valueString.length(); index++ ) {
			valueChar = valueString.charAt( index );
			switch( valueChar ) {
				case '0': value.set( valueIndex++, false ); break;
				case '1': value.set( valueIndex++, true ); break;
				default: break;
			}//switch char
		}//for each char
		setMethod.invoke( this.newRecord, new Object[] { value } );
	}//assignBitSetStringValue(..)

	protected void assignValues(JCheckBox[] fields, String name) throws Exception {
		// Find the read method and the write method in the field name:
		PropertyDescriptor property = new PropertyDescriptor(name, this.newRecord.getClass());
		Method getMethod = property.getReadMethod();
		Method writeMethod = property.getWriteMethod();

		// Only bits 0 to fields.length-1 are set from the check boxes. Higher bits keep the values
		// read from the record, and a null BitSet starts empty.
		BitSet values = (BitSet) getMethod.invoke(newRecord, null);
		if (values == null)
			values = new BitSet();

		for (int index = 0; index < fields.length; index++)
			// Use the index as the bit index
			values.set(index, fields[index].isSelected());

		writeMethod.invoke(newRecord, new Object[] { values });
	}//assignValues(..)

	/** Finds the field's getter/setter methods and the field's data type, and assigns the text value. */
	protected void setRegularProperty(String name, String value, Class<?> propertyClass) throws Exception {
		PropertyDescriptor property = null;
		try {
			logger.fine("name is " + name + " value is " + value);

			property = new PropertyDescriptor(name, propertyClass);
			// This generic string value will be converted to the appropriate type.
			DataRecordType.setTextValue(this.newRecord, property, value);
			// The change is announced with a null old value.
			RecordPropertyChangeDistributor.getInstance().fireChange( this.newRecord, name, null, value );
		}
		// Show the bad value to the user so they know which field has a bad value
		catch ( IllegalArgumentException e ) {
			JOptionPane.showMessageDialog( null, value + " is not a legal value for " + name + " of type " +
					property.getPropertyType() );
			// This is rethrown as a plain exception, so updateProperties reports it again in its
			// general error dialog.
			throw e;
		}
	}//setRegularProperty(..)

	/** Assigns a displayed checkbox on for each property in the object whose value is true; off otherwise. */
	protected void initializeBitField(String attributeName, JCheckBox[] checkBoxes)
			throws Exception {
		PropertyDescriptor property = new PropertyDescriptor(attributeName, this.actualClass);
		Method getMethod = property.getReadMethod();
		Object[] args = new Object[0];
		// A null BitSet leaves every check box unchecked.
		BitSet values = (BitSet) getMethod.invoke(this.newRecord, args);

		for (int index = 0; index < checkBoxes.length; index++)
			checkBoxes[index].setSelected(values == null ? false : values.get(index));
	}//initializeBitField(..)

	/** Assigns a preset string value from the field, converting from the BitSet object in the record.. */
	protected void initializeBitSetStringValue( JTextField field, String fieldName) throws Exception {
		PropertyDescriptor property = new PropertyDescriptor(fieldName, this.actualClass);
		Method getMethod = property.getReadMethod();
		Object[] args = new Object[0];
		BitSet value = (BitSet) getMethod.invoke(this.newRecord, args);
		StringBuffer text = new StringBuffer();
		// value.length() is one past the highest set bit, so trailing clear bits are not shown. A
		// null BitSet gives empty text.
		for ( int index = 0; value != null && index < value.length(); index++ ) {
			if ( value.get( index ) )
				text.append( "1" );
			else
				text.append( "0" );
			// A space follows every 8th bit. Nine bits 1,0,1,1,0,0,0,1,1 give "10110001 1".
			if ( (index+1) % 8 == 0 )
				text.append( " " );
		}
		field.setText( text.toString() );
	}//initializeBitSetStringValue( field, fieldName)

	/** Sets the text of the given field from the value of the indexed attribute at the given index of the
	 * current record.
	 */
	private void initializeIndexedField( String attributeName, JTextField attField, int index) throws Exception {
		// Find the info about the property: read and write methods and type of data, within the component
		// class:
		IndexedPropertyDescriptor property = new IndexedPropertyDescriptor(attributeName, this.newRecord.getClass());
		// Set the value in this component, based on the record
		attField.setText( DataRecordType.getIndexedTextValue( this.newRecord, property, index ).toString() );
	}

	/** Retrieves the value of the field named attributeName from the current record using reflection.
	 * The value is set in the given field for the user to initially see and edit. */
	private void initializeScalarField(String attributeName, Class<?> recordClass, JComponent attField ) throws
			IllegalAccessException, InvocationTargetException, IntrospectionException {
		PropertyDescriptor property = new PropertyDescriptor(attributeName, recordClass);
		if (attField instanceof JTextField)
			((JTextField)attField).setText( DataRecordType.getTextValue( this.newRecord, property ).toString() );
		else if (attField instanceof JComboBox) {
			Object value = DataRecordType.getTextValue( this.newRecord, property );
			// Initialize the combo box by first adding the value, if needed
			JComboBox combo = (JComboBox)attField;
			combo.setSelectedItem( value );
			// The check compares by reference. When the value did not become the selection, it is
			// added to the list and selected, so the record's current value is shown.
			if ( combo.getSelectedItem() != value ) {
				combo.addItem( value );
				combo.setSelectedItem( value );
			}
		}//instanceof JComboBox
	}//initializeScalarField

	/** Creates a panel of bit labels for the bit array property that has the given name.  Returns the check box
	 * components as an array of input fields. */
	protected JCheckBox[] printBitArray(Box form, String fieldName, String[] bitLabels) throws Exception {
        // The box with the scroll bars:
		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setPreferredSize( new Dimension(150, 100));
        // The bit box contains all the bit labels:
		Box bitBox = Box.createVerticalBox();
		scrollPane.setViewportView(bitBox);
		form.add(scrollPane);

		// The label for the bits:
		JLabel label = new JLabel(fieldName);
		bitBox.add(label);

		// The check boxes:
		JCheckBox[] checkBoxes = new JCheckBox[bitLabels.length];

		for (int bitIndex = 0; bitIndex < bitLabels.length; bitIndex++)
			checkBoxes[bitIndex] = addBitField(bitBox, bitLabels[bitIndex]);

		initializeBitField(fieldName, checkBoxes);
		return (checkBoxes);
	}//printBitArray(..)

	/** Adds a button for the given array property and indexing field.  When the button is clicked, the current
	 * value in the field defines the array size, which is written to the record before the fields are redrawn.
	 */
	private void printArrayUpdateButton(PropertyDescriptor indexProperty, Method writeMethod,
					final String arrayProperty, Box arrayBox, final JComponent indexField ) {
		JButton updateButton = new JButton("Update " + arrayProperty );
		arrayBox.add(updateButton);
		updateButton.addActionListener(event -> {
			try {
				if ( indexField instanceof JTextField ) {
					JTextField indexTextField = (JTextField)indexField;
					String text = indexTextField.getText();
					try {
						int value = Integer.parseInt( text );
						// Keep the user's current entries (at the current size) before the fields are redrawn
						indexTextField.setText( String.valueOf( indexProperty.getReadMethod().invoke( newRecord ) ) );
						updateProperties();
						// If applying the form failed, the typed count is put back into the field
						// and neither the size nor the layout changes.
						if ( updateFailed ) { indexTextField.setText( text ); return; }
						// This is the method with which we change the array size:
						writeMethod.invoke(newRecord, new Object[] { value });
						// Redraw the fields
						drawFieldsArea();
					} catch ( NumberFormatException nfe ) {
						// Text that is not an integer is ignored. Nothing is applied, resized or
						// redrawn.
						nfe.printStackTrace();
					}
				}
			} catch (Exception ioe) {
				ioe.printStackTrace();
			}
		});

	}//printArrayUpdateButton(..)

	/** Creates an array of text fields for the array property that has the given name.  Returns the text fields
	 * as an array of input fields for the caller to query and manipulate.  This box of fields has a button for
	 * changing the array size.
	 */
	protected JTextField[] printArrayField(Box form, String fieldName, String indexField) throws Exception {
		// The box with the scroll bars:
		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setPreferredSize(new Dimension(150, 100));
		// The bit box contains all the bit labels:
		Box bitBox = Box.createVerticalBox();
		scrollPane.setViewportView(bitBox);
		form.add(scrollPane);

		try {
			PropertyDescriptor indexProperty = new PropertyDescriptor( indexField, this.actualClass );
			Method getMethod = indexProperty.getReadMethod();
			Object[] params = new Object[0];
			// Find the array size integer field, which is the array index for the field
			int indexCount = Integer.parseInt( getMethod.invoke( this.newRecord, params ).toString() );

			// The text fields for the array:
			JTextField[] arrayField = new JTextField[indexCount];

			Method writeMethod = indexProperty.getWriteMethod();
			// The index attribute's field must already be in formFields, so it must come earlier
			// in getAttributeNames than the array attribute. Otherwise null is passed and the
			// button's handler does nothing, because null is never a JTextField.
			printArrayUpdateButton( indexProperty, writeMethod, fieldName, bitBox, formFields.get( indexField) );

			// The label for the array:
			JLabel label = new JLabel( fieldName + " (keyed on " + indexField + ")" );
			bitBox.add(label);

			printArrayLines( arrayField, bitBox, indexCount, fieldName );

			return( arrayField );
		} catch (IntrospectionException e) {
			logger.warning("For field " + fieldName + ", index " + indexField );
			e.printStackTrace();
			return null;
		}
	}//printArrayField(..)

	/** Creates a text field for each entry of the array and initializes it from the record. */
	private void printArrayLines( JTextField[] fieldArray, Box bitBox, int indexCount, String fieldName)
            throws Exception {
		for (int index = 0; index < indexCount; index++) {
			StringBuffer entryName = new StringBuffer(fieldName);
			entryName.append(":").append( index );
			fieldArray[index] = createTextField(bitBox, entryName.toString());
            // Initialize the value from the object property (indexed):
            initializeIndexedField( fieldName, fieldArray[index], index );
        }
	}//printArrayLines(..)

	protected JCheckBox addBitField(Box bitBox, String labelText) {
		// Add a label and a check box, centered
		JLabel label = new JLabel(labelText);
		label.setHorizontalAlignment( SwingConstants.RIGHT );
		label.setPreferredSize( new Dimension(125, 15));
		label.setHorizontalAlignment(SwingConstants.RIGHT);

		Box hBox = Box.createHorizontalBox();
		hBox.add( Box.createHorizontalGlue() );
		hBox.add(label);
		JCheckBox checkBox = new JCheckBox();
		checkBox.setPreferredSize(new Dimension(20, 15));
		checkBox.setMaximumSize(checkBox.getPreferredSize());
		hBox.add(checkBox);
		hBox.add( Box.createHorizontalGlue() );
		bitBox.add(hBox);

		return checkBox;
	}//addBitField(..)

	/** Creates a field for the given attribute name, a list box when the data store provides allowed values and
     a text field otherwise, and initializes it with the record's current value. Adds to the given form.
     @return the component that was created and added to the form. */
	protected JComponent createScalarField( Box form, String labelText ) throws Exception {
		// See if the data store can provide a list of possible values
		Collection<String> allowedValues = null;
		if ( this.dataStore != null )
			allowedValues = this.dataStore.getAvailableValues( labelText, this.recordType );
		JComponent field = null;
		// A null collection means a plain text field. An empty collection still gives a combo box,
		// with no preset items.
		if ( allowedValues != null )
			field = createListBox( form, labelText, allowedValues );
		else
			field = createTextField( form, labelText );

		initializeScalarField( labelText, this.actualClass, field );
		return( field );
	}//createScalarField(..)

	/** Creates and adds to the given box a text field for the given field name. */
	private JTextField createTextField( Box form, String labelText ) {
		Box nextBox = Box.createHorizontalBox();

		nextBox.add( Box.createHorizontalStrut( 20 ) );

		JLabel label = new JLabel(labelText);
		label.setPreferredSize( new Dimension( 90, 20 ) );
		label.setHorizontalAlignment( SwingConstants.RIGHT );
		nextBox.add(label);

		JTextField text = new JTextField(10);
		text.setPreferredSize(new Dimension(60, 20));
		if ( labelText.endsWith("Date") )
			text.setToolTipText( "Use date format dd-MMM-yyyy HH24:mm:ss, like '09-JUN-2020 13:51:16'" );
		nextBox.add( text );

		nextBox.add( Box.createHorizontalStrut( 25 ) );

		form.add( nextBox );
		form.add( Box.createVerticalStrut( 10 ) );
		return text;
	}//createTextField(..)

	/** Creates an editable list box with the given values and adds it under the given labelText. */
	private JComboBox<String> createListBox( Box form, String labelText, Collection<String> values ) {
		Box nextBox = Box.createHorizontalBox();

		nextBox.add( Box.createHorizontalStrut( 20 ) );

		JLabel label = new JLabel( labelText );
		label.setPreferredSize(new Dimension(90, 19));
		label.setHorizontalAlignment(SwingConstants.RIGHT);
		nextBox.add(label);

		// The Vector keeps the collection's iteration order for the list items.
		Vector<String> valueList = new Vector<String>( values );
		JComboBox<String> list = new JComboBox<String>( valueList );
		// The box is editable, so values outside the offered list can still be entered.
		list.setEditable( true );
		list.setPreferredSize(new Dimension(110, 19));
		nextBox.add( list);

		nextBox.add( Box.createHorizontalStrut( 25 ) );

		form.add( nextBox );
		form.add( Box.createVerticalStrut( 10 ) );
		return(list);
	}//createListBox(..)

	@Override
	public void setEditing( boolean value ) { this.editing = value; }

	@Override
	public void addCreationListener( DataRecordCreationListener listener ) {
		// The list is created on the first registration.
		if ( this.listeners == null )
			this.listeners = Lists.newArrayList();
		this.listeners.add( listener );
	}//addCreationListener(..)

	/** Gives listeners a chance to be informed of the update to the record.
	 * @param updating true if the object is being created/edited/updated; false otherwise
	 */
	protected void notifyListener( boolean updating ) {
		if ( this.listeners != null ) {
            // When the dialog is cancelled, listeners receive null instead of the record.
            this.listeners.forEach( ck ->
				ck.creationFinished( updating, updating ? this.newRecord : null ) );
        }//not null
	}//notifyListener()

	/** Applies the form data back to the record for which the new values are displayed. */
	protected void updateProperties() {
		// The flag is cleared on every call, so it reflects only the latest attempt.
		updateFailed = false;
		try {
			PropertyDescriptor[] props = Introspector.getBeanInfo(this.recordType.getRecordClass()).getPropertyDescriptors();
			PropertyDescriptor prop;

			for (String attName : this.recordType.getAttributeNames() ) {
				logger.fine(" about to set " + attName);
				// Find the information in props for the field with the given name:
				prop = null;
				for (int index = 0; index < props.length && prop == null; index++) {
					// Names match here ignoring case, but createFields matches exactly. A field is
					// only looked up under the exact attribute name it was stored with.
					if (attName.toUpperCase().equals(props[index].getName().toUpperCase()))
						prop = props[index];
				}

				// Assign the display value in the window to back into the object:
				if (prop != null) {
					if (prop instanceof IndexedPropertyDescriptor)
						assignArrayValue(this.formArrayFields.get(attName), attName);
					else
						assignValue(this.formFields.get(attName), attName);
				}
				else {
					logger.info( "Could not find property for " + attName );
				}
			}//for(attName)
		}
		// Handled exception has already been reported.  Just return from this function:
		catch ( HandledException handled ) { updateFailed = true; return; }
		// Unexpected exception:
		catch ( Exception e ) {
			updateFailed = true;
			e.printStackTrace();
			JOptionPane.showMessageDialog( null,
				"An error occurred.  You may report this error to Example Vendor technical support: " +
				e.toString() );
		}
	}//updateProperties()

}//end class DataRecordCreatorWindow
