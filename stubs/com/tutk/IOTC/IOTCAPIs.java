/*
 * Stand-in for the TUTK IOTC SDK (a native SDK that no registry serves): a small working
 * replacement over loopback TCP, with only the members that this library calls. It is compiled
 * with the build and left out of the library jar.
 *
 * A UID is found through the system property "tutk.uid.<UID>" = "host:port", and the master
 * servers passed to IOTC_Initialize are never contacted. A session is one TCP connection, on
 * which both sides send messages of one plain format:
 *
 *   kind (1 byte) | type (4 bytes, big-endian) | length (4 bytes, big-endian) | length bytes
 *
 *   'R'  RDT data, type 0, the bytes as they are
 *   'L'  AV login: to the device, type 0 and "user\0password"; back, type 0 to accept and
 *        anything else to refuse
 *   'I'  AV IO control: type is the IO control type, the bytes as they are
 *   'V'  video frame, 'A' audio frame: type is the frame number, the bytes are the frame info's
 *        length (4 bytes, big-endian), the frame info, then the frame
 */
package com.tutk.IOTC;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class IOTCAPIs
{
	static final AtomicInteger sIds = new AtomicInteger();
	static final Map<Integer, Session> sSessions = new ConcurrentHashMap<>();

	/** One message of the format above. */
	static final class Msg
	{
		final int type;
		final byte[] data;
		Msg(int type, byte[] data)
		{
			this.type = type;
			this.data = data;
		}
	}

	/** One connection to a device, with a queue of what came in for each kind. */
	static final class Session
	{
		private final Socket mSocket;
		private final DataOutputStream mOut;
		private final Map<Character, LinkedBlockingDeque<Msg>> mQueues = new ConcurrentHashMap<>();

		Session(Socket socket) throws Exception
		{
			mSocket = socket;
			mOut = new DataOutputStream(socket.getOutputStream());
			final DataInputStream in = new DataInputStream(socket.getInputStream());
			Thread reader = new Thread() {
				@Override
				public void run() {
					try {
						while (true) {
							char kind = (char) in.readByte();
							int type = in.readInt();
							byte[] data = new byte[in.readInt()];
							in.readFully(data);
							queue(kind).add(new Msg(type, data));
						}
					} catch (Exception e) {
						// the device or close() ended the connection
					}
				}
			};
			reader.setDaemon(true);
			reader.start();
		}

		LinkedBlockingDeque<Msg> queue(char kind)
		{
			return mQueues.computeIfAbsent(kind, k -> new LinkedBlockingDeque<>());
		}

		synchronized int send(char kind, int type, byte[] data, int length)
		{
			try {
				mOut.writeByte(kind);
				mOut.writeInt(type);
				mOut.writeInt(length);
				mOut.write(data, 0, length);
				mOut.flush();
				return length;
			} catch (Exception e) {
				return -1;
			}
		}

		/** The next message of this kind, or null when none came within timeoutMs. */
		Msg take(char kind, int timeoutMs)
		{
			try {
				return queue(kind).poll(timeoutMs, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				return null;
			}
		}

		void close()
		{
			try {
				mSocket.close();
			} catch (Exception e) {
			}
		}
	}

	public static int IOTC_Initialize(int udpPort, String server1, String server2, String server3, String server4)
	{
		return 0;
	}

	public static void IOTC_DeInitialize()
	{
		for (Integer sid : sSessions.keySet()) {
			IOTC_Session_Close(sid);
		}
	}

	/** A session id, or -1 when the UID has no setting or the device can't be reached. */
	public static int IOTC_Connect_ByUID(String uid)
	{
		String where = System.getProperty("tutk.uid." + uid);
		if (where == null) {
			return -1;
		}
		int colon = where.lastIndexOf(':');
		try {
			Socket socket = new Socket();
			socket.connect(new InetSocketAddress(where.substring(0, colon), Integer.parseInt(where.substring(colon + 1))), 3000);
			int sid = sIds.getAndIncrement();
			sSessions.put(sid, new Session(socket));
			return sid;
		} catch (Exception e) {
			return -1;
		}
	}

	/** Connects here are made at once, so there is nothing pending to stop. */
	public static void IOTC_Connect_Stop()
	{
	}

	public static void IOTC_Session_Close(int sid)
	{
		Session session = sSessions.remove(sid);
		if (session != null) {
			session.close();
		}
	}
}
