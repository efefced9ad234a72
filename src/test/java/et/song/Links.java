package et.song;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import et.song.tg.face.ITg;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * What the tests share: opening a link as an app does and waiting for its OpenCallbk.
 */
public final class Links
{
	/** The thread that ran the last OpenCallbk. */
	public static volatile Thread sCallbackThread;

	/** Opens the link and runs the main Looper until OpenCallbk comes, within 10 s; its result. */
	public static int open(ITg tg) throws Exception
	{
		final AtomicInteger ret = new AtomicInteger(1);
		tg.open(r -> {
			sCallbackThread = Thread.currentThread();
			ret.set(r);
		});
		for (long end = System.currentTimeMillis() + 10000; ret.get() == 1 && System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return ret.get();
	}

	public static byte[] bytes(int... values)
	{
		byte[] b = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			b[i] = (byte) values[i];
		}
		return b;
	}
}
