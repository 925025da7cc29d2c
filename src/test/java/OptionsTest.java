/*
 * From the title, opens the options, toggles music with confirm and with soft left, and checks
 * that byte 0 of record 1 in the sound store holds the choice, 0 for off and 1 for on. With full
 * stores the deleteRecordStore call must succeed, which shows the store was closed.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.RecordStoreManager;

public class OptionsTest extends GameHarness
{
	@Test
	public void confirmTogglesMusicAndStoresIt() throws Exception
	{
		startToTitle();
		action(Canvas.RIGHT);
		action(Canvas.FIRE);
		assertEquals("options", 16, screen());
		assertEquals(true, get("musicOpen"));
		action(Canvas.FIRE);
		assertEquals(false, get("musicOpen"));
		assertEquals(0, record("sound", 1)[0]);
		// Soft left toggles too, turning music back on.
		key(SOFT_LEFT);
		assertEquals(true, get("musicOpen"));
		assertEquals(1, record("sound", 1)[0]);
		// With no room left the choice is not stored, and the store is closed again.
		RecordStoreManager stores = useStores(fullStores());
		try {
			action(Canvas.FIRE);
			javax.microedition.rms.RecordStore.deleteRecordStore("sound");
		} finally {
			// Puts back the working stores for the steps and tests that follow.
			useStores(stores);
		}
		// Soft right returns to the title.
		key(SOFT_RIGHT);
		assertEquals(11, screen());
	}
}
