package spry.ui.pro.chart;

import com.google.common.collect.Lists;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

/**
 * Adds "Save All as PDF" and "Save All as PNG" to the popup menu of each component added, saving all
 * the components added together through {@link ChartSaver}. The directory chosen last is kept in the
 * preferences of this package ("SaveDirectory").
 */
public class CombinedChartSaveAsListener implements ActionListener {

	static final String SAVE_PDF = "SAVE_ALL_PDF";
	static final String SAVE_PNG = "SAVE_ALL_PNG";

	private final List<JComponent> panels = Lists.newArrayList();

	public CombinedChartSaveAsListener() {
	}

	/** Adds the component to those saved, and the save items to its popup menu (made if it has none). */
	public void add(JComponent panel) {
		if (panel == null) {
			return;
		}
		panels.add(panel);
		JPopupMenu menu = panel instanceof org.jfree.chart.ChartPanel
				? ((org.jfree.chart.ChartPanel) panel).getPopupMenu()
				: panel.getComponentPopupMenu();
		if (menu == null) {
			menu = new JPopupMenu();
			panel.setComponentPopupMenu(menu);
		} else {
			menu.addSeparator();
		}
		menu.add(makeItem("Save All as PDF...", SAVE_PDF));
		menu.add(makeItem("Save All as PNG...", SAVE_PNG));
	}

	private JMenuItem makeItem(String label, String command) {
		JMenuItem item = new JMenuItem(label);
		item.setActionCommand(command);
		item.addActionListener(this);
		return item;
	}

	public List<JComponent> getPanels() {
		return panels;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			if (SAVE_PDF.equals(e.getActionCommand())) {
				ChartSaver.doSaveAsPdf(panels);
			} else if (SAVE_PNG.equals(e.getActionCommand())) {
				ChartSaver.doSaveAsPng(panels);
			}
		} catch (IOException io) {
			Logger.getLogger("spry.ui.pro.chart").warning(io.toString());
			JOptionPane.showMessageDialog(null, "The charts could not be saved: " + io.getMessage());
		}
	}
}
