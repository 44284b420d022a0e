package spry.ui.util;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.RepaintManager;
import javax.swing.table.JTableHeader;

import spry.ui.view.NewModelView;

/**
 * Prints a data view: the view is scaled down to the page width if needed and cut into pages of whole rows, with
 * the table header repeated on every page.
 */
public class PrintUtilities implements Printable {
	private final NewModelView view;

	public static void printComponent(NewModelView view) {
		new PrintUtilities(view).print();
	}

	public PrintUtilities(NewModelView view) {
		this.view = view;
	}

	/** Asks the user for the printer and prints. */
	public void print() {
		PrinterJob job = PrinterJob.getPrinterJob();
		job.setPrintable(this);
		job.setJobName(view.getName() == null ? "QuickEdit" : view.getName());
		if (job.printDialog()) {
			try {
				job.print();
			} catch (PrinterException pe) {
				JOptionPane.showMessageDialog(null, "Error printing: " + pe.getMessage());
			}
		}
	}

	/** The component printed: the view's printable view, else its view (the contents of a scroll pane). */
	private JComponent getPrintedComponent() {
		JComponent comp = view.getPrintableView();
		if (comp == null) {
			comp = view.getView();
		}
		if (comp instanceof JScrollPane && ((JScrollPane) comp).getViewport().getView() instanceof JComponent) {
			comp = (JComponent) ((JScrollPane) comp).getViewport().getView();
		}
		return comp;
	}

	@Override
	public int print(Graphics g, PageFormat pageFormat, int pageIndex) {
		JComponent comp = getPrintedComponent();
		if (comp == null) {
			return NO_SUCH_PAGE;
		}
		JTableHeader header = view.getTableHeader();
		double headerHeight = header == null ? 0 : view.getHeaderHeight();
		double width = view.getTotalColumnWidth() > 0 ? view.getTotalColumnWidth() : comp.getWidth();
		double height = view.getRowCount() > 0 && view.getRowHeight() > 0
				? view.getRowCount() * (view.getRowHeight()) : comp.getHeight();
		if (width <= 0 || height <= 0) {
			return NO_SUCH_PAGE;
		}

		double scale = Math.min(1.0, pageFormat.getImageableWidth() / width);
		// the part of the component that fits on a page below the header, in whole rows
		double bodyHeight = pageFormat.getImageableHeight() / scale - headerHeight;
		if (view.getRowHeight() > 0) {
			bodyHeight = Math.max(view.getRowHeight(), Math.floor(bodyHeight / view.getRowHeight()) * view.getRowHeight());
		}
		int pages = (int) Math.ceil(height / bodyHeight);
		if (pageIndex >= pages) {
			return NO_SUCH_PAGE;
		}

		Graphics2D g2 = (Graphics2D) g.create();
		RepaintManager rm = RepaintManager.currentManager(comp);
		boolean buffered = rm.isDoubleBufferingEnabled();
		rm.setDoubleBufferingEnabled(false);
		try {
			g2.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
			g2.scale(scale, scale);
			if (header != null && headerHeight > 0) {
				Graphics2D hg = (Graphics2D) g2.create();
				hg.clipRect(0, 0, (int) Math.ceil(width), (int) Math.ceil(headerHeight));
				header.paint(hg);
				hg.dispose();
				g2.translate(0, headerHeight);
			}
			double top = pageIndex * bodyHeight;
			g2.translate(0, -top);
			g2.clipRect(0, (int) top, (int) Math.ceil(width), (int) Math.ceil(Math.min(bodyHeight, height - top)));
			comp.paint(g2);
		} finally {
			rm.setDoubleBufferingEnabled(buffered);
			g2.dispose();
		}
		return PAGE_EXISTS;
	}
}
