package spry.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import spry.model.rules.RuleSet;

/**
 * Holds the application options by name. Every option the code asks for is defined here with its default;
 * the application properties (setProps) override those defaults and also answer for names that are not options
 * (class names such as "CsvOutput").
 * <p>
 * Transient changes (setTransientOption / unsetTransientOption) remember the value an option had before its
 * first transient change; restoreTransientOptions puts those values back. An option may belong to contexts,
 * named after the simple class name of the table model that reads it; table popups ask for the options of
 * their context.
 * <p>
 * The current rules file is kept in the preferences of package spry.model.rules under RuleSet.RULESET_LOCATION_KEY.
 */
public class NewOptionsManager
{
	private static final String AUTO_READ_RULES = "Auto Read And Save Filter Rules From File";

	private static NewOptionsManager instance = new NewOptionsManager();

	private final Map<String, NewOption> options = new ConcurrentHashMap<String, NewOption>();
	private final List<NewOptionChangeListener> listeners = new CopyOnWriteArrayList<NewOptionChangeListener>();
	/** value before the first transient change; null when the option did not exist */
	private final Map<String, Object> transientOriginals = new LinkedHashMap<String, Object>();
	private volatile Properties props = null;

	private RuleSet currentRules = null;
	private long currentRulesTime = 0;
	private File currentRulesFile = null;

	public static NewOptionsManager getInstance()
	{
		return instance;
	}

	private NewOptionsManager()
	{
		String[] onByDefault = {
				"Describe Pin With Channel Name",
				"Include Test Name in Displayed Test Name",
				"Include Test Number in Displayed Test Name",
				"Show Count on Pareto",
				"Show Wafer Edge on Wafer Map" };
		String[] offByDefault = {
				"Add Sequence to Re-used Test Name",
				"Allow Multiple Tests Per Name",
				"Allow Multiple Tests Per Number",
				"Allow Multiple Tests Per Number But Share Limits",
				"Always Recreate STDF Summary Records",
				"Assume Missing Retest Point Matches Original in Kappa",
				AUTO_READ_RULES,
				"Default Zoom to Limits",
				"Describe Pin With Logical Name",
				"Describe Pin With Physical Name",
				"Display Scaled Test Results",
				"Display Scaled Test Results Using Format String",
				"Display Unscaled Test Results Using Format String",
				"Expect All Tests For Every Passed Unit",
				"Expect Unit for All Tests",
				"Force Superseding of Duplicate Partids",
				"Force Superseding of Duplicate X/Y Parts",
				"Generate Separate Pareto Per File",
				"Ignore Test Plan Delimiter",
				"Include Bin Count in Wafer Map",
				"Include Bin Name in Description",
				"Include Bin Percent in Wafer Map",
				"Include Goal Cpk in TestStatsTable When Set",
				"Include Head in Site Description",
				"Include Lot in Waferid",
				"Include Only Last Result for Each Test for Each Part",
				"Include Original Results of Retested Parts in Counts",
				"Include Others Category in Paretos",
				"Include Site Results",
				"Include Sublots",
				"Include Units in Displayed Test Name",
				"Make Separate Test Per MPR PIN",
				"Maximize Plot Window Size",
				"Merge Programs When Loading Multiple Files",
				"Merge Simultaneously Opened Files",
				"Merge Wafers When Merging Files",
				"One Point Per File on Yield Trend",
				"Reverse X Axis of Wafer Map",
				"Reverse Y Axis of Wafer Map",
				"Save All Test Info In Every Record",
				"Show Bin Number on Wafer Map",
				"Show Empty Bins",
				"Show One Plot Per Page",
				"Show Pct on Pareto",
				"Show Surrounding Grid on Wafer Map",
				"Sort Tests By Test Order",
				"Store Part Test Time As Test",
				"Truncate Test Names at First Space",
				"Truncate Test Names at Last Space",
				"Use Current Limits When Recreating Summaries",
				"Use Hard Bin in Summary and Wafer Map",
				"Use UTC Instead of Local Time" };
		for (String name : onByDefault)
		{
			createOption(name, Boolean.TRUE, null);
		}
		for (String name : offByDefault)
		{
			createOption(name, Boolean.FALSE, null);
		}
		// options read by one kind of table, offered in that table's popup menu
		createOption("Show Limits as First Rows", Boolean.FALSE, "TestResultTableModel2");
		createOption("Show Only First Failed Test", Boolean.FALSE, "TestResultTableModel2");
		createOption("Use Part Sequence Instead of Part ID", Boolean.FALSE, "TestResultTableModel2");
		createOption("Show PF Per Test", Boolean.FALSE, "TestResultTableModel2");
		createOption("Show PF Per Test", Boolean.FALSE, "MultipleTestResultByTestTableModel");
		createOption("Show Non-Test Rows First in Results by Test", Boolean.FALSE, "TestResultByTestTableModel");
		createOption("Show Non-Test Rows First in Results by Test", Boolean.FALSE, "MultipleTestResultByTestTableModel");
		createOption("Read Test Conditions from DTR with COND:name=value,[name=value]...", Boolean.FALSE,
				"TestResultByTestTableModel");
	}

