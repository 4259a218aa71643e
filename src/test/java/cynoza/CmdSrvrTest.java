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
	private static String date;

	@BeforeAll
	static void start() throws Exception {
		Running.start();
		Files.writeString(Running.CONFIG.resolve("000000000301_sensorCfg.csv"), "adjGeneralGroup=G1;\nadjGeneralActive=1;\n");
		Running.register("00:00:00:00:03:01", "Q01");
		Running.reading(3, "00:00:00:00:03:01", "23.5 C;45 %");
		date = Running.file(Running.DATA, "000000000301_latestreading.csv").split(",")[0];
	}

	@Test
	void answersReadingQueries() throws Exception {
		assertEquals(String.format("%s%16s %8s %4s %8s %4s\r\n", date, "Q01", "23.5", "C", "45", "%"),
				Running.command("ERDBQ01"));
	}

	@Test
	void answersByFieldGroupAndCase() throws Exception {
		String head = String.format("%s%16s", date, "Q01");
		assertEquals(head + "       30\r\n", Running.command("erdrq01i"));
		assertEquals(head + "   30 3010 -50  98 0 0\r\n", Running.command("EQPEQ01"));
		assertTrue(Running.command("EQNFQ01").startsWith(head + " 00000010 "));
		assertEquals(Running.command("ERDBQ01"), Running.command("ERDGG1"));
		assertEquals("COMMAND_NOT_FOUND\r\n", Running.command("ERDBQ02"));
	}

	@Test
	void leavesOutInactiveAndMarksLostTransmitters() throws Exception {
		Files.writeString(Running.CONFIG.resolve("000000000302_sensorCfg.csv"), "adjGeneralActive=0;\n");
		Running.register("00:00:00:00:03:02", "OFF");
		assertEquals("COMMAND_NOT_FOUND\r\n", Running.command("ERDBOFF"));
		Running.register("00:00:00:00:03:03", "OLD");
		String old = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss ").format(new Date(System.currentTimeMillis() - 600000));
		Files.writeString(Running.DATA.resolve("000000000303_latestreading.csv"), old + ",Device 5,23.5 C,45 %,\n");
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
			Running.commandClosed();
			Running.config("1", "0", "0", "0");
			assertEquals("OK", Running.ticket("STOPRESTART;COMMAND"));
			try (Socket s = Running.connect(Running.COMMAND)) {
				assertEquals(String.format("%20s%16s %8s %4s %8s %4s\r\n", " ", "Q01", "23.5", " ", "45", " "),
						Running.talk(s, "ERDBQ01\r\n"));
				assertEquals(-1, s.getInputStream().read());
			}
			Running.commandClosed();
		} finally {
			Running.config("0", "1", "0", "1");
			assertEquals("OK", Running.ticket("STOPRESTART;COMMAND"));
		}
		assertTrue(Running.command("ERDBQ01").startsWith(date));
	}
}
