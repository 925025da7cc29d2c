/*
 * Saves through the system menu of one new game shared by the class and checks that Continue
 * restores the whole state. It also saves to a full store and toggles music from the menu. The
 * tests change the same running game, so each one starts from wherever another left it and needs
 * only the map.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.RecordStoreManager;

public class SystemMenuTest extends GameHarness
{
	@BeforeClass
	public static void play() throws Exception
	{
		newGame();
		calm();
		finishEvent();
	}

	@Test
	public void saveThenContinueRestoresTheGame() throws Exception
	{
		// Open the chest at (7,13): sword, coins, flag 10 and the chest hidden.
		walk(Canvas.RIGHT, 2);
		action(Canvas.FIRE);
		finishEvent();
		// Wear the sword through the character menu, as a player does.
		key(SOFT_RIGHT);
		action(Canvas.DOWN);
		action(Canvas.FIRE);
		action(Canvas.FIRE);
		action(Canvas.FIRE);
		key(SOFT_RIGHT);
		key(SOFT_RIGHT);
		assertEquals(2, ((byte[]) get("EquipOnBody"))[0]);
		// Other state as the later scenes set it.
		((byte[]) get("LearnedMagic"))[10] = 1;
		((byte[]) get("equipmentHas"))[21] = 3;
		stats()[30] = 28000;
		((byte[][]) mapField("mapTile"))[0][14] = 9;
		// Into the house, one step in.
		walk(Canvas.LEFT, 2);
		walk(Canvas.UP, 10);
		// One more step into the house, to (2,3).
		action(Canvas.UP);
		assertEquals(1, num("curMap"));
		int money = num("Money");
		// A copy, since the live array changes afterwards.
		short[] before = stats().clone();

		// Soft left opens the system menu, and down, then confirm, saves.
		key(SOFT_LEFT);
		action(Canvas.DOWN);
		action(Canvas.FIRE);
		assertEquals(0, num("gameState"));
		assertEquals("a manual save of scene 0", 0, record("YangJianRMS", 1)[0]);
		// A save record is 176 bytes long.
		assertEquals(176, record("YangJianRMS", 1).length);

		// Back to the title, then Continue.
		key(SOFT_LEFT);
		walk(Canvas.UP, 1);
		action(Canvas.FIRE);
		assertEquals(11, screen());
		action(Canvas.RIGHT);
		assertEquals("Continue is offered now", 1, num("menuItem"));
		action(Canvas.FIRE);
		waitFor("the map", () -> screen() == 1 && idle());

		assertEquals(0, num("sceneIndex"));
		assertEquals(1, num("curMap"));
		assertEquals(2, num("x"));
		assertEquals(3, num("y"));
		assertEquals(money, num("Money"));
		assertEquals("the sword is worn", 2, ((byte[]) get("EquipOnBody"))[0]);
		assertEquals(0, owned()[2]);
		assertEquals(3, owned()[21]);
		assertEquals(1, ((byte[]) get("LearnedMagic"))[10]);
		assertTrue(((boolean[]) get("MainGame_variable"))[10]);
		assertArrayEquals("stats, with the second hero's experience", before, stats());
		// Fetched after Continue: map 0 is the outside map, while the hero is on map 1.
		Object house = get("map");
		Object outside = java.lang.reflect.Array.get(house, 0);
		assertEquals(9, ((byte[][]) outside.getClass().getField("mapTile").get(outside))[0][14]);
		assertEquals("the chest stays hidden", 0, ((byte[]) outside.getClass().getField("ObjectVisible").get(outside))[1]);
		assertEquals("the entry event stays spent", -1, ((byte[]) outside.getClass().getField("EventRepeat").get(outside))[0]);
	}

	@Test
	public void saveToAFullStoreShowsNoSavedTipAndClosesTheStore() throws Exception
	{
		calm();
		RecordStoreManager stores = useStores(fullStores());
		// The saving tip (-1) and the saved tip (-2) show only briefly, so a thread polls
		// State_Menu nonstop into a set the test reads after join.
		final java.util.Set<Integer> tips = java.util.Collections.synchronizedSet(new java.util.HashSet<Integer>());
		Thread watch = new Thread(() -> {
			try {
				while (!Thread.currentThread().isInterrupted()) tips.add(num("State_Menu"));
			} catch (Exception e) {}
		});
		try {
			key(SOFT_LEFT);
			action(Canvas.DOWN);
			// Started just before the confirm that saves, so only this save's tips are recorded.
			watch.start();
			action(Canvas.FIRE);
			// The loop checks the interrupt flag, so interrupt, then join, ends the watcher.
			watch.interrupt();
			watch.join();
			assertEquals(0, num("gameState"));
			assertTrue("saving", tips.contains(-1));
			assertFalse("saved", tips.contains(-2));
			// Deleting fails while a store is still open.
			javax.microedition.rms.RecordStore.deleteRecordStore("YangJianRMS");
			// The music choice closes its store, too.
			key(SOFT_LEFT);
			// Two downs and a confirm toggle music, and soft right closes the menu.
			walk(Canvas.DOWN, 2);
			action(Canvas.FIRE);
			key(SOFT_RIGHT);
			javax.microedition.rms.RecordStore.deleteRecordStore("sound");
		} finally {
			// Puts back the working stores for the tests that follow.
			useStores(stores);
		}
	}

	@Test
	public void musicToggleStoresTheChoice() throws Exception
	{
		calm();
		key(SOFT_LEFT);
		walk(Canvas.DOWN, 2);
		boolean music = (Boolean) get("musicOpen");
		action(Canvas.FIRE);
		assertEquals(!music, get("musicOpen"));
		// Byte 0 holds 1 with music on and 0 with it off.
		assertEquals(music ? 0 : 1, record("sound", 1)[0]);
	}
}
