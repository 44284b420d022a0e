/*
 * Converts a DefaultPartResultHolder to and from a JSON object with two arrays. The "parts" array
 * holds one object per part insertion, and "basicSummaries" holds one object per test summary. The
 * write path emits each part's fields, then each summary as a nested "test" object plus its
 * statistics. The read path rebuilds SimplePartInsertion objects and BasicSummary entries, putting
 * the summaries in a map sorted by test. Statistic keys are sent to setters through two static
 * lookup tables, so their names must match the ones makeStatsJson writes.
 */
package spry.model.util;

import com.google.common.collect.Maps;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.logging.Logger;

import spry.model.BasicSummary;
import spry.model.BasicSummaryList;
import spry.model.Test;
import spry.model.bin.HardBin;
import spry.model.bin.SoftBin;
import spry.model.part.DefaultPartResultHolder;
import spry.model.part.PartInsertion;
import spry.model.test.ParametricTest;
import spry.util.FixedStatsSummary;
import spry.util.SimplePartInsertion;

/**
 * The lookup tables and the logger are static, and no instance field changes during a call, so one
 * adapter can serve repeated reads and writes.
 */
public class DefaultPartResultHolderTypeAdapter extends TypeAdapter<DefaultPartResultHolder> {
    Type dprhListType = new TypeToken<ArrayList<PartInsertion>>() {
    }.getType();
    private static Logger logger = Logger.getLogger("spry.model.util");

    @Override
    public DefaultPartResultHolder read(JsonReader jsonReader) throws IOException {
        // The top-level object may list "parts" and "basicSummaries" in either order, because each
        // key is handled as it arrives.
        jsonReader.beginObject();
        DefaultPartResultHolder dprh = new DefaultPartResultHolder();
        while (jsonReader.hasNext()) {
            String name = jsonReader.nextName();
            if (name.equals("parts")) {
                jsonReader.beginArray();
                while (jsonReader.hasNext()) {
                    PartInsertion pi = readPartInsertion(jsonReader);
                    // readPartInsertion returns null for an empty object such as {}, so that entry
                    // adds nothing to the holder.
                    if (pi != null) {
                        dprh.addPartInsertion(pi);
                    }
                }
                jsonReader.endArray();
            } else if (name.equals("basicSummaries")) {
                // Builds a new BasicSummaryList from the array and sets it on the holder as a
                // whole, rather than merging entries one by one.
                dprh.setBasicSummaryList(readStatsJson(jsonReader));
            }
        }
        jsonReader.endObject();
        return dprh;
    }

    private PartInsertion readPartInsertion(JsonReader reader) throws IOException {
        SimplePartInsertion pi = null;
        reader.beginObject();
        while (reader.hasNext()) {
            // The part is created only once a key is seen, which is why an object with no keys
            // yields null instead of a blank part.
            if (pi == null) {
                pi = new SimplePartInsertion();
            }
            String name = reader.nextName();
            if (name.equals("index")) {
                pi.setIndex(reader.nextInt());
            } else if (name.equals("id")) {
                pi.setId(reader.nextString());
            } else if (name.equals("head")) {
                // The cast keeps only the low 16 bits, so a head of 70000 is stored as 4464 (70000
                // - 65536).
                pi.setHead_num((short) reader.nextInt());
            } else if (name.equals("site")) {
                pi.setSite_num((short) reader.nextInt());
            } else if (name.equals("hardBin")) {
                // The JSON stores only the bin number, so a new HardBin is built around it on
                // every read.
                addHardBin(reader.nextInt(), pi);
            } else if (name.equals("softBin")) {
                addSoftBin(reader.nextInt(), pi);
            }
        }
        reader.endObject();
        return pi;
    }

    private void addHardBin(int binNumber, PartInsertion pi) {
        HardBin bin = new HardBin(binNumber);
        pi.setHardwareBin(bin);
    }

    private void addSoftBin(int binNumber, PartInsertion pi) {
        SoftBin bin = new SoftBin(binNumber);
        pi.setSoftwareBin(bin);
    }

