/*
 * Talks to a new game's shopkeeper and checks buying herbs against money and a limit of 99, then
 * selling at half price in the selling shop the same event opens next, then leaving, which ends
 * the event.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ShopTest extends GameHarness
{
	@Test
	public void buyingSellingAndLeaving() throws Exception
	{
		newGame();
		calm();
		finishEvent();
		// The shopkeeper at (2,10), spoken to from (3,10).
		walk(Canvas.UP, 3);
		action(Canvas.LEFT);
		action(Canvas.FIRE);
		// The second confirm goes past the greeting into the shop.
		action(Canvas.FIRE);
		assertEquals("the herb shop", 9, num("gameState"));
		assertEquals(3, num("State_Menu"));
		// The first herb, item 20, costs 20.
		action(Canvas.FIRE);
		// 100 - 20 = 80.
		assertEquals(80, num("Money"));
		assertEquals(1, owned()[20]);
		set("Money", (short) 19);
		action(Canvas.FIRE);
		assertEquals("too little money", 1, owned()[20]);
		set("Money", (short) 1000);
		// 99 owned blocks the purchase, even with money to spare.
		owned()[20] = 99;
		action(Canvas.FIRE);
		assertEquals("99 owned already", 99, owned()[20]);
		assertEquals(1000, num("Money"));
		owned()[20] = 1;
		owned()[21] = 1;
		// Leaving resumes the event, which opens the selling shop.
		key(SOFT_RIGHT);
		assertEquals(9, num("gameState"));
		assertEquals(4, num("State_Menu"));
		// Selling out the bottom entry, then selling again.
		action(Canvas.DOWN);
		action(Canvas.FIRE);
		// 1000 + 70 / 2 = 1035, then 1035 + 20 / 2 = 1045 for the herb.
		assertEquals("half of 70", 1035, num("Money"));
		// The list is rebuilt with one entry before the next confirm may sell.
		waitFor("the shorter list", () -> ((byte[]) get("EquipmentList")).length == 1);
		action(Canvas.FIRE);
		assertEquals("half of 20", 1045, num("Money"));
		assertEquals(0, owned()[20]);
		assertEquals(0, owned()[21]);
		key(SOFT_RIGHT);
		assertEquals(0, num("gameState"));
		assertEquals("the event has ended", -1, num("State_Event"));
	}
}
