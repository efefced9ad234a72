package et.song.tg.face;

/**
 * A link to the device: open reports through IFinish.OpenCallbk, then write, read, ioctl and close.
 */
public interface ITg
{
	public void open(IFinish finish) throws Exception;
	public void close() throws Exception;
	public void ioctl(int arg) throws Exception;
	public int read(byte[] buf, int len) throws Exception;
	public int write(byte[] buf, int len) throws Exception;
}
