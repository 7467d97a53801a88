/*
 * Empty marker packet queued to signal end of stream; channel reads return -1.
 */
package caltaren;

import org.apache.log4j.Logger;

public class TerminatePacketForResDaemonPacket extends ResillientDaemonPacket {
	
	Logger logger = Logger.getLogger(getClass());

	public TerminatePacketForResDaemonPacket() {
		super();
	}
	

}
