/*
 * Plays a new game through scenes 0, 1 and 2 by walking and confirming, checking the auto-save at
 * each scene exit and the second hero joining after scene 1's battle. Continue from the title must
 * then resume scene 2 with its lasting flag.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SceneProgressionTest extends GameHarness
{
	/** Attacks until the battle is won, with an attack no enemy here survives. */
	static void winBattle() throws Exception
	{
		((short[]) get("Property"))[5] = 500;
		// State_Battle 4 is the battle's end, and State_Battle_End 0 a win; the cap of 20 confirms
		// keeps a battle that never ends from looping forever.
		for (int i = 0; i < 20 && num("State_Battle") != 4; i++) action(Canvas.FIRE);
		assertEquals("won", 0, num("State_Battle_End"));
		action(Canvas.FIRE);
		assertEquals(1, screen());
	}

	@Test
	public void playsFromSceneZeroToTheTitle() throws Exception
	{
		newGame();
		calm();
		finishEvent();
		// The north road of scene 0 saves as 101 and opens scene 1.
		action(Canvas.RIGHT);
		walk(Canvas.UP, 13);
		// Byte 0 of record 1 holds the save's scene code: 101 here, 102 at scene 1's exit, and 0
		// for a manual save in scene 0.
		assertEquals(101, record("YangJianRMS", 1)[0]);
		assertEquals(1, num("sceneIndex"));
		// Applied again after each scene load.
		calm();
		// Scene 1 opens with a pan, a walk to (4,6), a line, then a battle against enemy 1.
		assertEquals(4, num("x"));
		assertEquals(6, num("y"));
		assertEquals(6, waitingAction());
		action(Canvas.FIRE);
		assertEquals(2, screen());
		assertEquals(1, num("EnemyID"));
		winBattle();
		// Winning it lets the second hero join.
		assertEquals(7, waitingAction());
		assertEquals(2, num("CharInMap"));
		assertEquals(1, ((byte[]) get("LearnedMagic"))[10]);
		assertEquals(62, ((short[]) get("Property"))[31]);
		assertEquals(1, ((byte[][]) mapField("mapTile"))[8][2]);
		assertEquals(13, ((byte[]) mapField("ObjectImage"))[0]);
		finishEvent();
		// Flags 0..9 last the whole game.
		((boolean[]) get("MainGame_variable"))[9] = true;
		// The south road of scene 1 saves as 102 and opens scene 2.
		walk(Canvas.DOWN, 5);
		assertEquals(102, record("YangJianRMS", 1)[0]);
		assertEquals(2, num("sceneIndex"));
		calm();
		assertEquals(8, waitingAction());
		finishEvent();
		// The south road of scene 2 returns to the title.
		walk(Canvas.DOWN, 2);
		assertEquals(11, screen());
		// Continue from that save, as after a restart.
		((boolean[]) get("MainGame_variable"))[9] = false;
		// Right selects Continue.
		action(Canvas.RIGHT);
		action(Canvas.FIRE);
		waitFor("scene 2", () -> screen() == 1 && idle());
		assertEquals(2, num("sceneIndex"));
		assertTrue(((boolean[]) get("MainGame_variable"))[9]);
	}
}
