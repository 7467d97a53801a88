package caltaren;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;

import org.apache.log4j.Logger;

import exceptions.ResillientSocketClosedException;

// connect to daemon
public class ResillientSocketDaemonConnector {
	Logger logger = Logger.getLogger(getClass());
	private String daemonGUIDAddr = "";
	public static int daemonPort = 19999;
	public ResillientSocketAddressGUID daemonAddr;
	// TCP NIO Socket, it is connected right after initialization
	private SocketChannel sc;
	/**
	 * Upper bound for one incoming packet, header included; read rejects larger sizes.
	 */
	public static final int bufCapacity = 64231;

	// buffer to store bytes received from socket
	private ByteBuffer recvBuf;
	// register flag indicating whether this caltaren node has registered itself to the daemon
	private boolean isRegistered;
	// application stored after sending the register packet
	private String app;

	public static int socket_read_count = 0;
	public static int socket_write_count = 0;


	public ResillientSocketAddressGUID getDaemonGUIDAddr() {
		return daemonAddr;
	}

	public ResillientSocketDaemonConnector(String localguid) throws IOException {

		daemonGUIDAddr = localguid;
		daemonAddr = new ResillientSocketAddressGUID(daemonGUIDAddr, "");

		// Connects at construction to the daemon on the local host; a refused connection throws
		// from the constructor.
		sc = SocketChannel.open(new InetSocketAddress("localhost", daemonPort));

		recvBuf = ByteBuffer.allocate(bufCapacity);
		recvBuf.order(ByteOrder.LITTLE_ENDIAN);
	}

	// send registration packet to daemon through TCP connection
	public boolean register(String app) throws IOException {
		if (isRegistered) {
			return false;
		} else {
			ResillientDaemonPacket pkt = ResillientDaemonPacket.registerPacket(app, this.getDaemonGUIDAddr());
			int r = 0;
			ByteBuffer toWrite;
			toWrite = pkt.toBuffer();
			// Locks on sc so a register or topology request never interleaves its bytes with
			// another on the socket.
			synchronized (sc) {
				while (toWrite.hasRemaining()) {

					r += sc.write(toWrite);

				}

				System.out.println("socket write: " + r);

			}
			// Any bytes written count as success, because the loop above writes until the buffer
			// is empty.
			if(r > 0) {
				isRegistered = true;

				this.app = app;
				return true;

			}
			return false;
		}
	}	

	// send topology request
	public boolean sendTopologyRequest(String app, ResillientSocketAddressGUID addr) throws IOException {
		ResillientDaemonPacket pkt = ResillientDaemonPacket.topologyPacket(app, addr);

		int r = 0;
		ByteBuffer toWrite;

		toWrite = pkt.toBuffer();

		synchronized (sc) {

			while (toWrite.hasRemaining()) {

				r += sc.write(toWrite);

			}

		}

		if(r > 0) return true;

		return false;

	}

	// send data packet containing source bytebuffer through TCP connection
	public int write(ByteBuffer src) throws IOException {
		if (!isRegistered) {
			throw new IOException("daemon is not connected yet");
		}

		int r = -1;
		// Writes once without looping or locking sc, so a partial write is lost and may interleave
		// with other writers.
		if(sc.isOpen() && sc.isConnected()) {
			// isOpen should go before isConnected()
			r = sc.write(src);
		}
		// rewind the buffer position to zero so it can be reused later
		src.rewind();

		System.out.println("xxx socket write: " + r + " " + socket_write_count);
		socket_write_count++;
		return r;
	}

	//method to receive messages from daemon
	public ResillientDaemonPacket read() throws IOException {

		if (!isRegistered) {
			throw new IOException("daemon is not connected yet");
		}

		if(sc.isOpen() && sc.isConnected()) {

			// read the 8-byte size header first
			long size_of_recv = 0;
			ByteBuffer size = ByteBuffer.allocate(8);
			size.order(ByteOrder.LITTLE_ENDIAN);
			size.clear();
			// Loops until exactly 8 bytes arrive; end of stream throws.
			do {
				int r = sc.read(size);
				if (r < 0) {
					throw new ResillientSocketClosedException("daemon closed the connection");
				}
			} while (size.position() < 8);
			size.flip();

			size_of_recv = size.getLong();

			// the whole packet, header included, has to fit into recvBuf
			if (size_of_recv < 0 || size_of_recv > bufCapacity - size.limit()) {
				throw new IOException("invalid packet size from daemon: " + size_of_recv);
			}

			size.rewind();

			// then read the rest of the packet
			ByteBuffer recv = ByteBuffer.allocate((int) size_of_recv);
			recv.order(ByteOrder.LITTLE_ENDIAN);
			recv.clear();
			do {
				int r = sc.read(recv);
				if (r < 0) {
					throw new ResillientSocketClosedException("daemon closed the connection");
				}
			} while (recv.position() < size_of_recv);
			recv.flip();



			System.out.println("xxx socket read: " + (8 + recv.limit()) + " " + socket_read_count);
			socket_read_count++;


			// The header and body are copied together so the parser sees one contiguous packet
			// from offset zero.
			recvBuf.clear();
			for (int i = 0; i < size.limit(); i++) {
				recvBuf.put(size.get(i));
			}
			for (int i = 0; i < recv.limit(); i++) {
				recvBuf.put(recv.get(i));
			}

			ResillientDaemonPacket pkt = ResillientDaemonPacket.parseFromDaemonBuffer(recvBuf);

			recvBuf.clear();
			// Packets from the daemon carry no app id, so this connector's registered app is
			// filled in.
			pkt.getAddr().appId = app;

			return pkt;
		}
		// Null means the socket was closed or not connected; the reader thread skips null packets.
		return null;
	}

	public void close() throws IOException {
		sc.close();
		isRegistered = false;

	}

	public String getApp() {
		return app;
	}

}
