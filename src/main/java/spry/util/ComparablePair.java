package spry.util;

/**
 * A pair that can be sorted based on its contents - it assumes that both contents are comparable
 * (they can be null, but they don't have to be)
 */
public class ComparablePair<A extends Comparable<A>, B extends Comparable<B>> extends Pair<A, B> implements Comparable<ComparablePair<A, B>>
{

	public ComparablePair(A first, B second)
	{
		super(first, second);
	}

	@Override
	public int compareTo(ComparablePair<A, B> o)
	{
		int rtn = 0;
		if (first == null)
		{
			if (o.first != null)
			{
				return -1;
			}
		}
		else
		{
			if (o.first == null)
			{
				return 1;
			}
			rtn = first.compareTo(o.first);
		}
		if (rtn != 0)
		{
			return rtn;
		}
		if (second == null)
		{
			if (o.second != null)
			{
				return -1;
			}
			return 0;
		}
		if (o.second == null)
		{
			return 1;
		}
		return second.compareTo(o.second);
	}

}
