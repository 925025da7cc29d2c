import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class OptionsTest extends GameHarness
{
	private static int storedSound() throws Exception
	{
		RecordStore store = RecordStore.openRecordStore("sound", false);
		try {
			return store.getRecord(1)[0];
		} finally {
			store.closeRecordStore();
		}
	}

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
		assertEquals(0, storedSound());
		key(SOFT_LEFT);
		assertEquals(true, get("musicOpen"));
		assertEquals(1, storedSound());
		key(SOFT_RIGHT);
		assertEquals(11, screen());
	}
}
