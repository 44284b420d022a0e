/*
 * Builds the registry of model views the UI can offer, keyed by display name, from a Properties
 * object. getModelViewFactory creates an initializer, runs initializeTables once and returns the
 * filled factory. Each helper first asks the factory for a view under the name and only creates
 * and registers one when none is found. A name registered earlier therefore keeps its first
 * settings, except for the model class, which the table helpers overwrite. Model classes come
 * either from the call itself or from the property named after the view through
 * ComponentClassHelper.getPropClass, and a missing class means the view is skipped.
 */
package spry.ui.view;

import java.awt.event.MouseListener;
import java.util.Properties;
import java.util.logging.Logger;

import spry.input.DataRecordType;
import spry.model.Lot;
import spry.model.ModelClassFactory;
import spry.model.Test;
import spry.model.bin.Bin;
import spry.model.bin.BinSummary;
import spry.model.part.PartInsertion;
import spry.model.tables.DataHolderValuesModel;
import spry.model.tables.PartTestTableModel;
import spry.model.tables.RecordTypeTableModel;
import spry.model.tables.StatSummaryTableModel;
import spry.model.tables.TestConditionTableModel;
import spry.model.tables.TestResultTableModel2;
import spry.model.tables.WaferMapChangedModel;
import spry.model.tables.WaferMapCsvModel;
import spry.model.tables.WaferMapModel;
import spry.model.test.TestResult;
import spry.reader.stdf.ATR;
import spry.reader.stdf.BPS;
import spry.reader.stdf.DTR;
import spry.reader.stdf.FAR;
import spry.reader.stdf.GDR;
import spry.reader.stdf.HBR;
import spry.reader.stdf.MIR;
import spry.reader.stdf.MRR;
import spry.reader.stdf.PCR;
import spry.reader.stdf.PGR;
import spry.reader.stdf.PIR;
import spry.reader.stdf.PLR;
import spry.reader.stdf.PMR;
import spry.reader.stdf.PRR;
import spry.reader.stdf.PSR;
import spry.reader.stdf.RDR;
import spry.reader.stdf.SBR;
import spry.reader.stdf.SDR;
import spry.reader.stdf.STR;
import spry.reader.stdf.TSR;
import spry.reader.stdf.WCR;
import spry.reader.stdf.WIR;
import spry.reader.stdf.WRR;
import spry.stdf.FTRResult;
import spry.stdf.MPRResult;
import spry.stdf.PTRResult;
import spry.ui.pro.TestResultByTestTableModel;
import spry.util.ComponentClassHelper;
import spry.util.ValidationError;

public class ModelViewFactoryInitializer {
	/**
	 * Configuration consulted for view classes, record-type switches and the ShowAllViews flag.
	 */
	Properties props;

	public ModelViewFactoryInitializer(Properties p) {
		props = p;
	}

	/**
	 * Registry of views by name that every helper reads and writes.
	 */
	private ModelClassFactory<NewModelView> factory = new ModelClassFactory<NewModelView>(NewModelView.class);

	/**
	 * Looks up the model class in the property named after the view. Nothing is registered when
	 * that property yields no class.
	 */
	private void initializeOneTable(String name, boolean showByDefault) {
		Class<?> modelClass = ComponentClassHelper.getPropClass(props, name);
		if (modelClass != null) {
			initializeOneTable(name, modelClass, showByDefault, null, true);
		}
	}

	private NewModelView initializeOneTable(String name, Class<?> modelClass, boolean showByDefault) {
		return initializeOneTable(name, modelClass, showByDefault, null, true);
	}

	private void initializeOneTable(String name, boolean showByDefault, Class<?> modelRecordClass) {
		Class<?> modelClass = ComponentClassHelper.getPropClass(props, name);
		if (modelClass != null) {
			initializeOneTable(name, modelClass, showByDefault, modelRecordClass, true);
		}
	}

	private NewModelView initializeOneTable(String name, Class<?> modelClass, boolean showByDefault,
			Class<?> modelRecordClass) {
		// Record-type views can be switched off by a property named after the record class's
		// simple name. For example, PRR=false in any case makes the PRR view return null and
		// leaves it unregistered. modelRecordClass must be non-null for RecordTypeTableModel.
		if (modelClass == RecordTypeTableModel.class) {
			String prop = props.getProperty(modelRecordClass.getSimpleName());
			if(prop != null && prop.equalsIgnoreCase("false"))
				return null;
		}
		return initializeOneTable(name, modelClass, showByDefault, modelRecordClass, true);
	}

