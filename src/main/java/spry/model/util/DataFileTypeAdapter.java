/*
 * Converts DataFile objects to and from a flat JSON object holding the string fields sourceFile,
 * stdfFile and description, as a Gson TypeAdapter.
 */
package spry.model.util;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.File;
import java.io.IOException;

import spry.input.DataFile;

public class DataFileTypeAdapter extends TypeAdapter<DataFile> {
	@Override
  public DataFile read(JsonReader jsonReader) throws IOException {
		jsonReader.beginObject();
		File source = null;
		String stdf = null;
		String desc = null;
		// Fields may arrive in any order, and a field that is absent leaves its local value null.
		while( jsonReader.hasNext() ) {
			String name = jsonReader.nextName();
			if( name.equals( "sourceFile" ) ) {
				source = new File( jsonReader.nextString() );
			} else if( name.equals( "stdfFile" ) ) {
				stdf = jsonReader.nextString();
			} else if( name.equals( "description" ) ) {
				desc = jsonReader.nextString();
			}
		}
		if( source == null ) System.out.println( "no df source" );
		jsonReader.endObject();
		// The DataFile is built only after endObject, so every field has been seen; the
		// description is set afterwards.
		DataFile df = new DataFile( source, stdf );
		df.setDescription( desc );
	  return df;
  }
	@Override
  public void write(JsonWriter writer, DataFile df) throws IOException {
		writer.beginObject();
		// A null DataFile is written as an empty object, which read turns back into a DataFile
		// with a null source and stdf.
		if( df != null ) {
			// The absolute path is stored, so the File that read recreates carries a full path.
			writer.name( "sourceFile" ).value( df.getSourceFile().getAbsolutePath() );
			writer.name( "stdfFile" ).value( df.getStdfFile() );
			writer.name( "description" ).value( df.getDescription() );
		}
		writer.endObject();
  }
}
