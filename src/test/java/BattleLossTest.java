/*
 * Drives a battle the hero cannot survive and checks that losing shows the game-over tip, that a
 * key closes it, and that the title screen (11) follows.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class BattleLossTest extends GameHarness
{
	@Test
	public void lostBattleShowsGameOverThenTheTitle() throws Exception
	{
		newGame();
		calm();
		finishEvent();
		// Every roll comes out 0: with no agility the hero is always hit, and the spell leaves
		// the enemy standing.
		fixRandom(0);
		startBattle();
		// HP 1 means one enemy hit ends the battle, and stat 9 is set to 0 as the comment above
		// requires.
		stats()[2] = 1;
		stats()[9] = 0;
		// Down, then confirm, opens the spell list, and the next confirm casts the first spell,
		// after which the enemy's turn decides the battle.
		action(Canvas.DOWN);
		action(Canvas.FIRE);
		// Paints at a phone's pace, so that the tip stays for 3 seconds.
		org.microemu.device.ui.EventDispatcher.maxFps = 10;
		action(Canvas.FIRE);
		assertEquals("lost", 1, num("State_Battle_End"));
		assertEquals(0, stats()[2]);
		assertEquals("the tip shows", true, get("gameOver"));
		// A key ends the tip at once.
		action(Canvas.FIRE);
		waitFor("the title after the game-over tip", () -> screen() == 11);
		assertEquals(false, get("gameOver"));
	}
}
