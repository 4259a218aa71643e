/*
 * Checks the UDP receiver, to which the tests send packets as transmitters: a number, the MAC, a
 * type and fields, separated by semicolons. The reply echoes the package number and can add
 * pending commands from the MAC's command file; it is empty for packets that are dropped. Each
 * test uses its own MAC so the per-MAC files in Sys/Data and Sys/Config stay apart.
 * transmitterList.txt is shared with the other tests.
 */
package cynoza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class UDPServerTest {
	@BeforeAll
	static void start() throws Exception {
		Running.start();
	}

	@Test
	void collectsReadingsOfANewTransmitter() throws Exception {
		String mac = "00:00:00:00:02:01";
		// Package 0 from an unlisted MAC answers 0 and lists the MAC as PENDING.
		assertEquals("0", Running.reading(0, mac, "23.5 C;45 %"));
		assertTrue(Files.readAllLines(Running.CONFIG.resolve("transmitterList.txt")).contains(mac + ";PENDING"));
		assertEquals("3", Running.reading(3, mac, "24.0 C;46 %"));
		assertEquals(2, Files.readAllLines(Running.DATA.resolve("000000000201_reading.csv")).size());
		// complete.csv keeps the packet as sent, semicolons included.
		assertTrue(Running.file(Running.DATA, "000000000201_complete.csv").contains(";3;" + mac + ";Device 5;24.0 C;46 %;"));
		// latestreading.csv keeps timestamp, type and readings separated by commas, while the
		// diagnostics go to diag.csv.
		assertTrue(Running.file(Running.DATA, "000000000201_latestreading.csv").endsWith(" ,Device 5,24.0 C,46 %,\n"));
		assertTrue(Running.file(Running.DATA, "000000000201_diag.csv")
				.endsWith(" ,RSSI -50,SucRate 98%,period 30,ACAdaptor 1,Battery 3.01,\n"));
		// A type 7 packet with four readings replaces the latest line.
		assertEquals("4", Running.udp("4;" + mac + ";Device 7;20.0 C;45 %;21.0 C;46 %;" + Running.DIAG));
		assertTrue(Running.file(Running.DATA, "000000000201_latestreading.csv")
				.endsWith(" ,Device 7,20.0 C,45 %,21.0 C,46 %,\n"));
	}

	@Test
	void statusPacketsWriteTheStatusFileAndTheLabel() throws Exception {
		String mac = "00:00:00:00:02:02";
		Path commandFile = Running.CONFIG.resolve("000000000202_command.txt");
		Running.reading(0, mac, "23.5 C;45 %");
		// Status package 1 sets the label from deviceID.
		assertEquals("1", Running.udp("1;" + mac + ";STATUS;1;deviceID:ST2;version:1.2"));
		assertTrue(Files.readAllLines(Running.CONFIG.resolve("transmitterList.txt")).contains(mac + ";ST2"));
		Files.writeString(commandFile, "UPDATESTATUS\n");
		assertEquals("2", Running.udp("2;" + mac + ";STATUS;END;battery:ok"));
		// Each status field lands on its own line ending in a comma and CRLF: deviceID and version
		// from package 1, battery from END.
		assertTrue(Running.file(Running.DATA, "000000000202_status.csv")
				.endsWith("deviceID:ST2,\r\nversion:1.2,\r\nbattery:ok,\r\n"));
		// The END packet consumes the UPDATESTATUS command file.
		assertFalse(Files.exists(commandFile));
	}

	@Test
	void pendingCommandsAreSentAndOldFilesArchived() throws Exception {
		String mac = "00:00:00:00:02:03";
		Running.register(mac, "CMD");
		Path commandFile = Running.CONFIG.resolve("000000000203_command.txt");
		Files.writeString(commandFile, "SETP 30\nRESET;now\n");
		// Each command-file line goes out up to its first semicolon and ends with &, so RESET;now
		// is sent as RESET&.
		assertEquals("3:COMMAND:SETP 30&RESET&", Running.reading(3, mac, "23.5 C;45 %"));
		// The reading file is archived: a file named by the MAC and 14 digits appears in the
		// archive folder, and one of that name stays in Sys/Data.
		assertFalse(Files.exists(Running.DATA.resolve("000000000203_reading.csv")));
		File archive = Running.ROOT.resolve("webapps/examples/archive/000000000203").toFile();
		// Archiving can finish after the reply, so the test polls.
		Running.await(() -> archive.list() != null && archive.list().length == 1, 5000);
		assertTrue(archive.list()[0].matches("000000000203_\\d{14}\\.csv"));
		assertTrue(Files.exists(Running.DATA.resolve(archive.list()[0])));
		Files.writeString(commandFile, "UPDATESTATUS\n");
		assertEquals("4:UPDATESTATUS:", Running.reading(4, mac, "23.5 C;45 %"));
		// UPDATESTATUS archives nothing further.
		assertEquals(1, archive.list().length);
	}

	@Test
	void repeatedOrUnfitPacketsAreNotProcessed() throws Exception {
		String mac = "00:00:00:00:02:04";
		Running.register(mac, "REP");
		assertEquals("3", Running.reading(3, mac, "23.5 C;45 %"));
		// A repeated package number is answered again but not stored, so the latest reading keeps
		// 23.5 C.
		assertEquals("3", Running.reading(3, mac, "99.0 C;45 %"));
		assertTrue(Running.file(Running.DATA, "000000000204_latestreading.csv").contains("23.5 C"));
		// An unlisted MAC with a non-zero package gets an empty reply and no files.
		assertEquals("", Running.reading(5, "00:00:00:00:02:99", "23.5 C;45 %"));
		assertFalse(Files.exists(Running.DATA.resolve("000000000299_reading.csv")));
		// A packet without readings is dropped.
		assertEquals("", Running.udp("6;" + mac + ";Device 5"));
	}

	@Test
	void followsAHandEditedTransmitterList() throws Exception {
		String mac = "00:00:00:00:02:06";
		Running.register("00:00:00:00:02:05", "HN1");
		Running.register(mac, "HN2");
		// a new transmitter without a label, ahead of the others; the receiver reads the list
		// again after each packet, so the second packet is the first to meet the edited list
		Running.withList(list -> "00:00:00:00:02:07\n" + list, () -> {
			assertEquals("3", Running.reading(3, mac, "23.5 C;45 %"));
			assertEquals("4", Running.reading(4, mac, "23.5 C;45 %"));
			// A restart reads the list afresh.
			assertEquals("OK", Running.ticket("STOPRESTART;UDP"));
			Running.awaitUdp();
			assertEquals("5", Running.reading(5, mac, "23.5 C;45 %"));
		});
	}

	@Test
	void keepsNoFileOpenPerPacket() throws Exception {
		int before = Running.openFiles();
		for (int i = 0; i < 100; i++) Running.udp("0;not-a-mac;x;y");
		// Leaves slack for unrelated descriptors; one leaked per packet would add 100.
		assertTrue(Running.openFiles() - before < 50);
	}
}