	/**
	 * Defines an option (or sets the value of an existing one) and adds it to a context.
	 *
	 * @param context the context name, or null for none
	 */
	public void createOption(String name, Object value, String context)
	{
		NewOption option = options.computeIfAbsent(name, n -> new NewOption(n, null));
		option.addContext(context);
		changeValue(option, normalize(value));
	}

	/**
	 * @return the value of the option; for names that are not options, the application property of that name
	 *         (null when there is none)
	 */
	public Object getOption(String name)
	{
		NewOption option = options.get(name);
		if (option != null)
		{
			return option.getValue();
		}
		Properties p = props;
		return p == null ? null : p.getProperty(name);
	}

	public boolean optionIsTrue(String name)
	{
		Object value = getOption(name);
		if (value instanceof Boolean)
		{
			return (Boolean) value;
		}
		return value instanceof String && Boolean.parseBoolean(((String) value).trim());
	}

	/**
	 * Sets an option, creating it if needed. A String given for a Boolean option is read as a Boolean.
	 * (Called by reflection from ApplicationSettings with exactly these parameter types.)
	 */
	public void setOption(String name, Object value)
	{
		NewOption option = options.computeIfAbsent(name, n -> new NewOption(n, null));
		if (value instanceof String && option.getValue() instanceof Boolean)
		{
			value = Boolean.valueOf(((String) value).trim());
		}
		changeValue(option, normalize(value));
	}

	/** Sets the option to true until restoreTransientOptions. */
	public void setTransientOption(String name)
	{
		changeTransiently(name, Boolean.TRUE);
	}

	/** Sets the option to false until restoreTransientOptions. */
	public void unsetTransientOption(String name)
	{
		changeTransiently(name, Boolean.FALSE);
	}

	/** Gives every transiently changed option back the value it had before its first transient change. */
	public void restoreTransientOptions()
	{
		Map<String, Object> originals;
		synchronized (transientOriginals)
		{
			originals = new LinkedHashMap<String, Object>(transientOriginals);
			transientOriginals.clear();
		}
		for (Map.Entry<String, Object> e : originals.entrySet())
		{
			if (e.getValue() == null)
			{
				if (options.remove(e.getKey()) != null)
				{
					fire(e.getKey(), getOption(e.getKey()));
				}
			}
			else
			{
				setOption(e.getKey(), e.getValue());
			}
		}
	}

	private void changeTransiently(String name, Boolean value)
	{
		synchronized (transientOriginals)
		{
			if (!transientOriginals.containsKey(name))
			{
				NewOption option = options.get(name);
				transientOriginals.put(name, option == null ? null : option.getValue());
			}
		}
		setOption(name, value);
	}

	/**
	 * Takes the application properties: they override the defaults of the options of the same name and answer
	 * getOption for other names.
	 */
	public void setProps(Properties properties)
	{
		props = properties;
		if (properties == null)
		{
			return;
		}
		for (String name : properties.stringPropertyNames())
		{
			if (options.containsKey(name))
			{
				setOption(name, properties.getProperty(name));
			}
		}
	}

