/*
 * Stand-in for the TUTK AV SDK (see IOTCAPIs for the message format): an AV client logs in
 * with an 'L' message, then sends and receives 'I' messages and receives 'V' and 'A' frames on
 * its session.
 */
package com.tutk.IOTC;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AVAPIs
{
	private static final Map<Integer, IOTCAPIs.Session> sClients = new ConcurrentHashMap<>();

	public static int avInitialize(int maxChannels)
	{
		return 0;
	}

	public static void avDeInitialize()
	{
		sClients.clear();
	}

	/** An AV index when the device accepts user and password, -1 when it refuses, does not answer or the session is not live. */
	public static int avClientStart(int sid, String user, String pwd, int timeoutSec, long[] srvType, int channel)
	{
		IOTCAPIs.Session session = IOTCAPIs.sSessions.get(sid);
		if (session == null) {
			return -1;
		}
		byte[] login = (user + "\0" + pwd).getBytes();
		if (session.send('L', 0, login, login.length) < 0) {
			return -1;
		}
		IOTCAPIs.Msg reply = session.take('L', timeoutSec * 1000);
		if (reply == null || reply.type != 0) {
			return -1;
		}
		int av = IOTCAPIs.sIds.getAndIncrement();
		sClients.put(av, session);
		return av;
	}

	public static void avClientStop(int av)
	{
		sClients.remove(av);
	}

	public static int avSendIOCtrl(int av, int type, byte[] data, int length)
	{
		IOTCAPIs.Session session = sClients.get(av);
		return session == null || session.send('I', type, data, length) < 0 ? -1 : 0;
	}

	/** The next IO control's length, its type in type[0], or -1 when none came in time. */
	public static int avRecvIOCtrl(int av, int[] type, byte[] buf, int length, int timeoutMs)
	{
		IOTCAPIs.Session session = sClients.get(av);
		IOTCAPIs.Msg msg = session == null ? null : session.take('I', timeoutMs);
		if (msg == null) {
			return -1;
		}
		type[0] = msg.type;
		int n = Math.min(length, msg.data.length);
		System.arraycopy(msg.data, 0, buf, 0, n);
		return n;
	}

	public static int avRecvFrameData(int av, byte[] buf, int length, byte[] info, int infoLength, int[] number)
	{
		return frame('V', av, buf, length, info, infoLength, number);
	}

	public static int avRecvAudioData(int av, byte[] buf, int length, byte[] info, int infoLength, int[] number)
	{
		return frame('A', av, buf, length, info, infoLength, number);
	}

	/** The next frame's length, with its info and number, or -1 when none waits. */
	private static int frame(char kind, int av, byte[] buf, int length, byte[] info, int infoLength, int[] number)
	{
		IOTCAPIs.Session session = sClients.get(av);
		IOTCAPIs.Msg msg = session == null ? null : session.take(kind, 0);
		if (msg == null) {
			return -1;
		}
		ByteBuffer in = ByteBuffer.wrap(msg.data);
		byte[] frameInfo = new byte[in.getInt()];
		in.get(frameInfo);
		System.arraycopy(frameInfo, 0, info, 0, Math.min(infoLength, frameInfo.length));
		int n = Math.min(length, in.remaining());
		in.get(buf, 0, n);
		number[0] = msg.type;
		return n;
	}
}
