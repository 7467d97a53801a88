/*
 * Checks that a topology keeps its vertex set when later inputs are malformed. It first loads one
 * valid JSON edge from x to y, then feeds text that is not JSON, text without routes, an edge
 * without linkQuality, and a non-numeric linkQuality. Path weights are directional and become
 * infinite for a missing edge or vertex.
 */
package caltaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

public class TopologyTest {

	@Test
	public void keepsThePreviousGraphWhenATopologyIsMalformed() {
		Topology topology = Topology.createInstance(20000, "malformed", 999L, null, null);
		// An empty graph has no path, so the result is null.
		assertNull(topology.getShortestPath("x", "y"));
		topology.inputTopology("{\"routes\":[],\"topology\":[{\"lastHopIP\":\"x\",\"destinationIP\":\"y\",\"linkQuality\":0.5}]}");
		Set<String> before = new TreeSet<String>(topology.getVertices());
		for (String bad : new String[] {"not json", "{\"topology\":[]}",
				"{\"routes\":[],\"topology\":[{\"lastHopIP\":\"x\",\"destinationIP\":\"z\"}]}",
				"{\"routes\":[],\"topology\":[{\"lastHopIP\":\"x\",\"destinationIP\":\"z\",\"linkQuality\":\"good\"}]}"}) {
			topology.inputTopology(bad);
			assertEquals(bad, before, new TreeSet<String>(topology.getVertices()));
		}
		// The one x-to-y edge has linkQuality 0.5 and yields weight 2.0.
		assertEquals(2.0, topology.getShortestPathWeight("x", "y"), 1e-9);
		assertEquals(Double.POSITIVE_INFINITY, topology.getShortestPathWeight("y", "x"), 0);
		assertEquals(Double.POSITIVE_INFINITY, topology.getShortestPathWeight("x", "nowhere"), 0);
	}
}
