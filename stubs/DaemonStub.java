/*
 * Stand-in for the node daemon, not the daemon itself: it serves every node on this machine, each
 * client connection being one node, and routes nothing across a mesh.
 * Packets are little-endian: 8-byte size N, then N bytes of 1-byte command, 40-byte address,
 * 8-byte ttl, 4-byte payload size and the payload.
 * Run: java stubs/DaemonStub.java [port] [topology file]   (defaults 19999, stubs/topology.json)
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DaemonStub {
	// "node GUID/app id" -> the output stream of the connection registered under it
	static Map<String, OutputStream> registrations = new ConcurrentHashMap<String, OutputStream>();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 19999;
		Path topologyFile = Paths.get(args.length > 1 ? args[1] : "stubs/topology.json");
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		System.out.println("daemon stand-in listening on port " + port + ", topology from " + topologyFile);
		while (true) {
			Socket socket = server.accept();
			new Thread(() -> serve(socket, topologyFile)).start();
		}
	}

	static void serve(Socket socket, Path topologyFile) {
		String guid = null, app = null;
		OutputStream out = null;
		try (socket) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			out = socket.getOutputStream();
			while (true) {
				byte[] size = new byte[8];
				in.readFully(size);
				long n = ByteBuffer.wrap(size).order(ByteOrder.LITTLE_ENDIAN).getLong();
				if (n < 53 || n > Integer.MAX_VALUE - 8)
					throw new IOException("bad packet size " + n);
				byte[] pkt = Arrays.copyOf(size, (int) (8 + n));
				in.readFully(pkt, 8, (int) n);
				ByteBuffer buf = ByteBuffer.wrap(pkt).order(ByteOrder.LITTLE_ENDIAN);
				char cmd = (char) pkt[8];
				String addr = new String(pkt, 9, 40, StandardCharsets.ISO_8859_1);
				long ttl = buf.getLong(49);
				byte[] payload = Arrays.copyOfRange(pkt, 61, 61 + buf.getInt(57));

				if (cmd == 'r') {
					guid = addr;
					app = new String(payload, StandardCharsets.ISO_8859_1);
					registrations.put(guid + "/" + app, out);
					System.out.println("register " + guid + " app " + app);
				} else if (cmd == 't') {
					byte[] json = Files.readAllBytes(topologyFile);
					// the reply keeps the request's address and ttl
					ByteBuffer reply = ByteBuffer.allocate(61 + json.length).order(ByteOrder.LITTLE_ENDIAN);
					reply.putLong(53 + json.length).put((byte) 't').put(pkt, 9, 40).putLong(ttl);
					send(out, reply.putInt(json.length).put(json).array());
					System.out.println("topology to " + addr + ": " + json.length + " bytes");
				} else if (cmd == 's' && app != null) {
					OutputStream to = registrations.get(addr + "/" + app);
					// the address field now names the sender, as the receiving client reads it
					System.arraycopy(guid.getBytes(StandardCharsets.ISO_8859_1), 0, pkt, 9, 40);
					try {
						if (to != null)
							send(to, pkt);
					} catch (IOException e) {
						to = null; // the receiver left; its own thread forgets it
					}
					System.out.println("data " + guid + " -> " + addr + " app " + app + ": " + payload.length
							+ " bytes " + (to != null ? "delivered" : "dropped, no such registration"));
				} else {
					System.out.println("dropped '" + cmd + "' packet from " + addr);
				}
			}
		} catch (IOException e) {
			System.out.println("client " + guid + " app " + app + " gone: " + e);
		} finally {
			if (app != null)
				registrations.remove(guid + "/" + app, out);
		}
	}

	static void send(OutputStream out, byte[] pkt) throws IOException {
		synchronized (out) {
			out.write(pkt);
			out.flush();
		}
	}
}
