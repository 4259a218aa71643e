package cynoza;

import static org.junit.jupiter.api.Assertions.assertEquals;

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

	@Test
	void readingAboveSixIsAnsweredWithTheCommandFile() throws Exception {
		String mac = "00:AA:BB:CC:DD:EE";
		String packet = ";" + mac + ";Device 3;20.0 C;21.0 C;50 %;RSSI -40;SucRate 90%;period 10;ACAdaptor 0;Battery 2.9\r\n";
		Running.register(mac, "TCP");
		Path commandFile = Running.CONFIG.resolve("00AABBCCDDEE_command.txt");
		Files.writeString(commandFile, "SETP 30\n");
		try (Socket s = Running.connect(Running.TCP)) {
			assertEquals("ServerOK\r\n", Running.read(s));
			assertEquals("8:COMMAND:SETP 30&", Running.talk(s, "8" + packet));
		}
		Files.writeString(commandFile, "UPDATESTATUS\n");
		try (Socket s = Running.connect(Running.TCP)) {
			assertEquals("ServerOK\r\n", Running.read(s));
			assertEquals("9:UPDATESTATUS:", Running.talk(s, "9" + packet));
		}
	}
}
