package caltaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

public class ResillientDaemonPacketTest {
	static final String SENDER = "ssssssssssssssssssssssssssssssssssssssss";
	static final ResillientSocketAddress REMOTE = new ResillientSocketAddressGUID("rrrrrrrrrrrrrrrrrrrrrrrrrrrrrrrrrrrrrrrr", "app");

	// as the daemon hands it on: the connector's buffer, positioned at the end of the packet
	static ByteBuffer received(ResillientDaemonPacket pkt) {
		ByteBuffer buf = ByteBuffer.allocate(ResillientSocketDaemonConnector.bufCapacity).order(ByteOrder.LITTLE_ENDIAN);
		return buf.put(pkt.toBuffer());
	}

	// wrapped twice, as ResillientAPIService writes it, with the sender in the outer address
	static ResillientDaemonPacket wrapped(String text) {
		// The inner packet carries the text to REMOTE with ttl 7, and becomes the outer packet's
		// payload.
		ByteBuffer inner = ResillientDaemonPacket.dataPacket(ByteBuffer.wrap(text.getBytes()), REMOTE, 7).toBuffer();
		return ResillientDaemonPacket.dataPacket(inner, new ResillientSocketAddressGUID(SENDER, ""), 7);
	}

	static String text(ResillientDaemonPacket pkt) {
		ByteBuffer payload = pkt.getPayload();
		// Flipped so that only the bytes up to the payload's current position are read.
		payload.flip();
		byte[] bytes = new byte[payload.remaining()];
		payload.get(bytes);
		return new String(bytes);
	}

	@Test
	public void parsesDataAndTopologyPackets() {
		ResillientDaemonPacket data = ResillientDaemonPacket.parseFromDaemonBuffer(received(wrapped("payload")));
		assertEquals('s', data.getPacketType());
		// The address reported is the outer one, naming the sender, not REMOTE from the inner
		// packet.
		assertEquals(SENDER, data.getAddr().toString());
		assertEquals(new ResillientSocketAddressGUID(SENDER, ""), data.getAddr());
		assertEquals("payload", text(data));

		String json = "{\"routes\":[],\"topology\":[]}";
		ResillientDaemonPacket topology = ResillientDaemonPacket.parseFromDaemonBuffer(
				received(ResillientDaemonPacket.topologyPacket(json, REMOTE)));
		assertEquals('t', topology.getPacketType());
		assertEquals(json, text(topology));
	}

	@Test
	public void rejectsPayloadSizesThatDoNotFit() {
		// the payload size sits after the 8-byte size, command, 40-byte address and ttl; the inner
		// packet's one 61 bytes further
		for (int at : new int[] {57, 57 + 61})
			for (int size : new int[] {-1, 1000}) {
				ByteBuffer buf = received(wrapped("payload"));
				// Absolute putInt leaves the position at the packet's end, as parsing expects.
				buf.putInt(at, size);
				assertThrows(BufferUnderflowException.class, () -> ResillientDaemonPacket.parseFromDaemonBuffer(buf));
			}
	}
}
