import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class OptionsTest extends GameHarness
{
	@Test
	public void confirmTogglesMusicAndStoresIt() throws Exception
	{
		startToTitle();
		action(Canvas.RIGHT);
		action(Canvas.FIRE);
		assertEquals("options", 16, screen());
		assertEquals(true, get("musicOpen"));
		action(Canvas.FIRE);
		assertEquals(false, get("musicOpen"));
		assertEquals(0, record("sound", 1)[0]);
		key(SOFT_LEFT);
		assertEquals(true, get("musicOpen"));
		assertEquals(1, record("sound", 1)[0]);
		key(SOFT_RIGHT);
		assertEquals(11, screen());
	}
}
