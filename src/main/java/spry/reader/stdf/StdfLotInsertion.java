package spry.reader.stdf;

import spry.model.ActualLotInsertion;
import spry.model.Lot;
import spry.model.ModeCode;
import spry.model.Program;
import spry.model.TestStage;
import spry.model.TestStep;
import spry.model.Wafer;
import spry.model.equipment.Equipment;
import spry.model.equipment.EquipmentType;

/**
 * A lot insertion read from an STDF file; the MIR, MRR and WCR records give
 * its lot, program and test information.
 */
public class StdfLotInsertion extends ActualLotInsertion {
	private static final long serialVersionUID = 1L;

	private MIR mir;
	private MRR mrr;
	private WCR wcr;

	public StdfLotInsertion() {
	}

	public MIR getMir() {
		return mir;
	}

	/**
	 * Takes the lot, program, operator, tester, times, mode, test step, test
	 * stage and sub-lot of this insertion from the MIR.
	 */
	public void setMir(MIR mir) {
		this.mir = mir;
		if (mir == null) {
			return;
		}
		Lot lot = new Lot(mir.getLot_id());
		lot.setPartFamily(mir.getFamly_id());
		setLot(lot);
		setProgram(Program.getProgram(mir.getJob_nam(), mir.getJob_rev()));
		setOperator(mir.getOper_nam());
		setTesterNode(Equipment.make(mir.getTstr_typ(), mir.getNode_nam(), EquipmentType.tester));
		setSetupTime(mir.getSetupDate());
		setStartTime(mir.getStartDate());
		setStationNumber(mir.getStat_num());
		setTemperature(mir.getTst_temp());
		setTestMode(ModeCode.parse(mir.getMode_cod()));
		setRetestCode(mir.getRtst_cod());
		setTestCode(mir.getTest_cod());
		setPartType(mir.getPart_typ());
		setOperation(mir.getOper_frq());
		setFoundry(mir.getFacil_id());
		setSetup(mir.getSetup_id());
		setAuxFile(mir.getAux_file());
		setUserComment(mir.getUser_txt());
		setTestStep(TestStep.generate(mir, getSourceFile()));
		setFieldsFromPreferences();
	}

	public MRR getMrr() {
		return mrr;
	}

	/**
	 * Takes the finish time from the MRR; the test step, stage and sub-lot are
	 * taken again when their preferred field is in the MRR.
	 */
	public void setMrr(MRR mrr) {
		this.mrr = mrr;
		if (mrr == null) {
			return;
		}
		setFinishTime(mrr.getFinishDate());
		if (mir != null && (mir.getMode_cod() == null || mir.getMode_cod().trim().isEmpty())) {
			setTestStep(TestStep.makeTestStepFromPref(mir, mrr));
		}
		setFieldsFromPreferences();
	}

	private void setFieldsFromPreferences() {
		setTestStage(StdfRecordTypes.getFieldValue(TestStage.getPreferredField(), mir, mrr));
		setSubLotLabel(StdfRecordTypes.getFieldValue(Wafer.getPreferredField(), mir, mrr));
	}

	public WCR getWcr() {
		return wcr;
	}

	public void setWcr(WCR wcr) {
		this.wcr = wcr;
	}

	@Override
	public String getPackage() {
		return mir == null ? null : mir.getPkg_typ();
	}

	@Override
	public String getProcess() {
		return mir == null ? null : mir.getProc_id();
	}
}
