/*
 * Asks the user for a save location and, if the chosen file already exists, deletes it after
 * confirmation. The loop keeps showing the chooser until a usable file is picked or the user
 * cancels.
 */
package spry.ui.pro;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public class SaveAtdfAction extends AbstractAction {

	private static final long serialVersionUID = 1L;

	public SaveAtdfAction() {
		super("Save As ATDF...");
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		boolean needToChoose = true;
		JFileChooser chooser = new JFileChooser();
		File output = null;
		// The loop repeats when the user declines the overwrite or the delete fails, and output is
		// reset to null in both cases.
		while (needToChoose) {
			int saveOption = chooser.showSaveDialog(null);
			if (saveOption == JFileChooser.APPROVE_OPTION) {
				output = chooser.getSelectedFile();

				if (output.exists()) {
					int confirmDelete = JOptionPane.showConfirmDialog(null,
							output.getName() + " exists. Delete?", "Confirm Delete",
							JOptionPane.OK_CANCEL_OPTION);

					if (confirmDelete == JOptionPane.OK_OPTION) {
						// The loop exits with a file only if the delete succeeds.
						if (output.delete()) {
							needToChoose = false;
						} else {
							JOptionPane.showMessageDialog(null,
									"Could not delete " + output.getName());
							output = null;
						}
					} else {
						output = null;
					}
				} else {
					needToChoose = false;
				}
			} else {
				// cancelled
				needToChoose = false;
				output = null;
			}
		}
	}
}