	private NewModelView initializeOneTable(String name, Class<?> modelClass, boolean showByDefault,
			Class<?> modelRecordClass, boolean allowColumnFormat) {
		if (modelClass == null) {
			return null;
		}
		// ShowAllViews=true in any case forces default visibility on. Visibility is only applied
		// when the view is first created here.
		String showProp = props.getProperty("ShowAllViews");
		if (showProp != null && showProp.equalsIgnoreCase("true")) {
			showByDefault = true;
		}
		NewModelView view = factory.getMember(name, false);
		if (view == null) {
			TableModelView tmv = new TableModelView();
			view = tmv;
			view.setModelClass(modelClass);
			view.setIdentifier(name);
			view.setVisibleByDefault(showByDefault);
			tmv.setAllowColumnFormat(allowColumnFormat);
			tmv.setModelRecordClass(modelRecordClass);
			factory.setMember(name, view);
		}
		// Runs for existing views too, so a later call with the same name replaces the model class
		// of the view stored earlier.
		view.setModelClass(modelClass);
		return view;
	}

	/**
	 * Returns the new view only when this call created it, and null when the name was already
	 * registered.
	 */
	private DataHolderTableView initializeOneDataHolderTable(String name, boolean showByDefault, Class<?> dataClass,
			String subListName, boolean showChildParents) {
		NewModelView view = factory.getMember(name, false);
		DataHolderTableView tv = null;
		if (view == null) {
			tv = new DataHolderTableView(dataClass, subListName);
			tv.setModelClass(DataHolderValuesModel.class);
			tv.setIdentifier(name);
			tv.setShowChildParents(showChildParents);
			factory.setMember(name, tv);
		}
		// The view is registered by now, so this call takes the existing-view path and only sets
		// the model class to DataHolderValuesModel again.
		initializeOneTable(name, DataHolderValuesModel.class, showByDefault, null, true);
		return tv;
	}

	/**
	 * Panel views are instances of the configured class itself. That class must implement
	 * NewModelView and have an accessible no-argument constructor, and it also becomes the view's
	 * model class.
	 */
	private void initializeOnePanelDisplay(String name, boolean showByDefault) {
		Class<?> c = ComponentClassHelper.getPropClass(props, name);
		if (c == null) {
			return;
		}
		NewModelView view = factory.getMember(name, false);
		if (view == null) {
			try {
				view = (NewModelView) c.newInstance();
				try {
					// Attaches the DataTableMouseListener when it can be loaded and created. Any
					// failure there is ignored, and the view is registered without it.
					Class<?> mouseListenerClass = Class.forName("spry.ui.DataTableMouseListener");
					Object instance = mouseListenerClass.newInstance();
					view.addMouseListener((MouseListener) instance);
				} catch (Exception e) {
				}
				view.setModelClass(c);
				view.setIdentifier(name);
				view.setVisibleByDefault(showByDefault);
				factory.setMember(name, view);
			} catch (IllegalAccessException iae) {
				Logger.getLogger("spry.ui").warning(iae.toString());
			} catch (InstantiationException ie) {
				Logger.getLogger("spry.ui").warning(ie.toString());
			}
		}
	}

	/**
	 * Each call builds a new factory from the given properties, and nothing is shared between
	 * calls.
	 */
	public static ModelClassFactory<NewModelView> getModelViewFactory(Properties p) {
		ModelViewFactoryInitializer f = new ModelViewFactoryInitializer(p);
		f.initializeTables();
		return f.factory;
	}

