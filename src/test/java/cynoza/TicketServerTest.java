/*
 * Checks the ticket server, which takes one line per connection and acts on transmitterList.txt,
 * command files and the receivers. It answers with the command and MAC plus 1 or 0, with OK, or
 * with ERROR. Each step in keepsTheTransmitterList depends on the ones before it. Tests that stop
 * receivers restart them in finally and wait for the UDP port before sending, since other tests
 * share the running program.
 */
package cynoza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TicketServerTest {
	private static final Path LIST = Running.CONFIG.resolve("transmitterList.txt");

	@BeforeAll
	static void start() throws Exception {
		Running.start();
	}

	@Test
	void keepsTheTransmitterList() throws Exception {
		String mac = "00:00:00:00:01:01";
		Path commandFile = Running.CONFIG.resolve("000000000101_command.txt");
		assertEquals("ADD;" + mac + ";1", Running.ticket("ADD;" + mac + ";Room1"));
		assertTrue(Files.readAllLines(LIST).contains(mac + ";Room1"));
		// A second ADD of the same MAC answers 0.
		assertEquals("ADD;" + mac + ";0", Running.ticket("ADD;" + mac + ";Room1"));
		assertEquals("COMMANDSTART;" + mac + ";1", Running.ticket("COMMANDSTART;" + mac));
		assertEquals("COMMANDSTART;" + mac + ";0", Running.ticket("COMMANDSTART;" + mac));
		Files.writeString(commandFile, "SETP 30\n");
		// With a command file present, COMMANDFINISH answers 0 and deletes it; without one, the
		// next call answers 1.
		assertEquals("COMMANDFINISH;" + mac + ";0", Running.ticket("COMMANDFINISH;" + mac));
		assertFalse(Files.exists(commandFile));
		assertEquals("COMMANDFINISH;" + mac + ";1", Running.ticket("COMMANDFINISH;" + mac));
		assertEquals("DEVICELABEL;" + mac + ";1", Running.ticket("DEVICELABEL;" + mac + ";Room2"));
		assertTrue(Files.readAllLines(LIST).contains(mac + ";Room2"));
		assertEquals("DEVICESTATUS;" + mac + ";1", Running.ticket("DEVICESTATUS;" + mac + ";1"));
		// DEVICESTATUS with 1 takes the MAC off the list.
		assertFalse(Files.readString(LIST).contains(mac));
		// ADD without a label lists the MAC as PENDING.
		assertEquals("ADD;00:00:00:00:01:04;1", Running.ticket("ADD;00:00:00:00:01:04"));
		assertTrue(Files.readAllLines(LIST).contains("00:00:00:00:01:04;PENDING"));
	}

	@Test
	void answersErrorToWhatItDoesNotKnow() throws Exception {
		assertEquals("ERROR", Running.ticket("COMMANDSTART;00:00:00:00:01:99"));
		assertEquals("ERROR", Running.ticket("COMMANDFINISH;00:00:00:00:01:99"));
		assertEquals("ERROR", Running.ticket("REMOVE;00:00:00:00:01:99"));
		assertEquals("ERROR", Running.ticket("DEVICELABEL;00:00:00:00:01:99;X"));
		assertEquals("ERROR", Running.ticket("DEVICESTATUS;00:00:00:00:01:99;1"));
		// ADD with no MAC at all.
		assertEquals("ERROR", Running.ticket("ADD"));
	}

	@Test
	void stopEndsBothReceivers() throws Exception {
		String mac = "00:00:00:00:01:02";
		Running.register(mac, "STP");
		try {
			assertEquals("OK", Running.ticket("STOP"));
			// The UDP receiver no longer replies, so udp's 3000 ms receive timeout fires.
			assertThrows(SocketTimeoutException.class, () -> Running.reading(3, mac, "20.0 C;40 %"));
			// Uses a plain Socket, since Running.connect retries refused connections for 5
			// seconds.
			assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", Running.TCP).close());
		} finally {
			assertEquals("OK", Running.ticket("STOPRESTART;UDP;TCP"));
		}
		// The UDP port reopens in a new thread after OK, so sending waits until it answers.
		Running.awaitUdp();
		assertEquals("4", Running.reading(4, mac, "20.0 C;40 %"));
	}

	@Test
	void stopRestartLeavesEveryPartServing() throws Exception {
		String mac = "00:00:00:00:01:03";
		Running.register(mac, "RST");
		for (int i = 0; i < 5; i++) {
			assertEquals("OK", Running.ticket("STOPRESTART;UDP;TCP;COMMAND"));
			Running.awaitUdp();
			// Each round uses a new package number, 10 to 14, which the reply echoes.
			assertEquals(Integer.toString(10 + i), Running.reading(10 + i, mac, "20.0 C;40 %"));
			try (Socket tcp = Running.connect(Running.TCP)) {
				assertEquals("ServerOK\r\n", Running.read(tcp));
			}
			assertTrue(Running.command("ERDALL").contains("RST"));
		}
	}

	@Test
	void stopRestartTakesTheTcpPortOfConfigXml() throws Exception {
		// 51007, next to the default TCP port.
		int port = Running.TCP + 1;
		try {
			assertEquals("OK", Running.restartTcpOn(port));
			try (Socket tcp = Running.connect(port)) {
				assertEquals("ServerOK\r\n", Running.read(tcp));
			}
		} finally {
			assertEquals("OK", Running.restartTcpOn(Running.TCP));
		}
	}
}
