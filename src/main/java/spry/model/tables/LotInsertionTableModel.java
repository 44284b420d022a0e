package spry.model.tables;

import java.io.File;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import spry.input.DataFile;
import spry.model.Lot;
import spry.model.LotInsertion;
import spry.model.LotInsertionProxy;
import spry.model.ModeCode;
import spry.model.Program;
import spry.model.TestStep;
import spry.model.equipment.Equipment;
import spry.output.RetrievedObjectCreator;

/**
 * The known (recently opened) data files, one lot insertion per row. The rows are kept in the
 * database, keyed by the data file (column {@link #FILE_COL}): every opened file is saved with
 * {@link #saveLotInsertion(LotInsertion)} and the recent-files dialog lists them with
 * {@link #loadFromDb()}. Column {@link #SELECT_COL} selects rows for {@link #getSelectedInsertions()}.
 */
public class LotInsertionTableModel extends AbstractDataStoreBasedTableModel<LotInsertion> {

	private static final long serialVersionUID = 1L;

	public static final int FILE_COL = 5;
	public static final int SELECT_COL = 10;
	public static final int LAST_OPENED_COL = 18;

	private static final String[] NAMES = { "Lot", "Sublot", "Part Type", "Test Step", "Program", "File",
			"Data File", "Start Time", "Finish Time", "Description", "Open", "Operator", "Tester", "Tester Type",
			"Temperature", "Parts", "Good Parts", "Failed Parts", "Last Opened", "Tests", "Retest Code",
			"Operation", "Test Code", "Test Mode", "Test Stage", "Station", "Foundry", "Program Rev", "Handler",
			"Probe Card", "Load Board" };

	private static final Class<?>[] TYPES = { String.class, String.class, String.class, String.class,
			String.class, File.class, File.class, Date.class, Date.class, String.class, Boolean.class, String.class,
			String.class, String.class, String.class, Integer.class, Integer.class, Integer.class, Date.class,
			Integer.class, String.class, String.class, String.class, String.class, String.class, Integer.class,
			String.class, String.class, String.class, String.class, String.class };

	private List<LotInsertion> insertions = new ArrayList<LotInsertion>();
	private List<Boolean> selected = new ArrayList<Boolean>();
	private List<Date> lastOpened = new ArrayList<Date>();

	/**
	 * A lot insertion read back from the database: it keeps its counts instead of its parts.
	 */
	private static class StoredLotInsertion extends LotInsertionProxy {
		private static final long serialVersionUID = 1L;

		private int failedPartCount = 0;

		@Override
		public int getFailedPartCount() {
			return failedPartCount;
		}

		void setFailedPartCount(int value) {
			failedPartCount = value;
			setPercentFailed(getPartResultCount() > 0 ? (float) value / getPartResultCount() : Float.NaN);
		}

		@Override
		public void setPartResultCount(int value) {
			super.setPartResultCount(value);
			setFailedPartCount(failedPartCount);
		}
	}

	public LotInsertionTableModel() {
		super();
		makeColumnLists();
	}

	/**
	 * Saves the lot insertion of an opened file in the database (replacing the entry of the same
	 * file). Never throws: a database problem only loses the entry.
	 */
	public static void saveLotInsertion(LotInsertion li) {
		if (li == null) {
			return;
		}
		try {
			LotInsertionTableModel model = new LotInsertionTableModel();
			model.setLotInsertionList(Collections.singletonList(li));
			if (model.saveToDb() < 0) {
				logger.warning("Could not save " + li.getSourceFile() + " in the list of known files");
			}
		} catch (Exception e) {
			logger.warning("Could not save " + li.getSourceFile() + " in the list of known files: " + e);
		}
	}

	@Override
	protected void makeColumnLists() {
		columnNames = NAMES.clone();
		columnTypes = TYPES.clone();
	}

	/**
	 * Shows the given lot insertions (none selected), marked as opened now.
	 */
	public void setLotInsertionList(List<LotInsertion> list) {
		insertions = new ArrayList<LotInsertion>();
		selected = new ArrayList<Boolean>();
		lastOpened = new ArrayList<Date>();
		Date now = new Date();
		if (list != null) {
			for (LotInsertion li : list) {
				insertions.add(li);
				selected.add(Boolean.FALSE);
				lastOpened.add(now);
			}
		}
		fireTableDataChanged();
	}

	/**
	 * @return the lot insertions whose row is selected.
	 */
	public List<LotInsertion> getSelectedInsertions() {
		List<LotInsertion> result = new ArrayList<LotInsertion>();
		for (int i = 0; i < insertions.size(); i++) {
			if (Boolean.TRUE.equals(selected.get(i))) {
				result.add(insertions.get(i));
			}
		}
		return result;
	}

