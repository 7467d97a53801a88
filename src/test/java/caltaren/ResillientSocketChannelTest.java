/*
 * Tests a channel's jobs against the stub daemon in stubs/DaemonStub.java, which startDaemon
 * launches as a child process on a free port before any test runs and stopDaemon kills after all
 * of them. The tests open channels and check ordered self-delivery, what close does to a blocked
 * read and to later calls, the topology fetch, and failures when no daemon listens or the
 * connection drops. The static ResillientSocketDaemonConnector.daemonPort is state shared by every
 * test. Tests that point it at another port restore it in a finally block, so later tests still
 * reach the stub.
 */
package caltaren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// The jobs of a channel, against the daemon stand-in stubs/DaemonStub.java started as a child process.
public class ResillientSocketChannelTest {
	/**
	 * Forty characters, filling the packet's 40-byte address field.
	 */
	static final String GUID = "0123456789abcdef0123456789abcdef01234567";
	static final ResillientQosRequirement QOS = new ResillientQosRequirement(64);
	static Process daemon;

	/**
	 * Binds port 0 to get a free port and closes it, then polls the port every 100 ms until a
	 * connection succeeds. After 30 seconds it rethrows the last connection error.
	 */
	@BeforeClass
	public static void startDaemon() throws Exception {
		try (ServerSocket free = new ServerSocket(0)) {
			ResillientSocketDaemonConnector.daemonPort = free.getLocalPort();
		}
		// Uses the Java installation that runs the tests; given a .java file, the launcher
		// compiles and runs it from source.
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// inheritIO puts the stub's log lines in the test output.
		daemon = new ProcessBuilder(java, "stubs/DaemonStub.java", "" + ResillientSocketDaemonConnector.daemonPort,
				"stubs/topology.json").inheritIO().start();
		for (long end = System.currentTimeMillis() + 30000; ; Thread.sleep(100)) {
			try (Socket s = new Socket("localhost", ResillientSocketDaemonConnector.daemonPort)) {
				return;
			} catch (IOException e) {
				if (System.currentTimeMillis() > end)
					throw e;
			}
		}
	}

	@AfterClass
	public static void stopDaemon() {
		daemon.destroy();
	}

	/**
	 * Returns exactly the bytes read. An end-of-stream result of -1 would make Arrays.copyOf
	 * throw, so this helper is only called where data is expected.
	 */
	static byte[] read(ResillientSocketChannel channel) throws IOException {
		ByteBuffer buf = ByteBuffer.allocate(ResillientSocketDaemonConnector.bufCapacity);
		return Arrays.copyOf(buf.array(), channel.read(buf));
	}

	/**
	 * The stub delivers to the registration "GUID/echo", which is this channel's own connection.
	 * Each read must return one whole message, in the order it was sent.
	 */
	@Test
	public void writesToItsOwnGuidAndReadsBackInOrder() throws IOException {
		ResillientSocketChannel channel = ResillientSocketChannel.open(GUID, "echo", QOS, false);
		channel.write(ByteBuffer.wrap("first".getBytes()), GUID);
		channel.write(ByteBuffer.wrap("second message".getBytes()), GUID);
		assertArrayEquals("first".getBytes(), read(channel));
		assertArrayEquals("second message".getBytes(), read(channel));
		channel.close();
	}

