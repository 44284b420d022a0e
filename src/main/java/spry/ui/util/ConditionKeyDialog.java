package spry.ui.util;

import java.awt.BorderLayout;
import java.util.prefs.Preferences;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Lets the user set the key that marks a datalog text (DTR) as a test condition setting, as in
 * "COND:name=value,name=value". The key is kept in the user preferences.
 */
public class ConditionKeyDialog extends JDialog {
	private static final long serialVersionUID = 1L;

	public static final String DEFAULT_KEY = "COND:";

	private static final String PREF_KEY = "Test Condition Key";

	private final JTextField keyField = new JTextField(getConditionKey(), 15);

	public ConditionKeyDialog() {
		setTitle("Customize Test Condition Key");
		setModal(false);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		Box row = Box.createHorizontalBox();
		row.add(new JLabel("DTR text that starts test conditions: "));
		row.add(keyField);

		JButton ok = new JButton("OK");
		ok.addActionListener(e -> {
			setConditionKey(keyField.getText());
			dispose();
		});
		JButton reset = new JButton("Default");
		reset.addActionListener(e -> keyField.setText(DEFAULT_KEY));
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(e -> dispose());
		Box buttons = Box.createHorizontalBox();
		buttons.add(Box.createHorizontalGlue());
		buttons.add(ok);
		buttons.add(reset);
		buttons.add(cancel);

		Box all = Box.createVerticalBox();
		all.add(row);
		all.add(buttons);
		getContentPane().add(all, BorderLayout.CENTER);
		getRootPane().setDefaultButton(ok);
		pack();
		setLocationRelativeTo(null);
		setVisible(true);
	}

	/** @return the key set by the user, or DEFAULT_KEY */
	public static String getConditionKey() {
		return prefs().get(PREF_KEY, DEFAULT_KEY);
	}

	/** Sets the key; a blank key restores the default. */
	public static void setConditionKey(String key) {
		if (key == null || key.trim().isEmpty()) {
			prefs().remove(PREF_KEY);
		} else {
			prefs().put(PREF_KEY, key.trim());
		}
	}

	private static Preferences prefs() {
		return Preferences.userNodeForPackage(ConditionKeyDialog.class);
	}
}
