/*
 * Checks the TCP receiver, which greets each connection with ServerOK and then takes transmitter
 * packets like the UDP receiver, replying to each. Transmitters are registered over UDP first. The
 * command files and the hand-edited list are shared with the other receivers. The last test moves
 * the port through config.xml and restores it in a finally block.
 */
package cynoza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TCPServerTest {
	@BeforeAll
	static void start() throws Exception {
		Running.start();
	}

	/** Sends one packet over a new connection and returns the reply. */
	private static String send(String packet) throws Exception {
		try (Socket s = Running.connect(Running.TCP)) {
			assertEquals("ServerOK\r\n", Running.read(s));
			return Running.talk(s, packet + "\r\n");
		}
	}

	@Test
	void readingAboveSixIsAnsweredWithTheCommandFile() throws Exception {
		String mac = "00:AA:BB:CC:DD:EE";
		// The packet without its number, which each send prefixes.
		String packet = ";" + mac + ";Device 3;20.0 C;21.0 C;50 %;RSSI -40;SucRate 90%;period 10;ACAdaptor 0;Battery 2.9";
		Running.register(mac, "TCP");
		Path commandFile = Running.CONFIG.resolve("00AABBCCDDEE_command.txt");
		Files.writeString(commandFile, "SETP 30\n");
		// The reply is the package number, then COMMAND:, then each command-file line ended by &.
		assertEquals("8:COMMAND:SETP 30&", send("8" + packet));
		Files.writeString(commandFile, "UPDATESTATUS\n");
		// UPDATESTATUS is answered with its own keyword and an empty tail.
		assertEquals("9:UPDATESTATUS:", send("9" + packet));
	}

	@Test
	void takesFourReadingsAndAHandEditedTransmitterList() throws Exception {
		String mac = "00:AA:BB:CC:DD:02";
		Running.register("00:AA:BB:CC:DD:01", "TC1");
		Running.register(mac, "TC2");
		assertEquals("3\r\n", send("3;" + mac + ";Device 7;20.0 C;45 %;21.0 C;46 %;" + Running.DIAG));
		assertTrue(Running.file(Running.DATA, "00AABBCCDD02_latestreading.csv").endsWith(",Device 7,20.0 C,45 %,21.0 C,46 %,\n"));
		// a new transmitter without a label, ahead of the others
		Running.withList(list -> "00:AA:BB:CC:DD:03\n" + list, () -> assertEquals("4\r\n", send("4;" + mac + ";Device 5;23.5 C;45 %;" + Running.DIAG)));
	}

	@Test
	void keepsNoFileOpenPerConnection() throws Exception {
		int before = Running.openFiles();
		for (int i = 0; i < 50; i++) {
			try (Socket s = Running.connect(Running.TCP)) {
				// Reading the greeting makes sure the server accepted each connection before it
				// closes.
				s.getInputStream().read();
			}
		}
		Running.await(() -> Running.threads(TCPServer.class) == 0, 5000);
		// Leaves slack for unrelated descriptors; one leaked per connection would add 50.
		assertTrue(Running.openFiles() - before < 25);
	}

	@Test
	void aTakenPortEndsTheReceiverUntilTheNextRestart() throws Exception {
		// Port 0 takes a free port, held here so that the receiver's restart cannot bind it.
		try (ServerSocket taken = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			assertEquals("OK", Running.restartTcpOn(taken.getLocalPort()));
			// The receiver's thread ends instead of retrying, and it stays down until the restart
			// in finally.
			Running.await(() -> Running.threads(TCPServerWrapper.class) == 0, 5000);
		} finally {
			assertEquals("OK", Running.restartTcpOn(Running.TCP));
		}
		try (Socket s = Running.connect(Running.TCP)) {
			assertEquals("ServerOK\r\n", Running.read(s));
		}
	}
}
