package spry.ext.carsem.vitesco;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import jakarta.mail.Authenticator;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

/**
 * E-mail settings read with Gson from the e-mail config JSON of VitescoReader, for example
 * <pre>{"host": "smtp.example.com", "port": 25, "from": "vitesco@example.com", "to": ["ops@example.com"],
 *  "user": "vitesco", "password": "secret"}</pre>
 * user and password are only needed when the SMTP server asks for a login.
 */
public class EmailConfig {
	private static final Logger logger = Logger.getLogger("spry.ext.carsem.vitesco");

	private String host = "localhost";
	private int port = 25;
	private String from = null;
	private List<String> to = new ArrayList<>();
	private String user = null;
	private String password = null;

	/**
	 * Sends the text of the log file to the recipients through the SMTP server of the config.
	 */
	public void sendMail(String subject, File log) {
		Properties props = new Properties();
		props.put("mail.smtp.host", host);
		props.put("mail.smtp.port", Integer.toString(port));
		Session session;
		if (user != null) {
			props.put("mail.smtp.auth", "true");
			session = Session.getInstance(props, new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(user, password);
				}
			});
		} else {
			session = Session.getInstance(props);
		}
		try {
			MimeMessage message = new MimeMessage(session);
			message.setFrom(new InternetAddress(from));
			for (String address : to) {
				message.addRecipient(Message.RecipientType.TO, new InternetAddress(address));
			}
			message.setSubject(subject);
			message.setSentDate(new Date());
			message.setText(log == null ? "" : new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
			Transport.send(message);
		} catch (MessagingException | IOException e) {
			logger.warning("Could not send mail " + subject + ": " + e);
		}
	}
}
