package et.song.tool;

public final class ETTool
{
	/**
	 * The clock in milliseconds.
	 */
	public static long T()
	{
		return System.currentTimeMillis();
	}

	/**
	 * Two hex digits a byte, for log lines.
	 */
	public static String BytesToHexString(byte[] src)
	{
		StringBuilder sb = new StringBuilder();
		for (byte b : src) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
