/*
 * Rewrites an STDF file with lot details taken from a TDTF file. editStdf loads both files and
 * takes the first lot insertion of each. It copies insertion fields, equipment and wafer ids from
 * the TDTF insertion onto the STDF one, then writes those values back into the STDF's MIR, MRR,
 * SDR, WIR and WRR records before saving. Wafer ids are recorded before they are overwritten, so
 * renamed wafers can still be found in the records. main wraps this for the command line and maps
 * each outcome to an exit code.
 */
package spry.stdf.converter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.input.TdtfReader;
import spry.model.ActualLotInsertion;
import spry.model.DataStore;
import spry.model.DataStoreFactory;
import spry.model.LotInsertion;
import spry.model.RecordBasedDataStore;
import spry.model.TestStage;
import spry.model.TestStep;
import spry.model.Wafer;
import spry.model.equipment.Equipment;
import spry.reader.stdf.MIR;
import spry.reader.stdf.MRR;
import spry.reader.stdf.SDR;
import spry.reader.stdf.StdfLotInsertion;
import spry.reader.stdf.WIR;
import spry.reader.stdf.WRR;
import spry.util.FileUtils;
import spry.util.Pair;

public class EditStdfFromTdtf {
    public static boolean editStdf(File stdfFile, File tdtfFile, File editedStdf) {
        try {
            RecordBasedDataStore stdfDataStore = DataStoreFactory.getInstance().loadDataFile(stdfFile);
            Pair<DataFile, DataStore> tdtfData = TdtfReader.getDataStoreFromTdtf(tdtfFile);
            // Only the first lot insertion of each store is used; an empty store makes next()
            // throw, which the catch below turns into false.
            LotInsertion sourceLi = tdtfData.second.getLotInsertions().iterator().next(),
                    destLi = stdfDataStore.getLotInsertions().iterator().next();
            copyInsertion(sourceLi, destLi);
            copyEquipment(sourceLi, destLi);
            // Old ids must be captured before copyWaferIds overwrites them; the IdentityHashMap
            // keys each wafer by object, so entries do not depend on how Wafer defines equality.
            Map<Wafer, String> oldWaferIds = new IdentityHashMap<>();
            for (Wafer w : destLi.getWafers())
                oldWaferIds.put(w, w.getId());
            copyWaferIds(sourceLi, destLi);
            updateRecords(stdfDataStore, sourceLi, destLi, oldWaferIds);
            // The STDF was loaded above before this stream opens the output, which matters when
            // the output is the input file, as main uses by default.
            OutputStream output = new BufferedOutputStream(new FileOutputStream(editedStdf));
            // Gzip compression is layered over the buffer when FileUtils.isGzipped reports it for
            // the output file.
            if (FileUtils.isGzipped(editedStdf))
                output = new GZIPOutputStream(output);
            // Closing the outermost stream closes the streams beneath it, flushing the buffer into
            // the file.
            try (OutputStream out = output) {
                stdfDataStore.save(out, new DataFile(editedStdf));
            }

            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * A target field is overwritten only when the source has a value; strings must also be
     * non-empty, but test type, code, step, program name and the three times need only be
     * non-null. Program fields are set on the target's existing program object.
     */
    private static void copyInsertion(LotInsertion source, LotInsertion target) {
        if (source.getTestType() != null)
            target.setTestType(source.getTestType());
        if (source.getTestCode() != null)
            target.setTestCode(source.getTestCode());
        if (source.getTestStep() != null)
            target.setTestStep(source.getTestStep());
        if (source.getProgram() != null && source.getProgram().getName() != null)
            target.getProgram().setName(source.getProgram().getName());
        if (source.getProgram() != null && source.getProgram().getRevision() != null && !source.getProgram().getRevision().isEmpty())
            target.getProgram().setRevision(source.getProgram().getRevision());
        if (source.getSubLotLabel() != null && !source.getSubLotLabel().isEmpty())
            target.setSubLotLabel(source.getSubLotLabel());
        if (source.getSetupTime() != null)
            target.setSetupTime(source.getSetupTime());
        if (source.getStartTime() != null)
            target.setStartTime(source.getStartTime());
        if (source.getFinishTime() != null)
            target.setFinishTime(source.getFinishTime());
        if (source.getOperator() != null && !source.getOperator().isEmpty())
            target.setOperator(source.getOperator());
        if (source.getUserComment() != null && !source.getUserComment().isEmpty())
            target.setUserComment(source.getUserComment());
        if (source.getTemperature() != null && !source.getTemperature().isEmpty())
            target.setTemperature(source.getTemperature());
        if (source.getPartType() != null && !source.getPartType().isEmpty())
            target.setPartType(source.getPartType());
        if (source.getOperation() != null && !source.getOperation().isEmpty())
            target.setOperation(source.getOperation());
        if (source.getFoundry() != null && !source.getFoundry().isEmpty())
            target.setFoundry(source.getFoundry());
    }

    /**
     * Merges one equipment slot: a missing source keeps the target, a missing target takes the
     * source object itself, and otherwise the target keeps its object and takes only the source's
     * non-empty identifier and model.
     */
    private static Equipment copyEquipmentEntry(Equipment source, Equipment target) {
        if (source == null)
            return target;
        if (target == null)
            return source;
        if (source.getIdentifier() != null && !source.getIdentifier().isEmpty())
            target.setIdentifier(source.getIdentifier());
        if (source.getModel() != null && !source.getModel().isEmpty())
            target.setModel(source.getModel());

        return target;
    }

    /**
     * The four slots every insertion has are always merged; DIB, cable, contactor and laser exist
     * only on ActualLotInsertion, so they are merged only when both sides are one.
     */
    private static void copyEquipment(LotInsertion source, LotInsertion target) {
        target.setTesterNode(copyEquipmentEntry(source.getTesterNode(), target.getTesterNode()));
        target.setProbeCard(copyEquipmentEntry(source.getProbeCard(), target.getProbeCard()));
        target.setHandler(copyEquipmentEntry(source.getHandler(), target.getHandler()));
        target.setLoadBoard(copyEquipmentEntry(source.getLoadBoard(), target.getLoadBoard()));
        if (source instanceof ActualLotInsertion && target instanceof ActualLotInsertion) {
            ActualLotInsertion sourceALI = (ActualLotInsertion) source,
                    targetALI = (ActualLotInsertion) target;
            targetALI.setDib(copyEquipmentEntry(sourceALI.getDib(), targetALI.getDib()));
            targetALI.setCable(copyEquipmentEntry(sourceALI.getCable(), targetALI.getCable()));
            targetALI.setContactor(copyEquipmentEntry(sourceALI.getContactor(), targetALI.getContactor()));
            targetALI.setLaser(copyEquipmentEntry(sourceALI.getLaser(), targetALI.getLaser()));
        }
    }

    /**
     * Wafers are paired by their position in each set's iteration order, and only when both sets
     * hold the same number. For example, source ids A and B go to the first and second target
     * wafers. With differing counts or no source wafers, no id changes.
     */
    private static void copyWaferIds(LotInsertion source, LotInsertion target) {
        Set<Wafer> sourceWafers = source.getWafers();
        if (sourceWafers != null && !sourceWafers.isEmpty()) {
            Set<Wafer> targetWafers = target.getWafers();
            if (targetWafers != null && targetWafers.size() == sourceWafers.size()) {
                Iterator<Wafer> targetWaferIt = targetWafers.iterator();
                for (Wafer sw : sourceWafers) {
                    Wafer tw = targetWaferIt.next();
                    if (sw.getId() != null && !sw.getId().isEmpty())
                        tw.setId(sw.getId());
                }
            }
        }
    }

    /**
     * The saved file is made from the records, so the edited insertion is written into its MIR, MRR, SDRs and
     * the wafer records of renamed wafers.
     */
    private static void updateRecords(RecordBasedDataStore ds, LotInsertion source, LotInsertion li, Map<Wafer, String> oldWaferIds) {
        // Without an STDF insertion and its MIR there are no records to update, so the edit
        // changes only the model.
        if (!(li instanceof StdfLotInsertion) || ((StdfLotInsertion) li).getMir() == null)
            return;
        MIR mir = ((StdfLotInsertion) li).getMir();
        // Job name and revision are written even when null, while most fields below are skipped
        // when null.
        if (li.getProgram() != null) {
            mir.setJob_nam(li.getProgram().getName());
            mir.setJob_rev(li.getProgram().getRevision());
        }
        if (li.getSubLotLabel() != null && !li.getSubLotLabel().isEmpty())
            mir.setSblot_id(li.getSubLotLabel());
        if (li.getSetupTime() != null)
            mir.setSetupDate(li.getSetupTime());
        if (li.getStartTime() != null)
            mir.setStartDate(li.getStartTime());
        if (li.getOperator() != null)
            mir.setOper_nam(li.getOperator());
        if (li.getUserComment() != null)
            mir.setUser_txt(li.getUserComment());
        if (li.getTemperature() != null)
            mir.setTst_temp(li.getTemperature());
        if (li.getPartType() != null)
            mir.setPart_typ(li.getPartType());
        if (li.getOperation() != null)
            mir.setOper_frq(li.getOperation());
        if (li.getFoundry() != null)
            mir.setFacil_id(li.getFoundry());
        // The tester's model becomes the tester type and its identifier the node name.
        if (li.getTesterNode() != null) {
            mir.setTstr_typ(li.getTesterNode().getModel());
            mir.setNode_nam(li.getTesterNode().getIdentifier());
        }
        MRR mrr = ((StdfLotInsertion) li).getMrr();
        if (mrr != null && li.getFinishTime() != null)
            mrr.setFinishDate(li.getFinishTime());
        // Test stage and step are read from the TDTF insertion itself, and TdtfReader writes them
        // into the MIR or MRR field that each class names as preferred.
        if (source.getTestStage() != null)
            TdtfReader.setFieldValue(source.getTestStage(), mir, mrr, TestStage.getPreferredField());
        if (source.getTestStep() != null)
            TdtfReader.setFieldValue(source.getTestStep().toString(), mir, mrr, TestStep.getPreferredField());

        // Maps old id to new id only for wafers whose id changed. For example, a wafer renamed
        // from W1 to X1 gives W1 -> X1, so a WIR or WRR carrying W1 is rewritten to X1, while
        // unchanged wafers are left alone.
        Map<String, String> newWaferIds = new HashMap<>();
        for (Map.Entry<Wafer, String> e : oldWaferIds.entrySet())
            if (e.getValue() != null && !e.getValue().equals(e.getKey().getId()))
                newWaferIds.put(e.getValue(), e.getKey().getId());
        ActualLotInsertion ali = (ActualLotInsertion) li;
        // Every SDR in the store gets the merged equipment values, while WIR and WRR records are
        // renamed only when their wafer id is an old id in the map.
        for (Iterator<DataRecord> it = ds.getRecords(); it.hasNext();) {
            DataRecord record = it.next();
            if (record instanceof SDR) {
                SDR sdr = (SDR) record;
                if (li.getHandler() != null) {
                    sdr.setHand_typ(li.getHandler().getModel());
                    sdr.setHand_id(li.getHandler().getIdentifier());
                }
                if (li.getProbeCard() != null) {
                    sdr.setCard_typ(li.getProbeCard().getModel());
                    sdr.setCard_id(li.getProbeCard().getIdentifier());
                }
                if (li.getLoadBoard() != null) {
                    sdr.setLoad_typ(li.getLoadBoard().getModel());
                    sdr.setLoad_id(li.getLoadBoard().getIdentifier());
                }
                if (ali.getDib() != null) {
                    sdr.setDib_typ(ali.getDib().getModel());
                    sdr.setDib_id(ali.getDib().getIdentifier());
                }
                if (ali.getCable() != null) {
                    sdr.setCabl_typ(ali.getCable().getModel());
                    sdr.setCabl_id(ali.getCable().getIdentifier());
                }
                if (ali.getContactor() != null) {
                    sdr.setCont_typ(ali.getContactor().getModel());
                    sdr.setCont_id(ali.getContactor().getIdentifier());
                }
                if (ali.getLaser() != null) {
                    sdr.setLasr_typ(ali.getLaser().getModel());
                    sdr.setLasr_id(ali.getLaser().getIdentifier());
                }
            } else if (record instanceof WIR && newWaferIds.containsKey(((WIR) record).getWafer_id())) {
                ((WIR) record).setWafer_id(newWaferIds.get(((WIR) record).getWafer_id()));
            } else if (record instanceof WRR && newWaferIds.containsKey(((WRR) record).getWafer_id())) {
                ((WRR) record).setWafer_id(newWaferIds.get(((WRR) record).getWafer_id()));
            }
        }
    }

    /**
     * Exit codes: 2 for no arguments, 3 when the STDF or TDTF is missing, 1 when editing fails and
     * 0 on success.
     */
    public static void main(String[] args) {
        if (args.length == 0) {
            System.err.println("spry.stdf.converter.EditStdfFromTdtf <Stdf name> [TDTF name] [edited Stdf name]");
            System.exit(2);
        }

        // Without a second argument the TDTF is looked for as the STDF's absolute path plus .tdtf;
        // without a third argument the STDF is edited in place.
        File stdf = new File(args[0]),
                tdtf = (args.length > 1) ? new File(args[1]) : new File(stdf.getAbsolutePath() + ".tdtf"),
                updatedStdf = (args.length > 2) ? new File(args[2]) : stdf;
        if (!stdf.exists()) {
            System.err.println("STDF " + stdf.getAbsolutePath() + " does not exist");
            System.exit(3);
        }
        if (!tdtf.exists()) {
            System.err.println("TDTF " + tdtf.getAbsolutePath() + " does not exist");
            System.exit(3);
        }

        boolean success = editStdf(stdf, tdtf, updatedStdf);
        System.exit(success ? 0 : 1);
    }
}
