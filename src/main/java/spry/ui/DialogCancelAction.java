package spry.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;

/** This is an action listener that disposes of a JDialog on a button press.
 */
public class DialogCancelAction implements ActionListener {
	/** The dialog that will be disposed upon actionPerformed */
	private JDialog dialog;

	public DialogCancelAction( JDialog d ) { this.dialog = d; }

	/** When this action is activated, dispose the dialog, if there is one.
	 */
	@Override
	public void actionPerformed( ActionEvent e ) {
		// Quit the dialog
		if ( this.dialog != null )
			this.dialog.dispose();
	}//actionPerformed()

}//end DialogCancelAction
