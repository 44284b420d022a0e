package spry.ext.carsem.vitesco;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;
import spry.output.DatabaseConnectionManager;

/**
 * VitescoReader: an MES file names a substrate whose XML map lists the DMCs to collect from the FSP zips; the
 * matching entries (with the MES mfg number) and the header go into mfg-po.zip, which goes to the output dir when
 * it holds the required number of entries and to the fail dir otherwise. Each MES file is logged in vitesco_log
 * and its log is mailed when an e-mail config is given.
 */
public class VitescoReaderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private GreenMail smtp;
	private File fsp, mes, xml, out, good, fail;
	private String url;

	@Before
	public void setUp() throws Exception {
		smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp").dynamicPort());
		smtp.start();
		fsp = tmp.newFolder("fsp");
		mes = tmp.newFolder("mes");
		xml = tmp.newFolder("xml");
		out = tmp.newFolder("out");
		good = tmp.newFolder("good");
		fail = tmp.newFolder("fail");
		url = "jdbc:sqlite:" + new File(tmp.getRoot(), "v.db").getAbsolutePath();
		zip(new File(fsp, "fsp1.zip"), "fsp1/header.txt", "H|HEADER", "fsp1/a_ET.txt", "1|2|DMC1*001|E1|x",
				"fsp1/b_ET.txt", "1|2|DMC1*002|E2|x", "fsp1/c_ET.txt", "1|2|OTHER*009|E3|x");
		Files.writeString(new File(xml, "SUB1_map.xml").toPath(), "<Map><LotId LotNumber=\"LOT1\"/>"
				+ "<SubstrateMap SubstrateId=\"SUB1\"><PoNo PoNumber=\"PO7\"/><DeviceIdMap>"
				+ "<Id X=\"1\" Y=\"1\">DMC1*001</Id><Id X=\"2\" Y=\"1\">DMC1*002</Id></DeviceIdMap></SubstrateMap></Map>");
		Files.write(new File(mes, "mes1.txt").toPath(), Arrays.asList("MES export", "LOT1,x,SUB1,MFG9"));
	}

	@After
	public void tearDown() {
		smtp.stop();
		DatabaseConnectionManager.getInstance().setSqlServerConnectString(null);
	}

	private static void zip(File file, String... namesAndLines) throws Exception {
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(file))) {
			for (int i = 0; i < namesAndLines.length; i += 2) {
				zos.putNextEntry(new ZipEntry(namesAndLines[i]));
				zos.write((namesAndLines[i + 1] + "\n").getBytes(StandardCharsets.UTF_8));
			}
		}
	}

	private static Map<String, String> unzip(File file) throws Exception {
		Map<String, String> entries = new LinkedHashMap<>();
		try (ZipFile zip = new ZipFile(file)) {
			for (ZipEntry e : Collections.list(zip.entries())) {
				entries.put(e.getName(), new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
			}
		}
		return entries;
	}

	/** Runs the reader as main would set it up, until the MES file has been handled. */
	private void run(int filesPerZip, File emailConfig) throws Exception {
		VitescoReader reader = new VitescoReader();
		Object[] values = { fsp, mes, xml, out, good, fail, new File(tmp.getRoot(), "noftp.cfg"), url, emailConfig,
				filesPerZip };
		String[] names = { "fspDir", "mesDir", "xmlDir", "outputDir", "successDir", "failDir", "ftpConfigFile",
				"dbString", "emailConfigFile", "requiredFilesPerZip" };
		for (int i = 0; i < names.length; i++) {
			Field f = VitescoReader.class.getDeclaredField(names[i]);
			f.setAccessible(true);
			f.set(reader, values[i]);
		}
		Thread watcher = new Thread(reader::run);
		watcher.setDaemon(true);
		watcher.start();
		for (int i = 0; i < 300 && mes.list().length > 0; i++) {
			Thread.sleep(100);
		}
		watcher.interrupt();
		watcher.join(10000);
		assertFalse(watcher.isAlive());
	}

	private Object[] logRow() throws Exception {
		try (Connection conn = DriverManager.getConnection(url); Statement st = conn.createStatement();
				ResultSet rs = st.executeQuery("select mes_file, success, quantity, generated_filename, read_date from vitesco_log")) {
			assertTrue(rs.next());
			Object[] row = { rs.getString(1), rs.getInt(2), rs.getInt(3), rs.getString(4) };
			assertTrue(rs.getObject(5) != null);
			assertFalse(rs.next());
			return row;
		}
	}

	@Test
	public void buildsZipLogsAndMails() throws Exception {
		File emailConfig = tmp.newFile("mail.json");
		Files.writeString(emailConfig.toPath(), "{\"host\": \"127.0.0.1\", \"port\": " + smtp.getSmtp().getPort()
				+ ", \"from\": \"vitesco@localhost\", \"to\": [\"ops@localhost\"]}");

		run(3, emailConfig);

		assertArrayEquals(new String[] { "MFG9-PO7.zip" }, out.list());
		Map<String, String> entries = unzip(new File(out, "MFG9-PO7.zip"));
		assertEquals(List.of("header.txt", "a_ET.txt", "b_ET.txt"), List.copyOf(entries.keySet()));
		assertEquals("H|HEADER", entries.get("header.txt"));
		assertEquals("1|2|DMC1*001|MFG9|x|", entries.get("a_ET.txt"));
		List<String> moved = Arrays.asList(good.list());
		assertTrue(moved.toString(), moved.containsAll(List.of("mes1.txt", "SUB1_map.xml", "fsp1.zip")));
		assertEquals(List.of("fsp1/header.txt", "fsp1/c_ET.txt"),
				List.copyOf(unzip(new File(fsp, "fsp1residual.zip")).keySet()));
		assertArrayEquals(new Object[] { "mes1.txt", 1, 2, "MFG9-PO7.zip" }, logRow());

		assertTrue(smtp.waitForIncomingEmail(5000, 1));
		MimeMessage mail = smtp.getReceivedMessages()[0];
		assertEquals("mes1.txt log", mail.getSubject());
		assertEquals("ops@localhost", mail.getAllRecipients()[0].toString());
		String body = GreenMailUtil.getBody(mail);
		assertTrue(body, body.contains("LOT1,x,SUB1,MFG9") && body.contains("MFG9-PO7.zip") && body.contains("Success"));
	}

	@Test
	public void keepsLinesOfMultiLineHeader() throws Exception {
		zip(new File(fsp, "fsp1.zip"), "fsp1/header.txt", "H|HEADER\nH|UNITS", "fsp1/a_ET.txt", "1|2|DMC1*001|E1|x",
				"fsp1/b_ET.txt", "1|2|DMC1*002|E2|x");

		run(3, null);

		assertEquals("H|HEADER" + System.lineSeparator() + "H|UNITS",
				unzip(new File(out, "MFG9-PO7.zip")).get("header.txt"));
	}

	@Test
	public void wrongEntryCountGoesToFailDir() throws Exception {
		run(5, null);

		assertEquals(0, out.list().length);
		assertEquals(3, unzip(new File(fail, "MFG9-PO7.zip")).size());
		assertTrue(new File(good, "mes1.txt").exists());
		assertArrayEquals(new Object[] { "mes1.txt", 1, 2, "MFG9-PO7.zip" }, logRow());
		assertEquals(0, smtp.getReceivedMessages().length);
	}
}
