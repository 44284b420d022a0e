package spry.ui.util;

import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.File;
import java.util.List;
import java.util.logging.Logger;

import spry.ui.QuickEditApp;
import spry.util.NewOptionsManager;

/**
 * Opens the files dropped on the application's desktop, as the Open action would.
 */
public class FileDropListener implements DropTargetListener {
	private static Logger logger = Logger.getLogger("spry.ui");

	@Override
	public void dragEnter(DropTargetDragEvent event) {
		checkDrag(event);
	}

	@Override
	public void dragOver(DropTargetDragEvent event) {
		checkDrag(event);
	}

	@Override
	public void dropActionChanged(DropTargetDragEvent event) {
		checkDrag(event);
	}

	@Override
	public void dragExit(DropTargetEvent event) {
	}

	private void checkDrag(DropTargetDragEvent event) {
		if (event.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
			event.acceptDrag(DnDConstants.ACTION_COPY);
		} else {
			event.rejectDrag();
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public void drop(DropTargetDropEvent event) {
		if (!event.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
			event.rejectDrop();
			return;
		}
		event.acceptDrop(DnDConstants.ACTION_COPY);
		try {
			List<File> files = (List<File>) event.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
			QuickEditApp.getInstance().createView(files,
					NewOptionsManager.getInstance().optionIsTrue("Merge Simultaneously Opened Files"), null);
			event.dropComplete(true);
		} catch (Exception e) {
			logger.warning("Could not open the dropped files: " + e);
			event.dropComplete(false);
		}
	}
}
