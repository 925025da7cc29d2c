/*
 * Fights a fresh battle in each test, on one game started once for the class, with fixed rolls so
 * that every outcome is fixed. @Before needs a step on the map to start the next battle, so each
 * test must leave its battle by winning or fleeing.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Battles on scene 0's map. Every roll comes out as 998 % p: the first enemy (1) is met, the hero
 * hits for plain damage and the enemy misses.
 */
public class BattleTest extends GameHarness
{
	@BeforeClass
	public static void play() throws Exception
	{
		newGame();
		calm();
		finishEvent();
		fixRandom(998);
	}

	@Before
	public void battle() throws Exception
	{
		startBattle();
		assertEquals(1, num("EnemyID"));
	}

	@Test
	public void wonBattleGivesExperienceCoinsAndALevel() throws Exception
	{
		// Experience 20 plus the 4 from enemy 1 gives 24, past the level-2 mark of 21, and attack
		// 500 ends the battle in one hit.
		stats()[30] = 20;
		stats()[5] = 500;
		int money = num("Money");
		action(Canvas.FIRE);
		assertEquals(4, num("State_Battle"));
		assertEquals(0, num("State_Battle_End"));
		assertEquals("enemy 1's experience", 24, stats()[30]);
		assertEquals("21 reaches level 2", 2, stats()[0]);
		assertEquals("660 / 320 coins", money + 2, num("Money"));
		action(Canvas.FIRE);
		assertEquals(1, screen());
		// Stats persist across the tests of this class, so the attack is put back to 25 for the
		// ones that follow.
		stats()[5] = 25;
	}

	@Test
	public void fleeingReturnsToTheMapWithSomeHp() throws Exception
	{
		// Even with 0 HP, fleeing leaves the hero at 1 HP.
		stats()[2] = 0;
		action(Canvas.RIGHT);
		action(Canvas.FIRE);
		assertEquals(1, screen());
		assertEquals(1, stats()[2]);
	}

	@Test
	public void spellBeyondTheMpShowsTheTipAndDoesNothing() throws Exception
	{
		// MP 0 cannot pay for the first spell.
		stats()[4] = 0;
		action(Canvas.DOWN);
		action(Canvas.FIRE);
		assertEquals("the spell list", 1, num("State_Battle"));
		action(Canvas.FIRE);
		assertEquals(true, get("noBlue"));
		assertEquals(1, num("State_Battle"));
		// Stat 22, which damage lowers, still equals stat 21, so the enemy took nothing.
		assertEquals(stats()[21], stats()[22]);
		assertEquals(0, stats()[4]);
		action(Canvas.FIRE);
		assertEquals("the next key only closes the tip", false, get("noBlue"));
		assertEquals(1, num("State_Battle"));
		// Soft right backs out of the spell list so that the flee command can be chosen.
		key(SOFT_RIGHT);
		flee();
	}

	@Test
	public void itemIsConsumedAndHealsUpToTheMaximum() throws Exception
	{
		owned()[20] = 2;
		// Five below the maximum (stat 1), so the herb's +10 would overshoot and must stop at the
		// maximum.
		stats()[2] = (short) (stats()[1] - 5);
		action(Canvas.LEFT);
		action(Canvas.FIRE);
		assertEquals("the item list", 2, num("State_Battle"));
		action(Canvas.FIRE);
		assertEquals(1, owned()[20]);
		assertEquals("+10 stops at the maximum", stats()[1], stats()[2]);
		flee();
	}

	private static void flee() throws Exception
	{
		action(Canvas.RIGHT);
		action(Canvas.FIRE);
		assertEquals(1, screen());
	}
}
