import static org.junit.Assert.*;

import org.junit.Test;

public class TitleTest extends GameHarness
{
	@Test
	public void logoLeadsToTitleByItself() throws Exception
	{
		startGame();
		assertEquals("the logo shows first", 12, screen());
		waitFor("the title", () -> screen() == 11);
		assertEquals(0, ((Number) get("menuItem")).intValue());
	}
}
