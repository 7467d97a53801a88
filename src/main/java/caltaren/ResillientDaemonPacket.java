/*
 * Builds, serializes and parses the framed packets exchanged with the daemon. A frame is an 8-byte
 * little-endian size, one command byte, the address text, an 8-byte ttl, a 4-byte payload size and
 * the payload. The size counts everything after itself. The factory methods copy a string or
 * buffer into a payload and set sz_of_data to 53 plus its length, and toBuffer writes the frame.
 * parseFromDaemonBuffer reads a frame back and, for any command other than 't', unwraps the inner
 * frame carried in the payload.
 */
package caltaren;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.apache.log4j.Logger;

public class ResillientDaemonPacket {

	static Logger logger = Logger.getLogger(ResillientDaemonPacket.class);
	private Type type;
	private long sz_of_data;
	private char cmd;
	private ResillientSocketAddress addr;
	private long ttl;
	private int sz_of_payload;
	private ByteBuffer payload;

	public enum Type {register, data};

	protected ResillientDaemonPacket() {}

	protected ResillientDaemonPacket(long sz_of_data, Type type,
			ResillientSocketAddress addr, long ttl, int sz_of_payload,
			ByteBuffer payload) {
		this.sz_of_data = sz_of_data;
		this.type = type;
		// Register packets are sent with command 'r'; every other Type uses 's'.
		this.cmd = (type == Type.register) ? 'r' : 's';
		this.addr = addr;
		this.ttl = ttl;
		this.sz_of_payload = sz_of_payload;
		// The payload is copied from its position to its limit, and the copy is left with its
		// position at the end, so readers must flip it first.
		this.payload = ByteBuffer.allocate(sz_of_payload);
		this.payload.put(payload);
	}

	protected ResillientDaemonPacket(long sz_of_data, char command,
			ResillientSocketAddress addr, long ttl, int sz_of_payload,
			ByteBuffer payload) {
		this.sz_of_data = sz_of_data;
		// type stays null for packets built from a command char
		this.cmd = command;
		this.addr = addr;
		this.ttl = ttl;
		this.sz_of_payload = sz_of_payload;
		this.payload = ByteBuffer.allocate(sz_of_payload);
		this.payload.put(payload);
	}

	public ByteBuffer toBuffer() {

		// buffer pkt and return
		long total_size = 8 + sz_of_data;
		// Total length is the 8-byte size field plus sz_of_data; with a 10-byte payload that is 8
		// + 63 = 71.
		ByteBuffer buf = ByteBuffer.allocate((int) total_size);
		// fill in
		buf.clear();
		// Little-endian, matching the byte order the connector sets on its receive buffers.
		buf.order(ByteOrder.LITTLE_ENDIAN);
		buf.putLong(sz_of_data);
		buf.put((byte) cmd);

		// ip address or guid: must be string presentation or fixed length, and allocate for that
		if(addr!=null)
			buf.put(addr.toString().getBytes());

		buf.putLong(ttl);
		buf.putInt(sz_of_payload);
		// Makes the bytes the constructor copied in readable, from 0 to sz_of_payload, before they
		// are appended.
		payload.flip();
		buf.put(payload);

		// Leaves position 0 and limit at the bytes written, so the buffer can go straight to a
		// channel write.
		buf.flip();

		return buf;
	}

	public static ResillientDaemonPacket topologyPacket(String app, ResillientSocketAddress daemonAddr) {
		// create topology packet
		long sz_of_data;
		// 53 matches what the parser reads after the size field: 1 command byte, 40 address bytes,
		// 8 ttl bytes and 4 size bytes.
		sz_of_data = 53 + app.length();

		// create payload
		ByteBuffer payload = ByteBuffer.allocate(app.length());
		payload.put(app.getBytes());
		payload.flip();

		ResillientDaemonPacket pkt = new ResillientDaemonPacket(sz_of_data, 't',
				daemonAddr, 0, app.length(), payload);
		return pkt;
	}

