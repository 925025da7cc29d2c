/*
 * Drives the title menu with arrow actions and checks the menuItem field after each move. It then
 * opens Help and About with FIRE, checks their screen numbers and leaves each with the soft keys.
 * Last, it picks item 5 to end the MIDlet. Every step starts from the selection the step before
 * left behind.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class TitleMenuTest extends GameHarness
{
	/**
	 * Reads menuItem through Number, so the check works whatever integer type the field uses.
	 */
	private static int item() throws Exception
	{
		return ((Number) get("menuItem")).intValue();
	}

	@Test
	public void titleMenuMovesOpensAndExits() throws Exception
	{
		startToTitle();
		// No save exists, so Continue (1) is skipped both ways; the ends wrap.
		action(Canvas.RIGHT);
		assertEquals(2, item());
		action(Canvas.LEFT);
		assertEquals(0, item());
		action(Canvas.LEFT);
		// LEFT from item 0 wraps to 5, the last item, and the RIGHT below wraps back to 0.
		assertEquals(5, item());
		action(Canvas.RIGHT);
		assertEquals(0, item());

		// Help: the left soft key flips the page, the right one returns.
		for (int i = 0; i < 2; i++) action(Canvas.RIGHT);
		// From 0 the two RIGHT presses go 2 and then 3, because item 1 is skipped.
		assertEquals(3, item());
		action(Canvas.FIRE);
		assertEquals(13, screen());
		key(SOFT_LEFT);
		assertEquals(1, ((Number) get("helpPage")).intValue());
		key(SOFT_LEFT);
		// A second flip brings page 0 back, so the pages wrap.
		assertEquals(0, ((Number) get("helpPage")).intValue());
		key(SOFT_RIGHT);
		assertEquals(11, screen());

		// About returns on the right soft key.
		action(Canvas.RIGHT);
		// Returning from Help keeps item 3, so the one RIGHT above selects 4, which opens screen
		// 17.
		action(Canvas.FIRE);
		assertEquals(17, screen());
		key(SOFT_RIGHT);
		assertEquals(11, screen());

		// Exit ends the MIDlet.
		action(Canvas.RIGHT);
		assertEquals(5, item());
		action(Canvas.FIRE);
		waitFor("the MIDlet to end", GameHarness::ended);
	}
}
