/*
 * Converts LotInsertion objects to and from JSON with Gson. Writing emits one object of named
 * fields and hands dates, lot, equipment and source file to Gson's own adapters for those classes.
 * Reading deserializes the whole object as StdfLotInsertion, so every value read back has that
 * class.
 */
package spry.model.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Date;
import java.util.logging.Logger;

import spry.input.DataFile;
import spry.model.Lot;
import spry.model.LotInsertion;
import spry.model.equipment.Equipment;
import spry.reader.stdf.StdfLotInsertion;

public class LotInsertionTypeAdapter extends TypeAdapter<LotInsertion> {
	/**
	 * Allows NaN and infinite values in output, which Gson otherwise rejects with an exception.
	 */
	Gson gson = new GsonBuilder().serializeSpecialFloatingPointValues().create();
	/**
	 * Each field adapter comes from this same Gson instance, so nested values get its default
	 * conversion.
	 */
	TypeAdapter dateAdapter = gson.getAdapter(Date.class);
	TypeAdapter lotAdapter = gson.getAdapter(Lot.class);
	TypeAdapter equipmentAdapter = gson.getAdapter(Equipment.class);
	TypeAdapter dataFileAdapter = gson.getAdapter(DataFile.class);
	static Logger logger = Logger.getLogger("spry.model");

	public LotInsertionTypeAdapter() {
	}

	@Override
	public LotInsertion read(JsonReader reader) throws IOException {
		logger.fine("In read");
		
		// Consumes the entire JSON object from the reader, leaving the stream positioned just
		// after it.
		StdfLotInsertion stli = gson.fromJson(reader, StdfLotInsertion.class);
		return stli;
	}

	@Override
	public void write(JsonWriter writer, LotInsertion li) throws IOException {
		gson.toJson(li);
		// Every value is written under a name inside one object, in this fixed order.
		writer.beginObject();
		dateAdapter.write(writer.name("finishTime"), li.getFinishTime());
		dateAdapter.write(writer.name("startTime"), li.getStartTime());
		lotAdapter.write(writer.name("lot"), li.getLot());
		writer.name("partType").value(li.getPartType());
		equipmentAdapter.write(writer.name("tester"), li.getTesterNode());
		equipmentAdapter.write(writer.name("handler"), li.getHandler());
		equipmentAdapter.write(writer.name("probeCard"), li.getHandler());
		equipmentAdapter.write(writer.name("loadBoard"), li.getHandler());
		dataFileAdapter.write(writer.name("sourceFile"), li.getSourceFile());
		writer.endObject();
   }
}
