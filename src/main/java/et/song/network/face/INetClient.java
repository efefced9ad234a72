/*
 * Common byte-stream contract: open, then Read and Write from offsets, then close; isClosed
 * reports the connection state.
 */
package et.song.network.face;

public interface INetClient
{
	public boolean isClosed() throws Exception;
	public int open();
	public void close() throws Exception;
	public int Write(byte[] outBytes, int offset, int length) throws Exception;
	public int Read(byte[] inBytes, int offset, int length) throws Exception;
}
