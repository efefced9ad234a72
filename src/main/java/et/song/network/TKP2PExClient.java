/*
 * Wraps an AV client session on a device UID, with user name and password, as an INetClient that
 * sends and receives data as IO-control messages and also exposes video and audio frame reads.
 * open makes up to three attempts, each initializing IOTC and AV and then calling connect. connect
 * opens a session by UID and starts an AV client on it. On failure, connect releases the session
 * and both libraries, so the next attempt starts afresh. mAVIndex is the handle every send and
 * receive uses, and isClosed reports whether it is set.
 */
package et.song.network;

import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.IOTCAPIs;

import et.song.network.face.INetClient;

public class TKP2PExClient implements INetClient
{
	private String mUID;
	private String mUser;
	private String mPwd;
	/**
	 * Session id from IOTC_Connect_ByUID, closed by connect on failure and again by close.
	 */
	private int mSID = 0;// 连接标识
	private int mAVIndex = -1;

	/**
	 * uid
	 */
	public TKP2PExClient(String uid, String user, String pwd)
	{
		this.mUID = uid;
		this.mUser = user;
		this.mPwd = pwd;
	}
	
	public boolean isClosed() throws Exception 
	{
		return mAVIndex < 0;
	}

	public int open()
	{
		int i = 0;
		// i reaches 3 only when all three attempts fail, which the check after the loop turns into
		// -1.
		for (i = 0; i < 3; i++)
		{
			IOTCAPIs.IOTC_Initialize(0, "m1.iotcplatform.com","m2.iotcplatform.com", "m4.iotcplatform.com","m5.iotcplatform.com");
			AVAPIs.avInitialize(3);

			if (connect() >= 0)
			{
				break;
			}
		}
		if (i == 3)
		{
			return -1;
		}
		return 0;
	}

	private int connect()
	{
		this.mSID = IOTCAPIs.IOTC_Connect_ByUID(mUID);
		long[] srvType = new long[1];
		// srvType is an output array that the call fills; its value is not read here.
		this.mAVIndex = AVAPIs.avClientStart(mSID, mUser, mPwd, 10, srvType, 0);
		if (mAVIndex < 0)
		{
			AVAPIs.avDeInitialize();
			IOTCAPIs.IOTC_Session_Close(mSID);
			IOTCAPIs.IOTC_DeInitialize();
			return -1;
		}
		return 0;
	}

	public void close() throws Exception
	{
		AVAPIs.avClientStop(mAVIndex);
		mAVIndex = -1;
		AVAPIs.avDeInitialize();
		IOTCAPIs.IOTC_Session_Close(mSID);
		IOTCAPIs.IOTC_DeInitialize();
	}

	public int Write(byte[] outBytes, int offset, int length) throws Exception
	{
		final int IOTYPE_USER_CMD_IR  = 0xf001;
		// 8字节包头: 0d 00 0f 01 + 数据长度(大端)
		byte[] dstSrc = new byte[length + 8];  
		dstSrc[0] = 0xd;  
		dstSrc[1] = 0x0;  
		dstSrc[2] = 0xf;  
		dstSrc[3] = 0x1;  
		// The length counts only the payload, the length bytes from offset: 300 bytes gives
		// 00 00 01 2C in bytes 4 to 7 and 308 bytes sent.
		dstSrc[7] = (byte) (0xff & length);  
		dstSrc[6] = (byte) ((0xff00 & length) >> 0x8);  
		dstSrc[5] = (byte) ((0xff0000 & length) >> 0x10);  
		dstSrc[4] = (byte) (((0xff000000 & length) >> 0x18) & 0xff);  
		System.arraycopy(outBytes, offset, dstSrc, 8, length);
		
		// Sends the whole framed packet, the payload plus the 8 header bytes, as one IO-control
		// message.
		int ret = AVAPIs.avSendIOCtrl(mAVIndex,  IOTYPE_USER_CMD_IR, dstSrc, dstSrc.length);
		
		return ret;
	}

	public int Read(byte[] inBytes, int offset, int length) throws Exception
	{
		final int IOTYPE_USER_CMD_IR = 0xf001;
		int[] type = new int[1];
		
		// Only messages of the type Write uses are passed on; any other type is reported as 0
		// bytes, even though inBytes may already hold its data.
		int ret  =  AVAPIs.avRecvIOCtrl(mAVIndex, type, inBytes, length, 1000);
		if(type[0] == IOTYPE_USER_CMD_IR )
			return ret;
		else return 0;
	}
	
	public boolean startVideo() throws Exception
	{
			// Sends two messages in order: type 255 with two zero bytes, then the start command
			// with eight zero bytes. A negative result from either returns false.
			int ret = Write(255, new byte[2], 0, 2);
			if (ret < 0) return  false;
			
			final int IOTYPE_USER_IPCAM_START = 0x01ff;
			ret = Write(IOTYPE_USER_IPCAM_START, new byte[8], 0, 8);
			if(ret<0) return false;
			return true;
	}
	
	public boolean stopVideo() throws Exception
	{
		final int IOTYPE_USER_IPCAM_STOP = 0x02ff;
		int ret = Write(IOTYPE_USER_IPCAM_STOP,  new byte[8], 0, 8);
		if(ret<0) return false;
		return true;
	}
	
	public boolean stopAudio() throws Exception
	{
		final int IOTYPE_USER_IPCAM_AUDIOSTOP =0x0301;
		int ret = Write(IOTYPE_USER_IPCAM_AUDIOSTOP,  new byte[8], 0, 8);
		if(ret<0) return false;
		return true;
	}
	
	public boolean startAudio() throws Exception
	{
		final int IOTYPE_USER_IPCAM_AUDIOSTART = 0x0300;
		int ret = Write(IOTYPE_USER_IPCAM_AUDIOSTART,  new byte[8], 0, 8);
		if(ret<0) return false;
		return true;
		
	}
	
	/**
	 * Sends length bytes as they are, without the 8-byte header, under the given message type.
	 */
	public int Write(int cmd,  byte[] outBytes, int offset, int length) throws Exception
	{
		int ret = AVAPIs.avSendIOCtrl(mAVIndex,  cmd, outBytes, length);
		return ret;
	}
	
	public int ReadVideo(byte[] videoBuffer, int len, byte[] frameInfo, int infoLen, int[] number)
	{
		// Video and audio frames arrive through separate AV calls on the same handle, and their
		// results are returned as they are.
		int ret = AVAPIs.avRecvFrameData(mAVIndex, videoBuffer, len, frameInfo, infoLen, number);
		return ret;
	}
	
	public int ReadAudio(byte[] audioBuffer, int len,byte[] frameInfo, int infoLen, int[] number)
	{
		int ret = AVAPIs.avRecvAudioData(mAVIndex,  audioBuffer, len, frameInfo, infoLen, number);
		return ret;
	}
}
