/*
 * Abstract address made of a node GUID and an application id. Equality and hash code use only
 * those two fields, and parse turns daemon address text into a GUID address with an empty app id.
 */
package caltaren;

import java.io.Serializable;
import java.util.Objects;

import org.apache.log4j.Logger;

public abstract class ResillientSocketAddress implements Serializable {

	Logger logger = Logger.getLogger(getClass());

	protected String nodeGUID;
	protected String appId;

	public ResillientSocketAddress() {
	}

	public ResillientSocketAddress(String nodeGUID, String appID) {
		this.nodeGUID = nodeGUID;
		this.appId = appID;
	}

	public String getNodeGUID() { return nodeGUID; }
	public String getAppId() { return appId; }

	public abstract String getGUID();

	@Override
	public abstract String toString();

	public abstract boolean isValid();

	// translates an address string received from the daemon into an address object
	public static ResillientSocketAddress parse(String GUID) {
		// assume input is from daemon
		return new ResillientSocketAddressGUID(GUID, "");
	}

	@Override
	public boolean equals(Object other) {

		if(!(other instanceof ResillientSocketAddress))
			return false;

		ResillientSocketAddress address = (ResillientSocketAddress)other;

		// Objects.equals treats two null fields as equal instead of throwing.
		return Objects.equals(nodeGUID, address.nodeGUID) && Objects.equals(appId, address.appId);
	}

	@Override
	public int hashCode() {
		// Uses the same two fields as equals, so equal addresses hash alike; null fields become
		// the text "null".
		String key = nodeGUID + "/" + appId;
		return key.hashCode();
	}

}
