package et.song.network;

import android.util.Log;

import et.song.network.face.INetClient;
import et.song.tool.ETTool;

public class HXDTCPClient extends ETTCPClient implements INetClient 
{

	public HXDTCPClient(String ip, int port) {
		super(ip, port);
	}

	@Override
	public boolean isClosed() throws Exception {
		return super.isClosed();
	}

	@Override
	public int open() {
		return super.open();
	}

	@Override
	public void close() throws Exception {
		super.close();
	}

	/**
	 * The length bytes from offset must be at least 3. One prefix is swapped for a fixed 19-byte
	 * frame, and data starting with 0x23 0x7b passes unchanged. Anything else is framed.
	 */
	@Override
	public int Write(byte[] outBytes, int offset, int length) throws Exception {
		
if (outBytes[offset] == 0x30 && outBytes[offset+1] == 0x10 && outBytes[offset+2] == 0x40) 
{
	byte[] data = new byte[]
			{
					(byte) 0x23,(byte) 0x7b,(byte) 0x4c,(byte) 0x48,(byte) 0x4c,0x00,
					0x0a,
					(byte) 0x30,(byte) 0x00,(byte) 0x01,(byte) 0x1c,(byte) 0xe3,(byte) 0x00,(byte) 0xff,
					(byte) 0x20,(byte) 0x88,(byte) 0xd7,(byte) 0x7d,(byte) 0x23
			};
	return super.Write(data, 0, data.length);
}
else if (outBytes[offset] == 0x23 && outBytes[offset+1] == 0x7b) {
	// Already framed, send as is
	return super.Write(outBytes, offset, length);
}
else {
	// Wrap the payload in a "#{LHC" ... "}#" frame with its length in byte 6
	byte[] dstSrc = new byte[length + 9];
	dstSrc[0] = (byte) 0x23;
	dstSrc[1] = (byte) 0x7b;
	dstSrc[2] = (byte) 0x4c;
	dstSrc[3] = (byte) 0x48;
	dstSrc[4] = (byte) 0x43;
	dstSrc[5] = (byte) 0x00;
	// Only the low 8 bits are kept, so a 300-byte payload is marked 44. A 4-byte payload gives a
	// 13-byte frame with the payload at indexes 7 to 10.
	dstSrc[6] = (byte) length;

	System.arraycopy(outBytes, offset, dstSrc, 7, length);
	dstSrc[length+7] = (byte) 0x7d;
	dstSrc[length+8] = (byte) 0x23;
	Log.i("data", ETTool.BytesToHexString(dstSrc));
	return super.Write(dstSrc, 0, dstSrc.length);
}

	}

	@Override
	public int Read(byte[] inBytes, int offset, int length) throws Exception {
		// Reads at most 256 bytes. A 119-byte or 239-byte read yields 110 or 230 payload bytes
		// after the 7-byte header and 2 trailing bytes, so inBytes must hold 230 bytes from
		// offset. Other lengths return with inBytes untouched.
		byte[] buf = new byte[256];
		int len = super.Read(buf, 0, buf.length);

		if (len == 0x77)
		{
			for (int i = 0; i < 110; i++)
			{
				inBytes[offset+i] = buf[i+7];
			}
			return 110;
		}
		else if (len == 0xef)
		{
			for (int i = 0; i < 230; i++)
			{
				inBytes[offset+i] = buf[i+7];
			}
			return 230;
		}
		else if (len == 0xc)
		{
			return len;
		}
		else
		{
			return len;
		}
	}
	
	

}
