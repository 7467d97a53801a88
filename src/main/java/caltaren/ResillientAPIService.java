/*
 * Keeps one shared registry that maps each application id to its own connection to the local
 * daemon, and moves packets between applications and that connection on background threads. An
 * application must be registered first; read, write and close throw IOException for an unknown id.
 * Each registration starts a reader thread that drains the connector into an unbounded receive
 * queue and sends topology packets to the Topology object instead. It also starts a writer thread
 * that drains a send queue of at most 10 buffers into the connector. close stops both threads,
 * then puts a terminate packet in the receive queue so a blocked reader sees end of stream.
 */
package caltaren;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousCloseException;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

public class ResillientAPIService {

	Logger logger = Logger.getLogger(getClass());
	/**
	 * Keyed by application id; a ConcurrentHashMap, so lookups from channel threads need no extra
	 * locking.
	 */
	private Map<String, ConnectorInfo> appToConnector;
	private static ResillientAPIService instance;

	protected ResillientAPIService() {
		appToConnector = new ConcurrentHashMap<String, ConnectorInfo>();
	}

	/**
	 * Synchronized, so concurrent first callers still create exactly one instance.
	 */
	public static synchronized ResillientAPIService getInstance() {
		if(instance == null) {
			instance = new ResillientAPIService();
			System.out.println("ResillientAPIService instance created!");
		}
		return instance;
	}

	/**
	 * Synchronized, so two callers cannot both pass isExist for the same id and start two
	 * connectors. A duplicate id keeps the existing connector. If ConnectorInfo's constructor
	 * throws, nothing is put in the map.
	 */
	public synchronized void regAppToappToConnector(String appId, String localGUID, boolean topologyFetch) throws IOException {

		if(isExist(appId)){
			System.out.println("application already exists!!!");
		}
		else {
			ConnectorInfo connectorInfo = new ConnectorInfo(appId, localGUID, topologyFetch);
            appToConnector.put(appId, connectorInfo);
		}

	}

	public boolean isExist(String appId ) {

		return appToConnector.containsKey(appId);
	}

	/**
	 * Blocks until the reader thread has queued a packet; the result may be a
	 * TerminatePacketForResDaemonPacket after close or a broken connection.
	 */
	public ResillientDaemonPacket read(String appId) throws IOException {

		if(isExist(appId) != true){
			throw new IOException("application not exist");
		}
		ConnectorInfo info = appToConnector.get(appId);
		return info.read();
	}

	/**
	 * Returns once the packet is queued, not when it is sent; it blocks while 10 buffers are
	 * already waiting.
	 */
	public boolean write(ByteBuffer src, ResillientSocketAddress remoteAddress, String appId, ResillientQosRequirement QoS) throws IOException {


		if(isExist(appId) != true){
			throw new IOException("application not exist");
		}
		ConnectorInfo info = appToConnector.get(appId);
		return info.write(src, remoteAddress, appId, QoS);


	}

	public void close(String appId) throws IOException {

		if(isExist(appId) != true){
			throw new IOException("application not exist");
		}
		ConnectorInfo info = appToConnector.get(appId);
		// The entry is removed only after the connector is closed, so a later read, write or close
		// on this id throws.
		info.close();
		appToConnector.remove(appId);

	}

	private class ConnectorInfo {
		private String appId;

		private ResillientSocketDaemonConnector connector;
		private BlockingQueue<ResillientDaemonPacket> receiveQ;
		private BlockingQueue<ByteBuffer> sendQ;
		private Thread readerThd, writerThd;
		private boolean running;
		private String localGUID;
		private Topology topology;
		private boolean topologyFetch;