    private void makeStatsJson(JsonWriter writer, BasicSummary bs) throws IOException {
        writer.name("executions").value(bs.getExecutions());
        writer.name("invalidExecutions").value(bs.getInvalidExecutions());
        writer.name("failures").value(bs.getFailures());
        writer.name("alarms").value(bs.getAlarms());
        writer.name("filtered").value(bs.getFiltered());
        // Gson's JsonWriter rejects NaN and infinite doubles unless it is lenient, so each double
        // is written only when finite. An omitted field is then left unset when read back.
        if (Double.isFinite(bs.getMax())) {
            writer.name("max").value(bs.getMax());
        }
        if (Double.isFinite(bs.getMean())) {
            writer.name("mean").value(bs.getMean());
        }
        if (Double.isFinite(bs.getMin())) {
            writer.name("min").value(bs.getMin());
        }
        Double std = bs.getStandardDeviation();
        if (std != null && !std.isInfinite() && !std.isNaN()) {
            writer.name("stdDev").value(std);
        }
        if (Double.isFinite(bs.getSum())) {
            writer.name("sum").value(bs.getSum());
        }
        if (Double.isFinite(bs.getSumSquares())) {
            writer.name("sumSquares").value(bs.getSumSquares());
        }
        // Capabilities need to be made if they do not exist, so make them
        if (bs.getCpk() == null) {
            // The call runs on the summary being written, passing its own mean, and cpk can still
            // be null afterwards, which is why the three checks below test for null first.
            bs.makeCapabilities(bs.getMean());
        }
        if (bs.getCpk() != null && Double.isFinite(bs.getCpk())) {
            writer.name("cpk").value(bs.getCpk());
        }
        if (bs.getCpl() != null && Double.isFinite(bs.getCpl())) {
            writer.name("cpl").value(bs.getCpl());
        }
        if (bs.getCpu() != null && Double.isFinite(bs.getCpu())) {
            writer.name("cpu").value(bs.getCpu());
        }
        Double variance = bs.getVariance();
        if (variance != null && !variance.isInfinite() && !variance.isNaN()) {
            writer.name("variance").value(variance);
        }
        Double median = bs.getMedian();
        if (median != null && !median.isInfinite() && !median.isNaN()) {
            writer.name("median").value(median);
            //also print out Q1 and Q3
            writer.name("q1").value(bs.getQ1());
            writer.name("q3").value(bs.getQ3());
        }
    }

