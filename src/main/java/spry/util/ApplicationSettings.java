/*
 * Holds application-wide settings as one shared instance: a lazily built test comparator, and a
 * Cpk goal cached from user preferences. The comparator is dropped whenever one of four watched
 * options changes, so the next getCurrentTestSort call rebuilds it from current option values.
 * Option access goes through reflection over whichever options-manager class loads, resolved once
 * when the class initializes.
 */
package spry.util;

import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import spry.model.BasicSummary;
import spry.model.Test;

public class ApplicationSettings implements NewOptionChangeListener
{
	/**
	 * Stays null until first read; getCpkGoal then loads it once from preferences.
	 */
	private Double cpkGoal = null;

	/**
	 * Static initializers run in textual order, so this constructor runs before defineOMFields
	 * fills the reflective fields.
	 */
	private static ApplicationSettings instance = new ApplicationSettings();

	public static ApplicationSettings getInstance()
	{
		return instance;
	}

	private Comparator<Test> testSorter;

	private Set<String> optionsOfInterest;

	private ApplicationSettings()
	{
		testSorter = null;
		// Registration lets optionValueChanged invalidate the cached sorter.
		NewOptionsManager.getInstance().addListener(this);
		// These strings must match option names exactly, or changes to those options won't rebuild
		// the sorter.
		optionsOfInterest = new HashSet<String>();
		optionsOfInterest.add("Allow Multiple Tests Per Name");
		optionsOfInterest.add("Allow Multiple Tests Per Number");
		optionsOfInterest.add("Allow Multiple Tests Per Number But Share Limits");
		optionsOfInterest.add("Merge Programs When Loading Multiple Files");
	}
	public Comparator<Test> getCurrentTestSort()
	{
		// The sorter snapshots option values in its constructor, so rebuilding it is how option
		// changes take effect.
		if (testSorter == null)
		{
			testSorter = new DefaultTestSort();
		}
		return testSorter;
	}

	private static Method getOption = null;
	private static Method setOption = null;
	private static Method optionIsTrue = null;
	private static Object optionsManager = null;
	/**
	 * Set when only the older manager class loads; checkOptionSafely then reads through getOption
	 * instead of the newer manager.
	 */
	private static boolean useOld = false;

	static
	{
		defineOMFields();
	}
	@Override
	public void optionValueChanged(String optionName, Object newValue)
	{
		if (optionsOfInterest.contains(optionName))
		{
			testSorter = null;
		}
	}


	private static void defineOMFields()
	{
		try
		{
			String omPath = "spry.util.NewOptionsManager";
			String oldOmPath = "spry.ui.util.OptionsManager";
			Class<?> cl = null;
			// The newer manager is tried first, and any Throwable, including linkage errors, falls
			// back to the older class.
			try
			{
				cl = Class.forName(omPath);
			}
			catch (Throwable e2)
			{
				useOld = true;
				cl = Class.forName(oldOmPath);
			}
			getOption = cl.getMethod("getOption", String.class);
			setOption = cl.getMethod("setOption", String.class, Object.class);
			optionIsTrue = cl.getMethod("optionIsTrue", String.class);
			Method getInstance = cl.getMethod("getInstance");
			optionsManager = getInstance.invoke(null);

		}
		catch (Exception ex)
		{
			// On failure the Method fields stay null, so later reflective calls throw and their
			// callers' catch blocks absorb it.
			ex.printStackTrace();
		}
	}

	public static void setOptionSafely(String optionName, Object optionValue)
	{
		try
		{
			setOption.invoke(optionsManager, optionName, optionValue);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static boolean checkOptionSafely(String optionName)
	{
		try
		{
			Boolean value = false;
			if (useOld)
			{
				value = (Boolean) getOption.invoke(optionsManager, optionName);
			}
			else
			{
				value = NewOptionsManager.getInstance().optionIsTrue(optionName);
			}
			// A null option value counts as false instead of failing on unboxing.
			if (value == null)
			{
				return false;
			}
			return value;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}


	private class DefaultTestSort implements Comparator<Test>
	{
		private boolean nameReuse;
		private boolean numberReuse;
		private boolean mergeProgs;

		public DefaultTestSort()
		{
			// If a reflective call throws, the remaining flags keep their default false.
			try
			{
				nameReuse = (Boolean) optionIsTrue.invoke(optionsManager, "Allow Multiple Tests Per Name");
				numberReuse = (Boolean) optionIsTrue.invoke(optionsManager, "Allow Multiple Tests Per Number");
				// Number reuse counts as on if either numbering option is set.
				if (!numberReuse)
				{
					numberReuse = NewOptionsManager.getInstance().optionIsTrue("Allow Multiple Tests Per Number But Share Limits");
				}
				mergeProgs = (Boolean) optionIsTrue.invoke(optionsManager, "Merge Programs When Loading Multiple Files");
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		@Override
		public int compare(Test t1, Test t2)
		{
			// Nulls sort after every non-null test.
			if (t1 == null)
			{
				if (t2 == null)
				{
					return 0;
				}
				return 1;
			}
			// classCompare makes the order deterministic with respect to test type
			BiFunction<Test, Test, Integer> classCompare = (a, b) -> {
				return a.getClass().getName().compareTo(b.getClass().getName());
			};
			BiFunction<Test, Test, Integer> nameCompare = (a, b) -> {
				if (a.getName() == null)
				{
					if (b.getName() == null)
					{
						return 0;
					}
					return 1;
				}
				if (b.getName() == null)
				{
					return -1;
				}
				return a.getName().compareTo(b.getName());
			};
			if (t2 == null)
			{
				return -1;
			}
			try
			{
				int numberCmp = (int) (t1.getNumber() - t2.getNumber());
				// For numbers 5 and 7 with nameReuse, the result is -2 at once. With equal numbers
				// and no numberReuse, only the class name decides. Otherwise names decide, but
				// differing names with differing numbers still return the number difference.
				if (numberCmp != 0)
				{
					if (nameReuse)
					{
						return numberCmp;
					}
				}
				else if (!numberReuse)
				{
					return classCompare.apply(t1, t2);
				}
				int cmp = nameCompare.apply(t1, t2);
				if (cmp != 0)
				{
					if (numberCmp != 0)
					{
						return numberCmp;
					}
					return cmp;
				}
				// Unless programs are merged, tests matching on number and name are kept apart by
				// program.
				if (!mergeProgs && t1.getProgram() != null && t2.getProgram() != null)
				{
					cmp = t1.getProgram().compareTo(t2.getProgram());
					if (cmp != 0)
					{
						return cmp;
					}
				}
				return classCompare.apply(t1, t2);
			}
			catch (Exception e)
			{
				// Any exception makes the pair compare as equal.
				Logger.getAnonymousLogger().warning(e.toString());
				System.err.println(e.toString());
			}
			return 0;
		}

	}


	public Double getCpkGoal()
	{
		if (cpkGoal == null)
		{
			// The value is stored per user under the preferences node for BasicSummary's package,
			// and defaults to 2.0.
			Preferences prefs = Preferences.userNodeForPackage(BasicSummary.class);
			cpkGoal = prefs.getDouble("Cpk Goal", 2.0);
		}
		return cpkGoal;
	}

	public void setCpkGoal(Double cpkGoal)
	{
		this.cpkGoal = cpkGoal;
		Preferences prefs = Preferences.userNodeForPackage(BasicSummary.class);
		// The value must be non-null here, since putDouble takes a primitive.
		prefs.putDouble("Cpk Goal", cpkGoal);
	}
}
