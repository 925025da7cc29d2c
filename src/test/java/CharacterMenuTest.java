/*
 * Works the character menu through soft keys on one shared new game, checking equipping a weapon,
 * using a herb and casting a healing spell. Each helper starts and ends on the map at gameState 0:
 * openStats and openItems reach states 3 and 4, and close backs out. This lets the tests run in
 * any order on the same game.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class CharacterMenuTest extends GameHarness
{
	@BeforeClass
	public static void play() throws Exception
	{
		newGame();
		calm();
		finishEvent();
	}

	private static int attackShown() throws Exception
	{
		// The stats page (gameState 3) shows GetProperty(5).
		assertEquals(3, num("gameState"));
		return ((Number) call("GetProperty", new Class<?>[] { int.class }, 5)).intValue();
	}

	/** Character menu, items entry: the weapons tab. */
	private static void openItems() throws Exception
	{
		key(SOFT_RIGHT);
		action(Canvas.DOWN);
		action(Canvas.FIRE);
		assertEquals(4, num("gameState"));
	}

	private static void openStats() throws Exception
	{
		key(SOFT_RIGHT);
		action(Canvas.FIRE);
	}

	private static void close() throws Exception
	{
		// Each soft right backs out one level; the cap of five makes a stuck menu fail the
		// assertion instead of looping forever.
		for (int i = 0; i < 5 && num("gameState") != 0; i++) key(SOFT_RIGHT);
		assertEquals(0, num("gameState"));
	}

	@Test
	public void equippingAWeaponRaisesAttack() throws Exception
	{
		// One of each sword, items 1 and 2, as the messages below name them.
		owned()[1] = 1;
		owned()[2] = 1;
		openStats();
		int bare = attackShown();
		close();
		openItems();
		// Two confirms on the weapons tab put item 1 into slot 0 of EquipOnBody.
		action(Canvas.FIRE);
		action(Canvas.FIRE);
		assertEquals(1, ((byte[]) get("EquipOnBody"))[0]);
		close();
		openStats();
		assertEquals("iron sword +2", bare + 2, attackShown());
		close();
		openItems();
		action(Canvas.FIRE);
		action(Canvas.FIRE);
		assertEquals(2, ((byte[]) get("EquipOnBody"))[0]);
		// The swap returns the iron sword to the inventory and takes the bronze one out of it.
		assertEquals("the iron sword is back in the items", 1, owned()[1]);
		assertEquals(0, owned()[2]);
		close();
		openStats();
		assertEquals("bronze sword +5", bare + 5, attackShown());
		close();
	}

	@Test
	public void herbHealsUpToTheMaximum() throws Exception
	{
		owned()[20] = 1;
		stats()[2] = (short) (stats()[1] - 3);
		openItems();
		// Three steps right reach the tab that lists the herb, item 20.
		walk(Canvas.RIGHT, 3);
		action(Canvas.FIRE);
		action(Canvas.FIRE);
		assertEquals(stats()[1], stats()[2]);
		assertEquals(0, owned()[20]);
		close();
	}

	@Test
	public void healingSpellHealsAndCostsItsMp() throws Exception
	{
		// As scene 1 leaves it: the second hero in the party, with spell 10.
		set("CharInMap", (byte) 2);
		((byte[]) get("LearnedMagic"))[10] = 1;
		// HP 10, and 20 in stat 14, which the spell lowers by its cost of 5.
		stats()[2] = 10;
		stats()[14] = 20;
		// Soft right, three downs and confirm open the spell page, gameState 6.
		key(SOFT_RIGHT);
		walk(Canvas.DOWN, 3);
		action(Canvas.FIRE);
		assertEquals(6, num("gameState"));
		// Right, then down, select spell 10.
		action(Canvas.RIGHT);
		action(Canvas.DOWN);
		assertEquals(10, num("State_CurrentItem"));
		action(Canvas.FIRE);
		assertEquals("choose who", 7, num("gameState"));
		action(Canvas.FIRE);
		// With a maximum of 100 the heal is 100 * 4 / 20 = 20, so HP goes from 10 to 30; the
		// integer division rounds down.
		assertEquals("4/20 of the maximum", 10 + stats()[1] * 4 / 20, stats()[2]);
		assertEquals(15, stats()[14]);
		assertEquals(6, num("gameState"));
		close();
	}
}
