package spry.ui.util;

import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;

import spry.util.GroupingOptions;

/**
 * Small building blocks shared by dialogs.
 */
public class DialogUtils {

	/**
	 * Lets the user choose a folder and hands the choice to the consumer. Nothing is handed over when the user
	 * cancels.
	 *
	 * @param current the folder to start in, or null
	 * @param title the title of the chooser
	 * @param chosen receives the chosen folders (one)
	 */
	public static void getDirectoryPreference(File current, String title, Consumer<File[]> chosen) {
		JFileChooser chooser = new JFileChooser();
		chooser.setDialogTitle(title);
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		chooser.setMultiSelectionEnabled(false);
		if (current != null) {
			chooser.setCurrentDirectory(current);
			chooser.setSelectedFile(current);
		}
		int option = chooser.showDialog(null, "Select");
		if (option == JFileChooser.APPROVE_OPTION && chooser.getSelectedFile() != null) {
			chosen.accept(new File[] { chooser.getSelectedFile() });
		}
	}

	/**
	 * Adds count combo boxes to the parent, each offering the blank choice and the display names of the grouping
	 * options that the filter accepts.
	 *
	 * @param defaults the choice of each box in turn (display names); null or short leaves the rest blank
	 * @param listener told of every change of a box, or null
	 * @return the boxes, in order
	 */
	public static List<JComboBox<String>> makeGroupFields(int count, Box parent, String[] defaults,
			ActionListener listener, Predicate<GroupingOptions> allowed) {
		List<JComboBox<String>> fields = new ArrayList<JComboBox<String>>();
		for (int i = 0; i < count; i++) {
			JComboBox<String> box = new JComboBox<String>();
			box.addItem("");
			for (GroupingOptions option : GroupingOptions.values()) {
				if (option != GroupingOptions.None && (allowed == null || allowed.test(option))) {
					box.addItem(option.toString());
				}
			}
			if (defaults != null && i < defaults.length && defaults[i] != null) {
				box.setSelectedItem(defaults[i]);
			}
			if (listener != null) {
				box.addActionListener(listener);
			}
			parent.add(box);
			fields.add(box);
		}
		return fields;
	}
}
