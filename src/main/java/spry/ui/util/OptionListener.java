/*
 * Builds a Swing options menu from the option manager's registered settings each time the menu
 * opens, and writes checkbox toggles back to that manager. Opening the menu clears it, places
 * Boolean options either at top level or in one submenu per context, then adds fixed entries that
 * open configuration dialogs, pick the SQLite folder, prompt for a Cpk goal, choose a rules file
 * and log option values. Every checkbox shares this listener, so a click is mapped back to an
 * option through the item's text. Choosing a rules file loads a CSV or JSON rule set and stores
 * both the rules and the file in the manager.
 */
package spry.ui.util;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.filechooser.FileNameExtensionFilter;

import spry.model.BasicSummary;
import spry.model.rules.RuleSet;
import spry.output.DatabaseConnectionManager;
import spry.ui.pro.chart.EditCustomChartListDialog;
import spry.util.ApplicationSettings;
import spry.util.FileUtils;
import spry.util.NewOption;
import spry.util.NewOptionsManager;

public class OptionListener implements ActionListener, MenuListener {
	private NewOptionsManager opMgr = NewOptionsManager.getInstance();
	private static Logger logger = Logger.getLogger("spry.ui");
	/**
	 * May be null, in which case no menu listener is registered and menuSelected does nothing.
	 */
	private JMenu optionsMenu;
	
	/** Subscribe a menu which is rebuilt from the registered options whenever it is selected
	 * 
	 * @param menu the menu to deal with options
	 */
	public OptionListener(JMenu menu) {
		this.optionsMenu = menu;
		
		// Fill options menu with Boolean options each time it is selected
		if (menu != null) {		
			menu.addMenuListener(this);
		}
	}
	
	/**
	 * Only checkboxes built by addOptionToMenu register this as their action listener, so the cast
	 * holds and the item text is the option name.
	 */
	@Override
	public void actionPerformed(ActionEvent event) {
		// Store the new state of the clicked option
		JCheckBoxMenuItem item = (JCheckBoxMenuItem) event.getSource();
		String itemName = item.getText();
		if (item.isSelected()) {
			opMgr.setOption(itemName, Boolean.TRUE);
		} else {
			opMgr.setOption(itemName, Boolean.FALSE);
		}
	}
	
	/**
	 * Options whose value is not a Boolean get no item, so non-Boolean settings never appear in
	 * the menu.
	 */
	public void addOptionToMenu(JComponent menu, String option) {
		Object value = opMgr.getOption(option);
		if (value instanceof Boolean) {
			JCheckBoxMenuItem item = new JCheckBoxMenuItem(option);
			item.setSelected(value == Boolean.TRUE);
			menu.add(item);		
			item.addActionListener(this);
		}		
	}

	@Override
	public void menuDeselected(MenuEvent m) {
	}

	@Override
	public void menuCanceled(MenuEvent m) {
	}

