/*
 * Checks startup with no input: the logo screen 12 comes first, then the title screen 11 with item
 * 0 selected. A second test paints one frame into a 176×220 image while the logo still shows. It
 * then counts the white pixels in a band near the bottom.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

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

	@Test
	public void priceLineShowsOverTheLogo() throws Exception
	{
		startGame();
		Image shot = Image.createImage(176, 220);
		call("paint", new Class<?>[] { Graphics.class }, shot.getGraphics());
		assertEquals("still the logo", 12, screen());
		int[] band = new int[176 * 16];
		// Copies rows 188 to 203 across the full 176-pixel width, 2816 pixels in all.
		shot.getRGB(band, 0, 176, 0, 188, 176, 16);
		int white = 0;
		for (int pixel : band) {
			// The mask drops the alpha byte, so only the colour is compared.
			if ((pixel & 0xffffff) == 0xffffff) {
				white++;
			}
		}
		// Some white but under half (1408) means a line stands out, not a white fill.
		assertTrue("the white price line stands out from the logo", white > 0 && white < band.length / 2);
	}
}
