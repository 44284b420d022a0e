/*
 * A Gson InstanceCreator for PartInsertion: each time Gson needs a PartInsertion to deserialize
 * into, a new SimplePartInsertion is supplied as the concrete object.
 */
package spry.model.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;

import java.lang.reflect.Type;

import spry.model.part.PartInsertion;
import spry.util.SimplePartInsertion;

public class PartInsertionTypeAdapter implements InstanceCreator<PartInsertion> {
	Gson gson = new GsonBuilder().serializeSpecialFloatingPointValues().create();

	public PartInsertionTypeAdapter() {
	}

	@Override
	public PartInsertion createInstance(Type type) {
		return new SimplePartInsertion();
	}

}
