/*
 * Keeps one polling thread per application ID. The thread repeatedly asks a daemon connector for
 * topology, and each topology string passed to inputTopology is rebuilt into a weighted directed
 * multigraph of links. Edge weight is the reciprocal of link quality, so stronger links cost less,
 * and shortest-path queries run Dijkstra over the most recently installed graph. The graph and its
 * path finder are static, so every instance shares whatever graph any of them installed last.
 * getInstance returns null until createInstance has registered that ID.
 */
package caltaren;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jgrapht.Graph;
import org.jgrapht.GraphPath;
import org.jgrapht.alg.shortestpath.DijkstraShortestPath;
import org.jgrapht.graph.DefaultWeightedEdge;
import org.jgrapht.graph.DirectedWeightedMultigraph;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Topology extends Thread {
	Logger logger =  Logger.getLogger(this.getClass());
	private int topologyFetchInterval;
	private long lastRequestedTime;
	private boolean lastFetchReturned = true;
	private boolean isTerminated = false;
	private Thread topologyThread;
	private String appID;
	private long ttl;
	private String localGUID;
	private ResillientSocketDaemonConnector connector;
	private static DijkstraShortestPath dij;
	private static Graph topologyGraph;

	/**
	 * Registry keyed by application ID; createInstance returns the existing entry for a repeated
	 * ID and ignores the other arguments it was given.
	 */
	private static Map<String, Topology> appidToTopologyObj = new HashMap<String, Topology>();

	public static Topology createInstance(int milliSec, String appid, long ttl, String localguid,
			ResillientSocketDaemonConnector connector) {
		if (appidToTopologyObj.containsKey(appid))
			return appidToTopologyObj.get(appid);
		appidToTopologyObj.put(appid, new Topology(milliSec, appid, ttl, localguid, connector));
		return appidToTopologyObj.get(appid);
	}

	public static Topology getInstance(String appID) {
		if (appidToTopologyObj.containsKey(appID))
			return appidToTopologyObj.get(appID);
		return null;
	}

	private Topology(int milliSec, String appid, long ttl, String localguid,
			ResillientSocketDaemonConnector connector) {
		topologyFetchInterval = milliSec;
		appID = appid;
		this.ttl = ttl;
		localGUID = localguid;
		this.connector = connector;
	}

	public void run() {
		try {
			while (!isTerminated) {
				// The request goes out before the first sleep, so polling begins immediately, then
				// repeats every topologyFetchInterval milliseconds.
				connector.sendTopologyRequest(appID, new ResillientSocketAddressGUID(localGUID, ""));
				sleep(topologyFetchInterval);
			}

		} catch (IOException | InterruptedException e) {
			// polling stops on I/O failure or interruption
		}
	}

	public void inputTopology(String topologyStr) {
       System.out.println("new topology fetched for appid " + appID + " : " + topologyStr);
       prepareGraph(topologyStr);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void prepareGraph(String topologyStr) {
		try {

			JSONObject topologyJSON = new JSONObject(topologyStr);

			JSONArray routesJArray = topologyJSON.getJSONArray("routes");
			// Both arrays must be present; a missing key throws JSONException, which is caught
			// below and keeps the previous graph.
			JSONArray topologyJArray = topologyJSON.getJSONArray("topology");

			DirectedWeightedMultigraph<String, DefaultWeightedEdge> multigraph = new DirectedWeightedMultigraph<String, DefaultWeightedEdge>(
					DefaultWeightedEdge.class);
			for (int i = 0; i < topologyJArray.length(); i++) {
				JSONObject node = topologyJArray.getJSONObject(i);
				String v1 = node.getString("lastHopIP");
				String v2 = node.getString("destinationIP");
				double linkQuality = node.getDouble("linkQuality");
				// For example, quality 0.5 gives weight 2.0 and quality 0.25 gives 4.0, so a
				// two-hop route over two 0.5 links costs the same 4.0 as one direct 0.25 link.
				double edgeWeight = calculate_edge_weight(linkQuality);
				multigraph.addVertex(v1);
				multigraph.addVertex(v2);
				// Because this is a multigraph, a repeated lastHopIP/destinationIP pair adds a
				// parallel edge, and Dijkstra uses whichever edge is lighter.
				DefaultWeightedEdge e = multigraph.addEdge(v1, v2);
				multigraph.setEdgeWeight(e, edgeWeight);
			}
			// The graph is swapped in only after every entry parsed, so a parse failure partway
			// through keeps the previous graph; graph and path finder change together, under the
			// lock getShortestPath holds.
			synchronized (Topology.class) {
				topologyGraph = multigraph;
				dij = new DijkstraShortestPath(topologyGraph);
			}
		} catch (JSONException | IllegalArgumentException | UnsupportedOperationException | NullPointerException e) {
			// a malformed topology leaves the previous graph in place
		}
		// The timestamp is updated whether or not the new topology parsed.
		lastRequestedTime = System.currentTimeMillis();
	}

	public Set<String> getVertices() {
		if (topologyGraph == null)
			return null;
		// Returns the graph's own vertex set rather than a snapshot, so it reflects the graph
		// installed at the time of this call.
		return topologyGraph.vertexSet();
	}
	
	public Graph getTopology() {
		return topologyGraph;
	}

	public GraphPath getShortestPath(String v1, String v2) {
		synchronized (Topology.class) {
			// null before the first topology has been parsed, for an unknown endpoint and when no path connects them
			if (topologyGraph == null || v1 == null || v2 == null || !topologyGraph.vertexSet().contains(v1)
					|| !topologyGraph.vertexSet().contains(v2))
				return null;
			return dij.getPath(v1, v2);
		}
	}

	public double getShortestPathWeight(String v1, String v2) {
		// infinite when there is no shortest path
		GraphPath gp = getShortestPath(v1, v2);
		return gp == null ? Double.POSITIVE_INFINITY : gp.getWeight();
	}

	private double calculate_edge_weight(double linkQuality) {
		return 1 / linkQuality;
	}

	public void terminate() {

		isTerminated = true;
		// The interrupt wakes the sleep in run, which throws and ends the loop at once instead of
		// after the next interval.
		this.interrupt();

	}
}
