/*
 * Reads a whole JSON array of records from a stream and hands each record, in order and with its
 * index, to the one registered RecordUser, then calls its finish method. Each array element names
 * its concrete class in a "recordType" member, which the Gson adapter registered for DataRecord
 * resolves before parsing the element. addRecordUser must be called before readFile, and
 * abortReading can end the loop between records.
 */
package spry.input;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;

import spry.model.util.BitArray;
import spry.reader.stdf.GDR;
import spry.reader.stdf.InvalidKeyException;
import spry.util.TooManyErrorsException;

// Class to read intermediate JSON records into STDF records
public class JsonImporter implements DataFileReader {

    /**
     * Nothing resets this flag, so after an abort any later readFile call processes no records but
     * still calls finish.
     */
    private boolean stop = false;
    private RecordUser recordUser = null;
    private Gson gson = new GsonBuilder()
        .registerTypeAdapter(DataRecord.class, new InterfaceAdapter<DataRecord>())
        .create();

    @Override
    public void addRecordUser(RecordUser user) {
        // A null user is ignored and keeps any earlier user; a non-null user replaces the earlier
        // one.
        if (user != null) {
            recordUser = user;
        }
    }

    @Override
    public void readFile(InputStream is, DataFile file)
        throws IOException, InvalidKeyException, TooManyErrorsException {

        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        // The whole array is parsed into memory before the first record is processed.
        DataRecord[] records = gson.fromJson(br, DataRecord[].class);

        for (int i = 0; i < records.length; i++) {
            if (!stop) {
                recordUser.processRecord(records[i], i);
            } else {
                break;
            }
        }
        recordUser.finish();
    }

    @Override
    public void abortReading() {
        stop = true;
    }

    private static class InterfaceAdapter<T> implements JsonSerializer<T>, JsonDeserializer<T> {

        public JsonElement serialize(T object, Type interfaceType, JsonSerializationContext context) {
            return null;
        }

        public T deserialize(JsonElement elem, Type interfaceType,
            JsonDeserializationContext context) throws JsonParseException {
            // The element must be a JSON object; the cast fails otherwise.
            JsonObject wrapper = (JsonObject)elem;
            JsonElement typeName = get(wrapper, "recordType");
            Type actualType = typeForName(typeName);
            // Passing the concrete type rather than DataRecord makes Gson use its default handling
            // instead of calling this adapter again.
            T record = context.deserialize(elem, actualType);
            if (record instanceof GDR) {
                // GDR values are read as plain JSON values; the field types tell which are bit arrays
                GDR gdr = (GDR) record;
                JsonArray values = wrapper.getAsJsonArray("gen_data");
                // The loop stops at whichever is shorter, the type list or the JSON array, and is
                // skipped if "gen_data" is absent.
                for (int i = 0; i < gdr.getValueTypes().length && values != null && i < values.size(); i++) {
                    if (gdr.getValueTypes()[i] == 11 || gdr.getValueTypes()[i] == 12) {
                        gdr.setGen_data(i, (Object) context.deserialize(values.get(i), BitArray.class));
                    }
                }
            }
            return record;
        }

        private Type typeForName(JsonElement typeElem) {
            try {
                // For example, "recordType": "GDR" resolves to spry.reader.stdf.GDR, and an
                // unknown name becomes a JsonParseException.
                String className = "spry.reader.stdf." + typeElem.getAsString();
                return Class.forName(className);
            } catch (ClassNotFoundException e) {
                throw new JsonParseException(e);
            }
        }

        private JsonElement get(JsonObject wrapper, String memberName) {
            final JsonElement elem = wrapper.get(memberName);
            if (elem == null) {
                throw new JsonParseException("no '" + memberName +
                    "' member found in what was expected to be an interface wrapper");
            }
            return elem;
        }

    }
}
