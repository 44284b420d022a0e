package spry.output;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import spry.util.FileUtils;

/**
 * Holds the database connection of the application.  The location is either a folder holding the SQLite
 * database file {@value #DB_FILE_NAME} (the application folder if none is set) or a JDBC URL such as
 * jdbc:postgresql://host:5432/db used with the user and password.  Location, user and password are kept
 * in the user preferences of this class.
 * A second connection, for the SQL Server of the Carsem tools, is made from a JDBC connect string.
 * Connections are not in auto-commit mode: callers commit.
 */
public class DatabaseConnectionManager {

	public static final String DB_FILE_NAME = "QuickEdit.db";

	private static final String LOCATION_KEY = "DatabaseLocation";
	private static final String USER_KEY = "DatabaseUser";
	private static final String PASSWORD_KEY = "DatabasePassword";

	private static DatabaseConnectionManager instance = null;

	private Logger logger = Logger.getLogger("spry.output");
	private Preferences prefs = Preferences.userNodeForPackage(DatabaseConnectionManager.class);
	private Connection connection = null;
	private Connection sqlServerConnection = null;
	private String sqlServerConnectString = null;

	private DatabaseConnectionManager() {
	}

	public static synchronized DatabaseConnectionManager getInstance() {
		if (instance == null) {
			instance = new DatabaseConnectionManager();
		}
		return instance;
	}

	/**
	 * @return the folder of the SQLite file or the JDBC URL; null if none was set
	 */
	public String getLocationValue() {
		return prefs.get(LOCATION_KEY, null);
	}

	/**
	 * @param value a folder for the SQLite file or a JDBC URL; null returns to the default folder
	 */
	public void setLocationValue(String value) {
		put(LOCATION_KEY, value);
	}

	public void setUser(String user) {
		put(USER_KEY, user);
	}

	public void setPassword(String password) {
		put(PASSWORD_KEY, password);
	}

	private void put(String key, String value) {
		if (value == null) {
			prefs.remove(key);
		} else {
			prefs.put(key, value);
		}
	}

	/**
	 * @return the connection to the database at the location, opened if needed; null if it cannot be opened
	 */
	public synchronized Connection getCurrentConnection() {
		try {
			if (connection == null || connection.isClosed()) {
				connection = open();
			}
		} catch (SQLException se) {
			logger.warning("Could not open the database at " + getLocationValue() + ": " + se);
			connection = null;
		}
		return connection;
	}

	private Connection open() throws SQLException {
		String location = getLocationValue();
		Connection conn;
		if (location != null && location.startsWith("jdbc:")) {
			conn = DriverManager.getConnection(location, prefs.get(USER_KEY, null), prefs.get(PASSWORD_KEY, null));
		} else {
			File dir = (location == null || location.isEmpty()) ? FileUtils.getAppDir() : new File(location);
			dir.mkdirs();
			conn = DriverManager.getConnection("jdbc:sqlite:" + new File(dir, DB_FILE_NAME).getAbsolutePath());
		}
		conn.setAutoCommit(false);
		return conn;
	}

	/**
	 * Closes the connection and opens it again at the current location.
	 */
	public synchronized void resetConnection() {
		close();
		getCurrentConnection();
	}

	/**
	 * Closes both connections; they are opened again when next asked for.
	 */
	public synchronized void close() {
		connection = close(connection);
		sqlServerConnection = close(sqlServerConnection);
	}

	private Connection close(Connection conn) {
		if (conn != null) {
			try {
				conn.close();
			} catch (SQLException se) {
				logger.warning(se.toString());
			}
		}
		return null;
	}

	/**
	 * @param connectString JDBC URL of the SQL Server database (user and password in it), or of another database
	 */
	public synchronized void setSqlServerConnectString(String connectString) {
		sqlServerConnection = close(sqlServerConnection);
		sqlServerConnectString = connectString;
	}

	/**
	 * @return the connection for the connect string, opened if needed; null without a connect string or if it
	 *         cannot be opened
	 */
	public synchronized Connection getSqlServerConnection() {
		if (sqlServerConnectString == null) {
			return null;
		}
		try {
			if (sqlServerConnection == null || sqlServerConnection.isClosed()) {
				sqlServerConnection = DriverManager.getConnection(sqlServerConnectString);
				sqlServerConnection.setAutoCommit(false);
			}
		} catch (SQLException se) {
			logger.warning("Could not connect to the SQL Server database: " + se);
			sqlServerConnection = null;
		}
		return sqlServerConnection;
	}
}
