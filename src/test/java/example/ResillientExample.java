package example;

import java.nio.ByteBuffer;

import caltaren.ResillientQosRequirement;
import caltaren.ResillientSocketChannel;
import caltaren.ResillientSocketDaemonConnector;
import caltaren.Topology;

/**
 * Example of the library against a running node daemon (or stubs/DaemonStub.java):
 *   receive LOCAL_GUID APP_ID COUNT FROM_VERTEX TO_VERTEX
 *   send LOCAL_GUID APP_ID REMOTE_GUID MESSAGE...
 */
public class ResillientExample {

	public static void main(String[] args) throws Exception {
		ResillientQosRequirement qos = new ResillientQosRequirement(64);
		// Any first argument other than "receive" sends.
		boolean receive = args[0].equals("receive");
		ResillientSocketChannel channel = ResillientSocketChannel.open(args[1], args[2], qos, receive);
		if (receive) {
			// COUNT caps the messages read; the loop stops early when the stream ends.
			for (int i = 0; i < Integer.parseInt(args[3]); i++) {
				ByteBuffer buf = ByteBuffer.allocate(ResillientSocketDaemonConnector.bufCapacity);
				int n = channel.read(buf);
				if (n < 0)
					break; // the daemon closed the connection
				System.out.println("received: " + new String(buf.array(), 0, n));
			}
			Topology topology = Topology.getInstance(args[2]);
			System.out.println("vertices: " + topology.getVertices());
			// FROM_VERTEX and TO_VERTEX must be joined in the topology; getShortestPath gives null
			// otherwise.
			System.out.println("shortest path: " + topology.getShortestPath(args[4], args[5]).getVertexList()
					+ " weight " + topology.getShortestPathWeight(args[4], args[5]));
		} else {
			// Each argument after REMOTE_GUID is sent as a separate message.
			for (int i = 4; i < args.length; i++)
				channel.write(ByteBuffer.wrap(args[i].getBytes()), args[3]);
		}
		channel.close();
	}
}
