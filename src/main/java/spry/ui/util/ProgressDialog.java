/*
 * Shows a small non-modal dialog with a text label above a 0–100 progress bar, and ties that bar
 * to a SwingWorker so it follows the worker's progress. The constructor builds and shows the
 * dialog at once, so callers then pass the worker to setupPropertyChangeListener. The dialog
 * disposes of itself when progress reaches 100.
 */
package spry.ui.util;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;

public class ProgressDialog extends JDialog
{
	JProgressBar progressBar = new JProgressBar(0, 100);

	public ProgressDialog(Frame owner, String label) {
		// Non-modal, so showing the dialog from the constructor does not block the caller who goes
		// on to start the worker.
		super(owner, false);
		
		JPanel contents = (JPanel) getContentPane();
		contents.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		JLabel statusLabel = new JLabel(label);
		Box vBox = Box.createVerticalBox();
		contents.setLayout(new BorderLayout());
		vBox.add(statusLabel);
		vBox.add(progressBar);
		vBox.add(Box.createVerticalStrut(50));
		contents.add(vBox, BorderLayout.CENTER);
		
		setPreferredSize(new Dimension(200, 100));
		setSize(new Dimension(200, 100));
		// The user cannot close the dialog; it closes only through dispose() when progress reaches
		// 100.
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		setVisible(true);
		progressBar.setValue(0);
	}

	public JProgressBar getProgressBar()
	{
		return progressBar;
	}

	public void setupPropertyChangeListener(final SwingWorker worker)
	{
		final JProgressBar bar = this.getProgressBar();
		PropertyChangeListener listener = new PropertyChangeListener()
		{
			@Override
			public void propertyChange(PropertyChangeEvent e)
			{
				// SwingWorker reports "progress" with Integer values and "state" with StateValue,
				// so this test passes only progress-like events and ignores state changes.
				if (e.getNewValue() instanceof Integer)
				{
					int progress = (Integer) e.getNewValue();
					// Clamps to the bar's range: 120 becomes 100 and closes the dialog, and -5
					// becomes 0.
					if(progress > 100)
					{
						progress = 100;
					}
					else if(progress < 0)
					{
						progress = 0;
					}
						
					bar.setValue(progress);
					
					if(progress == 100)
					{
						dispose();
					}
				}
			}
		};
		
		worker.addPropertyChangeListener(listener);
	}

}
