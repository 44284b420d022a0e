package spry.ui.util;

import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;

/**
 * StreamHandler to display the text of a LogRecord in a text-carrying component.
 *
 *  This implementation only takes a single defined target text component.
 *
 */
public class TextAreaLogHandler extends StreamHandler {

	/** Maximum number of lines of text to keep. */
	public static final int DEFAULT_MAX_LINES = 1000;

	private JTextComponent textComponent = null;
	private JTextArea textArea = null;
	private int maxLines = DEFAULT_MAX_LINES;

	private String prevMessage = null;

	/**
	 * Creates a handler for the given text component.
	 *
	 * @param component a JComponent that carries text and is defined as the eventual display destination of a log record.
	 */
	public TextAreaLogHandler(JTextComponent component) {

		if (component instanceof JTextArea) {
			textArea = (JTextArea) component;
		} else {
			textComponent = component;
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.util.logging.StreamHandler#publish(java.util.logging.LogRecord)
	 */
	@Override
	public void publish(LogRecord record) {

		if ((textComponent != null || textArea != null) && record != null && record.getMessage() != null) {

			LogRecord finalRecord = record;

			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {

					// skip JVM illegal reflective access warnings
					String message = finalRecord.getMessage();
					if (!message.contains("llegal reflective") && !message.contains("will be denied in a future")
							&& !message.contains("org.codehaus.groovy.vmplugin") && !message.contains("maintainers of")
							&& !message.contains("ll illegal")) {

						if (prevMessage != null && prevMessage.equals(message)) {
							return;
						}

						prevMessage = message;

					if (textArea != null) {
						textArea.append(finalRecord.getMessage());
						// make sure each message ends with a line separator
							if (!finalRecord.getMessage().endsWith(System.getProperty("line.separator"))) {
								textArea.append(System.getProperty("line.separator"));
						}

						// Curtail the text if it exceeds max lines
							int lines = textArea.getLineCount();
						if (lines > maxLines) {
							try {
									textArea.replaceRange("", 0,
										textArea.getLineStartOffset(lines - maxLines));
							} catch (BadLocationException ble) {
								ble.printStackTrace();
							}
						}

						return;
					} else if (textComponent != null) {
						textComponent.setText(finalRecord.getMessage());
						textComponent.setCaretPosition(0);
					}

				}}
			});
		}

		super.publish(record);
	}
}