	public static ResillientDaemonPacket registerPacket(String app, ResillientSocketAddress daemonAddr) {
		// create register packet
		long sz_of_data;
		sz_of_data = 53 + app.length();

		// create payload
		ByteBuffer payload = ByteBuffer.allocate(app.length());
		payload.put(app.getBytes());
		payload.flip();

		ResillientDaemonPacket pkt = new ResillientDaemonPacket(sz_of_data, ResillientDaemonPacket.Type.register,
				daemonAddr, 0, app.length(), payload);
		return pkt;
	}

	public static ResillientDaemonPacket dataPacket(ByteBuffer src, ResillientSocketAddress remote, long ttl) {
		long sz_of_data;
		// sized by the bytes from the source's position to its limit, the ones copied
		sz_of_data = 53 + src.remaining();

		// create payload
		ByteBuffer payload = ByteBuffer.allocate(src.remaining());
		// Advances src to its limit, so the caller's buffer has nothing left to read afterwards.
		payload.put(src);
		payload.flip();

		ResillientDaemonPacket pkt = new ResillientDaemonPacket(sz_of_data, ResillientDaemonPacket.Type.data,
				remote, ttl, payload.limit(), payload);
		return pkt;
	}

	public static ResillientDaemonPacket parseFromDaemonBuffer(ByteBuffer buf) {
		ResillientDaemonPacket pkt = new ResillientDaemonPacket();
		// Expects buf still in write mode, with its position just after the received frame.
		buf.flip();

		long sz_of_recv = buf.getLong();

		char command = (char) buf.get();

		StringBuilder bd = new StringBuilder();
		// The address is read as exactly 40 bytes, one char per byte.
		for (int i = 0; i < 40; i++) {
			bd.append((char) buf.get());
		}
		String ip_str = bd.toString();

		long ttl = buf.getLong();

		int sz_of_payload = buf.getInt();

		// A negative size, or one larger than the bytes left, is rejected before anything is
		// allocated.
		if (sz_of_payload < 0 || sz_of_payload > buf.remaining()) {
			throw new BufferUnderflowException();
		}

		ByteBuffer payload = ByteBuffer.allocate(sz_of_payload);
		for (int i = 0; i < sz_of_payload; i++) {
			payload.put(buf.get());
		}

		long sz_of_data = 53 + sz_of_payload;
		// Little-endian, so the inner frame's getLong and getInt decode the same way as the outer
		// ones.
		payload.order(ByteOrder.LITTLE_ENDIAN);
		payload.flip();

		if(command == 't') {
			pkt = new ResillientDaemonPacket(sz_of_data, 't',
					ResillientSocketAddress.parse(ip_str), ttl, sz_of_payload, payload);
		} else { // the payload holds an inner packet; parse it and keep its payload
			sz_of_recv = payload.getLong();

			command = (char) payload.get();

			StringBuilder innerBd = new StringBuilder();
			for (int i = 0; i < 40; i++) {
				innerBd.append((char) payload.get());
			}
			String inner_ip_str = innerBd.toString();

			ttl = payload.getLong();

			sz_of_payload = payload.getInt();

			if (sz_of_payload < 0 || sz_of_payload > payload.remaining()) {
				throw new BufferUnderflowException();
			}

			ByteBuffer payload2 = ByteBuffer.allocate(sz_of_payload);
	        for (int i = 0; i < sz_of_payload; i++) {
	            payload2.put(payload.get());
	        }

	        sz_of_data = 53 + sz_of_payload;
	        payload2.flip();
			// The result is typed data, so its command becomes 's' whatever the inner command byte
			// was.
			pkt = new ResillientDaemonPacket(sz_of_data, ResillientDaemonPacket.Type.data,
					ResillientSocketAddress.parse(ip_str), ttl, sz_of_payload, payload2);
		}

		return pkt;
	}

	public ResillientSocketAddress getAddr() {
		return addr;
	}

	public long getTtl() {
		return ttl;
	}

	public ByteBuffer getPayload() {
		return payload;
	}

	public char getPacketType() {
		return cmd;
	}

}
