/*
 * Starts the MIDlet headless, then reads and writes the canvas's fields and calls its methods by
 * name through reflection, so tests reach the game's private state. One of startGame, startToTitle
 * or newGame must run first, because it sets the static canvas and game class that every other
 * helper uses. All input goes through key(), which waits for the game to be idle before the press
 * and again after the release. Each helper therefore returns only after the game loop has finished
 * with its key.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import static org.junit.Assert.assertEquals;

import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

/**
 * Starts the real MIDlet in MicroEmulator without a window and drives it with key codes as the
 * device does. Game classes are touched only after the emulator has created the MIDlet.
 */
public abstract class GameHarness
{
	/**
	 * Raw key codes for key(); game actions such as FIRE go through action() instead.
	 */
	static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;
	/**
	 * Null until startGame has run.
	 */
	static Canvas canvas;
	/**
	 * Members are looked up on this class by declared name, so only members declared in it, not
	 * inherited ones, can be reached.
	 */
	static Class<?> game;

	static void startGame() throws Exception
	{
		System.setProperty("java.awt.headless", "true");
		// The system class loader makes the game's classes the same ones this code refers to, such
		// as RPGMIDlet.instance.
		Headless.main(new String[] { "--appclassloader", "system", "RPGMIDlet" });
		// Waits until the MIDlet exists and has set a displayable, which is then taken as the
		// game's canvas.
		waitFor("the canvas", () -> RPGMIDlet.instance != null && MIDletBridge.getMIDletAccess(RPGMIDlet.instance).getDisplayAccess().getCurrent() != null);
		canvas = (Canvas) MIDletBridge.getMIDletAccess(RPGMIDlet.instance).getDisplayAccess().getCurrent();
		game = canvas.getClass();
	}

	static void startToTitle() throws Exception
	{
		startGame();
		waitFor("the title", () -> screen() == 11);
	}

	/** Pays billing by the test's own call, then starts a new game from the title. */
	static void newGame() throws Exception
	{
		// Billing must be marked paid before the title, or New Game ends the MIDlet.
		Tool.setPaid(true);
		startToTitle();
		action(Canvas.FIRE);
		// Screen 1 is the map, and idle means the scene's loading and entry are done.
		waitFor("the map", () -> screen() == 1 && idle());
	}

	/** Stops the trial timer and random battles, so that a test decides what happens. */
	static void calm() throws Exception
	{
		set("timeStart", false);
		set("EnemyMine", (byte) -100);
	}

	/** Confirms until the running event has ended. */
	static void finishEvent() throws Exception
	{
		// At most 20 confirms, stopping early if the screen leaves the map, for example for a
		// battle; State_Event -1 means no event runs.
		for (int i = 0; i < 20 && num("State_Event") >= 0 && screen() == 1; i++) action(Canvas.FIRE);
		assertEquals(-1, num("State_Event"));
	}

	/** Walks with one game action per step. */
	static void walk(int gameAction, int steps) throws Exception
	{
		for (int i = 0; i < steps; i++) action(gameAction);
	}

	static int num(String name) throws Exception
	{
		return ((Number) get(name)).intValue();
	}

	static Object map() throws Exception
	{
		// map holds one entry per map of the scene, and curMap picks the one the hero is on.
		return java.lang.reflect.Array.get(get("map"), num("curMap"));
	}

	static Object mapField(String name) throws Exception
	{
		// getField sees only public fields, so only public members of the map object can be read.
		Field f = map().getClass().getField(name);
		return f.get(map());
	}

	/** Tag of the action the running event waits on. */
	static int waitingAction() throws Exception
	{
		byte[][] eventAction = (byte[][]) mapField("EventAction");
		// EventAction[event][step] indexes ActionTag, so the running event and its current step
		// give the tag.
		return ((byte[]) mapField("ActionTag"))[eventAction[num("State_Event")][num("Running_Action")]];
	}

	static byte[] record(String store, int id) throws Exception
	{
		// Opening does not create the store, and closing in finally keeps the open count even,
		// which later deletes depend on.
		javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore(store, false);
		try {
			return rs.getRecord(id);
		} finally {
			rs.closeRecordStore();
		}
	}

	/** Record stores with no room left, as on a full phone. */
	static RecordStoreManager fullStores()
	{
		return new MemoryRecordStoreManager() {
			public int getSizeAvailable(RecordStoreImpl store) { return 0; }
		};
	}

