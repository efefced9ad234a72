/*
 * Blocking TCP client: open() builds a fresh Socket and connects to the address given at
 * construction, and Write and Read then use its streams. The host is resolved once, when the
 * InetSocketAddress is built.
 */
package et.song.network;

import et.song.network.face.INetClient;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class ETTCPClient implements INetClient
{
	private InetSocketAddress m_address;
	private Socket m_socket;
	public ETTCPClient(String host, int port)
	{
		m_address = new InetSocketAddress(host, port);
	}
	private InputStream getInputStream() throws Exception
	{
		return m_socket.getInputStream();
	}
	private OutputStream getOutputStream() throws Exception
	{
		return m_socket.getOutputStream();
	}
	@Override
	public boolean isClosed() throws Exception {
		// True before the first open() as well as after close().
		if(m_socket==null || m_socket.isClosed()){
			return true;
		}else{
			return false;
		}
	}

	@Override
	public void close() throws Exception {
		if(!isClosed()){
			m_socket.close();
		}
	}

	@Override
	public int open() {
		try
		{
			m_socket = new Socket();
			m_socket.setReuseAddress(true);
			// Waits at most 250 ms; a timeout or any other failure prints the trace and returns
			// -1.
			m_socket.connect(m_address,250);
			return 0;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return -1;
		}
	}

	@Override
	public int Write(byte[] outBytes, int offset, int length) throws Exception
	{
		// A new buffered wrapper is made per call and flushed at once; the result is 0, not the
		// byte count.
		BufferedOutputStream out = new BufferedOutputStream(getOutputStream());
		out.write(outBytes,offset,length);
		out.flush();
		return 0;
	}

	@Override
	public int Read(byte[] inBytes, int offset, int length) throws Exception {
		InputStream in = getInputStream();
		int len = in.read(inBytes,offset,length);
		return len;
	}
	
	public int available() throws IOException, Exception{
		return getInputStream().available();
	}
}
