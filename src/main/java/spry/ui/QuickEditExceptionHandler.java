/*
 * Reports exceptions through one shared instance. It logs a truncated description and the full
 * stack trace, then shows an error dialog on the Swing event thread. The last message and call
 * time are kept so that an identical message within ten seconds of the previous call opens no new
 * dialog.
 */
package spry.ui;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import spry.model.util.ExceptionHandler;

public class QuickEditExceptionHandler implements ExceptionHandler {

	/**
	 * Created lazily without synchronization; the private constructor leaves getInstance as the
	 * only way to obtain it.
	 */
	private static QuickEditExceptionHandler instance = null;
	
	private String lastMessage = null;
	private long lastTime = 0;
	private Logger logger = Logger.getLogger("spry.reader.stdf");
	
	public static QuickEditExceptionHandler getInstance() {
		if (instance == null) {
			instance = new QuickEditExceptionHandler();
		}
		return instance;
	}
	private QuickEditExceptionHandler() {
	}
	
	@Override
	public void handleException(Throwable e) {
		long thisTime = new Date().getTime();
		
		StringBuilder message= new StringBuilder();
		message.append("You have encountered an error in QuickEdit with the following description:\n ");
		if (e!=null) {
			String eString = e.toString();
			// Descriptions over 120 characters are cut to 120 plus "...", so a 200-character
			// toString shows 123 characters.
			if (eString.length()>120) {
				eString = eString.substring(0,120);
				eString+="...";
			}
			message.append(eString);
			logger.info(message.toString());
			
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			logger.info(sw.toString());
			
			e.printStackTrace();
		}
		message.append(".  If possible, please report this error to support@vendor.example");
		
		// A dialog appears when the message differs from the previous one or more than 10000 ms
		// have passed since the previous call.
		if ((thisTime-lastTime)>10000 || !message.toString().equals(lastMessage)) {
			lastTime = thisTime;
			lastMessage = message.toString();
			
			if (SwingUtilities.isEventDispatchThread()) {
				JOptionPane.showMessageDialog(null, 
						message.toString(), 
						"QuickEdit error", 
					    JOptionPane.ERROR_MESSAGE);
			} else {
				// Off the event thread the dialog is queued with invokeLater, since Swing
				// components must be used on that thread.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						JOptionPane.showMessageDialog(null, 
								message.toString(), 
								"QuickEdit error", 
							    JOptionPane.ERROR_MESSAGE);
					}
				});
			}
		}
		
		// Updated on every call, not only when a dialog is shown, so identical errors arriving
		// under ten seconds apart keep suppressing dialogs.
		lastTime = thisTime;
		
	}

}
