/**
 * Stand-in for the operator billing service, which is not rebuilt here. It answers unpaid on every
 * call; only a test's own call to setPaid can make it answer paid.
 */
public final class Tool
{
	private static boolean paid = false;

	public static boolean chargeGame(String url, int times)
	{
		return paid;
	}

	static void setPaid(boolean value)
	{
		paid = value;
	}
}
