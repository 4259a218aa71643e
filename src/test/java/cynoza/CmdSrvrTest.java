/*
 * Checks the command server's replies on the COMMAND port against the one program instance Running
 * starts, with the tests acting as its clients. The shared setup registers transmitter Q01 with
 * one reading and keeps that reading's timestamp. The expected lines are built from it: timestamp,
 * label right-aligned in 16 columns, then 8-wide values and 4-wide units. Tests that switch
 * config.xml modes restore the start-up switches and restart the command server in a finally
 * block, since the other tests in this JVM expect them.
 */
package cynoza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.Socket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CmdSrvrTest {
	/**
	 * Q01's reading time, the part of its latestreading.csv line before the first comma with the
	 * trailing space included; expected replies start with it.
	 */
	private static String date;

	@BeforeAll
	static void start() throws Exception {
		Running.start();
		// a transmitter without any data file, listed ahead of Q01
		Running.ticket("ADD;00:00:00:00:03:00;NOF");
		// Group G1 here is what the ERDGG1 query in answersByFieldGroupAndCase finds.
		Files.writeString(Running.CONFIG.resolve("000000000301_sensorCfg.csv"), "adjGeneralGroup=G1;\nadjGeneralActive=1;\n");
		Running.register("00:00:00:00:03:01", "Q01");
		Running.reading(3, "00:00:00:00:03:01", "23.5 C;45 %");
		date = Running.file(Running.DATA, "000000000301_latestreading.csv").split(",")[0];
	}

	@Test
	void answersReadingQueries() throws Exception {
		// For Q01 this gives 13 spaces before the label, then a space and "    23.5", then a space
		// and "   C".
		assertEquals(String.format("%s%16s %8s %4s %8s %4s\r\n", date, "Q01", "23.5", "C", "45", "%"),
				Running.command("ERDBQ01"));
	}

	@Test
	void answersByFieldGroupAndCase() throws Exception {
		String head = String.format("%s%16s", date, "Q01");
		assertEquals(head + "       30\r\n", Running.command("erdrq01i"));
		assertEquals(head + "   30 3010 -50  98 0 0\r\n", Running.command("EQPEQ01"));
		assertEquals(head + " 00000010 1.2\r\n", Running.command("EQNFQ01"));
		// Q01 is the only transmitter given group G1, so the group query returns exactly its line.
		assertEquals(Running.command("ERDBQ01"), Running.command("ERDGG1"));
		// No transmitter carries the label Q02.
		assertEquals("COMMAND_NOT_FOUND\r\n", Running.command("ERDBQ02"));
	}

	@Test
	void leavesOutInactiveAndMarksLostTransmitters() throws Exception {
		// adjGeneralActive=0 keeps OFF out of the replies although it is registered.
		Files.writeString(Running.CONFIG.resolve("000000000302_sensorCfg.csv"), "adjGeneralActive=0;\n");
		Running.register("00:00:00:00:03:02", "OFF");
		assertEquals("COMMAND_NOT_FOUND\r\n", Running.command("ERDBOFF"));
		Running.register("00:00:00:00:03:03", "OLD");
		// Ten minutes ago (600000 ms), in the reading file's timestamp format with its trailing
		// space.
		String old = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss ").format(new Date(System.currentTimeMillis() - 600000));
		Files.writeString(Running.DATA.resolve("000000000303_latestreading.csv"), old + ",Device 5,23.5 C,45 %,\n");
		// A stale reading shows Lost in the first 8-wide field instead of values and units.
		assertEquals(String.format("%s%16s %8s\r\n", old, "OLD", "Lost"), Running.command("ERDBOLD"));
	}

	@Test
	void followsTheModesOfConfigXml() throws Exception {
		try {
			Running.config("0", "1", "1", "1");
			assertEquals("OK", Running.ticket("STOPRESTART;COMMAND"));
			try (Socket s = Running.connect(Running.COMMAND)) {
				assertEquals("Q01 1 5 23.5 C 45 %\r\n\r\n", Running.talk(s, "ERDBQ01"));
			}
			// Waits until the closed connection's handler thread has ended before the modes
			// change.
			Running.await(() -> Running.threads(CmdSrvrThd.class) == 0, 5000);
			Running.config("1", "0", "0", "0");
			assertEquals("OK", Running.ticket("STOPRESTART;COMMAND"));
			try (Socket s = Running.connect(Running.COMMAND)) {
				// With TimeStamp and ReadingUnit off, 20 blanks take the timestamp's place and the
				// unit fields are blank.
				assertEquals(String.format("%20s%16s %8s %4s %8s %4s\r\n", " ", "Q01", "23.5", " ", "45", " "),
						Running.talk(s, "ERDBQ01\r\n"));
				// CloseConnection=1 makes the server close after one reply, so the read sees end
				// of stream.
				assertEquals(-1, s.getInputStream().read());
			}
		} finally {
			// Same switches as Running.start writes.
			Running.config("0", "1", "0", "1");
			assertEquals("OK", Running.ticket("STOPRESTART;COMMAND"));
		}
		assertTrue(Running.command("ERDBQ01").startsWith(date));
	}

	@Test
	void servesEachConnectionOnItsOwn() throws Exception {
		String reading = Running.command("ERDBQ01");
		try (Socket a = Running.connect(Running.COMMAND)) {
			try (Socket b = Running.connect(Running.COMMAND)) {
				assertEquals(reading, Running.talk(a, "ERDBQ01\r\n"));
				assertEquals(reading, Running.talk(b, "ERDBQ01\r\n"));
			}
			// Closing b ends its own thread while a's keeps running.
			Running.await(() -> Running.threads(CmdSrvrThd.class) == 1, 5000);
			// Two queries in one write get two replies on the same connection.
			assertEquals(reading + reading, Running.talk(a, "ERDBQ01\r\nERDBQ01\r\n"));
		}
		try (Socket cut = Running.connect(Running.COMMAND)) {
			assertEquals(reading, Running.talk(cut, "ERDBQ01\r\n"));
			// Linger on with timeout 0 makes close reset the connection instead of ending it
			// normally; the handler thread must still exit.
			cut.setSoLinger(true, 0);
		}
		Running.await(() -> Running.threads(CmdSrvrThd.class) == 0, 5000);
	}

	@Test
	void passesOverABlankLineOfTheTransmitterList() throws Exception {
		String reading = Running.command("ERDBQ01");
		// Appends an empty line to the list, and the reply must not change.
		Running.withList(list -> list + "\n", () -> assertEquals(reading, Running.command("ERDBQ01")));
	}
}
