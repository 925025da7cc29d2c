/*
 * Starts a new game and checks scene 0's starting place, the entry event's first two waiting
 * actions, and that ending the event changes the task text.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class NewGameTest extends GameHarness
{
	@Test
	public void newGameLoadsSceneZero() throws Exception
	{
		newGame();
		assertEquals("the loading screen ran to its end", 360, num("timeCount"));
		assertEquals(0, num("sceneIndex"));
		assertEquals(4, num("x"));
		assertEquals(13, num("y"));
		// The map's own nx, ny agree with the hero's x, y.
		assertEquals(4, ((Number) mapField("nx")).intValue());
		assertEquals(13, ((Number) mapField("ny")).intValue());
		assertEquals("the entry event waits on its full-screen text", 0, num("State_Event"));
		assertEquals(8, waitingAction());
		action(javax.microedition.lcdui.Canvas.FIRE);
		assertEquals("then the hero speaks", 6, waitingAction());
		calm();
		finishEvent();
		assertFalse("the task text was set", "回師傅秦寒幽處".equals(get("Task")));
	}
}
