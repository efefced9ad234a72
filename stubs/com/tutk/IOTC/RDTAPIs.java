/*
 * Stand-in for the TUTK RDT SDK (see IOTCAPIs for the message format): a channel sends and
 * receives 'R' messages on its session.
 */
package com.tutk.IOTC;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RDTAPIs
{
	private static final Map<Integer, IOTCAPIs.Session> sChannels = new ConcurrentHashMap<>();

	public static int RDT_Initialize()
	{
		return 0;
	}

	public static void RDT_DeInitialize()
	{
		sChannels.clear();
	}

	/** A channel id, or -1 when the session is not live. */
	public static int RDT_Create(int sid, int timeoutMs, int channel)
	{
		IOTCAPIs.Session session = IOTCAPIs.sSessions.get(sid);
		if (session == null) {
			return -1;
		}
		int id = IOTCAPIs.sIds.getAndIncrement();
		sChannels.put(id, session);
		return id;
	}

	public static void RDT_Destroy(int rdtId)
	{
		sChannels.remove(rdtId);
	}

	public static int RDT_Write(int rdtId, byte[] data, int length)
	{
		IOTCAPIs.Session session = sChannels.get(rdtId);
		return session == null ? -1 : session.send('R', 0, data, length);
	}

	/** What the device sent, at most length bytes (the rest waits), or -1 when nothing came in time. */
	public static int RDT_Read(int rdtId, byte[] buf, int length, int timeoutMs)
	{
		IOTCAPIs.Session session = sChannels.get(rdtId);
		IOTCAPIs.Msg msg = session == null ? null : session.take('R', timeoutMs);
		if (msg == null) {
			return -1;
		}
		int n = Math.min(length, msg.data.length);
		System.arraycopy(msg.data, 0, buf, 0, n);
		if (n < msg.data.length) {
			byte[] rest = new byte[msg.data.length - n];
			System.arraycopy(msg.data, n, rest, 0, rest.length);
			session.queue('R').addFirst(new IOTCAPIs.Msg(0, rest));
		}
		return n;
	}

	public static int RDT_Status_Check(int rdtId, St_RDT_Status status)
	{
		IOTCAPIs.Session session = sChannels.get(rdtId);
		if (session == null) {
			return -1;
		}
		status.BufSizeInRecvQueue = 0;
		for (IOTCAPIs.Msg msg : session.queue('R')) {
			status.BufSizeInRecvQueue += msg.data.length;
		}
		return 0;
	}
}