		public ConnectorInfo(String appId, String localGuid, boolean topologyFetch) throws IOException {

			receiveQ = new LinkedBlockingQueue<ResillientDaemonPacket>();
			// Bounded to 10 pending buffers, which makes write calls wait for the writer thread.
			sendQ = new ArrayBlockingQueue<ByteBuffer>(10);
			// Set before the threads start, so both loops enter at least once.
			running = true;
			this.appId = appId;
			localGUID = localGuid;
			this.topologyFetch = topologyFetch;
			try {

				connector = new ResillientSocketDaemonConnector(localGUID);
				// Must come before any connector read or write, since both throw until the
				// connector is registered.
				connector.register(appId);

				if (topologyFetch) {
					//fetch and parse network topology
					topology = Topology.createInstance(20000, appId, 999L, localGUID,
							connector);
					topology.start();
				}
				readerThd = new Thread(new Runnable() {

					@Override
					public void run() {
						System.out.println("new reader connector thread running");
						try {
							while (isRunning()) {
								ResillientDaemonPacket pkt = null;
								try {
									pkt = connector.read();
								} catch(IOException e) {
									// if channel gets terminated by close() within process of read(),
									// it will generate AsynchronousCloseException
									if(!(e instanceof AsynchronousCloseException)) {
										// a broken connection ends the stream for this application's readers
										e.printStackTrace();
										receiveQ.put(new TerminatePacketForResDaemonPacket());
									}
									// kill this thread
									break;
								}

								if (pkt != null) {
									// A topology packet's payload is turned into a string one byte
									// per char and handed to Topology; it never reaches the
									// application's receive queue.
									if (pkt.getPacketType() == 't') {
										// The packet constructor leaves the payload's position
										// after the copied bytes, so flip is needed before they
										// can be read.
										pkt.getPayload().flip();
										StringBuilder bd = new StringBuilder();
										while (pkt.getPayload().remaining() > 0) {
											bd.append((char) pkt.getPayload().get());
										}
										topology.inputTopology(bd.toString());
									} else {


										try{

											receiveQ.put(pkt);
										}
										catch(InterruptedException | NullPointerException e){

											e.printStackTrace();
										}


									}

								}
								Thread.sleep(0);
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						System.out.println("reader connector thread ending");

					}

				});

				// Sends buffers in the order they were queued; a failed write is printed and the
				// loop carries on with the next buffer.
				writerThd = new Thread(new Runnable() {

					@Override
					public void run() {
						System.out.println("new writer connector thread running");
						try {
							while (isRunning()) {

								try{

									// take blocks while the queue is empty; the connector rewinds
									// the buffer after writing it.
									connector.write(sendQ.take());
								}
								catch(InterruptedException | NullPointerException | IOException e){

									e.printStackTrace();
								}
								Thread.sleep(0);
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						System.out.println("writer connector thread ending");
					}

				});
				// Both threads start only after the connector has connected and registered.
				readerThd.start();
				writerThd.start();
			} catch (IOException e) {
				e.printStackTrace();
				// handed on, so a connector that could not connect or register is never kept
				throw e;
			}
		}



		public ResillientDaemonPacket read() throws IOException {
			ResillientDaemonPacket pkt = null;

			// An interrupt leaves pkt null, which the caller gets back.
			try { pkt = receiveQ.take();
			} catch(InterruptedException e){e.printStackTrace();}	//dequeues elements from receiveQ's head, blocking while it is empty

			return pkt;
		}

		public boolean write(ByteBuffer src, ResillientSocketAddress remoteAddr, String appId, ResillientQosRequirement QoS) {
			ResillientDaemonPacket pkt = null;
			ByteBuffer toBuffered = null;
			ByteBuffer toBufferedAgain = null;

			// Consumes src from its position to its limit. For 10 bytes, the inner packet's
			// sz_of_data is 63 and toBuffer gives 71 bytes.
			pkt = ResillientDaemonPacket.dataPacket(src, remoteAddr, QoS.getTtl());

			toBuffered = pkt.toBuffer();

			// the serialized packet is wrapped once more as the payload of an outer data packet
			ResillientDaemonPacket pktAgain = ResillientDaemonPacket.dataPacket(toBuffered, remoteAddr, QoS.getTtl());
			toBufferedAgain = pktAgain.toBuffer();




			// Blocks while 10 buffers are pending; if interrupted, the packet is dropped but true
			// is still returned.
			try { sendQ.put(toBufferedAgain);
			} catch(InterruptedException e) {e.printStackTrace();}

			return true;
		}


		/**
		 * Synchronized along with setRunning, so the reader and writer threads see the value close
		 * sets.
		 */
		protected synchronized boolean isRunning() {
			return running;
		}

		protected synchronized void setRunning(boolean value) {

			running = value;
		}

		/**
		 * Busy-waits until the writer has written every queued buffer and waits in take for more,
		 * so close blocks as long as the writer thread is stuck.
		 */
		public void close() {
			if (topology != null) {
				topology.terminate();
			}

			boolean keepRunning = true;
			while (keepRunning) {

				// Spins without sleeping until nothing is pending and the writer is parked, so no
				// queued buffer is cut off mid-write.
				if (sendQ.isEmpty() && writerThd.getState() == Thread.State.WAITING) {
					try {
						// stopped before the interrupts, so neither thread loops back into a blocking call
						setRunning(false);
						//interrupt the waiting/blocking thread if any
						readerThd.interrupt();
						writerThd.interrupt();
						// Packets not yet delivered are discarded; only the terminate packet
						// stays, so a blocked or later read gets end of stream.
						sendQ.clear();
						receiveQ.clear();
						receiveQ.put(new TerminatePacketForResDaemonPacket());
						keepRunning = false; // Means while loop shall not run again and end the method

						// Closing the socket makes a reader blocked in connector.read fail with
						// AsynchronousCloseException, which the reader treats as a quiet exit.
						connector.close();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}



}
