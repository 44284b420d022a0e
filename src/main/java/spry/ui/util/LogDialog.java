/*
 * Opens a non-modal, titled window with a scrolling text area that receives log records from four
 * application loggers through one handler created for each dialog; closing the window disposes it.
 */
package spry.ui.util;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class LogDialog extends JDialog{

	public LogDialog(Frame owner, String label) {
		super(owner, false);
		this.setTitle(label);

		JPanel contents = (JPanel) getContentPane();
		contents.setBorder(BorderFactory
				.createEmptyBorder(10, 10, 10, 10));
		JTextArea area = new JTextArea();
		area.setColumns(80);
		JScrollPane sp = new JScrollPane(area);
		sp.setSize(new Dimension(400,300));
		contents.setLayout(new BorderLayout());
		contents.add(sp,BorderLayout.CENTER);
		// One handler serves all four loggers, so their messages interleave in a single area in
		// the order they are published.
		TextAreaLogHandler handler = new TextAreaLogHandler(area);
		Logger.getLogger("spry.ui.pro.chart").addHandler(handler);
		Logger.getLogger("spry.model.util").addHandler(handler);
		Logger.getLogger("spry.reader.stdf").addHandler(handler);
		Logger.getLogger("spry.ui").addHandler(handler);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setSize(new Dimension(400,300));
		toFront();
		setVisible(true);
	}
}
