/*
 * Converts a BasicSummaryList to and from JSON by encoding its combined summaries as a list with a
 * separate Gson instance and storing that JSON text as one string value. On write, each summary's
 * stats are first replaced with a FixedStatsSummary built from them before the list is encoded. On
 * read, the list is rebuilt into a map keyed by each summary's test, and each summary's stats and
 * capabilities are restored before the map is installed in a new BasicSummaryList.
 */
package spry.model.util;

import com.google.common.collect.Maps;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import spry.model.BasicSummary;
import spry.model.BasicSummaryList;
import spry.model.Test;
import spry.util.FixedStatsSummary;

/**
 * Gson adapter that stores a {@link BasicSummaryList} as a JSON string holding
 * the list of its combined {@link BasicSummary}s.
 * 
 */
@SuppressWarnings("rawtypes")
public class BasicSummaryListGsonAdapter extends TypeAdapter<BasicSummaryList> {

     /**
      * Carries the generic element type, so Gson builds BasicSummary elements instead of untyped
      * maps.
      */
     public static Type bsListType = new TypeToken<ArrayList<BasicSummary>>(){}.getType();

     /**
      * Without this option Gson refuses to write NaN or infinite doubles, which summary statistics
      * can hold.
      */
     Gson gson = new GsonBuilder()
             .serializeSpecialFloatingPointValues()
             .create();
    
    
    @Override
    public BasicSummaryList read(JsonReader jsonReader) throws IOException {
       // The stored value is itself a JSON string, so it is read as one string token and then
       // parsed a second time as the list.
       List<BasicSummary> bsList = gson.fromJson(jsonReader.nextString(), bsListType);
        java.util.Map<Test, BasicSummary<?>> cs = Maps.newHashMap();
        for (BasicSummary<?> bs : bsList) {
            // If two summaries share a test, the later one replaces the earlier in the map.
            cs.put(bs.getTest(), bs);
            bs.setStats(bs.getSettableSummary());
            bs.makeCapabilities(bs.getMean());
        }
        BasicSummaryList bsl = new BasicSummaryList<>();
        bsl.setCombinedSummaries(cs);
        return bsl;
    }

    @Override
    public void write(JsonWriter writer, BasicSummaryList bsl) throws IOException {
            Map<Test, BasicSummary<?>> m = bsl.getCombinedSummaries();
            // This changes the stats of the summaries held by the list passed in, not just what is
            // written.
            m.values().stream().forEach(bs -> bs.setStats(FixedStatsSummary.makeSummary(bs.getStats())));
            String value = gson.toJson(bsl.getCombinedSummaries().values(), bsListType );
                writer.value(value);
    }
}