	/**
	 * @return the lot insertion kept for the data file, or null if the file is not known.
	 */
	public LotInsertion getLotInsertionForFile(DataFile df) {
		if (df == null || df.getSourceFile() == null) {
			return null;
		}
		for (LotInsertion li : insertions) {
			DataFile known = li.getSourceFile();
			if (known != null && known.getSourceFile() != null
					&& known.getSourceFile().getAbsoluteFile().equals(df.getSourceFile().getAbsoluteFile())
					&& (known.getStdfFile() == null || df.getStdfFile() == null
							|| known.getStdfFile().equals(df.getStdfFile()))) {
				return li;
			}
		}
		return null;
	}

	@Override
	public int getFirstKeyColumn() {
		return FILE_COL;
	}

	@Override
	public int getKeyColumnCount() {
		return 1;
	}

	@Override
	public Set<Integer> getKeyColumnList() {
		Set<Integer> keys = new LinkedHashSet<Integer>();
		keys.add(FILE_COL);
		return keys;
	}

	@Override
	public int getRowCount() {
		return insertions.size();
	}

	@Override
	public LotInsertion getRowUnit(int row) {
		return insertions.get(row);
	}

	@Override
	public boolean isCellEditable(int row, int col) {
		return col == SELECT_COL;
	}

	@Override
	public Object getValue(int row, int col) {
		LotInsertion li = insertions.get(row);
		DataFile df = li.getSourceFile();
		switch (col) {
		case 0:
			return li.getLot() == null ? null : li.getLot().getLotid();
		case 1:
			return li.getSubLotLabel();
		case 2:
			return li.getPartType();
		case 3:
			return li.getTestStep() == null ? null : li.getTestStep().toString();
		case 4:
			return li.getProgram() == null ? null : li.getProgram().getName();
		case FILE_COL:
			return df == null ? null : df.getSourceFile();
		case 6:
			return (df == null || df.getStdfFile() == null) ? null : new File(df.getStdfFile());
		case 7:
			return li.getStartTime();
		case 8:
			return li.getFinishTime();
		case 9:
			return li.getUserComment() != null || df == null ? li.getUserComment() : df.getDescription();
		case SELECT_COL:
			return selected.get(row);
		case 11:
			return li.getOperator();
		case 12:
			return li.getTesterNode() == null ? null : li.getTesterNode().toString();
		case 13:
			return li.getTesterNode() == null ? null : li.getTesterNode().getModel();
		case 14:
			return li.getTemperature();
		case 15:
			return li.getPartResultCount();
		case 16:
			return li.getGoodPartCount();
		case 17:
			return li.getFailedPartCount();
		case LAST_OPENED_COL:
			return lastOpened.get(row);
		case 19:
			return li.getTestCount();
		case 20:
			return li.getRetestCode();
		case 21:
			return li.getOperation();
		case 22:
			return li.getTestCode();
		case 23:
			return li.getTestMode() == null ? null : li.getTestMode().name();
		case 24:
			return li.getTestStage();
		case 25:
			return li.getStationNumber();
		case 26:
			return li.getFoundry();
		case 27:
			return li.getProgram() == null ? null : li.getProgram().getRevision();
		case 28:
			return li.getHandler() == null ? null : li.getHandler().toString();
		case 29:
			return li.getProbeCard() == null ? null : li.getProbeCard().toString();
		case 30:
			return li.getLoadBoard() == null ? null : li.getLoadBoard().toString();
		default:
			return null;
		}
	}

