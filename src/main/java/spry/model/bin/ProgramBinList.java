/*
 * Keeps hardware and software bins in two maps keyed by bin number, and TreeMap keeps each map in
 * ascending number order. Hardware bins can be added directly, and either kind is created on
 * demand by its getter when asked for. getMembers and toString read both maps, hardware first, and
 * clear empties both.
 */
package spry.model.bin;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import java.util.function.Function;
import java.util.stream.Collectors;

public class ProgramBinList {

    private Map<Integer, HardBin> hardwareBins = new TreeMap<Integer, HardBin>();
    private Map<Integer, SoftBin> softwareBins = new TreeMap<Integer, SoftBin>();

    public void addHardwareBin(HardBin bin) {
        addBin(bin, hardwareBins);
    }

    /**
     * Adds the bin to the map. If the map already contains a bin with the same number but there is no name on the passed
     * in bin a name wont get lost.
     */
    private <B extends Bin> void addBin(B bin, Map<Integer, B> map) {
        if (bin == null) return;
        // put replaces any earlier bin with the same number, and the old bin is used only to carry
        // its name over: adding an unnamed bin 5 over a named bin 5 keeps that name on the new
        // bin.
        Bin oldValue = map.put(bin.getNumber(), bin);
        if (oldValue != null && oldValue.getName() != null && bin.getName() == null) {
            bin.setName(oldValue.getName());
        }
    }

    public Collection<HardBin> getHardwareBins() {
        return hardwareBins.values();
    }

    public HardBin getHardwareBin(int number, boolean createIfNotFound) {
        HardBin hb = getBin(number, hardwareBins);
        // Number 32768 is never created, so asking for a missing bin with that number returns null
        // even when creation is requested.
        if(hb == null && createIfNotFound && number != 32768) {
            hb = new HardBin(number);
            hardwareBins.put(number, hb);
        }
        return hb;
    }

    public Collection<SoftBin> getSoftwareBins() {
        return softwareBins.values();
    }

    public SoftBin getSoftwareBin(int number, boolean createIfNotFound) {
        SoftBin sb = getBin(number, softwareBins);
        if(sb == null && createIfNotFound && number != 32768) {
            sb = new SoftBin(number);
            softwareBins.put(number, sb);
        }
        return sb;
    }

    private <B extends Bin> B getBin(int number, Map<Integer, B> map) {
        Integer binValue = number; // boxed before the lookup
        B bin = map.get(binValue);
        return bin;
    }

    public String getClassNameForTitle() {
        return "Bin List";
    }

    public Class<?> getListClass() {
        return ProgramBinList.class;
    }

    public List<Bin> getMembers() {
        // The Vector is sized for both collections and filled from the live map views, so it lists
        // bins in number order, hard bins before soft bins.
        Vector<Bin> bins = new Vector<Bin>(getHardwareBins().size() + getSoftwareBins().size());
        bins.addAll(getHardwareBins());
        bins.addAll(getSoftwareBins());
        return bins;
    }

    @Override
    public String toString() {
        // Null bins are skipped, and sorted() uses the bins' natural ordering, which throws
        // ClassCastException if Bin does not implement Comparable.
        Function<Collection<? extends Bin>, String> lString = bl -> bl.stream()
                .filter(b -> b != null)
                .sorted()
                .map(b -> b.toString())
                .collect(Collectors.joining(" "));

        StringBuilder str = new StringBuilder();
        str.append("Hard: ");
        str.append(lString.apply(getHardwareBins()));
        str.append(" Soft: ");
        str.append(lString.apply(getSoftwareBins()));

        return str.toString();
    }

    public void clear() {
        hardwareBins.clear();
        softwareBins.clear();
    }
}