	public void initializeTables() {

		// --------------------------------------------------------------------
		// Add All the Table Models that can be selected in the UI. Many
		// ModelViews
		// use the same underlying TableModel.
		// --------------------------------------------------------------------

		initializeOnePanelDisplay("File Summary", true);
		initializeOnePanelDisplay("Lot Tree", false);
		initializeOneTable("Parametric Results", TestResultTableModel2.class, true);
		// Uses the class configured under "All Records", and without that property the view is
		// absent.
		initializeOneTable("All Records", true);
		// Column formatting is turned off for this view and for Multiple Results by Test.
		initializeOneTable("Results by Test", TestResultByTestTableModel.class, false, null, false);
		// The record-type views share RecordTypeTableModel and differ only in the record class.
		// That class also names the property that can switch the view off.
		initializeOneTable("Parametric Test Records (PTR)", RecordTypeTableModel.class, false, PTRResult.class);
		initializeOneTable("Part Result Records (PRR)", RecordTypeTableModel.class, false, PRR.class);
		initializeOneTable("Test Synopsis Records (TSR)", RecordTypeTableModel.class, false, TSR.class);
		initializeOneTable("Hardware Bin Records (HBR)", RecordTypeTableModel.class, true, HBR.class);
		initializeOneTable("Audit Trail Records (ATR)", RecordTypeTableModel.class, false, ATR.class);
		initializeOneTable("Software Bin Records (SBR)", RecordTypeTableModel.class, true, SBR.class);
		initializeOneTable("Part Count Records (PCR)", RecordTypeTableModel.class, false, PCR.class);
		initializeOneTable("Pin Group Records (PGR)", RecordTypeTableModel.class, false, PGR.class);
		initializeOneTable("Pattern Sequence Records (PSR)", RecordTypeTableModel.class, false, PSR.class);
		initializeOneTable("Pin Map Records (PMR)", RecordTypeTableModel.class, false, PMR.class);
		initializeOneTable("Master Information Record (MIR)", RecordTypeTableModel.class, false, MIR.class);
		initializeOneTable("Master Results Record (MRR)", RecordTypeTableModel.class, false, MRR.class);
		initializeOneTable("Datalog Text Records (DTR)", RecordTypeTableModel.class, false, DTR.class);
		// GDR records go through the data holder view with the sub-list "GDR", so the record-type
		// switch does not apply to them.
		initializeOneDataHolderTable("Generic Data Records (GDR)", false, GDR.class, "GDR", false);
		initializeOneTable("Scan Test Records (STR)", RecordTypeTableModel.class, false, STR.class);
		initializeOneTable("Pin List Records (PLR)", RecordTypeTableModel.class, false, PLR.class);
		initializeOneTable("Wafer Configuration Records (WCR)", RecordTypeTableModel.class, false, WCR.class);
		initializeOneTable("Wafer Result Records (WRR)", RecordTypeTableModel.class, false, WRR.class);
		initializeOneTable("Functional Test Records (FTR)", RecordTypeTableModel.class, false, FTRResult.class);
		initializeOneTable("Multiple Parametric Records (MPR)", RecordTypeTableModel.class, false, MPRResult.class);
		initializeOneTable("Site Description Records (SDR)", RecordTypeTableModel.class, false, SDR.class);
		initializeOneTable("Part Information Records (PIR)", RecordTypeTableModel.class, false, PIR.class);
		initializeOneTable("File Attribute Records (FAR)", RecordTypeTableModel.class, false, FAR.class);
		initializeOneTable("Retest Data Records (RDR)", RecordTypeTableModel.class, false, RDR.class);
		initializeOneTable("Begin Program Segment Records (BPS)", RecordTypeTableModel.class, false, BPS.class);

		initializeOneTable("Wafer Bin Map Csv", WaferMapCsvModel.class, false, PRR.class);
		initializeOneTable("Test Conditions", TestConditionTableModel.class, false, String.class);
		// tests is non-null only when this call created the view, and its show-child-parents flag
		// is then already true from the argument.
		DataHolderTableView tests = initializeOneDataHolderTable("Test Descriptions", false, Test.class, "Tests", true);
		if (tests != null) {
			tests.setShowChildParents(true);
		}

		initializeOneTable("Wafer Bin Table", WaferMapModel.class, false, PRR.class);
		initializeOneTable("Wafer Bin Changes", WaferMapChangedModel.class, false, PRR.class);
		// The model class comes from properties. If it is absent, the five-argument helper returns
		// null and no view is added.
		initializeOneTable("Multiple Results by Test", ComponentClassHelper.getPropClass(props, "Multiple Results by Test"),
				false, null, false);

		// These views take their model class from properties but carry a fixed record class, and
		// they bypass the record-type switch.
		initializeOneTable("Test Fail %", false, Test.class);
		initializeOneTable("Bin Count Pareto", false, Bin.class);
		
		initializeOneTable("Wafer Information Records (WIR)", RecordTypeTableModel.class, false, WIR.class);

		initializeOneTable("Bin % Pareto", false, Bin.class);
		initializeOneTable("Stacked Bin Map", false);

		// The trailing space is part of the registry key.
		initializeOneTable("Statistics ", StatSummaryTableModel.class, false, Test.class);
		// Explicitly allows column formatting, as the shorter overloads also do.
		initializeOneTable("Part Test Rows", PartTestTableModel.class, false, TestResult.class, true);
		initializeOneTable("Part Summary", false, PartInsertion.class);
		initializeOneTable("BinSummary", false, BinSummary.class);
		initializeOneTable("Validation Errors", false, ValidationError.class);
		initializeOneTable("Record Type Counts", false, DataRecordType.class);
		initializeOneTable("Lot Yield", false, Lot.class);
	}
}
