/*
 * Calls the canvas's private rule methods by reflection on a game left at the title, after writing
 * stats into the live Property array. All tests share that array and the fixed random, so each one
 * sets every stat its result depends on before the call.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under battle and the menus, called on the running game with stats set by the test. */
public class RulesTest extends GameHarness
{
	@BeforeClass
	public static void start() throws Exception
	{
		startToTitle();
	}

	private static int effect(int item, int kind) throws Exception
	{
		return ((Number) call("GetEquipmentEffect", new Class<?>[] { byte.class, int.class }, (byte) item, kind)).intValue();
	}

	private static int checkExp() throws Exception
	{
		return ((Number) call("CheckExp", new Class<?>[0])).intValue();
	}

	private static void act(int person, int target, int id) throws Exception
	{
		call("Action", new Class<?>[] { int.class, int.class, int.class }, person, target, id);
	}

	@Test
	public void equipmentEffects() throws Exception
	{
		assertEquals("63 means 300", 300, effect(29, 1));
		assertEquals(300, effect(29, 3));
		assertEquals(30, effect(28, 2));
		assertEquals(30, effect(28, 4));
		assertEquals(30, effect(6, 5));
		assertEquals("agility 1 means -3", -3, effect(6, 9));
		assertEquals(10, effect(16, 9));
		assertEquals("item 19's magic attack", 10, effect(19, 7));
		assertEquals(6, effect(18, 7));
		assertEquals(0, effect(1, 7));
		assertEquals(10, effect(19, 8));
		assertEquals(0, effect(19, 0));
	}

	@Test
	public void checkExpRaisesOneLevelACallAndUnlocksSpells() throws Exception
	{
		short[] p = stats();
		byte[] magic = (byte[]) get("LearnedMagic");
		// Each CheckExp call raises at most one level, returning 1 when the first hero rose and 2
		// when only the second did; stat 10 is the second hero's level and stat 31 his experience.
		p[0] = 1; p[30] = 200; p[10] = 3; p[31] = 0;
		assertEquals(1, checkExp());
		assertEquals(2, p[0]);
		assertEquals(1, checkExp());
		assertEquals(3, p[0]);
		assertEquals(0, magic[1]);
		assertEquals(1, checkExp());
		assertEquals("level 4 learns spell 1", 1, magic[1]);
		// Level 8 with no experience holds the first hero, while 124 lifts the second from 3 to 4.
		p[0] = 8; p[30] = 0; p[31] = 124;
		assertEquals("only the second hero", 2, checkExp());
		assertEquals(4, p[10]);
		assertEquals("his spell 8 follows the first hero's level", 1, magic[8]);
		assertEquals(0, magic[9]);
	}

	/** One attack by the first hero on the enemy; returns the damage dealt. */
	private static int hit(int attack, int defence, int id) throws Exception
	{
		short[] p = stats();
		// The enemy starts with 1000 in stat 22 and the given defence in stat 26, so 1000 minus
		// what remains is the damage.
		p[0] = 1; p[4] = 100; p[5] = (short) attack; p[9] = 500;
		p[20] = 1; p[22] = 1000; p[26] = (short) defence; p[29] = 10;
		act(0, 2, id);
		return 1000 - p[22];
	}

	@Test
	public void damageBranches() throws Exception
	{
		// Every roll is 998 % p: the hero hits, the level roll adds 0 and nothing doubles.
		fixRandom(998);
		// 30 * 30 / (25 * 3) = 900 / 75 = 12; with 25 against 15 the base is 10, and the skills
		// give 10 * 4 / 3 = 13, 10 * 8 / 5 = 16 and 10 * 23 / 10 = 23 after integer division.
		assertEquals("small gap: 30*30/(25*3)", 12, hit(30, 25, 0));
		assertEquals("large gap: 3*10/3", 10, hit(25, 15, 0));
		assertEquals("skill 1: 4/3", 13, hit(25, 15, 1));
		// 100 - 10 = 90 after skill 1.
		assertEquals("skill 1 costs 10 MP", 90, stats()[4]);
		assertEquals("skill 2: 8/5", 16, hit(25, 15, 2));
		assertEquals("skill 3: 23/10", 23, hit(25, 15, 3));
		assertEquals("at least 1", 1, hit(1, 100, 0));
		// Even attack 300 deals only 1 once defence exceeds 250.
		assertEquals("defence above 250", 1, hit(300, 251, 0));
		fixRandom(0);
		// Roll 0 turns the same hit into a miss.
		assertEquals("a miss", 0, hit(30, 25, 0));
	}

	@Test
	public void healingSpellRatesAndCaps() throws Exception
	{
		short[] p = stats();
		// Maximums of 100 (stat 1) and 200 (stat 11), and 200 MP in stat 14.
		p[1] = 100; p[11] = 200; p[14] = 200;
		p[2] = 10;
		act(1, 0, 10);
		// 10 + 100 / 5 = 30.
		assertEquals("spell 10: a fifth", 30, p[2]);
		p[12] = 20;
		act(1, 1, 11);
		assertEquals("spell 11: all, capped", 200, p[12]);
		p[2] = 10; p[12] = 20;
		act(1, 1, 12);
		// 10 + 100 * 7 / 20 = 45 and 20 + 200 * 7 / 20 = 90.
		assertEquals("spell 12: 7/20 to both", 45, p[2]);
		assertEquals(90, p[12]);
		p[2] = 90; p[12] = 20;
		act(1, 0, 13);
		// 90 + 60 is capped at 100, and the second hero gets 20 + 200 * 12 / 20 = 140 although the
		// target is 0.
		assertEquals("spell 13: 12/20, capped", 100, p[2]);
		assertEquals(140, p[12]);
		assertEquals("5 + 25 + 30 + 50 MP", 90, p[14]);
	}
}
