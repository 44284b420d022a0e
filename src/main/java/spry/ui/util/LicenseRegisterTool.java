/*
 * Asks the user for a license, turns the entry into a number and accepts it only if validationCall
 * agrees, then saves it under baseName. Entry that is not a plain integer is read as the path to a
 * key properties file. That file's license line supplies the number, and its other lines may
 * change database and option settings before validation runs. The flow starts from
 * performRegisterLicense or from an action event.
 */
package spry.ui.util;

import com.google.common.collect.Maps;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import spry.model.util.license.LicenseChecker;
import spry.output.DatabaseConnectionManager;
import spry.util.NewOptionsManager;

public class LicenseRegisterTool implements ActionListener{

	private String baseName;
	private String displayAppName;
	private Function<BigInteger, Boolean> validationCall;

	public LicenseRegisterTool(String baseName, String displayAppName, Function<BigInteger, Boolean> validationCall) {
		this.baseName = baseName;
		this.displayAppName = displayAppName;
		this.validationCall = validationCall;
	}


	/**
	 * Returns true only when a number was obtained and validationCall accepted it; cancelling the
	 * prompt returns false at once with no message.
	 */
	public boolean performRegisterLicense() {
		boolean valid = false;
		String licenseStr = JOptionPane.showInputDialog("Please enter your license number in the box below");
		BigInteger licenseNum = null;
		try{
			if(licenseStr == null){
				return false;
			}
			licenseStr = licenseStr.trim();
			// Whitespace is trimmed first, so " 123 " parses as 123; any other non-numeric text
			// throws and falls through to the file route.
			licenseNum = new BigInteger(licenseStr);
		}
		catch (NumberFormatException n){
			licenseNum = readKeyFromFileName(licenseStr);
			if(licenseNum ==  null){
				JOptionPane.showMessageDialog(null, "license string \""+licenseStr+"\" was not a valid format");
			}
		}
		if(licenseNum!=null){
			valid = validationCall.apply(licenseNum);
		}
		if(valid && licenseNum != null){
			LicenseChecker.saveNewSerialNumber(baseName, licenseNum);
			JOptionPane.showMessageDialog(null, "Thank you for registering your license.");
			return true;
		}
		else{
			try {
				// Every failed attempt waits two seconds before the invalid-key message; a bad
				// format shows both messages.
				Thread.sleep(2000);
			} catch (InterruptedException e) {}
			JOptionPane.showMessageDialog(null, 
					"The license key you have provided is invalid for this version of "+ displayAppName);			
			return false;
		}

	}

	// Treats the input as a path to a key properties file: reads the license key and
	// applies database and option settings found there.
	private BigInteger readKeyFromFileName( String licenseStr) {
		Map<String, Object> readValues = Maps.newTreeMap();
		File f = new File(licenseStr);
		Logger logger = Logger.getLogger("spry.ui");
		if(f.exists()){
			List <String >lines = null;
			try{
				lines = Files.readAllLines(f.toPath());	
			}
			catch(IOException io){
				logger.warning(io.toString() + " trying to read key properties file " + f.getAbsolutePath());
				return null;
			}
			StringBuilder newDb = new StringBuilder();
			lines.forEach(line ->{
				// Only lines with exactly one '=' and text after it give two parts; others are
				// ignored, so a value containing '=' is dropped.
				String[] parts = line.trim().split("=");
				if(parts.length == 2){
					parts[0] = parts[0].trim();
					if(parts[0].toLowerCase().equals("license")){
						try{
							BigInteger license = new BigInteger(parts[1].trim());
							readValues.put("license", license);
						}
						catch (NumberFormatException nfe){
							logger.warning("Invalid key value " + parts[1].trim() +" in license file");
						}
					}
					else if(parts[0].toLowerCase().equals("DatabaseLoc".toLowerCase())) {
						DatabaseConnectionManager.getInstance().setLocationValue(parts[1].trim());
						newDb.append(parts[1].trim());
					}
					else if(parts[0].toLowerCase().equals("DatabaseUser".toLowerCase())) {
						DatabaseConnectionManager.getInstance().setUser(parts[1].trim());
					}
					else if(parts[0].toLowerCase().equals("DatabasePassword".toLowerCase())) {
						DatabaseConnectionManager.getInstance().setPassword(parts[1].trim());
					}
					else{
						// Any other key, stripped of double quotes, is applied only if the options
						// manager already returns an option for it; the value is stored as a
						// trimmed string.
						String possibleOptionKey = parts[0].replaceAll("\"", "");
						Object option = NewOptionsManager.getInstance().getOption(possibleOptionKey);
						if(option != null){
							NewOptionsManager.getInstance().setOption(possibleOptionKey, parts[1].trim());
						}
					}
				}
			});
			// newDb acts as a flag: the connection is reset only when a DatabaseLoc line was read,
			// not for user or password alone.
			if(newDb.length() > 0) {
	 			DatabaseConnectionManager.getInstance().resetConnection();
			}
		}
			
		// Null when the file is missing or has no parsable license line; with several license
		// lines the last valid one wins, since each put replaces the previous value.
		return (BigInteger) readValues.get("license");
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		performRegisterLicense();

	}

}
