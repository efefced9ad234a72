/*
 * Connects to one Bluetooth device over RFCOMM and then moves raw bytes over that socket. open()
 * stores the callback and runs a ConnectTask, whose background step starts a ConnectThread. The
 * thread connects, stores the socket in mSocket and posts 0 or -1 to handler, which passes that
 * code to IFinish.OpenCallbk. Read and write use mSocket, so they need the 0 callback first.
 */
package et.song.jni.bt;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import et.song.tg.face.IFinish;
import et.song.tg.face.ITg;

import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public final class ETBtClient implements ITg
{
	private BluetoothAdapter mAdapter;//蓝牙适配器
	private BluetoothDevice mDevice;//蓝牙设备
	private UUID mUUID;//唯一识别
	private ConnectThread mConnectThread=null;
	private IFinish mFinish;
	public ETBtClient(BluetoothDevice device,UUID uuid) {
		mAdapter=BluetoothAdapter.getDefaultAdapter();
		mDevice=device;
		mUUID=uuid;
		
	}
	private class ConnectThread extends Thread{

		@Override
		public void run() {
			BluetoothSocket socket=null;
			try {
				socket=mDevice.createRfcommSocketToServiceRecord(mUUID);
				// Discovery is cancelled first because it slows down an RFCOMM connect.
				if (mAdapter.isDiscovering()) {
					mAdapter.cancelDiscovery();
				}
				// connect() blocks until the link is made or fails, which is why this runs on its
				// own thread.
				socket.connect();
				mSocket=socket;
				handler.sendEmptyMessage(0);
			} catch (Exception e) {
				try {
					if (socket != null) {
						socket.close();
					}
				} catch (Exception e1) {
				}
				handler.sendEmptyMessage(-1);
			}
		}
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
	 * A new buffered wrapper is built on each call and flushed at once, so nothing is held back;
	 * the result is 0, not the byte count.
	 */
	public int Write(byte[] outBytes, int offset, int length) throws Exception 
	{
		BufferedOutputStream out = new BufferedOutputStream(getOutputStream()); 
		out.write(outBytes, offset, length);
		out.flush();
		return 0;
	}

	/**
	 * Returns the count from one stream read, which may be less than length, or -1 at end of
	 * stream.
	 */
	public int Read(byte[] inBytes, int offset, int length) throws Exception 
	{
		InputStream in = getInputStream();
		int len = in.read(inBytes,offset,length);
		return len;
	}
	private ConnectTask mTask =null;
	class ConnectTask extends AsyncTask<String, Void, Void>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(String... params) {
			// A thread runs once, so each connect gets a new one; while one runs, nothing starts.
			if (mConnectThread == null || !mConnectThread.isAlive()) {
				mConnectThread = new ConnectThread();
				mConnectThread.start();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
		
	}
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
	public void ioctl(int arg0) throws Exception {
	}
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);
			
			switch (msg.what) {
			case 0:
				mFinish.OpenCallbk(0);
				break;
			case -1:
				mFinish.OpenCallbk(-1);
			default:
				break;
			}
		};
	};
	@Override
	public void open(IFinish finish) throws Exception
	{
		mFinish=finish;
		// A new task is made only when none exists or the last one finished; a repeat open() while
		// one is pending or running only swaps the callback.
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
