/*
 * Walks a new game's hero to three map events in turn (a villager who talks, a chest that gives
 * once, and a door between two maps) and checks each through the event state. Each block starts
 * where the one before left the hero, so their order matters.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class EventsTest extends GameHarness
{
	/**
	 * Count of the given item in equipmentHas, the array the harness's owned() returns.
	 */
	private static int owned(int item) throws Exception
	{
		return ((byte[]) get("equipmentHas"))[item];
	}

	@Test
	public void personChestAndWarp() throws Exception
	{
		newGame();
		calm();
		finishEvent();

		// The person at (6,10), talked to from (5,10): the speech runs over more than one page.
		walk(Canvas.UP, 3);
		action(Canvas.RIGHT);
		action(Canvas.FIRE);
		assertEquals(1, num("State_Event"));
		assertEquals(6, waitingAction());
		String speech = "村民：少俠，村北的出口通往山下，路上常有野狼和山賊出沒，你要多帶些藥草防身，遇到打不過的妖物就快些逃走，千萬小心行事啊！";
		// Pages by ceiling division, with 2 * wordsPerLine characters to a page: a 50-character
		// text with wordsPerLine 10 gives (49 / 20) + 1 = 3 pages.
		int pages = (speech.length() - 1) / (2 * num("wordsPerLine")) + 1;
		assertTrue(pages > 1);
		for (int page = 1; page < pages; page++) {
			action(Canvas.FIRE);
			// State_Sub_Action counts the pages already shown, while the event keeps running.
			assertEquals(page, num("State_Sub_Action"));
			assertEquals(1, num("State_Event"));
		}
		action(Canvas.FIRE);
		assertEquals(-1, num("State_Event"));

		// The chest at (7,13), opened from (6,13), gives a bronze sword and 50 coins once.
		walk(Canvas.DOWN, 3);
		action(Canvas.RIGHT);
		int money = num("Money");
		action(Canvas.FIRE);
		assertEquals(7, waitingAction());
		action(Canvas.FIRE);
		assertEquals(1, owned(2));
		assertEquals(money + 50, num("Money"));
		// Object 1's visibility drops to 0, which hides the chest.
		assertEquals(0, ((byte[]) mapField("ObjectVisible"))[1]);
		// A further confirm ends the event, and the unchanged counts show the chest gave only
		// once.
		action(Canvas.FIRE);
		assertEquals(-1, num("State_Event"));
		assertEquals(1, owned(2));
		assertEquals(money + 50, num("Money"));

		// The door at (4,3) leads into the house, whose doorstep (2,5) leads back out.
		walk(Canvas.LEFT, 2);
		walk(Canvas.UP, 10);
		assertEquals(1, num("curMap"));
		assertEquals(2, num("x"));
		assertEquals(4, num("y"));
		// One step down onto the doorstep (2,5) warps back outside to (4,4) with face 6.
		action(Canvas.DOWN);
		assertEquals(0, num("curMap"));
		assertEquals(4, num("x"));
		assertEquals(4, num("y"));
		assertEquals(6, num("face"));
	}
}
