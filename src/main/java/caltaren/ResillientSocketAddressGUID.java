/*
 * Address that keeps its GUID in its own field. toString returns it bare, and that is the text
 * packets carry, while getGUID builds a path-style form.
 */
package caltaren;

import org.apache.log4j.Logger;

public class ResillientSocketAddressGUID extends ResillientSocketAddress {
	
	Logger logger = Logger.getLogger(getClass());
	protected String GUIDAddr;

	public ResillientSocketAddressGUID() {
		super();
	}

	public ResillientSocketAddressGUID(String nid, String aid) {
		GUIDAddr = nid;
		appId = aid;
	}
	
	@Override
	public String getGUID() {
		return "caltaren://" + GUIDAddr + "/" + appId;
	}
	
	@Override
	public String toString() {
		return GUIDAddr;
	}
	
	@Override
	public boolean isValid() {
		return true;
	}

}
