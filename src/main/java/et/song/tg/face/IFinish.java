package et.song.tg.face;

/**
 * Handed in by the app: OpenCallbk gets 0 when the link is open and -1 when it failed.
 */
public interface IFinish
{
	public void OpenCallbk(int ret);
}
