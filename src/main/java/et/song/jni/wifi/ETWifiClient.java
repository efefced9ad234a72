/*
 * Exposes an ETNetClientAdapter through ITg by passing each call to it unchanged, so open, read,
 * write, ioctl and close behave as the adapter's do.
 */
package et.song.jni.wifi;

import et.song.network.ETNetClientAdapter;
import et.song.tg.face.IFinish;
import et.song.tg.face.ITg;

public final class ETWifiClient implements ITg
{
	private ETNetClientAdapter mAdapter=null;
	public ETWifiClient(ETNetClientAdapter adapter) 
	{
		mAdapter=adapter;
	}
	@Override
	public void close() throws Exception {
		mAdapter.close();
	}

	@Override
	public void ioctl(int arg0) throws Exception {
		mAdapter.ioctl(arg0);
	}

	@Override
	public void open(IFinish finish) throws Exception {
		mAdapter.open(finish);
	}

	@Override
	public int read(byte[] buf, int len) throws Exception {
		return mAdapter.read(buf, len);
	}

	@Override
	public int write(byte[] buf, int len) throws Exception {
		return mAdapter.write(buf, len);
	}
	
	/**
	 * Gives callers the wrapped adapter, for instance to reach its INetClient.
	 */
	public ETNetClientAdapter GetAdapter(){
		return mAdapter;
	}

}