	@Override
	public void menuSelected(MenuEvent m) {
		if (this.optionsMenu != null) {
			// Remove old
			optionsMenu.removeAll();
			
			// Add all options, grouped (if possible) by category
			NewOptionsManager opMgr = NewOptionsManager.getInstance();
			List<String> optionList = Lists.newArrayList(opMgr.getOptions());
			Collections.sort(optionList);
			
			Collection<NewOption> options = opMgr.getAllOptions();
			// Put known contexts in submenus
			Map<String, JMenu> subMenus = Maps.newTreeMap();		
			// Non-contextual entries which include named context parts
			List<String> combinedNames = Lists.newArrayList();
			// Context names are seeded so each submenu gets a slot in the sorted top-level order;
			// options without contexts add their own names, and an option with several contexts is
			// added to each submenu. Example: option Alpha with no context and Zeta in context
			// Charts sort to [Alpha, Charts], giving an Alpha checkbox followed by a Charts
			// submenu.
			combinedNames.addAll(opMgr.getOptionContexts());
			for (NewOption nextOption: options) {
				if (nextOption.getContexts() == null) {
					combinedNames.add(nextOption.getName());
				} else {
					for (String context: nextOption.getContexts()) {
						JMenu subMenu = subMenus.get(context);
						if (subMenu == null) {
							subMenu = new JMenu(context);
							subMenus.put(context, subMenu);
						}
						addOptionToMenu(subMenu, nextOption.getName());
					}
				}
			}
			Collections.sort(combinedNames);
			for (String name: combinedNames) {
				// A name with no submenu is treated as an option name; a context that no option
				// uses therefore shows only if a Boolean option shares its name.
				JMenu subMenu = subMenus.get(name);
				if (subMenu == null) {
					addOptionToMenu(optionsMenu, name);
				} else {
					optionsMenu.add(subMenu);
				}
			}
			// Specific PAT limits
			optionsMenu.addSeparator();
			JMenuItem pat = new JMenuItem("PAT Limits Configuration");
			pat.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent ae) {
					// The second argument selects whether the dialog edits the PAT or the sanity
					// preferences.
					new PatLimitPreferencesDialog(PatLimitPreferencesDialog.PAT_TITLE, true);
					
				}
			});
			JMenuItem sanity = new JMenuItem("Sanity (Outlier) Limits Configuration");
			sanity.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent ae) {
					new PatLimitPreferencesDialog(PatLimitPreferencesDialog.SANITY_TITLE, false);					
				}
			});
			
			JMenuItem testStepStage = new JMenuItem("Test Stage and Test Step Configuration");
			testStepStage.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent ae) {
					new RetestMergePreferencesDialog();					
				}
			});
			JMenu dbLoc = new JMenu("Set Storage Location for Database");
			JMenuItem sqlliteLoc = new JMenuItem("Set Storage Location for Sqlite Database File");
			dbLoc.add(sqlliteLoc);
			sqlliteLoc.addActionListener(a -> {
				Preferences.userNodeForPackage(DatabaseConnectionManager.class);
				
				final String title = "Choose the folder to store the database";
				String dirName = DatabaseConnectionManager.getInstance().getLocationValue();
				// A null or empty stored location starts the chooser with no current directory.
				File currentDir = (dirName == null || dirName.isEmpty())? null: new File(dirName);
				DialogUtils.getDirectoryPreference(currentDir, title, dir -> {
					// An empty array means nothing was chosen; otherwise the current connection is
					// closed before the first chosen folder becomes the location.
					if (dir.length > 0) {										
						DatabaseConnectionManager.getInstance().close();
						DatabaseConnectionManager.getInstance().setLocationValue(dir[0].getAbsolutePath());
					}
				});
			}); // end actionListener

			JMenuItem postgresLoc = new JMenuItem("Set Postgresql DB Location");
			postgresLoc.addActionListener(a -> {
				new PostgresConfigDialog();				
			});
			dbLoc.add(postgresLoc);
			JMenuItem cond = new JMenuItem("Customize Test Condition Key");
			cond.addActionListener(ae -> new ConditionKeyDialog());
			optionsMenu.add(pat);
			optionsMenu.add(sanity);
			optionsMenu.add(testStepStage);
			optionsMenu.add(cond);
			
			JMenuItem editReports = new JMenuItem("Edit Custom Chart List");
			optionsMenu.add(editReports);
			
			// Checked on each rebuild, so toggling this option shows or hides the Goal Cpk item
			// the next time the menu opens.
			if (opMgr.optionIsTrue("Include Goal Cpk in TestStatsTable When Set")) {
				JMenuItem desiredCpk = new JMenuItem("Goal Cpk");
				desiredCpk.addActionListener(ae -> {
					Preferences.userNodeForPackage(BasicSummary.class);
					double cpkGoal = ApplicationSettings.getInstance().getCpkGoal();
					String input;
					input = JOptionPane.showInputDialog(optionsMenu, "Enter Cpk Goal",
							Double.toString(cpkGoal));
					// Cancel returns null and empty input is ignored; unparsable text shows a
					// message and keeps the old goal, while "1.33" stores 1.33.
					if (input != null && !input.isEmpty()) {
						try {
							double value = Double.parseDouble(input);
							ApplicationSettings.getInstance().setCpkGoal(value);
						} catch (NumberFormatException nfe) {
							JOptionPane.showMessageDialog(optionsMenu, input + " is not a valid cpk");
						}
					}
				});
				optionsMenu.add(desiredCpk);
				
			}
			
			optionsMenu.add(dbLoc);	
			JMenuItem rulesFile = new JMenuItem("Set Value Transformation Rules File");
			rulesFile.addActionListener(a -> chooseRulesFile());
			optionsMenu.add(rulesFile);
			
			editReports.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent ae) {
					new EditCustomChartListDialog();					
				}
			});
			optionsMenu.addSeparator();
			optionsMenu.add(new AbstractAction("Log Option Values") {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					// Writes to the "spry.reader.stdf" logger rather than this class's "spry.ui"
					// logger.
					NewOptionsManager.getInstance().logOptions(Logger.getLogger("spry.reader.stdf"));					 
					
				}
			});
		}	}
	
	/**
	 * Starts in the current rules file's folder with that file preselected. The extension decides
	 * the reader, ignoring case; any other extension is only logged. Rules and file are stored
	 * together and only after a successful read, so an IOException leaves the previous rules in
	 * place.
	 */
	public void chooseRulesFile() {
		JFileChooser chooser = new JFileChooser();
		chooser.setMultiSelectionEnabled(false);
		File current = NewOptionsManager.getInstance().getCurrentRulesFile();
		if (current != null) {			
			chooser.setCurrentDirectory(current.getParentFile());
			chooser.setSelectedFile(current);
		}
		chooser.setFileFilter(new FileNameExtensionFilter("JSON or CSV", "CSV", "JSON"));
		int loadOption = chooser.showOpenDialog(null);
		File input = null;
		if (loadOption == JFileChooser.APPROVE_OPTION) {
			input = chooser.getSelectedFile();
			try {
				String extension = FileUtils.getExtension(input);
				RuleSet rules = null;
				if (extension.equalsIgnoreCase("csv")) {
					rules = RuleSet.readFromCsv(input);
				} else if (extension.equalsIgnoreCase("json")) {
					rules = RuleSet.readFromJson(input);
				} else {
					logger.warning("Cannot read or store rules from files of type " + extension);
				}
				if (rules != null) {
					NewOptionsManager.getInstance().setCurrentRules(rules);
					NewOptionsManager.getInstance().setCurrentRulesFile(input);
				}
			} catch (IOException io) {
				logger.warning(io.toString() + " in chooseRulesFile");
				io.printStackTrace();
			}
		}
	}
	
}
