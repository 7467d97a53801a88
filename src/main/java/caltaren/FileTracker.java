package caltaren;

import java.util.HashMap;
import java.util.Map;

/**
 *
 * This class is for tracking a partially send file to which packets have been received be which connector
 * This is one for an uuid of type String
 */
public class FileTracker {
	/**
	 *  uuid is the id which is for tracking a file.  The file could be send by a number of connectors
	 * 	aggregatively , that is , one packets to connector1 and another packet to connector2
	 */
	String uuid;

	// how big is the file
	int fileSize;

	// how many packets in total does the file contain
	int num_of_packets;

	// how many packets have already been received/processed  so far
	int total_no_of_received_packets = 0;

	// packet no -> PacketTracker, an object for an individual packet
	public Map<Integer, PacketTracker> packets;

	public FileTracker(String uuid, int filesize, int num_of_packets) {
		this.uuid = uuid;
		this.fileSize = filesize;
		this.num_of_packets = num_of_packets;
		packets = new HashMap<Integer,PacketTracker>();

		//init the hash table with placeholders for every packet
		for(int i=0; i<num_of_packets;i++){
			// Placeholders use packet number -1 and received false, so every index stays listed as
			// missing until a real packet replaces it.
			packets.put(i,new PacketTracker(-1,new byte[0],false,0,"."));
		}
	}

	/**
	 * 	Constructs a PacketTracker- an object for individual packet....refer there for detailed doc
	 * 	packetNo  : The order/no of the packet, from 0 to N-1
	 * 	data	  : the filechunk as byte[]
	 * 	received  : boolean whether the packet has already been received
	 * 	dataSize  : how big is the piece of packet / bytearray
	 * 	legger 	  : which of the connectors has sent the packet
	 * @param packetno
	 * @param data
	 * @param received
	 * @param datasize
	 * @param legger
	 */
	public void createAPacketAndPush(int packetno, byte[] data, boolean received, int datasize, String legger){
		PacketTracker packet= new PacketTracker(packetno, data,received,datasize,legger);
		pushAPacket(packet, packetno);
	}
	// stores the packet at position packetNo, replacing the placeholder there, and counts it as received
	// unless that packet number had already been received, e.g. through another connector
	public void pushAPacket(PacketTracker packet, int packetNo){
		PacketTracker previous = packets.put(packetNo, packet);
		if(previous == null || !previous.received)
			increaseTotal_no_of_received_packets();

	}

	private void increaseTotal_no_of_received_packets(){
		total_no_of_received_packets++;
	}

	//how many packets have been received so far
	public int getTotal_no_of_received_packets(){
		return total_no_of_received_packets;
	}

	//how many packets does the file contain in total
	public int getTotalNumOfPackets(){
		return num_of_packets;
	}

	//what is the unique id of the file
	public String getUUid(){
		return uuid;
	}

	//how many packets have not  been received
	public int getNumOfYetMissingPackets(){
		return getTotalNumOfPackets()-getTotal_no_of_received_packets();
	}

	public int getFileSize(){
		return fileSize;
	}

	//which are the packet no that have not been received in total
	public String getWhichAreTheYetMissingPackets(){
		String yetMissingPacketNo="";
		for(int i=0; i < getTotalNumOfPackets();i++){
			// Relies on the constructor having filled every index from 0 to total-1; a missing key
			// would throw here.
			if(packets.get(i).received == false){
				yetMissingPacketNo += " "+i;
			}
		}
		return yetMissingPacketNo;
	}
}
