/*
 * Turns a blocking INetClient into an ITg with an asynchronous open. open() saves the callback and
 * runs a ConnectTask, which starts a ConnectThread. That thread calls mClient.open() and posts 0
 * or -1 to handler, which passes the code to IFinish.OpenCallbk. read and write go straight to the
 * client at offset 0.
 */
package et.song.network;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import et.song.network.face.INetClient;
import et.song.tg.face.IFinish;
import et.song.tg.face.ITg;

public class ETNetClientAdapter implements ITg
{
	private INetClient mClient=null;
	private IFinish mFinish=null;
	public ETNetClientAdapter(INetClient client) 
	{
		mClient=client;
	}
	@Override
	public void close() throws Exception {
		mClient.close();
	}
	@Override
	public void ioctl(int arg0) throws Exception {
	}
	private class ConnectThread extends Thread{

		@Override
		public void run() {
			try {
				// A negative result and any exception both become -1; 0 or above becomes 0.
				if(mClient.open()<0){
					handler.sendEmptyMessage(-1);
				}
				else
					handler.sendEmptyMessage(0);
					
			} catch (Exception e) {
				handler.sendEmptyMessage(-1);
			}
		}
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
	private ConnectTask mTask=null;
	private ConnectThread mConnectThread=null;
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
	public void open(final IFinish finish) throws Exception {
		mFinish=finish;
		// Only one connect runs at a time; a repeat open() while the task is pending or running
		// only replaces mFinish.
		if (mTask == null || mTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
			mTask = new ConnectTask();
			mTask.execute();
		}
	}
	@Override
	public int read(byte[] buf, int len) throws Exception {
		return mClient.Read(buf, 0, len);
	}

	@Override
	public int write(byte[] buf, int len) throws Exception {
		return mClient.Write(buf, 0, len);
	}
	
	public INetClient GetClient(){
		return mClient;
	}

}
