package et.song.network;

import static et.song.Links.bytes;
import static et.song.Links.open;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import et.song.jni.wifi.ETWifiClient;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The P2P links against a device on loopback that speaks the message format of stubs/, found
 * through the UID setting.
 */
@RunWith(RobolectricTestRunner.class)
public class P2PClientTest
{
	private ServerSocket mServer;
	private volatile DataInputStream mIn;
	private volatile DataOutputStream mOut;
	private char mKind;
	private int mType;
	private byte[] mData;

	@Before
	public void listen() throws Exception
	{
		mServer = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		System.setProperty("tutk.uid.DEVICE1", "127.0.0.1:" + mServer.getLocalPort());
	}

	@After
	public void stop() throws Exception
	{
		mServer.close();
	}

	private void accept() throws Exception
	{
		Socket socket = mServer.accept();
		mIn = new DataInputStream(socket.getInputStream());
		mOut = new DataOutputStream(socket.getOutputStream());
	}

	/** The device's next message, in mKind, mType and mData. */
	private void receive() throws Exception
	{
		mKind = (char) mIn.readByte();
		mType = mIn.readInt();
		mData = new byte[mIn.readInt()];
		mIn.readFully(mData);
	}

	private void send(char kind, int type, byte[] data) throws Exception
	{
		mOut.writeByte(kind);
		mOut.writeInt(type);
		mOut.writeInt(data.length);
		mOut.write(data);
		mOut.flush();
	}

	@Test
	public void p2pLinkPassesBytesOverRdt() throws Exception
	{
		TKP2PClient client = new TKP2PClient("DEVICE1");
		assertTrue(client.isClosed());
		ETWifiClient tg = new ETWifiClient(new ETNetClientAdapter(client));
		assertEquals(0, open(tg));
		assertFalse(client.isClosed());
		accept();

		tg.write(bytes(1, 2, 3), 3);
		receive();
		assertEquals('R', mKind);
		assertArrayEquals(bytes(1, 2, 3), mData);
		send('R', 0, bytes(4, 5));
		byte[] buf = new byte[8];
		assertEquals(2, tg.read(buf, buf.length));
		assertEquals(5, buf[1]);
		tg.close();
		assertTrue(client.isClosed());
	}

	@Test
	public void hxdOverP2PFramesAndUnwraps() throws Exception
	{
		ETWifiClient tg = new ETWifiClient(new ETNetClientAdapter(new HXDP2PClient("DEVICE1")));
		assertEquals(0, open(tg));
		accept();
		tg.write(bytes(0x11, 0x22, 0x33), 2);
		receive();
		assertArrayEquals(bytes(0x23, 0x7b, 0x50, 0x48, 0x43, 0, 2, 0x11, 0x22, 0x7d, 0x23), mData);
		tg.write(bytes(0x30, 0x10, 0x40), 3);
		receive();
		assertEquals(19, mData.length);
		assertEquals(0x50, mData[2]);

		byte[] reply = new byte[119];
		reply[7] = 42;
		send('R', 0, reply);
		byte[] buf = new byte[230];
		assertEquals(110, tg.read(buf, buf.length));
		assertEquals(42, buf[0]);
		tg.close();
	}

	@Test
	public void cameraLinkSendsIrAndControlsAndReceivesFrames() throws Exception
	{
		TKP2PExClient client = new TKP2PExClient("DEVICE1", "admin", "8888");
		assertTrue(client.isClosed());
		ETWifiClient tg = new ETWifiClient(new ETNetClientAdapter(client));
		new Thread(() -> {
			try {
				accept();
				receive();
				send('L', new String(mData).equals("admin\0" + "8888") ? 0 : -1, new byte[0]);
			} catch (Exception e) {
			}
		}).start();
		assertEquals(0, open(tg));
		assertFalse(client.isClosed());

		tg.write(bytes(9, 9, 9), 2);
		receive();
		assertEquals('I', mKind);
		assertEquals(0xf001, mType);
		assertArrayEquals(bytes(0x0d, 0, 0x0f, 0x01, 0, 0, 0, 2, 9, 9), mData);
		send('I', 0x1234, bytes(1));
		send('I', 0xf001, bytes(6, 6, 6));
		byte[] buf = new byte[16];
		assertEquals(0, tg.read(buf, buf.length));
		assertEquals(3, tg.read(buf, buf.length));

		int[] types = new int[5];
		client.startVideo();
		client.stopVideo();
		client.startAudio();
		client.stopAudio();
		for (int i = 0; i < 5; i++) {
			receive();
			types[i] = mType;
		}
		assertArrayEquals(new int[] {255, 0x01ff, 0x02ff, 0x0300, 0x0301}, types);

		send('V', 7, bytes(0, 0, 0, 1, 0x55, 1, 2, 3));
		send('A', 8, bytes(0, 0, 0, 1, 0x66, 4));
		byte[] info = new byte[1];
		int[] number = new int[1];
		int ret;
		while ((ret = client.ReadVideo(buf, buf.length, info, 1, number)) < 0) {
			Thread.sleep(5);
		}
		assertEquals(3, ret);
		assertEquals(7, number[0]);
		assertEquals(0x55, info[0]);
		while ((ret = client.ReadAudio(buf, buf.length, info, 1, number)) < 0) {
			Thread.sleep(5);
		}
		assertEquals(1, ret);
		assertEquals(4, buf[0]);
		tg.close();
		assertTrue(client.isClosed());
	}

	@Test
	public void cameraLinkFailsAfterThreeRefusedLogins() throws Exception
	{
		ETWifiClient tg = new ETWifiClient(new ETNetClientAdapter(new TKP2PExClient("DEVICE1", "admin", "wrong")));
		new Thread(() -> {
			try {
				for (int i = 0; i < 3; i++) {
					accept();
					receive();
					send('L', -1, new byte[0]);
				}
			} catch (Exception e) {
			}
		}).start();
		assertEquals(-1, open(tg));
	}
}
