/*
 * Checks the alarm monitor's mails, sent through an in-process GreenMail SMTP server on the port,
 * user and password that Running.start puts into SMTPManagement.csv. Each test registers its own
 * transmitters over UDP and writes their alarmCfg.csv lines. It then polls the received mails for
 * the expected text, since they arrive asynchronously. The SSL test switches the mail settings to
 * two SMTPS servers in turn and puts the settings back in finally.
 */
package cynoza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.DummyTrustManager;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

class alarmMonitorTest {
	private static GreenMail smtp;

	@BeforeAll
	static void start() throws Exception {
		Running.start();
		smtp = mailServer(Running.SMTP, ServerSetup.PROTOCOL_SMTP);
	}

	private static GreenMail mailServer(int port, String protocol) {
		GreenMail server = new GreenMail(new ServerSetup(port, "127.0.0.1", protocol));
		// Same address, login and password as in SMTPManagement.csv.
		server.setUser("alarm@localhost", "alarm", "secret");
		server.start();
		return server;
	}

	@AfterAll
	static void stop() {
		smtp.stop();
	}

	/** Registers a transmitter with one reading, then gives it its alarm settings. */
	private static void transmitter(String mac, String readings, String... alarms) throws Exception {
		Running.reading(0, mac, readings);
		// The alarm file is named by the MAC without colons, for example
		// 000000000401_alarmCfg.csv.
		Files.write(Running.CONFIG.resolve(mac.replace(":", "") + "_alarmCfg.csv"), List.of(alarms));
	}

	private static List<String> bodies() {
		List<String> bodies = new ArrayList<>();
		// Bodies of every mail received so far, from all tests.
		for (MimeMessage m : smtp.getReceivedMessages()) bodies.add(GreenMailUtil.getBody(m));
		return bodies;
	}

	private static void awaitMail(String text) throws InterruptedException {
		Running.await(() -> bodies().stream().anyMatch(b -> b.contains(text)), 10000);
	}

	@Test
	void mailsATriggeredAlarm() throws Exception {
		// Alarm line fields: reading1, Enabled, kind high, high setpoint 30, empty low setpoint,
		// then the text that ends the mail.
		transmitter("00:00:00:00:04:01", "31.0 C;45 %", "reading1,Enabled,high,30,,Too hot");
		// 31.0 is above 30, so the alarm fires; the mail names the transmitter TX0401.
		awaitMail("TX0401's reading 31.0 triggered Temperature high alarm setpoint 30.0");
		for (MimeMessage m : smtp.getReceivedMessages()) {
			if (GreenMailUtil.getBody(m).contains("TX0401")) {
				// Recipient and subject come from SMTPTo and SMTPSubject.
				assertEquals("admin@localhost", m.getRecipients(Message.RecipientType.TO)[0].toString());
				assertEquals("Sensor alarm", m.getSubject());
				assertTrue(GreenMailUtil.getBody(m).endsWith("Too hot"));
			}
		}
	}

	@Test
	void triggersEachAlarmKindOnlyOnItsCondition() throws Exception {
		// Humidity 45 is below its low setpoint 50 and fires, while temperature 23.5 lies between
		// 10 and 30 and must not.
		transmitter("00:00:00:00:04:02", "23.5 C;45 %", "reading2,Enabled,low,,50,", "reading1,Enabled,high/low,30,10,");
		// The battery value 3.01 from Running.DIAG is below 3.5.
		transmitter("00:00:00:00:04:03", "23.5 C;45 %", "LowBattery,Enabled,,,3.5,");
		// A reading of Open is reported as a disconnected probe.
		transmitter("00:00:00:00:04:04", "Open C;45 %", "Open,Enabled");
		// Only Lost is enabled here, so the later Open reading and the 3.01 V battery must not
		// send mail.
		transmitter("00:00:00:00:04:05", "23.5 C;45 %", "Lost,Enabled", "Open,Disabled", "LowBattery,Disabled,,,3.5,");
		String old = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss ").format(new Date(System.currentTimeMillis() - 600000));
		// A reading ten minutes old makes 04:05 lost.
		Files.writeString(Running.DATA.resolve("000000000405_latestreading.csv"), old + ",Device 5,Open C,45 %,\n");
		awaitMail("TX0402's reading 45.0 triggered Humidity low alarm setpoint 50.0");
		awaitMail("TX0403's battery voltage 3.01 V triggered low battery alarm");
		awaitMail("TX0404's probe was disconnected");
		awaitMail("TX0405 lost communication since " + old + ".");
		// Gives any further mail time to arrive before the count.
		Thread.sleep(500);
		// Exactly one mail each for 0402 to 0405, so 0402's in-range temperature adds none.
		assertEquals(4, bodies().stream().filter(b -> b.matches("(?s)TX040[2-5].*")).count());
	}

	@Test
	void anIncompleteLineStopsNoOtherAlarm() throws Exception {
		// reading1 has no setpoints, and an unknown MAC is appended to the list; the reading2 line
		// must still fire.
		transmitter("00:00:00:00:04:06", "23.5 C;45 %", "reading1,Enabled,high,,,", "reading2,Enabled,low,,50,");
		Running.withList(list -> list + "00:00:00:00:04:99\n",
				() -> awaitMail("TX0406's reading 45.0 triggered Humidity low alarm setpoint 50.0"));
	}

	@Test
	void mailsOverSslThroughTheServerOfTheCurrentSettings() throws Exception {
		SSLContext trustGreenMail = SSLContext.getInstance("TLS");
		trustGreenMail.init(null, new TrustManager[] {new DummyTrustManager()}, null);
		// Sets GreenMail's trust manager on the default context, so the program's SSL connection
		// accepts the test servers' certificates.
		SSLContext.setDefault(trustGreenMail);
		GreenMail first = mailServer(Running.SMTP + 1, ServerSetup.PROTOCOL_SMTPS);
		GreenMail second = mailServer(Running.SMTP + 2, ServerSetup.PROTOCOL_SMTPS);
		Path settings = Running.CONFIG.resolve("SMTPManagement.csv");
		String kept = Files.readString(settings);
		try {
			for (GreenMail server : new GreenMail[] {first, second}) {
				int port = server.getSmtps().getPort();
				// Switches Security to SSL and the port to this server's.
				Files.writeString(settings, kept.replace("Security,TLS", "Security,SSL").replace("SMTPPort," + Running.SMTP, "SMTPPort," + port));
				// The last MAC byte comes from the port: 52526 gives 04:07 and 52527 gives 04:08,
				// so each server gets a new transmitter.
				transmitter(String.format("00:00:00:00:04:%02d", port - Running.SMTP + 6), "31.0 C;45 %", "reading1,Enabled,high,30,,");
				// Exactly one mail reaches each server, so the settings are read again for each
				// mail.
				Running.await(() -> server.getReceivedMessages().length == 1, 10000);
			}
		} finally {
			// Puts back the settings that the other tests' mails go through.
			Files.writeString(settings, kept);
			first.stop();
			second.stop();
		}
	}
}