	/** Puts the given record stores in use and returns the ones used before. */
	static RecordStoreManager useStores(RecordStoreManager stores)
	{
		// The previous manager is returned so that a finally block can put it back.
		Common emulator = (Common) MIDletBridge.getMicroEmulator();
		RecordStoreManager before = emulator.getRecordStoreManager();
		emulator.setRecordStoreManager(stores);
		return before;
	}

	static short[] stats() throws Exception
	{
		// The live array: writes through it change the game at once.
		return (short[]) get("Property");
	}

	static byte[] owned() throws Exception
	{
		return (byte[]) get("equipmentHas");
	}

	/** Makes every roll randomInt(p) of the game come out as value % p. */
	static void fixRandom(final int value) throws Exception
	{
		set("random", new java.util.Random() {
			// Only nextInt() is overridden, and every call returns the same number.
			public int nextInt() { return value * 2; }
		});
	}

	/** Takes one step on the map with an encounter certain, and waits for the battle. */
	static void startBattle() throws Exception
	{
		set("EnemyMine", (byte) 100);
		// Steps right from x 4 and left otherwise, so back-to-back battles go 4 to 5, then 5 to 4,
		// and never walk away.
		action(num("x") == 4 ? Canvas.RIGHT : Canvas.LEFT);
		assertEquals("in battle", 2, screen());
	}

	interface Check { boolean holds() throws Exception; }

	static void waitFor(String what, Check check) throws Exception
	{
		waitFor(what, 20, check);
	}

	static void waitFor(String what, int seconds, Check check) throws Exception
	{
		// Polls every 20 ms and throws an AssertionError naming the awaited thing once the seconds
		// (20 by default) run out.
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!check.holds()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(20);
		}
	}

	/** True while no key is waiting, no map entry is pending and no key handler runs. */
	static boolean idle() throws Exception
	{
		// LastKey -1000 means no key is queued, and JustEnter on the map means an entry is still
		// pending.
		if (((Number) get("LastKey")).intValue() != -1000 || (screen() == 1 && (Boolean) get("JustEnter"))) return false;
		// A key can leave the queue while its handler still runs, so every thread's stack is
		// checked for RPGCanvas.doKey.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
			for (StackTraceElement e : stack)
				if (e.getMethodName().equals("doKey") && e.getClassName().equals("RPGCanvas")) return false;
		return true;
	}

	/** Presses and releases one key, then waits until the game loop has handled it. */
	static void key(int code) throws Exception
	{
		// Waiting first keeps a key from overlapping one that is still being handled.
		waitFor("the game to be idle", GameHarness::idle);
		call("keyPressed", new Class<?>[] { int.class }, code);
		call("keyReleased", new Class<?>[] { int.class }, code);
		// Also stops once the MIDlet has ended, as after an unpaid New Game.
		waitFor("key " + code + " to be handled", () -> idle() || ended());
	}

	static void action(int gameAction) throws Exception
	{
		// Turns a game action into this device's key code.
		key(canvas.getKeyCode(gameAction));
	}

	static boolean ended()
	{
		// The MIDlet has ended once the emulator's current MIDlet is no longer the one started.
		return MIDletBridge.getCurrentMIDlet() != RPGMIDlet.instance;
	}

	static int screen() throws Exception
	{
		return ((Number) get("screenState")).intValue();
	}

	static Object get(String name) throws Exception
	{
		Field f = field(name);
		// Static fields are read with a null target, instance fields from the canvas.
		return f.get(java.lang.reflect.Modifier.isStatic(f.getModifiers()) ? null : canvas);
	}

	static void set(String name, Object value) throws Exception
	{
		Field f = field(name);
		f.set(java.lang.reflect.Modifier.isStatic(f.getModifiers()) ? null : canvas, value);
	}

	static Object call(String name, Class<?>[] types, Object... args) throws Exception
	{
		// The parameter types must match exactly, for example byte.class for a byte parameter, or
		// the lookup throws.
		Method m = game.getDeclaredMethod(name, types);
		m.setAccessible(true);
		return m.invoke(java.lang.reflect.Modifier.isStatic(m.getModifiers()) ? null : canvas, args);
	}

	private static Field field(String name) throws Exception
	{
		Field f = game.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
