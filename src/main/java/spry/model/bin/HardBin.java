/*
 * A hard bin keeps its own pass flag, which is false until set, and always reports the hardness
 * label HARD.
 */
package spry.model.bin;

public class HardBin extends Bin<HardBin> {
    Boolean passing = false;

    public HardBin(Integer number) { super(number); }

    @Override
    public Boolean isPassing() {
        return passing;
    }

    @Override
    public void setPassing(Boolean passing) {
        this.passing = passing;
    }

    @Override
    public String getHardness() {
        return "HARD";
    }
}
