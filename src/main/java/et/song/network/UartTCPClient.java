package et.song.network;

import et.song.network.face.INetClient;

public class UartTCPClient extends ETTCPClient implements INetClient
{

	public UartTCPClient(String ip, int port)
	{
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

	@Override
	public int Write(byte[] outBytes, int offset, int length) throws Exception
	{
		// 8字节包头: 0d 00 0f 02 + 数据长度(大端)
		byte[] dstSrc = new byte[length + 8];  
		dstSrc[0] = 0xd;  
		dstSrc[1] = 0x0;  
		dstSrc[2] = 0xf;  
		dstSrc[3] = 0x2;  
		// The header length counts only the payload, the length bytes from offset; the whole
		// frame, payload length plus 8, is written.
		dstSrc[7] = (byte) (0xff & length);  
		dstSrc[6] = (byte) ((0xff00 & length) >> 0x8);  
		dstSrc[5] = (byte) ((0xff0000 & length) >> 0x10);  
		dstSrc[4] = (byte) (((0xff000000 & length) >> 0x18) & 0xff);  
		System.arraycopy(outBytes, offset, dstSrc, 8, length);
		return super.Write(dstSrc, 0, dstSrc.length);
	}

	@Override
	public int Read(byte[] inBytes, int offset, int length) throws Exception
	{
		// At most 1024 bytes are read per call whatever length asks for, and they are copied into
		// inBytes from offset.
		byte[] buf = new byte[1024];
		int max_len = (length > buf.length) ? buf.length : length;
		int len = super.Read(buf, 0, max_len);
		int i = 0;
		for(i = 0; i < len; i ++)
			inBytes[offset + i] = buf[i];
		return len;
	}
}
