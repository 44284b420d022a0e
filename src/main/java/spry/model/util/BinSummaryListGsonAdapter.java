/*
 * Converts a bin summary list to and from a flat JSON array with one object per bin summary.
 * Reading parses each object's named fields, builds a hard or soft bin and a tester head/site
 * group, then adds the summary to the list keyed by its bin and group. Writing emits the combined
 * summaries first and then each specific summary through one shared lambda, so both kinds end up
 * in the same array.
 */
package spry.model.util;

import com.google.common.collect.Table;
import com.google.common.collect.TreeBasedTable;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.function.Consumer;
import java.util.logging.Logger;

import spry.model.bin.Bin;
import spry.model.bin.BinSummary;
import spry.model.bin.BinSummaryList;
import spry.model.bin.HardBin;
import spry.model.bin.SoftBin;
import spry.model.equipment.TesterHeadSite;

/**
 * Gson adapter that reads and writes a {@link BinSummaryList} as a JSON array of
 * {@link BinSummary} objects.
 * 
 */
@SuppressWarnings("rawtypes")
public class BinSummaryListGsonAdapter extends TypeAdapter<BinSummaryList> {

     Gson gson = new Gson();
     Type bsListType = new TypeToken<ArrayList<BinSummary>>(){}.getType();
     Logger logger    = Logger.getLogger("spry.model.util");

    @Override
    public BinSummaryList read(JsonReader jsonReader) throws IOException {
        logger.fine("read BinSummaryList");
        BinSummaryList bsl = new BinSummaryList<>();
        jsonReader.beginArray();
         while (jsonReader.hasNext()) {
            BinSummary<?, TesterHeadSite> bs = readBinSummary(jsonReader);
            // Each parsed summary is filed under its own bin and summary group, so combined and
            // specific summaries written by write() all come back through this single call.
            bsl.addValue(bs.getBin(), bs.getSummaryGroup(), bs);
        }
        jsonReader.endArray();
        return bsl;
    }

    private BinSummary<?, TesterHeadSite> readBinSummary(JsonReader reader) throws IOException {
        BinSummary<?,TesterHeadSite> bs = null;
        reader.beginObject();
        Table<Short, Short, TesterHeadSite> headSites = TreeBasedTable.create();
        String desc = null;
        Integer number = null;
        // Any hardness value other than "hard", in any letter case, and a missing hardness both
        // yield a soft bin.
        boolean isHard = false;
        TesterHeadSite ths = null;
        Long count = null;
        Long superseded = null;
        Bin bin = null;
        // A missing passing field leaves the bin marked as failing.
        Boolean passing = false;
        Short head = null;
        Short site = null;
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("number"))          number = reader.nextInt();
            else if (name.equals("name"))       desc   = reader.nextString();
            else if (name.equals("hardness"))   isHard = reader.nextString().toUpperCase().equals("HARD");
            else if (name.equals("passing"))    passing= reader.nextBoolean();
            else if (name.equals("count"))      count = reader.nextLong();
            else if (name.equals("head"))       head = (short)reader.nextInt();
            else if (name.equals("site"))       site = (short)reader.nextInt();
            else if (name.equals("superseded")) superseded = reader.nextLong();
        }
        // missing head or site defaults to 255
        if (head == null) head = (short)255;
        // The 255 default matches what write() produces, since it omits head and site for groups
        // that are not a TesterHeadSite.
        if (site == null) site = (short)255;
        ths = headSites.get(head, site);
        if (ths == null) {
            ths = new TesterHeadSite(head, site);
            headSites.put(head, site, ths);    
        }
        // Both branches are cast to Bin so the conditional has one result type for the calls that
        // follow.
        bin = isHard ? (Bin)new HardBin(number) : (Bin)new SoftBin(number);
        bin.setName(desc);
        bin.setPassing(passing);
        bs = isHard ? new BinSummary(ths, (HardBin)bin) : new BinSummary(ths, (SoftBin)bin);
        bs.setTotalPartsInBin(count);
        // Superseded is only set when present, so an absent field leaves the summary's own
        // default.
        if (superseded != null) bs.setSupersededPartsInBin(superseded);
        reader.endObject();
        return bs;
    }

    @Override
    public void write(JsonWriter writer, BinSummaryList bsl) throws IOException {

        Collection<BinSummary<?,TesterHeadSite>> combinedSummaries = bsl.getCombinedSummaries().values();
        // An empty combined collection is only logged; the array is still written and may hold
        // specific summaries alone.
        if (combinedSummaries.isEmpty())
                logger.info("Combined summaries are empty");
        writer.beginArray();
        Consumer<BinSummary<?,TesterHeadSite>> writeBs = bs -> {
                // A Consumer cannot throw the checked IOException, so each write failure is caught
                // and printed here, and the loop moves on to the next summary.
                try {
                    writer.beginObject();
                    writer.name("number").value(bs.getBin().getNumber());
                    writer.name("name").value(bs.getBin().getName());
                    writer.name("hardness").value(bs.getBin().getHardness().toString());
                    writer.name("passing").value(bs.getBin().isPassing());
                    Object sg = bs.getSummaryGroup();
               
                    // Head and site are written only for TesterHeadSite groups; for any other
                    // group they are left out.
                    if (sg != null && sg instanceof TesterHeadSite) {
                        TesterHeadSite ths = (TesterHeadSite)sg;
                        // The short head and site numbers are widened to int for the writer's
                        // numeric value call.
                        writer.name("head").value((int) ths.getHeadNumber());
                        writer.name("site").value((int) ths.getSiteNumber());
                    }
                    writer.name("count").value(bs.getTotalPartsInBin());
                    writer.name("superseded").value(bs.getSupersededPartsInBin());
                    writer.endObject();
                } catch (IOException io) { io.printStackTrace();}
        };
        for (BinSummary<?, TesterHeadSite> bs : combinedSummaries) {
                writeBs.accept(bs);
        }
        // Specific summaries follow the combined ones inside the same open array, before it is
        // closed.
        bsl.getAllSpecificSummaries().forEach(writeBs);
        writer.endArray();
    }
}
