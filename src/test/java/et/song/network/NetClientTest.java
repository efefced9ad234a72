package et.song.network;

import static et.song.Links.bytes;
import static et.song.Links.open;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import et.song.jni.wifi.ETWifiClient;
import et.song.network.face.INetClient;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetClientTest
{
	private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
	private ServerSocket mServer;

	@Before
	public void listen() throws Exception
	{
		mServer = new ServerSocket(0, 50, LOOPBACK);
	}

	@After
	public void stop() throws Exception
	{
		mServer.close();
	}

	/** The client behind an ITg as the app puts it, opened; the peer's end is accept()ed. */
	private ETWifiClient link(INetClient client) throws Exception
	{
		ETWifiClient tg = new ETWifiClient(new ETNetClientAdapter(client));
		assertEquals(0, open(tg));
		return tg;
	}

	private int port()
	{
		return mServer.getLocalPort();
	}

	@Test
	public void wifiLinkPassesThroughToItsClient() throws Exception
	{
		ETTCPClient client = new ETTCPClient("127.0.0.1", port());
		ETWifiClient tg = link(client);
		assertSame(client, tg.GetAdapter().GetClient());
		Socket peer = mServer.accept();

		tg.write(bytes(1, 2, 3), 3);
		assertArrayEquals(bytes(1, 2, 3), peer.getInputStream().readNBytes(3));
		peer.getOutputStream().write(bytes(4, 5));
		byte[] buf = new byte[8];
		assertEquals(2, tg.read(buf, buf.length));
		assertEquals(5, buf[1]);
		tg.close();
		assertTrue(client.isClosed());
	}

	@Test
	public void wifiLinkReportsNegativeOpenAndThrowAsFailure() throws Exception
	{
		mServer.close();
		assertEquals(-1, open(new ETWifiClient(new ETNetClientAdapter(new ETTCPClient("127.0.0.1", port())))));
		INetClient throwing = new ETTCPClient("127.0.0.1", port()) {
			@Override
			public int open() {
				throw new IllegalStateException("no network");
			}
		};
		assertEquals(-1, open(new ETWifiClient(new ETNetClientAdapter(throwing))));
	}

	@Test
	public void secondOpenConnectsAfterAFailedOne() throws Exception
	{
		int port = port();
		mServer.close();
		ETWifiClient tg = new ETWifiClient(new ETNetClientAdapter(new ETTCPClient("127.0.0.1", port)));
		assertEquals(-1, open(tg));
		mServer = new ServerSocket(port, 50, LOOPBACK);
		assertEquals(0, open(tg));
	}

	@Test
	public void tcpClientConnectsReadsAndCloses() throws Exception
	{
		ETTCPClient client = new ETTCPClient("127.0.0.1", port());
		assertTrue(client.isClosed());
		assertEquals(0, client.open());
		assertFalse(client.isClosed());
		Socket peer = mServer.accept();
		client.Write(bytes(0, 6, 7, 0), 1, 2);
		assertArrayEquals(bytes(6, 7), peer.getInputStream().readNBytes(2));
		peer.getOutputStream().write(bytes(8, 9, 10));
		while (client.available() < 3) {
			Thread.sleep(5);
		}
		byte[] buf = new byte[3];
		assertEquals(3, client.Read(buf, 0, 3));
		assertEquals(10, buf[2]);
		client.close();
		assertTrue(client.isClosed());
	}

	@Test
	public void udpClientSendsAndReceivesDatagrams() throws Exception
	{
		DatagramSocket peer = new DatagramSocket(0, LOOPBACK);
		ETWifiClient tg = link(new ETUDPClient("127.0.0.1", peer.getLocalPort()));
		tg.write(bytes(1, 2), 2);
		DatagramPacket got = new DatagramPacket(new byte[16], 16);
		peer.receive(got);
		assertEquals(2, got.getLength());
		peer.send(new DatagramPacket(bytes(3, 4, 5), 3, got.getSocketAddress()));
		byte[] buf = new byte[16];
		assertEquals(3, tg.read(buf, buf.length));
		assertEquals(5, buf[2]);
		peer.close();
		tg.close();
	}

	@Test
	public void hxdFramesCommands() throws Exception
	{
		ETWifiClient tg = link(new HXDTCPClient("127.0.0.1", port()));
		InputStream peer = mServer.accept().getInputStream();
		tg.write(bytes(0x30, 0x10, 0x40), 3);
		assertArrayEquals(bytes(0x23, 0x7b, 0x4c, 0x48, 0x4c, 0, 0x0a, 0x30, 0, 0x01, 0x1c, 0xe3, 0, 0xff, 0x20, 0x88, 0xd7, 0x7d, 0x23), peer.readNBytes(19));
		tg.write(bytes(0x23, 0x7b, 0x01, 0x02), 3);
		assertArrayEquals(bytes(0x23, 0x7b, 0x01), peer.readNBytes(3));
		tg.write(bytes(0x11, 0x22, 0x33, 0x44, 0x55), 4);
		assertArrayEquals(bytes(0x23, 0x7b, 0x4c, 0x48, 0x43, 0, 4, 0x11, 0x22, 0x33, 0x44, 0x7d, 0x23), peer.readNBytes(13));
		tg.close();
	}

	/** The peer sends a reply of length bytes; what read gives back. */
	private static byte[] reply(ETWifiClient tg, Socket peer, int length) throws Exception
	{
		byte[] sent = new byte[length];
		for (int i = 0; i < length; i++) {
			sent[i] = (byte) i;
		}
		peer.getOutputStream().write(sent);
		while (((ETTCPClient) tg.GetAdapter().GetClient()).available() < length) {
			Thread.sleep(5);
		}
		byte[] buf = new byte[2048];
		return Arrays.copyOf(buf, tg.read(buf, buf.length));
	}

	@Test
	public void hxdUnwrapsRepliesOf119And239Bytes() throws Exception
	{
		ETWifiClient tg = link(new HXDTCPClient("127.0.0.1", port()));
		Socket peer = mServer.accept();
		byte[] got = reply(tg, peer, 119);
		assertEquals(110, got.length);
		assertEquals(7, got[0]);
		got = reply(tg, peer, 239);
		assertEquals(230, got.length);
		assertEquals((byte) 236, got[229]);
		assertEquals(12, reply(tg, peer, 12).length);
		tg.close();
	}

	/** Sends a 300-byte payload from a larger buffer; the frame that reaches the peer. */
	private static byte[] frame(ETWifiClient tg, Socket peer) throws Exception
	{
		tg.write(new byte[310], 300);
		return peer.getInputStream().readNBytes(308);
	}

	@Test
	public void irFramesWithLengthAndReadsAtMost1024() throws Exception
	{
		ETWifiClient tg = link(new IRTCPClient("127.0.0.1", port()));
		Socket peer = mServer.accept();
		assertArrayEquals(bytes(0x0d, 0, 0x0f, 0x01, 0, 0, 0x01, 0x2c), Arrays.copyOf(frame(tg, peer), 8));
		byte[] got = reply(tg, peer, 1100);
		assertEquals(1024, got.length);
		assertEquals((byte) 1023, got[1023]);
		tg.close();
	}

	@Test
	public void uartFramesWithLength() throws Exception
	{
		ETWifiClient tg = link(new UartTCPClient("127.0.0.1", port()));
		Socket peer = mServer.accept();
		assertArrayEquals(bytes(0x0d, 0, 0x0f, 0x02, 0, 0, 0x01, 0x2c), Arrays.copyOf(frame(tg, peer), 8));
		ETTCPClient client = (ETTCPClient) tg.GetAdapter().GetClient();
		client.Write(bytes(9, 1, 2), 1, 2);
		assertArrayEquals(bytes(0x0d, 0, 0x0f, 0x02, 0, 0, 0, 2, 1, 2), peer.getInputStream().readNBytes(10));
		peer.getOutputStream().write(bytes(5, 6));
		while (client.available() < 2) {
			Thread.sleep(5);
		}
		byte[] buf = bytes(7, 0, 0);
		assertEquals(2, client.Read(buf, 1, 2));
		assertArrayEquals(bytes(7, 5, 6), buf);
		tg.close();
	}
}
