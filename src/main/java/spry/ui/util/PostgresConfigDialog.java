package spry.ui.util;

import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import spry.output.DatabaseConnectionManager;

public class PostgresConfigDialog extends EditDialog {
	private String defaultPort = "5432";
	JTextField hostField;
	JTextField portField;
	JTextField dbNameField;
	JTextField dbUserField;
	JTextField dbPassField;
	
	@Override
	protected void okayPressed() {
		Logger logger = Logger.getLogger("spry.ui.util");
		//Example jdbc:postgresql://127.0.0.1:5432/quickload-central
		StringBuilder sb = new StringBuilder("jdbc:postgresql://");
		sb.append(hostField.getText());
		sb.append(":");
		sb.append(portField.getText());
		sb.append("/");
		sb.append(dbNameField.getText());
		logger.info(sb.toString());
		// The current connection is closed first, all four settings are applied, and only then is
		// the connection reset, so the reset sees the complete new configuration.
		DatabaseConnectionManager.getInstance().close(); 
		DatabaseConnectionManager.getInstance().setLocationValue(sb.toString());
		DatabaseConnectionManager.getInstance().setUser(dbUserField.getText());
		DatabaseConnectionManager.getInstance().setPassword(dbPassField.getText());
		DatabaseConnectionManager.getInstance().resetConnection();
	}

	@Override
	protected void initDialogContent(Box mainBox) {
		hostField = createEditBox(mainBox, "Database Host IP/Name", false);
		portField = createEditBox(mainBox, "Database Port", false);
		// The port box starts with the default value, so it can be left unchanged for a standard
		// install.
		portField.setText(defaultPort);
		dbNameField = createEditBox(mainBox, "Database Name", false);
		dbUserField = createEditBox(mainBox, "Database User", false);
		dbPassField = createEditBox(mainBox, "Database Password", true);
	}
	@Override
	protected String getTitle() {
		return "Configure Postgresql DB Location";
	}
	
	/**
	 * Shows a modal OK/Cancel panel with a masked field and returns its text; the pressed button
	 * is not examined, so the typed text, or an empty string, is returned either way.
	 */
	public static String getPasswordFromUser() {
		JPanel panel = new JPanel();
 
        JLabel label = new JLabel("Password:");
        JPasswordField pass = new JPasswordField(10);
        panel.add(label);
        panel.add(pass);
        String[] options = new String[]{"OK", "Cancel"};
        JOptionPane.showOptionDialog(null, panel, "PostgreSQLfor QuickLoad-Central",
		                           JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE,
		                           null, options, options[0]);
       

   return new String(pass.getPassword());
	}
}
