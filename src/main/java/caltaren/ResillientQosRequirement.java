package caltaren;

import org.apache.log4j.Logger;

// Placeholder for Qos parameters: e.g. priority or ttl

public class ResillientQosRequirement {
	
	/**
	 * Holds only a ttl, which write passes into each data packet.
	 */
	Logger logger = Logger.getLogger(getClass());
	private long defaultTtl;

	public ResillientQosRequirement(long ttl) {
		defaultTtl = ttl;
	}
	
	public long getTtl() {
		return defaultTtl;
	}

}
