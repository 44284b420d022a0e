/*
 * Gives every StdfUser callback an empty body, so a subclass overrides only the record handlers it
 * needs, and finish does nothing unless overridden.
 */
package spry.reader.stdf;

public abstract class AbstractStdfUser implements StdfUser {
    @Override public void finish() {}

    public void processAtr(ATR atr) {}

    public void processBps(BPS bps) {}

    public void processDtr(DTR dtr) {}

    public void processEps(EPS eps) {}

    public void processFar(FAR far) {}

    public void processFtr(FTR ftr) {}

    public void processGdr(GDR gdr) {}

    public void processHbr(HBR hbr) {}

    public void processMir(MIR mir) {}

    public void processMpr(MPR mpr) {}

    public void processMrr(MRR mrr) {}

    public void processPcr(PCR pcr) {}

    public void processPgr(PGR pgr) {}

    public void processPir(PIR pir) {}

    public void processPlr(PLR plr) {}

    public void processPmr(PMR pmr) {}

    public void processPrr(PRR prr) {}

    public void processPtr(PTR ptr) {}

    public void processRdr(RDR rdr) {}

    public void processSbr(SBR sbr) {}

    public void processSdr(SDR sdr) {}

    public void processTsr(TSR tsr) {}

    public void processWcr(WCR wcr) {}

    public void processWir(WIR wir) {}

    public void processWrr(WRR wrr) {}

    /**
     * By default every header is accepted by returning true, and its length, type and subtype are
     * ignored.
     */
    public boolean processHeader(int length, short type, short subType) { return true; }
}
