/*
 * Keeps a log table of processed MES files in a database, through one shared instance. init stores
 * the SQL Server connect string and creates the vitesco_log table, and saveMesFile then writes one
 * row per OutputRecord. Both get their connection from getConnection, which uses SQL Server when
 * it can be reached and otherwise the connection manager's current connection.
 */
package spry.ext.carsem.vitesco;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Logger;

import spry.output.DatabaseConnectionManager;

public class VitescoSaver {

	private static final String LOG_TABLE = "vitesco_log";
	private static VitescoSaver instance = new VitescoSaver();
	private Logger logger = Logger.getLogger("spry.ext.carsem.vitesco");
	
	public static VitescoSaver getInstance() {
		return instance;
	}
	
	private VitescoSaver() {
	}

	/**
	 * Inserts the record's file name, success flag, quantity, date and generated file name as one
	 * row, in that column order. A SQLException is logged and not rethrown, so callers cannot tell
	 * a failed insert from a stored one.
	 */
	public void saveMesFile(OutputRecord dbOutput) {
		Connection conn = getConnection();
		try (Statement stmt = conn.createStatement()) {
			// Auto-commit makes the single insert durable as soon as executeUpdate returns, with
			// no explicit commit.
			conn.setAutoCommit(true);
			String s = "insert into "+LOG_TABLE+" (mes_file," +
			"success,quantity, read_date," +
			"generated_filename" +
			")  values(?, ?, ?, ?, ?)";
			try ( PreparedStatement ins = conn.prepareStatement(s)) {
				ins.setString(1, dbOutput.mesFile);
				ins.setBoolean(2, dbOutput.successful);
				ins.setInt(3, dbOutput.quantity);
				ins.setDate(4, dbOutput.createDate);
				ins.setString(5, dbOutput.generatedFile);
				ins.executeUpdate();
			}
		} catch (SQLException sql) {
			logger.warning(sql.toString());
			sql.printStackTrace();
		} finally {
			// Runs on success and on failure, so the manager's connection is closed after every
			// save.
			DatabaseConnectionManager.getInstance().close();
		}

	}

	/**
	 * The connect string must be set before getConnection runs so that the SQL Server attempt uses
	 * it.
	 */
	public void init(String connectStr) {
		DatabaseConnectionManager.getInstance().setSqlServerConnectString(
				connectStr);
		Connection conn = getConnection();
		try (Statement st = conn.createStatement()) {
			String s = "create table " + LOG_TABLE + " ("
					+ "mes_file varchar(255), success integer, quantity integer,"
					+ "read_date date," + "generated_filename varchar(255)" 
					+ ")";
			runCreate(st, s);
		} catch (SQLException se) {
			se.printStackTrace();
		}
	}


	/**
	 * Table creation is run on every init, so the expected error when the table already exists is
	 * dropped silently. Codes 0 and 1 are also dropped, and any other error is only logged at info
	 * level, never thrown.
	 */
	private void runCreate(Statement st, String s) {
		try {
			st.executeUpdate(s);
		} catch (SQLException se) {
			// error 2714 SQL Server means the table already exists
			if (se.getErrorCode() != 2714 && se.getErrorCode() != 0 && se.getErrorCode() != 1) {
				logger.info(se.toString() + " " + Integer.toString(se.getErrorCode()));
			}
			// ignore
		}

	}

	/**
	 * Either a thrown exception or a null result from the SQL Server lookup leads to the fallback,
	 * so the returned connection comes from one of the two sources.
	 */
	private Connection getConnection() {
		Connection conn = null;
		try {
			conn = DatabaseConnectionManager.getInstance()
					.getSqlServerConnection();
		} catch (Exception e) {
			logger.warning("Could not find Sql Server, use sqLite");
		}
		if (conn == null) {
			conn = DatabaseConnectionManager.getInstance()
					.getCurrentConnection();
		}
		return conn;
	}
}
