/*
 * Implements the DataStore contract with fixed answers and holds no state of its own: lookups give
 * null, counts give zero, comparison always ties, and the save and merge paths throw. A caller
 * handed this store must check each returned holder, list or set for null before using it.
 */
package spry.model;

import java.io.OutputStream;
import java.util.List;
import java.util.Set;

import spry.input.DataFile;
import spry.model.bin.BinSummaryHolder;
import spry.model.part.PartResultHolder;
import spry.model.test.TestBinMapping;
import spry.model.test.TestHolder;
import spry.model.test.TestResultHolder;
import spry.util.ErrorStore;

// Placeholder store: queries return empty defaults, saving and merging are unsupported.
public class ReconstructedDataStore extends AbstractDataHolder implements DataStore
	{
	private static final long serialVersionUID = 1L;

	@Override
	public int compareTo(DataStore o)
		{
		// Returning 0 against every store makes this store compare equal to all others, so a sort
		// leaves their relative order to the sort itself.
		return 0;
		}

	@Override
	public TestHolder getTestHolder()
		{
		return null;
		}

	@Override
	public PartResultHolder getPartResultHolder()
		{
		return null;
		}

	@Override
	public TestResultHolder getTestResultHolder()
		{
		return null;
		}

	@Override
	public BinSummaryHolder getBinSummaryHolder()
		{
		return null;
		}

	@Override
	public List<LotInsertion> getLotInsertions()
		{
		return null;
		}

	@Override
	public int getDataFileCount()
		{
		// With a count of zero, a loop from 0 to getDataFileCount never reaches getDataFile.
		return 0;
		}

	@Override
	public DataFile getDataFile(int index)
		{
		return null;
		}

	@Override
	public boolean isSaveAllowed(StringBuffer errorString)
		{
		// Returns false without writing to errorString, so a caller that shows the buffer finds no
		// reason in it.
		return false;
		}

	@Override
	public void save(OutputStream output, DataFile df)
		{
		throw new UnsupportedOperationException("save");
		}

	@Override
	public DataStore mergeDataStore(DataStore newDs, boolean deleteSuperseded)
		{
		throw new UnsupportedOperationException("mergeDataStore");
		}

	@Override
	public Set<String> getAllConditionNames()
		{
		return null;
		}

	@Override
	public void clear()
		{
		}

	@Override
	public TestBinMapping getTestBinMapping()
		{
		return null;
		}

	@Override
	public void addListener(DataStoreListener listener)
		{
		}

	@Override
	public WaferMapConfiguration getWaferMapConfiguration()
		{
		return null;
		}

	@Override
	public ErrorStore getErrors()
		{
		return null;
		}
	}