	/**
	 * Sets a cell; the values may come from the database as strings, numbers or dates.
	 */
	@Override
	protected void setValue(Object newValue, int row, int col) {
		LotInsertion li = insertions.get(row);
		StoredLotInsertion stored = li instanceof StoredLotInsertion ? (StoredLotInsertion) li : null;
		String s = newValue == null ? null : newValue.toString();
		switch (col) {
		case 0:
			li.setLot(s == null ? null : new Lot(s));
			break;
		case 1:
			li.setSubLotLabel(s);
			break;
		case 2:
			li.setPartType(s);
			break;
		case 3:
			li.setTestStep(s == null ? null : TestStep.generate(s));
			break;
		case 4:
			li.setProgram(s == null ? null
					: Program.getProgram(s, li.getProgram() == null ? null : li.getProgram().getRevision()));
			break;
		case FILE_COL:
			if (s != null) {
				if (li.getSourceFile() == null) {
					li.setSourceFile(new DataFile(new File(s), null));
				} else {
					li.getSourceFile().setSourceFile(new File(s));
				}
			}
			break;
		case 6:
			if (s != null) {
				if (li.getSourceFile() == null) {
					li.setSourceFile(new DataFile(null, s));
				} else {
					li.getSourceFile().setStdfFile(s);
				}
			}
			break;
		case 7:
			li.setStartTime(toDate(newValue));
			break;
		case 8:
			li.setFinishTime(toDate(newValue));
			break;
		case 9:
			li.setUserComment(s);
			break;
		case SELECT_COL:
			selected.set(row, newValue instanceof Boolean ? (Boolean) newValue
					: (s != null && (s.equalsIgnoreCase("true") || s.equals("1"))));
			fireTableCellUpdated(row, col);
			break;
		case 11:
			li.setOperator(s);
			break;
		case 12:
			if (s != null) {
				String model = li.getTesterNode() == null ? null : li.getTesterNode().getModel();
				li.setTesterNode(new Equipment(s));
				li.getTesterNode().setModel(model);
			}
			break;
		case 13:
			if (s != null) {
				if (li.getTesterNode() == null) {
					li.setTesterNode(new Equipment());
				}
				li.getTesterNode().setModel(s);
			}
			break;
		case 14:
			li.setTemperature(s);
			break;
		case 15:
			if (stored != null && s != null) {
				stored.setPartResultCount(toInt(newValue));
			}
			break;
		case 16:
			if (stored != null) {
				stored.setGoodPartCount(s == null ? null : toInt(newValue));
			}
			break;
		case 17:
			if (stored != null && s != null) {
				stored.setFailedPartCount(toInt(newValue));
			}
			break;
		case LAST_OPENED_COL:
			lastOpened.set(row, toDate(newValue));
			break;
		case 19:
			if (stored != null && s != null) {
				stored.setTestCount(toInt(newValue));
			}
			break;
		case 20:
			li.setRetestCode(s);
			break;
		case 21:
			li.setOperation(s);
			break;
		case 22:
			li.setTestCode(s);
			break;
		case 23:
			li.setTestMode(s == null ? null : ModeCode.parse(s));
			break;
		case 24:
			li.setTestStage(s);
			break;
		case 25:
			if (s != null) {
				li.setStationNumber(toInt(newValue));
			}
			break;
		case 26:
			li.setFoundry(s);
			break;
		case 27:
			if (li.getProgram() != null) {
				li.setProgram(Program.getProgram(li.getProgram().getName(), s));
			} else if (s != null) {
				li.setProgram(new Program(null, s));
			}
			break;
		case 28:
			li.setHandler(s == null ? null : new Equipment(s));
			break;
		case 29:
			li.setProbeCard(s == null ? null : new Equipment(s));
			break;
		case 30:
			li.setLoadBoard(s == null ? null : new Equipment(s));
			break;
		default:
			break;
		}
		if (li.getSourceFile() != null && li.getUserComment() != null) {
			li.getSourceFile().setDescription(li.getUserComment());
		}
	}

	private static int toInt(Object value) {
		return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim());
	}

	private static Date toDate(Object value) {
		if (value == null || value instanceof Date) {
			return (Date) value;
		}
		if (value instanceof Number) {
			return new Date(((Number) value).longValue());
		}
		String s = value.toString().trim();
		try {
			return new Date(Long.parseLong(s));
		} catch (NumberFormatException n) {
			// not milliseconds
		}
		try {
			return Timestamp.valueOf(s);
		} catch (IllegalArgumentException i) {
			// not a JDBC timestamp
		}
		try {
			return new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(s);
		} catch (ParseException p) {
			logger.warning("Unreadable date " + s);
			return null;
		}
	}

	/**
	 * Each row read from the database becomes a new lot insertion.
	 */
	@Override
	public RetrievedObjectCreator<LotInsertion> getRetrievedObjectCreator() {
		return () -> {
			StoredLotInsertion li = new StoredLotInsertion();
			insertions.add(li);
			selected.add(Boolean.FALSE);
			lastOpened.add(null);
			return li;
		};
	}

	@Override
	public void deleteInDb(int row) {
		super.deleteInDb(row);
		insertions.remove(row);
		selected.remove(row);
		lastOpened.remove(row);
		fireTableRowsDeleted(row, row);
	}

	@Override
	public void clear() {
		insertions.clear();
		selected.clear();
		lastOpened.clear();
		fireTableDataChanged();
	}
}
