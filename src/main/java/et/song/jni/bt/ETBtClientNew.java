/*
 * Opens a Bluetooth RFCOMM link to one device and then moves bytes over it, rewriting outgoing
 * data on the way. open() runs a ConnectTask that first tries to connect as a client; if that
 * fails, it listens on the same UUID and waits for the device to connect in. Either way the socket
 * lands in mSocket and OpenCallbk is called straight from the task's background thread, so read
 * and write need the 0 callback first.
 */
package et.song.jni.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.AsyncTask;
import android.util.Log;

import et.song.tg.face.IFinish;
import et.song.tg.face.ITg;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public final class ETBtClientNew implements ITg
{

	private BluetoothAdapter mAdapter;//蓝牙适配器

	private BluetoothDevice mDevice;//蓝牙设备

	private UUID mUUID;//唯一识别
	
	private IFinish mFinish;

	public ETBtClientNew(BluetoothDevice device,UUID uuid) 
	{
		mAdapter=BluetoothAdapter.getDefaultAdapter();
		mDevice=device;
		mUUID=uuid;
	}
	private BluetoothSocket mSocket=null;

	private InputStream getInputStream() throws Exception
	{
		return mSocket.getInputStream();
	}
	private OutputStream getOutputStream() throws Exception
	{
		if (mSocket==null) {
			Log.i("BT Socket", "NULL");
		}
		else
			Log.i("BT Socket", "Not NULL");
		return mSocket.getOutputStream();
	}
	/**
	 * The length bytes from offset must be at least 3 for the prefix checks. Two prefixes are
	 * replaced by fixed 4-byte commands. Anything else is sent with 0x56 0x78 appended, so a
	 * 5-byte payload goes out as 7 bytes.
	 */
	public int Write(byte[] outBytes, int offset, int length) throws Exception 
	{
		byte[] _data = null;
		int _len = length;
		if (outBytes[offset] == 0x30 && outBytes[offset+1] == 0x10 && outBytes[offset+2] == 0x40) {
			_data = new byte[]{0x12,0x35,0x56,0x79};
			_len = 4;
		}
		else if (outBytes[offset] == 0x30 && outBytes[offset+1] == 0x20 && outBytes[offset+2] == 0x50) {
			_data = new byte[]{0x12,0x36,0x56,0x7a};
			_len = 4;
		}
		else {
			// Two bytes are added at the end; the payload fills the front, leaving the last two
			// slots for the tail.
			_len += 2;
			_data = new byte[_len];
			System.arraycopy(outBytes, offset, _data, 0, length);
			_data[_data.length-2] = 0x56;
			_data[_data.length-1] = 0x78;
		}

		// In every branch _len equals _data.length, so the whole array is sent; the result is 0
		// whatever was written.
		BufferedOutputStream out = new BufferedOutputStream(getOutputStream()); 
		out.write(_data, 0, _len);
		out.flush();
		return 0;
	}

	/**
	 * Returns one stream read's count, possibly short, or -1 at end of stream; the bytes come back
	 * with no tail removed.
	 */
	public int Read(byte[] inBytes, int offset, int length) throws Exception 
	{
		InputStream in = getInputStream();
		int len = in.read(inBytes,offset,length);
		return len;
	}

	class ConnectTask extends AsyncTask<String, Void, Void>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(String... params) 
		{
			BluetoothSocket socket=null;
			try {
				if (mAdapter.isDiscovering()) {
					mAdapter.cancelDiscovery();
				}
				socket=mDevice.createRfcommSocketToServiceRecord(mUUID);
				socket.connect();
				mSocket=socket;
				// There is no Handler here, so the callback runs on the AsyncTask worker thread.
				mFinish.OpenCallbk(0);
			} catch (Exception e)
			{
				// Connecting as client failed, wait for the device to connect to us instead
				try {
					if (socket != null) {
						socket.close();
					}
					// Advertises a service record named ETBT under mUUID; accept() then blocks
					// until one device connects.
					BluetoothServerSocket btserver = mAdapter.listenUsingRfcommWithServiceRecord("ETBT", mUUID);
					BluetoothSocket mmSocket = btserver.accept();
					// Closing the listener after one accept takes only that single incoming link;
					// the accepted socket stays open.
					btserver.close();
					mSocket = mmSocket;
					mFinish.OpenCallbk(0);
				}
				catch (IOException e1)
				{
					mFinish.OpenCallbk(-1);
				}
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
		
	}
	private ConnectTask mTask =null;
	@Override
	public void close() throws Exception 
	{
		if (mSocket != null) {
			mSocket.close();
		}
		if (mTask != null) {
			if (!mTask.isCancelled()) {
				mTask.cancel(true);
			}
		}
	}
	@Override
	public void ioctl(int arg0) throws Exception 
	{
	}

	@Override
	public void open(IFinish finish) throws Exception
	{
		mFinish=finish;
		// A new task is made only when none exists or the last one finished, so a repeat open()
		// during a connect just replaces mFinish.
		if (mTask == null || mTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
			mTask = new ConnectTask();
			mTask.execute();
		}
	}

	@Override
	public int read(byte[] buf, int len) throws Exception {
		return Read(buf,0,len);
	}
	@Override
	public int write(byte[] buf, int len) throws Exception {
		return Write(buf, 0, len);
	}

}
