/*
 * Starts a new game and settles it with calm and finishEvent. It then walks the hero with arrow
 * and number keys, checking position and facing after every step.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class WalkTest extends GameHarness
{
	/**
	 * Requiring ox and oy to equal x and y checks that each step has fully settled.
	 */
	private static void at(int x, int y, int face) throws Exception
	{
		assertEquals("x", x, num("x"));
		assertEquals("y", y, num("y"));
		assertEquals("face", face, num("face"));
		assertEquals("settled x", x, num("ox"));
		assertEquals("settled y", y, num("oy"));
	}

	@Test
	public void stepsTurnsAndStops() throws Exception
	{
		newGame();
		calm();
		finishEvent();
		action(Canvas.UP);
		// These four checks show the facing codes: left 0, up 2, right 4, down 6.
		at(4, 12, 2);
		action(Canvas.DOWN);
		at(4, 13, 6);
		action(Canvas.RIGHT);
		at(5, 13, 4);
		action(Canvas.LEFT);
		at(4, 13, 0);
		// (2,13) is a rock: the hero turns but stays.
		action(Canvas.LEFT);
		at(3, 13, 0);
		action(Canvas.LEFT);
		at(3, 13, 0);
		// The map ends below row 15.
		walk(Canvas.DOWN, 3);
		// Three DOWN presses from row 13 end on 15, so the last press is blocked.
		at(3, 15, 6);
		// Keys 3, 1, 9 and 7 walk up, left, right and down.
		key('3');
		at(3, 14, 2);
		key('9');
		at(4, 14, 4);
		key('1');
		at(3, 14, 0);
		key('7');
		at(3, 15, 6);
	}
}
