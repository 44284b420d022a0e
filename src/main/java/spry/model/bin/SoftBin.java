/*
 * A soft bin takes its pass state from a linked hard bin when one is set, and otherwise from its
 * own backup flag, which starts null.
 */
package spry.model.bin;

public class SoftBin extends Bin<SoftBin> {

    private HardBin relatedHardBin = null;
    private Boolean backupPassing = null;

    public SoftBin(Integer number) { super(number); }

    public HardBin getRelatedHardBin() {
        return relatedHardBin;
    }

    public void setRelatedHardBin(HardBin relatedHardBin) {
        this.relatedHardBin = relatedHardBin;
    }

    @Override
    public Boolean isPassing() {
        if( relatedHardBin != null )
            return relatedHardBin.isPassing();
        return backupPassing;
    }

    @Override
    public void setPassing(Boolean value) {
        // With a link set, the value is written to the shared hard bin, so every soft bin linked
        // to it sees the change, and the backup flag stays as it was.
        if( relatedHardBin != null )
            relatedHardBin.setPassing(value);
        else
            backupPassing = value;
    }

    @Override
    public String getHardness() {
        return "SOFT";
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
