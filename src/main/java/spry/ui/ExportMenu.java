package spry.ui;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import spry.model.ModelClassFactory;
import spry.model.RecordBasedDataStore;
import spry.output.FileExportManager;
import spry.output.GalaxyOutput;
import spry.output.JsonExport;
import spry.output.TDTFStreamer;
import spry.reader.stdf.StdfDataStore;
import spry.ui.pro.XlsOutput;
import spry.ui.util.DataStoreSource;
import spry.ui.view.NewModelView;

/** This is the top-level menu for all export actions.  Adds a sub-menu item for implementations
 * of XlsOutput, Json, etc.
 */
public class ExportMenu extends JMenu {
	private static final long serialVersionUID = 1L;
	private NewModelView knownView = null;
	@SuppressWarnings("unused")
	private DataStoreSource dataStoreSource = null;

	public ExportMenu() {
		super("Export Data...");
		init();
	}

	public ExportMenu(NewModelView view) {
		super("Export Data...");
		if ( view != null )
			this.knownView = view;
		init();
	}

	private void init() {
		// Place a local reference to knownView so the menu listener can refer to it
		NewModelView kView = this.knownView;
		// Rebuild the menu items each time the menu is selected:
		this.addMenuListener( new MenuListener() {
			@Override
			public void menuCanceled(MenuEvent e) { }
			@Override
			public void menuSelected(MenuEvent e) {
				removeAll();
				// Add all possible model views as options that the user could export data from.  Consider the
				// selected tab if nothing specific has been set.
				boolean parametricFound = false;
				ArrayList<NewModelView> viewList = Lists.newArrayList();
				DataFileView currentView = QuickEditApp.getInstance().getCurrentView();

				// If the creator of this menu knows about a special view for exporting data, then
				// force the use of that one view:
				if ( kView != null ) {
					addView( kView );
				}
				else if ( currentView != null ) {
					NewModelView selectedView = currentView.getSelectedView();
					if ( selectedView != null ) {
						addView( selectedView );
						addSeparator();
					}
					// Iterate over the set of all views for this window and add as menu items
					ModelClassFactory<NewModelView> factory = currentView.getViewFactory();
					for ( NewModelView view : factory.getMembers() )
						viewList.add( view );
				}
				// Sort the list of views
				Collections.sort( viewList );
				for ( NewModelView nextView : viewList )
					addView( nextView );

				if ( currentView != null ) {
					addSeparator();
					RecordBasedDataStore rbds = currentView.getDataStore();

					JMenuItem allViews = new JMenuItem("Export All Open Views");
					add( allViews );
					FileController allViewFc = new FileController();
					allViewFc.setFixedFormat( FileExportManager.OutputFormat.XLSX.getFileFilter(),
												new XlsOutput( currentView.getAllOpenViews() ) );
					allViews.addActionListener( allViewFc );

					JMenuItem tdtf = new JMenuItem( TDTFStreamer.NAME );
					add( tdtf );
					FileController tdtfFc = new FileController();
					tdtfFc.setFixedFormat( FileExportManager.OutputFormat.makeFileFilter( "tdtf", TDTFStreamer.NAME ),
												new TDTFStreamer( rbds ) );
					tdtf.addActionListener( tdtfFc );

					// If this is an STDF data store, then provide a GalaxyOutput output type option on
					// the top-level menu
					if ( rbds instanceof StdfDataStore ) {
						JMenuItem gs = new JMenuItem("Galaxy Format" );
						add( gs );
						FileController fc = new FileController();
						StdfDataStore ds = (StdfDataStore) rbds;
						fc.setFixedFormat( FileExportManager.OutputFormat.CSV.getFileFilter(),
												new GalaxyOutput( ds ) );
						gs.addActionListener( fc );
					}//instanceof StdfDataStore

					JMenuItem json = new JMenuItem("JSON Format" );
					add( json );
					FileController jfc = new FileController();
					JsonExport jsonFormat = new JsonExport( rbds );
					jfc.setFixedFormat( jsonFormat.getFileFilter(), jsonFormat );
					json.addActionListener( jfc );
				}// if currentView not null
			}//menuSelected(..)
			@Override
			public void menuDeselected(MenuEvent e) { }
		});
	}//init()

	private void addView( NewModelView view ) {
		JMenuItem item = new JMenuItem( view.getName() );
		add( item );
		item.addActionListener( new FileController( view ) );
	}//addView(..)

}//end class ExportMenu
