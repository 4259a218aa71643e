package cynoza;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

/**
 * The program as Main starts it, once per test JVM, in surefire's working directory
 * target/test-run/bin with Sys/ and webapps/ beside it, on the ports of the tests' own config.xml.
 * The tests act as the transmitters, the web pages and the clients over 127.0.0.1.
 */
final class Running {
	static final int TICKET = 51001, UDP = 51002, TCP = 51006, COMMAND = 52000, SMTP = 52525;
	static final Path ROOT = Paths.get("..").toAbsolutePath().normalize();
	static final Path CONFIG = ROOT.resolve("Sys/Config"), DATA = ROOT.resolve("Sys/Data");
	static final String DIAG = "RSSI -50;SucRate 98%;period 30;ACAdaptor 1;Battery 3.01";
	static String startOutput;
	private static boolean started;

	static synchronized void start() throws Exception {
		if (started) return;
		started = true;
		for (String old : new String[] {"Sys", "webapps"}) {
			if (Files.exists(ROOT.resolve(old))) {
				try (Stream<Path> walk = Files.walk(ROOT.resolve(old))) {
					walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
				}
			}
		}
		Files.createDirectories(ROOT.resolve("webapps/examples"));
		Files.writeString(ROOT.resolve("webapps/examples/index.htm"), "<html></html>");
		Files.createDirectories(CONFIG);
		Files.createDirectories(DATA);
		config("0", "1", "0", "1");
		Files.write(CONFIG.resolve("SMTPManagement.csv"), List.of("SMTPEnabled,Enabled", "SMTPServer,localhost",
				"SMTPPort," + SMTP, "Username,alarm", "Password,secret", "Security,TLS", "SMTPFrom,alarm@localhost",
				"SMTPTo,admin@localhost", "SMTPSubject,Sensor alarm", "Delay,0", "Remind,0"));
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setOut(new PrintStream(captured, true));
		try {
			new Main().startall();
		} finally {
			System.setOut(out);
		}
		startOutput = captured.toString();
		out.print(startOutput);
		connect(TICKET).close();
	}

	/** Writes config.xml with the test ports and the four command server switches. */
	static void config(String closeConnection, String timeStamp, String opcSrvr, String readingUnit) throws IOException {
		Files.writeString(CONFIG.resolve("config.xml"), "<config><UDPPort>" + UDP + "</UDPPort><TCPPort>" + TCP
				+ "</TCPPort><ticketServerPort>" + TICKET + "</ticketServerPort><LocalPort>" + COMMAND
				+ "</LocalPort><CloseConnection>" + closeConnection + "</CloseConnection><TimeStamp>" + timeStamp
				+ "</TimeStamp><OPCSrvr>" + opcSrvr + "</OPCSrvr><ReadingUnit>" + readingUnit
				+ "</ReadingUnit></config>");
	}

	/** Sets the TCP receiver's port in config.xml and restarts it; gives the ticket server's reply. */
	static String restartTcpOn(int port) throws Exception {
		Files.writeString(CONFIG.resolve("config.xml"),
				file(CONFIG, "config.xml").replaceAll("<TCPPort>\\d+<", "<TCPPort>" + port + "<"));
		return ticket("STOPRESTART;TCP");
	}

	static Socket connect(int port) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			try {
				Socket s = new Socket("127.0.0.1", port);
				s.setSoTimeout(5000);
				return s;
			} catch (ConnectException e) {
				if (System.currentTimeMillis() > end) throw e;
				Thread.sleep(50);
			}
		}
	}

	/** Sends one line and returns what arrives until the reply pauses, or the peer closes. */
	static String talk(Socket s, String line) throws IOException {
		s.getOutputStream().write(line.getBytes(StandardCharsets.US_ASCII));
		return read(s);
	}

	static String read(Socket s) throws IOException {
		InputStream in = s.getInputStream();
		StringBuilder got = new StringBuilder();
		byte[] buf = new byte[4096];
		int n;
		try {
			while ((n = in.read(buf)) > 0) {
				got.append(new String(buf, 0, n, StandardCharsets.US_ASCII));
				s.setSoTimeout(300);
			}
		} catch (SocketTimeoutException e) {
			if (got.length() == 0) throw e;
		}
		s.setSoTimeout(5000);
		return got.toString();
	}

	static String ticket(String line) throws Exception {
		try (Socket s = connect(TICKET)) {
			s.getOutputStream().write((line + "\n").getBytes(StandardCharsets.US_ASCII));
			String reply = new String(s.getInputStream().readAllBytes(), StandardCharsets.US_ASCII);
			return reply.isEmpty() ? null : reply.trim();
		}
	}

	static String command(String line) throws Exception {
		try (Socket s = connect(COMMAND)) {
			return talk(s, line + "\r\n");
		}
	}

	/** Sends one packet as a transmitter and returns the reply; throws when none comes. */
	static String udp(String packet) throws IOException {
		try (DatagramSocket s = new DatagramSocket()) {
			s.setSoTimeout(3000);
			byte[] out = packet.getBytes(StandardCharsets.US_ASCII);
			s.send(new DatagramPacket(out, out.length, InetAddress.getLoopbackAddress(), UDP));
			DatagramPacket in = new DatagramPacket(new byte[2048], 2048);
			s.receive(in);
			return new String(in.getData(), 0, in.getLength(), StandardCharsets.US_ASCII);
		}
	}

	/**
	 * Waits until the UDP receiver answers again: a restart opens its port in a new thread, after
	 * the ticket server has replied, so a packet sent at once can be lost.
	 */
	static void awaitUdp() throws InterruptedException {
		await(() -> {
			try {
				return udp("0;not-a-mac;x;y").isEmpty();
			} catch (IOException e) {
				return false;
			}
		}, 10000);
	}

	/** A reading packet of a type 5 device: temperature and humidity. */
	static String reading(int id, String mac, String readings) throws IOException {
		return udp(id + ";" + mac + ";Device 5;" + readings + ";" + DIAG);
	}

	/** Registers a transmitter the way a new one does, with package 0, and gives it a label. */
	static void register(String mac, String label) throws Exception {
		reading(0, mac, "23.5 C;45 %");
		udp("1;" + mac + ";STATUS;1;deviceID:" + label + ";version:1.2");
		udp("2;" + mac + ";STATUS;END;");
	}

	static String file(Path dir, String name) throws IOException {
		return Files.readString(dir.resolve(name));
	}

	interface Check {
		void run() throws Exception;
	}

	/** Runs the check with transmitterList.txt edited by hand, then puts the list back. */
	static void withList(UnaryOperator<String> edit, Check check) throws Exception {
		String kept = file(CONFIG, "transmitterList.txt");
		writeList(edit.apply(kept));
		try {
			check.run();
		} finally {
			writeList(kept);
		}
	}

	/** Replaces the list in one step, since the program's parts read it at any moment. */
	private static void writeList(String list) throws IOException {
		Path edited = CONFIG.resolve("transmitterList.edited");
		Files.writeString(edited, list);
		Files.move(edited, CONFIG.resolve("transmitterList.txt"), StandardCopyOption.ATOMIC_MOVE);
	}

	/** The running threads of one of the program's classes. */
	static long threads(Class<?> type) {
		return Thread.getAllStackTraces().keySet().stream().filter(type::isInstance).count();
	}

	/** The files and sockets this JVM, and so the program, holds open. */
	static int openFiles() {
		return new File("/proc/self/fd").list().length;
	}

	static void await(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in " + millis + " ms");
			Thread.sleep(50);
		}
	}
}
