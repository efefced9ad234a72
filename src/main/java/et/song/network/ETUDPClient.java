/*
 * UDP client for one host and port. open() only binds a DatagramSocket to a free local port, so it
 * succeeds with no peer present. Write sends each buffer as one datagram, and Read takes the next
 * datagram from any sender.
 */
package et.song.network;

import et.song.network.face.INetClient;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class ETUDPClient implements INetClient 
{
	private DatagramSocket m_socket=null;
	private String m_host;
	private int m_port;
	public ETUDPClient(String host,int port) 
	{
		m_host=host;
		m_port=port;
	}
	@Override
	public boolean isClosed() throws Exception {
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
			m_socket=new DatagramSocket();
			return 0;
		}
		catch (Exception e)
		{
			return -1;
		}
	}

	@Override
	public int Write(byte[] outBytes, int offset, int length) throws Exception 
	{
		// The host name is resolved on every send.
		DatagramPacket packet=new DatagramPacket(outBytes, offset, length, InetAddress.getByName(m_host), m_port);
		// A timeout of 0 makes the receive() in Read wait without limit.
		m_socket.setSoTimeout(0);
		m_socket.send(packet);
		return 0;
	}

	@Override
	public int Read(byte[] inBytes, int offset, int length) throws Exception 
	{
		DatagramPacket packet=new DatagramPacket(inBytes, offset, length);
		m_socket.receive(packet);
		// A datagram longer than length is cut to fit; the returned count is what was stored.
		return packet.getLength();
	}
	
}