    private BasicSummaryList readStatsJson(JsonReader reader) throws IOException {
        // Summaries are kept sorted by Test. A second summary for an equal test replaces the first
        // one.
        Map<Test, BasicSummary<?>> summaries = Maps.newTreeMap();
        reader.beginArray();
        while (reader.hasNext()) {
            reader.beginObject();
            BasicSummary<?> bs = new BasicSummary<>();
            // Each summary gets its own new FixedStatsSummary before any of its fields are read.
            bs.setStats(new FixedStatsSummary());
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals("test")) {
                    bs.setTest(readTestJson(reader));
                } else {
                    // The double table is tried first and the integer table second. A key found in
                    // neither is only logged.
                    final BiConsumer<BasicSummary<?>, Double> mapper = bslDoubleMapping.get(name);
                    if (mapper != null) {
                        mapper.accept(bs, reader.nextDouble());
                    } else {
                        final BiConsumer<BasicSummary<?>, Integer> intMapper = bslIntReader.get(name);
                        if (intMapper != null) {
                            intMapper.accept(bs, reader.nextInt());
                        } else {
                            logger.info("Unknown bsl key " + name);
                        }
                    }
                }
            }
            reader.endObject();
            // A summary without a "test" key has nothing to be stored under, so it is dropped.
            if (bs.getTest() != null) {
                summaries.put(bs.getTest(), bs);
            }
        }
        reader.endArray();
        BasicSummaryList bsl = new BasicSummaryList();
        bsl.setCombinedSummaries(summaries);
        return bsl;
    }

    @Override
    public void write(JsonWriter writer, DefaultPartResultHolder holder) throws IOException {
        writer.beginObject();
        writer.name("parts");
        writer.beginArray();
        // Each part always carries index, id, head and site. Bins are written only when present,
        // which matches read leaving a missing bin unset.
        for (PartInsertion part : holder.getParts()) {
            writer.beginObject();
            writer.name("index").value(part.getIndex());
            writer.name("id").value(part.getId());
            writer.name("head").value(part.getHead_num());
            writer.name("site").value(part.getSite_num());
            if (part.getHardwareBin() != null) {
                writer.name("hardBin").value(part.getHardwareBin().getNumber());
            }
            if (part.getSoftwareBin() != null) {
                writer.name("softBin").value(part.getSoftwareBin().getNumber());
            }
            writer.endObject();
        }
        writer.endArray();
        writer.name("basicSummaries");
        writer.beginArray();
        // Summaries are written in the map's iteration order, and read sorts them again into its
        // tree map by test.
        Map<Test, BasicSummary<?>> m = holder.getBasicSummaryList().getCombinedSummaries();
        m.values().stream().forEach((BasicSummary<?> bs) -> {
            try {
                writer.beginObject();
                makeTestJson(writer, bs.getTest());
                makeStatsJson(writer, bs);
                writer.endObject();
            } catch (IOException ex) {
            }
        });
        writer.endArray();
        writer.endObject();
    }

    private ParametricTest readTestJson(JsonReader reader) throws IOException {
        ParametricTest test = null;
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            // The test object must list "number" before the other keys, because the test is
            // created in that case and the remaining cases call setters on it.
            switch (name) {
                case "number":
                    test = new ParametricTest(reader.nextLong(), null);
                    break;
                case "name":
                    test.setName(reader.nextString());
                    break;
                case "testOrder":
                    test.setTestOrder(reader.nextInt());
                    break;
                case "index":
                    test.setIndex(reader.nextInt());
                    break;
                case "lowLimit":
                    // The limits are narrowed from double to float, so a value such as 0.1 comes
                    // back as the nearest float.
                    test.setLowLimit((float) reader.nextDouble());
                    break;
                case "highLimit":
                    test.setHighLimit((float) reader.nextDouble());
                    break;
            }
        }
        reader.endObject();
        return test;
    }

    private void makeTestJson(JsonWriter writer, Test test) throws IOException {
        writer.name("test");
        writer.beginObject();
        // These six keys are the ones readTestJson recognises, so the two methods must be changed
        // together.
        writer.name("number").value(test.getNumber());
        writer.name("name").value(test.getName());
        writer.name("testOrder").value(test.getTestOrder());
        writer.name("index").value(test.getIndex());
        writer.name("lowLimit").value(test.getLowLimit());
        writer.name("highLimit").value(test.getHighLimit());
        writer.endObject();
    }

    /**
     * Built once when the class loads. Keys match the double fields written by makeStatsJson, and
     * "mean" is stored through setArithmeticMean.
     */
    static Map<String, BiConsumer<BasicSummary<?>, Double>> bslDoubleMapping = getBslDoubleReader();

    private static Map<String, BiConsumer<BasicSummary<?>, Double>> getBslDoubleReader() {
        Map<String, BiConsumer<BasicSummary<?>, Double>> mapping = Maps.newHashMap();
        mapping.put("q1", (BasicSummary<?> bs, Double value) -> bs.setQ1(value));
        mapping.put("q3", (BasicSummary<?> bs, Double value) -> bs.setQ3(value));
        mapping.put("median", (BasicSummary<?> bs, Double value) -> bs.setMedian(value));
        mapping.put("variance", (BasicSummary<?> bs, Double value) -> bs.setVariance(value));
        mapping.put("stdDev", (BasicSummary<?> bs, Double value) -> bs.setStandardDeviation(value));
        mapping.put("sumSquares", (BasicSummary<?> bs, Double value) -> bs.setSumSquares(value));
        mapping.put("sum", (BasicSummary<?> bs, Double value) -> bs.setSum(value));
        mapping.put("mean", (BasicSummary<?> bs, Double value) -> bs.setArithmeticMean(value));
        mapping.put("min", (BasicSummary<?> bs, Double value) -> bs.setMin(value));
        mapping.put("max", (BasicSummary<?> bs, Double value) -> bs.setMax(value));
        mapping.put("cpk", (BasicSummary<?> bs, Double value) -> bs.setCpk(value));
        mapping.put("cpl", (BasicSummary<?> bs, Double value) -> bs.setCpl(value));
        mapping.put("cpu", (BasicSummary<?> bs, Double value) -> bs.setCpu(value));
        return mapping;
    }

    /**
     * Holds the count fields that makeStatsJson writes as whole numbers; they are read with
     * nextInt and passed as Integer.
     */
    static Map<String, BiConsumer<BasicSummary<?>, Integer>> bslIntReader = getBslIntegerReader();

    private static Map<String, BiConsumer<BasicSummary<?>, Integer>> getBslIntegerReader() {
        Map<String, BiConsumer<BasicSummary<?>, Integer>> mapping = Maps.newHashMap();
        mapping.put("executions", (BasicSummary<?> bs, Integer value) -> bs.setExecutions(value));
        mapping.put("invalidExecutions", (BasicSummary<?> bs, Integer value) -> bs.setInvalidExecutions(value));
        mapping.put("failures", (BasicSummary<?> bs, Integer value) -> bs.setFailures(value));
        mapping.put("alarms", (BasicSummary<?> bs, Integer value) -> bs.setAlarms(value));
        mapping.put("filtered", (BasicSummary<?> bs, Integer value) -> bs.setFiltered(value));
        return mapping;
    }
}
