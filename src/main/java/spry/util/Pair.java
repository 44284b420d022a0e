package spry.util;

import java.io.Serializable;
import java.util.Objects;

/**
 * A mutable pair of values.
 */
public class Pair<A, B> implements Serializable
{
	private static final long serialVersionUID = 1L;

	public A first;
	public B second;

	public Pair(A first, B second)
	{
		this.first = first;
		this.second = second;
	}

	public A first()
	{
		return first;
	}

	public B second()
	{
		return second;
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof Pair))
		{
			return false;
		}
		Pair<?, ?> p = (Pair<?, ?>) o;
		return Objects.equals(first, p.first) && Objects.equals(second, p.second);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(first, second);
	}

	@Override
	public String toString()
	{
		return "(" + first + ", " + second + ")";
	}
}
