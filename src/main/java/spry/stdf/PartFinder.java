/*
 * Reads each given STDF data file once, on first demand, and keeps every part insertion record
 * found in an in-memory list that answers the part queries. The part query methods call findParts
 * first, which gives each file a fresh reader with this object as its record user, so
 * processRecord receives records in file order. The lot insertion built from the most recent MIR,
 * or from a WIR seen before any MIR, is kept across records and files and attached to each later
 * part.
 */
package spry.stdf;

import com.google.common.collect.Lists;

import java.io.InputStream;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.logging.Logger;
import java.util.stream.Stream;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.input.RecordUser;
import spry.model.BasicSummaryList;
import spry.model.DataStoreFactory;
import spry.model.Lot;
import spry.model.LotInsertion;
import spry.model.Wafer;
import spry.model.equipment.TesterHeadSite;
import spry.model.part.PartInsertion;
import spry.model.part.PartResultHolder;
import spry.model.test.TestResult;
import spry.reader.stdf.MIR;
import spry.reader.stdf.StdfLotInsertion;
import spry.reader.stdf.StdfReader;
import spry.reader.stdf.WIR;

public class PartFinder implements PartResultHolder, RecordUser
{
	private List<PartInsertion> parts = Lists.newArrayList();
	private Collection<DataFile> files = null;
	/**
	 * Set before any file is read, so a failed read is not retried and a call made during reading
	 * returns at once.
	 */
	private boolean partsSearched = false;
	private Logger logger = Logger.getLogger( "spry.stdf" );

	public PartFinder(Collection<DataFile> files)
	{
		this.files = files;
	}

	public void findParts()
	{
		if(partsSearched)
			return;
		partsSearched = true;
		for(DataFile f:files)
		{
			StdfReader reader = new StdfReader();
			reader.addRecordUser(this);
			try
			{
				InputStream is = DataStoreFactory.openStream(f.getSourceFile());
				reader.readFile(is,f);
				is.close();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			};
		}
	}
	@Override
	public Stream<PartInsertion> getPartsForWafer(Wafer sl)
	{
		findParts();
		// Parts with no wafer never match.
		return this.getParts().stream().filter((p)->p.getWafer()!=null && p.getWafer().equals(sl));
	}
	@Override
	public Collection<PartInsertion> getParts()
	{
		findParts();
		return parts;
	}
	@Override
	public int getPartResultCount()
	{
		findParts();
		return parts.size();
	}
	@Override
	public PartInsertion getResult(int index)
	{
		findParts();
		return parts.get(index);
	}
	@Override
	public BasicSummaryList<TesterHeadSite> getBasicSummaryList()
	{
		return null;
	}

	/**
	 * Each new part gets whatever this holds at that moment, or null if no MIR or qualifying WIR
	 * has come yet.
	 */
	private LotInsertion li = null;
	@Override
	public void processRecord(DataRecord record, long offset)
	{
		if(record instanceof PartInsertion)
		{
			PartInsertion pi = (PartInsertion)record;
			// The index equals the part's position in the list, so getResult(2) returns the part
			// given index 2.
			pi.setIndex(parts.size());
			pi.setInsertion(li);
			parts.add(pi);
		}
		else if(record instanceof MIR)
		{
			MIR mir = (MIR)record;
			StdfLotInsertion stli = new StdfLotInsertion();
			li = stli;
			stli.setMir(mir);
			new Wafer(stli.getLot(),mir.getSblot_id());
		}
		else if(record instanceof WIR)
		{
			WIR wir = (WIR)record;
			if(wir.getWafer_id()!=null && !wir.getWafer_id().isEmpty())
			{
				// With no MIR seen yet, a placeholder insertion with an empty lot name and the
				// current time carries the wafer.
				if(li==null)
				{
					logger.info("Made new LotInsertion under WIR");
					li = new StdfLotInsertion();
					li.setLot(new Lot(""));
					li.setStartTime(new Date());
				}
				new Wafer(li.getLot(),wir.getWafer_id());
			}
		}
	}
	@Override
	public void finish()
	{
	}
	@Override
	public void clear()
	{
	}
@Override
public void addResult(TestResult tr, TesterHeadSite ths)
{
}
@Override
public void addPartInsertion(PartInsertion pi)
{
}
}
