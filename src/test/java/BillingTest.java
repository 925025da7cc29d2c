/*
 * Without Tool.setPaid, choosing New Game at the title ends the MIDlet before any scene loads.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class BillingTest extends GameHarness
{
	@Test
	public void unpaidNewGameEndsTheMidlet() throws Exception
	{
		startToTitle();
		action(javax.microedition.lcdui.Canvas.FIRE);
		waitFor("the MIDlet to end", GameHarness::ended);
		assertEquals("no scene was loaded", 11, screen());
	}
}
