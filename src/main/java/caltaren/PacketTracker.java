package caltaren;

import org.apache.log4j.Logger;

/**
 * Holds one chunk of a tracked file; fields are read directly by FileTracker within the package.
 */
public class PacketTracker {
	// order/no of the packet
	int packetNo;
	// the filechunk as byte[]
	byte data[];
	//boolean whether the packet has already been received

	boolean received;
	//how big is the piece of packet / bytearray
	int dataSize;

	// which connector has sent the packet
	String legger;

	Logger logger = Logger.getLogger(getClass());

	/**
	 * The data array is stored as given, so later changes by the caller show through getData.
	 */
	public PacketTracker(int packetno, byte[] data, boolean received, int datasize, String legger) {
		this.packetNo = packetno;
		this.data = data;
		this.received = received;
		this.dataSize = datasize;
		this.legger = legger;
	}

	public byte[] getData(){
		return this.data;
	}

	public int getDataSize(){
		return this.dataSize;
	}

	public String getLegger(){
		return this.legger;
	}

}
