/*
 * Action listener whose actionPerformed ignores every event.
 */
package spry.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class ViewController implements ActionListener {

	public void actionPerformed(ActionEvent e) {
	}

}
