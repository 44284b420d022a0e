/*
 * Lets the user choose a CSV file, converts it into a data file with its data store through a
 * CsvToStdfReader, and sends the successful results to the UI together. The OpenAction base
 * provides the chooser; this constructor gives it a title and a CSV-only filter. The nested select
 * action converts the files one by one, and the nested filter limits what the chooser lists.
 */
package spry.ui.util;

import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

import spry.input.DataFile;
import spry.model.DataStore;
import spry.reader.CsvToStdfReader;
import spry.util.FileUtils;
import spry.util.Pair;
import spry.util.StringUtils;

public class StdfFromCsvAction extends OpenAction
{
	public StdfFromCsvAction( )
	{
		super( "Make STDF From CSV", null, new CsvSelectAction( ) );
		chooserTitle = "Open CSV File";
		chooser.setFileFilter( new CsvFileFilter( ) );
	}
	
	private static class CsvSelectAction implements FileSelectAction
	{
		@Override
		public void selectFiles( File[] files )
		{
			List<DataFile> dataFilesList = Lists.newArrayList( );
			// One reader instance is shared by every file in the batch.
			CsvToStdfReader reader = new CsvToStdfReader();
			for( int i = 0 ; i < files.length ; i++ )
			{
				try
				{
					Pair<DataFile, DataStore> output = reader.createDataFromCsv( files[i] );
					// A null result or a null data file marks a failed conversion; a dialog names
					// the file's absolute path, and the loop continues.
					if( output != null && output.first != null )
					{
						Logger.getLogger( "spry.ui" ).info( output.first.getSourceFile( ).getName( ) );
						dataFilesList.add( output.first );
					}
					else
					{
						// Usually because the CSV didn't have necessary columns
						JOptionPane.showMessageDialog( null,
								"Could not create STDF from " + files[i].getAbsolutePath( ) + " because it does not contain necessary columns or it has duplicate columns or empty columns.");
					}
				}
				catch( IOException e )
				{
					String st = StringUtils.getStackTraceString(e);
					Logger.getLogger( "spry.reader" ).warning( st );
				}
				catch( Throwable t )
				{
					String st = StringUtils.getStackTraceString(t);
					Logger.getLogger( "spry.reader" ).warning( st );
				}
			}
			
			// Runs after the loop whatever the outcome, possibly with an empty list.
			OpenAction.sendFilesToUI( dataFilesList );
		}
		
		@Override
		public boolean allowMultiSelect( )
		{
			// The chooser allows a single selection, but the loop accepts any number of files.
			return false;
		}
		
	}

	/**
	 * Implements both the Swing and java.io filter types so either API can use it.
	 */
	private static class CsvFileFilter extends FileFilter implements java.io.FileFilter
	{
		@Override
		public boolean accept( File f )
		{
			if( f == null )
			{
				return false;
			}

			// Directories are always accepted so the chooser can navigate.
			if( f.isDirectory( ) )
			{
				return true;
			}
			
			String extension = FileUtils.getExtension( f );
			if( extension != null )
			{
				// A lower-cased prefix test, so "CSV" and "csvx" extensions are both accepted.
				if( extension.toLowerCase( ).startsWith( "csv" ) )
				{
					return true;
				}
			}
			
			return false;
		}

		@Override
		public String getDescription( )
		{
			return "CSV File";
		}

	}
}
