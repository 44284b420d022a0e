/*
 * Dumps the records of an STDF file as text, either to a named output file or to standard output.
 * The main method reads the command-line flags, builds a printer, registers it with an StdfReader
 * and reads the file. The reader then calls back into a processRecord method for each record. Both
 * callbacks go through dumpAttributes, which numbers each record in arrival order and hands it to
 * AttributeDumper.
 */
package spry.stdf.converter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.input.RecordUser;
import spry.model.DataStoreFactory;
import spry.reader.stdf.StdfReader;
import spry.reader.stdf.StdfRecordTypes;
import spry.ui.util.AttributeDumper;

public class StdfPrinter implements RecordUser
{
	private boolean recordNamesOnly = false;
	private boolean printHeader = false;
	private PrintStream out;
	/**
	 * Counts records passed to dumpAttributes and supplies each record's number.
	 */
	private int recordsSeen = 0;
	/**
	 * Set to true once an MRR record has been dumped, and never reset.
	 */
	private boolean finished = false;

	/**
	 * @return the printHeader
	 */
	public boolean isPrintHeader()
	{
		return printHeader;
	}


	/**
	 * @param printHeader the printHeader to set
	 */
	public void setPrintHeader(boolean printHeader)
	{
		this.printHeader = printHeader;
	}


	/**
	 * @return the recordNamesOnly
	 */
	public boolean isRecordNamesOnly()
	{
		return recordNamesOnly;
	}

	/**
	 * @param recordNamesOnly the recordNamesOnly to set
	 */
	public void setRecordNamesOnly(boolean recordNamesOnly)
	{
		this.recordNamesOnly = recordNamesOnly;
	}


	public StdfPrinter(String outputFileName)
	{
		try
		{
			if (outputFileName != null)
			{
				File oFile = new File(outputFileName);
				if (oFile.exists())
				{
					oFile.delete();
				}
				out = new PrintStream(new BufferedOutputStream(new FileOutputStream(oFile)));
			} else
			{
				// With no file name, output goes to standard output, so finish then closes
				// System.out.
				out = System.out;
			}
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}


	public void finish()
	{
		out.close();
	}


	public void processRecord(spry.input.DataRecord record, long fileOffset)
	{
		dumpAttributes(record);
	}


	/**
	 * @return the finished
	 */
	public boolean isFinished()
	{
		return finished;
	}


	/**
	 * Creates the record object for the given type and sub-type, fills it from the buffer and
	 * dumps it. Any failure is printed rather than thrown, and the method always returns null.
	 */
	public DataRecord processRecord(int recordLength, short record_type, short record_sub_type, ByteBuffer buffer, long fileOffset)
	{
		Class typeClass = StdfRecordTypes.getTypeClass(record_type, record_sub_type);
		try
		{
			DataRecord record = (DataRecord)typeClass.newInstance();
			record.readRecord(buffer);
			dumpAttributes(record);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}


	private void dumpAttributes(DataRecord record)
	{
		try
		{
			// The pre-increment makes numbering start at 1, so the third record dumped gets number
			// 3.
			record.setRecordNumber(++recordsSeen);
			if (record.getRecordType().equals("MRR"))
			{
				finished = true;
			}
			AttributeDumper.dumpAttributes(record, out, recordNamesOnly, ": ");
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}


	public static void main(String[] args)
	{
		if (args == null || args.length == 0)
		{
			System.err.println("Enter stdf file name as a command line argument");
			System.exit(1);
		}
		String fname = null;
		int i;
		String outputFileName = null;
		StdfReader.setApiKey(new BigInteger("000000000000000000000"));
		boolean namesOnly = false;
		boolean printHeader = false;
		for (i = 0; i < args.length; i++)
		{
			if (args[i].equals("-recordnames") || args[i].equals("-r"))
			{
				namesOnly = true;
			} else if (args[i].equals("printheader") || args[i].equals("-p"))
			{
				printHeader = true;
			} else if (args[i].equals("-output"))
			{
				// -output takes the next argument as the file name; if it is the last argument,
				// parsing stops and output stays on standard output.
				i++;
				if (i >= args.length) break;
				outputFileName = args[i];
			} else
			{
				// Any unrecognised argument is taken as the input file, so if several are given
				// the last one wins.
				fname = args[i];
			}
		}
		File stdfFile = new File(fname);
		if (!stdfFile.exists())
		{
			System.err.println(fname + " does not exist");
			System.exit(2);
		}
		StdfPrinter thePrinter = new StdfPrinter(outputFileName);
		thePrinter.setRecordNamesOnly(namesOnly);
		thePrinter.setPrintHeader(printHeader);
		StdfReader theReader = new StdfReader();
		theReader.addRecordUser(thePrinter);
		try
		{
			theReader.readFile(new BufferedInputStream(DataStoreFactory.openStream(stdfFile)), new DataFile(stdfFile));
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

}
