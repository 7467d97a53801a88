package caltaren;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.log4j.Logger;

/**
 * Application-facing channel, created through open, that registers its app id with the shared
 * service at most once. Every channel with the same app id shares one connector and one receive
 * queue. read copies the next payload into the caller's buffer and returns -1 at end of stream,
 * write addresses a remote GUID under this channel's app id, and close ends the connector for
 * every channel of that app id.
 */
public class ResillientSocketChannel {
    // do not call constructor directly, instead, use static method open()
	
	Logger logger = Logger.getLogger(getClass());
	protected ResillientSocketAddress localGUID;
	protected ResillientAPIService apiService;
	protected String appId = "";
	protected ResillientQosRequirement QoS;
	protected boolean topologyFetch;

	protected ResillientSocketChannel(String localGuid, String appId, ResillientQosRequirement QoS, boolean topologyFetch) throws IOException {
		localGUID = new ResillientSocketAddressGUID(localGuid, appId);
		this.appId = appId;
		this.QoS = QoS;
		this.topologyFetch = topologyFetch;
		try {
			apiService = ResillientAPIService.getInstance();
			// Only the first channel for an app id registers; later ones reuse the existing
			// connector and queues.
			if(!apiService.isExist(localGUID.getAppId()))
				apiService.regAppToappToConnector(localGUID.getAppId(), localGUID.toString(), topologyFetch);
        } catch(IOException e) {
            System.err.println(e.getMessage());
            // no channel without its registration with the daemon
            throw e;
        }
	}

	public static ResillientSocketChannel open(String localGUID, String appId,
			ResillientQosRequirement QoS, boolean topologyFetch) throws IOException {
		return new ResillientSocketChannel(localGUID, appId, QoS, topologyFetch);
	}
	
	public int read(ByteBuffer recvBuf) throws IOException {
        ResillientDaemonPacket pkt = apiService.read(localGUID.getAppId());

		// catch the termination packet indicating the "end of stream"
		if(pkt instanceof TerminatePacketForResDaemonPacket) {
			return -1;
		}

		pkt.getPayload().flip();
        // Copies from recvBuf's current position and throws BufferOverflowException if the payload
        // does not fit.
        recvBuf.put(pkt.getPayload());

		// return the nr of bytes read
		recvBuf.flip();

		// Returns the buffer's filled length after flip; with a cleared 64-byte recvBuf and a
		// 10-byte payload, this is 10.
		return recvBuf.limit();
	}
	
	public boolean write(ByteBuffer src, String remoteGUID) throws IOException {
		try {
		ResillientSocketAddress remoteAddr = new ResillientSocketAddressGUID(remoteGUID, appId);

		return apiService.write(src, remoteAddr, remoteAddr.getAppId(), QoS);
		} catch (IOException e) {
			// Rethrown as a fresh IOException that keeps only the message.
			throw new IOException(e.getMessage());
		}
	}

	public void close() {
		try {
			// An already closed app id raises an IOException, which is printed and not passed on.
			apiService.close(appId);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
}
