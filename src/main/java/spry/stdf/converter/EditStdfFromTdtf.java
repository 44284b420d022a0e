package spry.stdf.converter;

import java.io.File;
import java.util.Iterator;
import java.util.Set;

import spry.input.DataFile;
import spry.input.TdtfReader;
import spry.model.ActualLotInsertion;
import spry.model.DataStore;
import spry.model.DataStoreFactory;
import spry.model.LotInsertion;
import spry.model.RecordBasedDataStore;
import spry.model.Wafer;
import spry.model.equipment.Equipment;
import spry.util.Pair;

public class EditStdfFromTdtf {
    public static boolean editStdf(File stdfFile, File tdtfFile, File editedStdf) {
        try {
            RecordBasedDataStore stdfDataStore = DataStoreFactory.getInstance().loadDataFile(stdfFile);
            Pair<DataFile, DataStore> tdtfData = TdtfReader.getDataStoreFromTdtf(tdtfFile);
            LotInsertion sourceLi = tdtfData.second.getLotInsertions().iterator().next(),
                    destLi = stdfDataStore.getLotInsertions().iterator().next();
            copyInsertion(sourceLi, destLi);
            copyEquipment(sourceLi, destLi);
            copyWaferIds(sourceLi, destLi);

            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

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

    public static void main(String[] args) {
        if (args.length == 0) {
            System.err.println("spry.stdf.converter.EditStdfFromTdtf <Stdf name> [TDTF name] [edited Stdf name]");
            System.exit(2);
        }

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