	@Test
	public void closeEndsABlockedReadAndTheAppId() throws Exception {
		ResillientSocketChannel channel = ResillientSocketChannel.open(GUID, "closing", QOS, false);
		CompletableFuture<Integer> reader = CompletableFuture.supplyAsync(() -> {
			try {
				return channel.read(ByteBuffer.allocate(100));
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		});
		// Gives the reader time to block inside read before close runs.
		Thread.sleep(300);
		channel.close();
		// The blocked read must come back with -1 within 10 seconds of close.
		assertEquals(-1, (int) reader.get(10, TimeUnit.SECONDS));
		IOException e = assertThrows(IOException.class, () -> channel.write(ByteBuffer.wrap("late".getBytes()), GUID));
		// The message text is asserted word for word.
		assertEquals("application not exist", e.getMessage());
		assertThrows(IOException.class, () -> channel.read(ByteBuffer.allocate(100)));
	}

	@Test
	public void fetchesTheTopologyAndItsShortestPath() throws Exception {
		// With the last argument true, the app id's topology is expected to fill with the four
		// vertices in stubs/topology.json.
		ResillientSocketChannel channel = ResillientSocketChannel.open(GUID, "mapping", QOS, true);
		Topology topology = Topology.getInstance("mapping");
		Set<String> expected = new TreeSet<String>(List.of("alpha", "beta", "gamma", "delta"));
		// the graph is shared by all app ids, so wait until the stand-in's topology is the one in it
		for (long end = System.currentTimeMillis() + 10000; !expected.equals(topology.getVertices())
				&& System.currentTimeMillis() < end; )
			Thread.sleep(50);
		assertEquals(expected, new TreeSet<String>(topology.getVertices()));
		assertEquals(List.of("alpha", "gamma", "delta"), topology.getShortestPath("alpha", "delta").getVertexList());
		// The path alpha-gamma-delta has two edges weighing 0.25 and 0.5, so the total is 0.75.
		assertEquals(1 / 4.0 + 1 / 2.0, topology.getShortestPathWeight("alpha", "delta"), 1e-9);
		channel.close();
	}

	/**
	 * A port freed by closing its ServerSocket has no listener, so open's connect fails. The
	 * service must then hold nothing for the app id.
	 */
	@Test
	public void openWithoutADaemonFailsAndRegistersNothing() throws IOException {
		int port = ResillientSocketDaemonConnector.daemonPort;
		try (ServerSocket closed = new ServerSocket(0)) {
			ResillientSocketDaemonConnector.daemonPort = closed.getLocalPort();
		}
		try {
			assertThrows(IOException.class, () -> ResillientSocketChannel.open(GUID, "no-daemon", QOS, false));
			assertFalse(ResillientAPIService.getInstance().isExist("no-daemon"));
		} finally {
			ResillientSocketDaemonConnector.daemonPort = port;
		}
	}

	// a daemon that closes the connection in a packet's size header, then in its body
	@Test(timeout = 20000)
	public void aClosedDaemonConnectionEndsTheStream() throws Exception {
		int port = ResillientSocketDaemonConnector.daemonPort;
		// The first case closes before any size header. The second declares a 100-byte body in
		// little-endian but sends only the 's' command byte.
		for (byte[] sent : new byte[][] {{}, {100, 0, 0, 0, 0, 0, 0, 0, 's'}}) {
			try (ServerSocket daemon = new ServerSocket(0)) {
				ResillientSocketDaemonConnector.daemonPort = daemon.getLocalPort();
				// Naming each app by the sent length gives two distinct ids, "dropped0" and
				// "dropped9".
				String app = "dropped" + sent.length;
				CompletableFuture<Void> served = CompletableFuture.runAsync(() -> {
					try (Socket s = daemon.accept()) {
						// An 8-byte size, 53 header bytes (command, 40-byte address, 8-byte ttl
						// and 4-byte payload size), then the app id: 69 bytes for "dropped0".
						s.getInputStream().readNBytes(8 + 53 + app.length()); // the registration
						s.getOutputStream().write(sent);
					} catch (IOException e) {
						throw new RuntimeException(e);
					}
				});
				ResillientSocketChannel channel = ResillientSocketChannel.open(GUID, app, QOS, false);
				// Waits until the server has written its bytes and closed the socket, so the read
				// meets the cut-off stream.
				served.get();
				assertEquals(-1, channel.read(ByteBuffer.allocate(100)));
				channel.close();
			} finally {
				ResillientSocketDaemonConnector.daemonPort = port;
			}
		}
	}

	/**
	 * Read, write and close on the shared service must each throw for an app id that was never
	 * opened.
	 */
	@Test
	public void unregisteredAppIdIsRefused() {
		ResillientAPIService service = ResillientAPIService.getInstance();
		assertThrows(IOException.class, () -> service.read("never-registered"));
		assertThrows(IOException.class, () -> service.write(ByteBuffer.allocate(1),
				new ResillientSocketAddressGUID(GUID, "never-registered"), "never-registered", QOS));
		assertThrows(IOException.class, () -> service.close("never-registered"));
	}
}
