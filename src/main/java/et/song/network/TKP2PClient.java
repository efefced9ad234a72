/*
 * Wraps a peer-to-peer session, reached by device UID, as an INetClient byte stream carried over
 * an RDT channel. open initializes the IOTC and RDT libraries and then keeps calling connect,
 * which opens a session by UID and creates an RDT channel on it, storing both ids in mSID and
 * mRDT_ID. Write and Read go through that channel id. close releases the session and channel
 * through destroyRDT_ID, then deinitializes RDT and IOTC; isClosed only checks whether a channel
 * id is held.
 */
package et.song.network;

import android.util.Log;

import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.RDTAPIs;
import com.tutk.IOTC.St_RDT_Status;

import et.song.network.face.INetClient;
import et.song.tool.ETTool;

public class TKP2PClient implements INetClient
{
	private String mUID;
	private int mSID = -1; // 连接标识
	/**
	 * -1 means no channel is held; isClosed and destroyRDT_ID both rely on this sentinel.
	 */
	private int mRDT_ID = -1;

	/**
	 * uid
	 */
	public TKP2PClient(String uid)
	{
		this.mUID = uid;
	}

	@Override
	public boolean isClosed() throws Exception 
	{
		return mRDT_ID < 0;
	}

	@Override
	public int open()
	{
		if (init_iotc() < 0)
			return -1;
		if (RDTAPIs.RDT_Initialize() < 0)
		{
			IOTCAPIs.IOTC_DeInitialize();
			return -1;
		}

		long startTime = ETTool.T();
		// Retries once per second; after 30 s without both a session and an RDT channel, open
		// releases RDT and IOTC and gives up with -1.
		while (connect() < 0)
		{
			if (ETTool.T() - startTime > 30 * 1000)
			{
				uinit_iotc();
				return -1;
			}
			try {
				Thread.sleep(1 * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return 0;
	}

	@Override
	public void close() throws Exception
	{
		destroyRDT_ID();
		uinit_iotc();
	}

	@Override
	public int Write(byte[] outBytes, int offset, int length) throws Exception
	{
		return RDTAPIs.RDT_Write(mRDT_ID, outBytes, length);
	}

	@Override
	public int Read(byte[] inBytes, int offset, int length) throws Exception
	{
		St_RDT_Status status = new St_RDT_Status();
		RDTAPIs.RDT_Status_Check(mRDT_ID, status);
		return RDTAPIs.RDT_Read(mRDT_ID, inBytes, length, 3000);
	}

	/*
	 * 初始化
	 */
	private int init_iotc()
	{
		// Derives a local port from 10000 to 19999 from the clock; a time ending in 4321 ms gives
		// port 14321.
		int port = (int) (10000 + System.currentTimeMillis() % 10000);
		int fd = IOTCAPIs.IOTC_Initialize(port, "50.19.254.134","122.248.234.207", null, null);
		return fd;
	}

	/*
	 * 释放
	 */
	private void uinit_iotc()
	{
		RDTAPIs.RDT_DeInitialize();
		IOTCAPIs.IOTC_DeInitialize();
	}

	/*
	 * 连接
	 */
	private int connect()
	{
		int nSID = IOTCAPIs.IOTC_Connect_ByUID(mUID);
		Log.i("SID", String.valueOf(nSID));
		if (nSID < 0)
		{
			return nSID;
		}
		int nRDT_ID = RDTAPIs.RDT_Create(nSID, 3000, 0);
		Log.i("RID", String.valueOf(nRDT_ID));
		if (nRDT_ID < 0)
		{
			// Closes the session just opened, so a failed channel creation leaves nothing open
			// before open retries.
			IOTCAPIs.IOTC_Session_Close(nSID);
			return nRDT_ID;
		}
		this.mRDT_ID = nRDT_ID;
		this.mSID = nSID;

		St_RDT_Status status = new St_RDT_Status();
		RDTAPIs.RDT_Status_Check(nRDT_ID, status);
		
		return 0;
	}
	
	/*
	 * 销毁
	 */
	private void destroyRDT_ID()
	{
		// Releases the session and the channel only when their ids are set, and resets each id to
		// -1, so a second call releases nothing more.
		IOTCAPIs.IOTC_Connect_Stop();
		if (mSID > -1)
		{
			IOTCAPIs.IOTC_Session_Close(mSID);
			mSID = -1;
		}
		if (mRDT_ID > -1)
		{
			RDTAPIs.RDT_Destroy(mRDT_ID);
			mRDT_ID = -1;
		}
	}
}