	/** @return the names of all options */
	public Set<String> getOptions()
	{
		return new TreeSet<String>(options.keySet());
	}

	public Collection<NewOption> getAllOptions()
	{
		return new ArrayList<NewOption>(options.values());
	}

	/** @return the names of all contexts that hold options */
	public Collection<String> getOptionContexts()
	{
		Set<String> contexts = new TreeSet<String>();
		for (NewOption option : options.values())
		{
			Collection<String> c = option.getContexts();
			if (c != null)
			{
				contexts.addAll(c);
			}
		}
		return contexts;
	}

	/**
	 * @param context a context name, or a class (its simple name is the context name)
	 * @return the names of the options of that context, or null when there are none
	 */
	public List<String> getContextOptionList(Object context)
	{
		String key = (context instanceof Class) ? ((Class<?>) context).getSimpleName() : String.valueOf(context);
		List<String> names = new ArrayList<String>();
		for (NewOption option : options.values())
		{
			Collection<String> c = option.getContexts();
			if (c != null && c.contains(key))
			{
				names.add(option.getName());
			}
		}
		if (names.isEmpty())
		{
			return null;
		}
		names.sort(null);
		return names;
	}

	public void addListener(NewOptionChangeListener listener)
	{
		if (listener != null)
		{
			listeners.add(listener);
		}
	}

	public void removeListener(NewOptionChangeListener listener)
	{
		listeners.remove(listener);
	}

	public void logOptions(Logger logger)
	{
		Map<String, Object> sorted = new TreeMap<String, Object>();
		for (NewOption option : options.values())
		{
			sorted.put(option.getName(), option.getValue());
		}
		for (Map.Entry<String, Object> e : sorted.entrySet())
		{
			logger.info(e.getKey() + " = " + e.getValue());
		}
	}

	/**
	 * @return the rules set with setCurrentRules; when option "Auto Read And Save Filter Rules From File" is on,
	 *         the rules are (re)read from the current rules file whenever that file is newer
	 */
	public synchronized RuleSet getCurrentRules()
	{
		if (optionIsTrue(AUTO_READ_RULES))
		{
			File f = getCurrentRulesFile();
			if (f != null && f.exists() && (currentRules == null || f.lastModified() > currentRulesTime))
			{
				RuleSet read = RuleSet.readFromFile(f);
				if (read != null)
				{
					currentRules = read;
					currentRulesTime = f.lastModified();
				}
			}
		}
		return currentRules;
	}

	public synchronized void setCurrentRules(RuleSet rules)
	{
		currentRules = rules;
		currentRulesTime = System.currentTimeMillis();
	}

	/** @return the current rules file, as last set here or in an earlier run; null when none was set */
	public synchronized File getCurrentRulesFile()
	{
		if (currentRulesFile == null)
		{
			String location = rulesPrefs().get(RuleSet.RULESET_LOCATION_KEY, null);
			if (location != null && !location.isEmpty())
			{
				currentRulesFile = new File(location);
			}
		}
		return currentRulesFile;
	}

	public synchronized void setCurrentRulesFile(File f)
	{
		currentRulesFile = f;
		if (f == null)
		{
			rulesPrefs().remove(RuleSet.RULESET_LOCATION_KEY);
		}
		else
		{
			rulesPrefs().put(RuleSet.RULESET_LOCATION_KEY, f.getAbsolutePath());
		}
	}

	private static Preferences rulesPrefs()
	{
		return Preferences.userNodeForPackage(RuleSet.class);
	}

	/** Boolean values are kept as Boolean.TRUE / Boolean.FALSE, as callers compare with ==. */
	private static Object normalize(Object value)
	{
		return (value instanceof Boolean) ? Boolean.valueOf((Boolean) value) : value;
	}

	private void changeValue(NewOption option, Object value)
	{
		Object old = option.getValue();
		option.setValue(value);
		if (!Objects.equals(old, value))
		{
			fire(option.getName(), value);
		}
	}

	private void fire(String name, Object value)
	{
		for (NewOptionChangeListener l : listeners)
		{
			l.optionValueChanged(name, value);
		}
	}
}
