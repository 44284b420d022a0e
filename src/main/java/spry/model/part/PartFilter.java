/*
 * Builds predicates that select part insertions by pass or fail, head site, hard or soft bin,
 * superseded or retest status, or random sampling, and applies them to part holders and
 * test-result collections. Most filters reject a null part; the random sampler does not look at
 * the part. A null filter means no restriction, which mergePartFilters,
 * includeFromPartResultHolder and filterResultsList honour and getPartFilterFromOptions returns
 * when no superseding option is set.
 */
package spry.model.part;

import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.List;
import java.util.Random;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import spry.model.bin.Bin;
import spry.model.equipment.TesterHeadSite;
import spry.model.test.TestResult;
import spry.util.NewOptionsManager;

public
interface PartFilter
	extends Predicate <PartInsertion> 
{
    public static PartFilter failedPartsFilter
		= (p) -> (p!=null && p.isFailed());
    public static PartFilter passedPartsFilter
		= (p) -> (p!=null && !p.isFailed());

    public static PartFilter getPartFilterBySite(TesterHeadSite ths)
    {
	return (p) -> (p!=null&& p.getHeadSite()!=null&& p.getHeadSite().equals(ths));
    }

    public static PartFilter getPartFilterByHardBin(Bin b)
    {
	return (p) -> (p!=null && p.getHardwareBin()!=null && b!=null && b.equals(p.getHardwareBin()));
    }

    public static PartFilter getPartFilterBySoftBin(Bin b)
    {
	return (p) ->(p!=null && p.getSoftwareBin()!=null && b!=null && b.equals(p.getSoftwareBin()));
    }

    public static PartFilter getPartFilterExcludeBySite(TesterHeadSite ths)
    {
	// A part with no head site fails both this and the matching include filter, so the two are not
	// exact complements.
	return (p) -> (p!=null&& p.getHeadSite()!=null&&!p.getHeadSite().equals(ths));
    }

    public static PartFilter getPartFilterExcludeByHardBin(Bin b)
    {
	// A null bin, or a part with no hard bin, fails here as well as in the include version.
	return (p) -> (p!=null && p.getHardwareBin()!=null && b!=null &&
		       !b.equals(p.getHardwareBin()));
    }

    public static PartFilter getPartFilterExcludeBySoftBin(Bin b)
    {
	return (p) ->(p!=null && p.getSoftwareBin()!=null && b!=null && !b.equals(p.getSoftwareBin()));
    }

    public static PartFilter getPartFilterIncludeLatest()
    {
	return (p) -> (p!=null && !p.isSuperseded());
    }
    
    public static PartFilter getPartFilterIncludeSuperseded()
    {
	return (p) -> (p!=null && p.isSuperseded());
    }

    public static PartFilter getPartFilterIncludeFirst()
    {
	return (p) -> (p!=null && !p.isRetestedPart());
    }

    public static PartFilter getCombinedFilter(List<PartFilter> filters)
    {
	// Every filter must pass, stopping at the first failure; an empty list accepts any non-null
	// part.
	return (p) -> {
	    if (p==null)
		{
		    return false;
		}
	    for (PartFilter pf: filters)
		{
		    if (!pf.test(p)) return false;
		}
	    return true;
	};
    }

    public static PartFilter getRandomSampler(double pctIncluded)
    {
	// One clock-seeded Random is shared by all calls of the returned filter; with pctIncluded 0.25
	// about a quarter of parts pass, and 1.0 or more passes every part.
	Random random = new Random(System.currentTimeMillis());
	return (p) -> {
	    return (random.nextDouble() <= pctIncluded);
	};
    }

    
    
    public static PartFilter mergePartFilters(PartFilter f1,
					      PartFilter f2)
    {
	// Returns null only when both inputs are null.
	if (f1==null)
	    {
		return f2;
	    }
	else if (f2==null)
	    {
		return f1;
	    }
	else
	    {
		return getCombinedFilter(ImmutableList.of(f1, f2));
	    }
    }


    public static Stream<PartInsertion> includeFromPartResultHolder(PartFilter includeFilter,
								    PartResultHolder holder)
    {
	// A null holder gives null rather than an empty stream.
	if (holder==null)
	    return null;

	return StreamSupport.stream(holder.getParts().spliterator(),
				    false)
	    .filter((p) -> (includeFilter==null||includeFilter.test(p)));
    }


    public static Collection<TestResult> filterResultsList(Collection<TestResult> results,
							   PartFilter partFilter)
    {
	// With no filter the same collection is returned; otherwise a new list is built from a
	// parallel stream.
	if (partFilter!=null)
	    {
		final PartFilter finalPf = partFilter;
		results = results.parallelStream().
		    filter((tr) -> finalPf.test(tr.getPart())).collect(Collectors.toList());
	    }
	return results;
    }

    public static PartFilter getPartFilterFromOptions()
    {
	if ((NewOptionsManager.getInstance().optionIsTrue("Force Superseding of Duplicate X/Y Parts")
	     ||
	     NewOptionsManager.getInstance().optionIsTrue("Force Superseding of Duplicate Partids"))
	    
	    )
	    {
		return getPartFilterIncludeLatest();
	    }
	else
	    {
		return null;
	    }
    }

}
