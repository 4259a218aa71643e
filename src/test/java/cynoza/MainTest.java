/*
 * Checks that Main's startall brings up the ticket, UDP, TCP and command servers on the tests'
 * config.xml ports and writes uptime.dat.
 */
package cynoza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.Socket;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MainTest {
	@BeforeAll
	static void start() throws Exception {
		Running.start();
	}

	@Test
	void startsEveryPartOnTheConfiguredPorts() throws Exception {
		assertTrue(Running.startOutput.contains("Main started all of the servers"), Running.startOutput);
		assertTrue(Running.file(Running.DATA, "uptime.dat").matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		// An unknown ticket line gets no reply, which Running.ticket gives as null.
		assertNull(Running.ticket("end"));
		// A packet without a valid MAC is answered with an empty datagram.
		assertEquals("", Running.udp("0;not-a-mac;x;y"));
		try (Socket tcp = Running.connect(Running.TCP)) {
			assertEquals("ServerOK\r\n", Running.read(tcp));
		}
		assertTrue(Running.command("ERDALL").endsWith("\r\n"));
	}
}
