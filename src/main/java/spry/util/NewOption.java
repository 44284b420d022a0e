package spry.util;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A named option held by the {@link NewOptionsManager}: its current value and the contexts
 * (table model or view names) it belongs to.
 */
public class NewOption
{
	private final String name;
	private volatile Object value;
	private Set<String> contexts = null;

	public NewOption(String name, Object value)
	{
		this.name = name;
		this.value = value;
	}

	public String getName()
	{
		return name;
	}

	public Object getValue()
	{
		return value;
	}

	public void setValue(Object value)
	{
		this.value = value;
	}

	/**
	 * @return the contexts of this option, or null when it has none
	 */
	public synchronized Collection<String> getContexts()
	{
		return contexts == null ? null : Collections.unmodifiableSet(contexts);
	}

	public synchronized void addContext(String context)
	{
		if (context != null)
		{
			if (contexts == null)
			{
				contexts = new LinkedHashSet<String>();
			}
			contexts.add(context);
		}
	}

	@Override
	public String toString()
	{
		return name + "=" + value;
	}
}
