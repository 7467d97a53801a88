/*
 * Checks that after packets 0, 2 and 4 arrive, and 2 again from a second connector, the tracker
 * counts two missing packets and lists them as " 1 3".
 */
package caltaren;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FileTrackerTest {

	@Test
	public void reportsTheMissingPackets() {
		FileTracker file = new FileTracker("file-1", 500, 5);
		for (int packetNo : new int[] {0, 2, 4})
			file.createAPacketAndPush(packetNo, new byte[100], true, 100, "connector1");
		// A repeated packet number must not lower the missing count.
		file.createAPacketAndPush(2, new byte[100], true, 100, "connector2");
		assertEquals(2, file.getNumOfYetMissingPackets());
		assertEquals(" 1 3", file.getWhichAreTheYetMissingPackets());
	}
}
