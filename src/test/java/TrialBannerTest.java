/*
 * Starts a new game, sets the byte EnemyMine to -100, waits up to 60 for screen 127, and checks
 * that FIRE brings screen 1.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class TrialBannerTest extends GameHarness
{
	@Test
	public void bannerShowsAfterItsTimerAndConfirmReturnsToTheMap() throws Exception
	{
		newGame();
		set("EnemyMine", (byte) -100);
		waitFor("the trial banner", 60, () -> screen() == 127);
		action(Canvas.FIRE);
		assertEquals(1, screen());
	}
}
