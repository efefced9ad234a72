package et.song.network;

import et.song.network.face.INetClient;

public class IRTCPClient extends ETTCPClient implements INetClient 
{

	public IRTCPClient(String ip, int port) {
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
	public int Write(byte[] outBytes, int offset, int length) throws Exception {

		// 4-byte header followed by the payload length in big-endian order
		byte[] dstSrc = new byte[length+8];
		dstSrc[0] = (byte) 0x0d;
		dstSrc[1] = (byte) 0x00;
		dstSrc[2] = (byte) 0x0f;
		dstSrc[3] = (byte) 0x01;

		// For example, a 300-byte payload gives 00 00 01 2C in bytes 4 to 7 and a 308-byte frame.
		// The length bytes from offset are sent.
		dstSrc[7] = (byte) (0x000000ff & length);
		dstSrc[6] = (byte) ((0x0000ff00 & length) >> 8);
		dstSrc[5] = (byte) ((0x00ff0000 & length) >> 16);
		dstSrc[4] = (byte) ((0xff000000 & length) >> 24);

		System.arraycopy(outBytes, offset, dstSrc, 8, length);
		return super.Write(dstSrc, 0, dstSrc.length);
	}

	@Override
	public int Read(byte[] inBytes, int offset, int length) throws Exception {
		// Reads at most 1024 bytes and copies them to inBytes from offset. An end-of-stream
		// result of -1 copies nothing and is returned as is.
		byte[] buf = new byte[1024];
		
		int max_len = length > buf.length ? buf.length : length;
		int len = super.Read(buf, 0, max_len);
		
		for(int i=0;i<len;i++){
			inBytes[offset+i]=buf[i];
		}
		
		return len;
	}

}
