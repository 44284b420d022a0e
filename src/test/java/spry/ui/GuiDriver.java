package spry.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

/**
 * Drives the Swing user interface from a test thread as a person would: menus are clicked, the dialogs that open
 * are found among the showing windows and answered. Whatever may open a modal dialog is started with later(), so
 * the test thread stays free to answer it.
 */
public class GuiDriver {
	public static final long TIMEOUT_MS = 30000;

	/** Runs on the event thread and waits for it. */
	public static void onEdt(Runnable r) throws Exception {
		call(() -> {
			r.run();
			return null;
		});
	}

	/** Runs on the event thread and returns its result. */
	public static <T> T call(Callable<T> c) throws Exception {
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Exception> error = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(c.call());
			} catch (Exception e) {
				error.set(e);
			}
		});
		if (error.get() != null) {
			throw error.get();
		}
		return result.get();
	}

	/** Starts on the event thread without waiting (for actions that show a modal dialog). */
	public static void later(Runnable r) {
		SwingUtilities.invokeLater(r);
	}

	/**
	 * Waits until the condition, checked on the event thread, holds. The app may be changing its data in the
	 * background meanwhile: a condition that throws counts as not holding yet.
	 */
	public static void waitFor(String what, BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		AtomicReference<RuntimeException> last = new AtomicReference<>();
		while (!call(() -> {
			try {
				return condition.getAsBoolean();
			} catch (RuntimeException e) {
				last.set(e);
				return false;
			}
		})) {
			if (System.currentTimeMillis() > end) {
				AssertionError timeout = new AssertionError("Timed out waiting for " + what);
				if (last.get() != null) {
					timeout.initCause(last.get());
				}
				throw timeout;
			}
			Thread.sleep(50);
		}
	}

	/** Waits for a showing dialog with the title. */
	public static JDialog dialog(String title) throws Exception {
		return dialog("dialog " + title, d -> title.equals(d.getTitle()));
	}

	public static JDialog dialog(String what, Predicate<JDialog> test) throws Exception {
		AtomicReference<JDialog> found = new AtomicReference<>();
		waitFor(what, () -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing() && test.test((JDialog) w)) {
					found.set((JDialog) w);
					return true;
				}
			}
			return false;
		});
		return found.get();
	}

	/** Waits for a showing dialog holding a file chooser, selects the files (and the filter described so) and approves. */
	public static void chooseFiles(String filterDescription, File... files) throws Exception {
		JDialog d = dialog("file chooser", w -> find(w, JFileChooser.class, c -> true) != null);
		onEdt(() -> {
			JFileChooser chooser = find(d, JFileChooser.class, c -> true);
			if (filterDescription != null) {
				for (FileFilter f : chooser.getChoosableFileFilters()) {
					if (filterDescription.equals(f.getDescription())) {
						chooser.setFileFilter(f);
					}
				}
			}
			if (chooser.isMultiSelectionEnabled()) {
				chooser.setSelectedFiles(files);
			} else {
				chooser.setSelectedFile(files[0]);
			}
			chooser.approveSelection();
		});
	}

	/** Waits for a showing message dialog, returns its message and presses its first button. */
	public static String answerMessage(String what) throws Exception {
		JDialog d = dialog(what, w -> find(w, JOptionPane.class, p -> true) != null);
		return call(() -> {
			JOptionPane pane = find(d, JOptionPane.class, p -> true);
			String message = String.valueOf(pane.getMessage());
			d.dispose();
			return message;
		});
	}

	/** Waits for a showing input dialog, enters the text, presses OK and returns the dialog's message. */
	public static String answerInput(String what, String text) throws Exception {
		JDialog d = dialog(what, w -> find(w, JOptionPane.class, p -> p.getWantsInput()) != null);
		String message = call(() -> String.valueOf(find(d, JOptionPane.class, p -> true).getMessage()));
		onEdt(() -> find(d, javax.swing.JTextField.class, f -> true).setText(text));
		click(d, "OK");
		return message;
	}

	/** Clicks the button with the text in the dialog and waits for the click to be handled. */
	public static void click(Container c, String text) throws Exception {
		AbstractButton b = call(() -> button(c, text));
		onEdt(b::doClick);
	}

	/** Clicks the button with the text in the dialog later (for a click that opens a modal dialog). */
	public static void clickLater(Container c, String text) throws Exception {
		AbstractButton b = call(() -> button(c, text));
		later(b::doClick);
	}

	private static AbstractButton button(Container c, String text) {
		AbstractButton b = find(c, AbstractButton.class, x -> text.equals(x.getText()));
		if (b == null) {
			throw new AssertionError("No button " + text);
		}
		return b;
	}

	/** Clicks the table cell with the mouse. */
	public static void clickCell(javax.swing.JTable table, int row, int col) throws Exception {
		clickCell(table, row, col, java.awt.event.InputEvent.BUTTON1_DOWN_MASK);
	}

	/** Clicks the table cell with the mouse button given by its InputEvent mask. */
	public static void clickCell(javax.swing.JTable table, int row, int col, int button) throws Exception {
		java.awt.Point p = call(() -> {
			java.awt.Rectangle r = table.getCellRect(row, col, false);
			table.scrollRectToVisible(r);
			java.awt.Point at = new java.awt.Point((int) r.getCenterX(), (int) r.getCenterY());
			SwingUtilities.convertPointToScreen(at, table);
			return at;
		});
		java.awt.Robot robot = new java.awt.Robot();
		robot.mouseMove(p.x, p.y);
		robot.mousePress(button);
		robot.mouseRelease(button);
		robot.waitForIdle();
	}

	/**
	 * Clicks the menu item found by its path of texts from the menu bar, opening each menu on the way (menus that fill
	 * themselves when selected do so). The click itself runs later.
	 */
	public static void clickMenu(JMenuBar bar, String... path) throws Exception {
		JMenuItem item = menuItem(bar, path);
		later(item::doClick);
	}

	public static JMenuItem menuItem(JMenuBar bar, String... path) throws Exception {
		return call(() -> {
			JMenuItem current = null;
			for (int i = 0; i < bar.getMenuCount() && current == null; i++) {
				if (path[0].equals(bar.getMenu(i).getText())) {
					current = bar.getMenu(i);
				}
			}
			for (int p = 1; p < path.length; p++) {
				if (current == null) {
					break;
				}
				JMenu menu = (JMenu) current;
				menu.setSelected(true);
				JMenuItem next = null;
				for (Component c : menu.getMenuComponents()) {
					if (c instanceof JMenuItem && path[p].equals(((JMenuItem) c).getText())) {
						next = (JMenuItem) c;
					}
				}
				menu.setSelected(false);
				current = next;
			}
			if (current == null) {
				throw new AssertionError("No menu item " + String.join(" > ", path));
			}
			return current;
		});
	}

	/** The texts of the items of a menu, after it filled itself. */
	public static List<String> menuTexts(JMenuBar bar, String... path) throws Exception {
		JMenu menu = (JMenu) menuItem(bar, path);
		return call(() -> {
			menu.setSelected(true);
			List<String> texts = new ArrayList<>();
			for (Component c : menu.getMenuComponents()) {
				if (c instanceof JMenuItem) {
					texts.add(((JMenuItem) c).getText());
				}
			}
			menu.setSelected(false);
			return texts;
		});
	}

	/** Depth-first search of the component tree. */
	public static <T> T find(Container root, Class<T> type, Predicate<T> test) {
		for (Component c : root.getComponents()) {
			if (type.isInstance(c) && test.test(type.cast(c))) {
				return type.cast(c);
			}
			if (c instanceof Container) {
				T found = find((Container) c, type, test);
				if (found != null) {
					return found;
				}
			}
		}
		if (root instanceof JMenu) {
			return find(((JMenu) root).getPopupMenu(), type, test);
		}
		return null;
	}

	/** Closes every showing dialog (left over by a failed test). */
	public static List<String> disposeDialogs() throws Exception {
		return call(() -> {
			List<String> titles = new ArrayList<>();
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					titles.add(((JDialog) w).getTitle() + " " + w.getClass().getSimpleName());
					w.dispose();
				}
			}
			return titles;
		});
	}
}
