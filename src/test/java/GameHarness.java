import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator without a window and drives it with key codes as the
 * device does. Game classes are touched only after the emulator has created the MIDlet.
 */
public abstract class GameHarness
{
	static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;
	static Canvas canvas;
	static Class<?> game;

	static void startGame() throws Exception
	{
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] { "--appclassloader", "system", "RPGMIDlet" });
		waitFor("the canvas", () -> RPGMIDlet.instance != null && MIDletBridge.getMIDletAccess(RPGMIDlet.instance).getDisplayAccess().getCurrent() != null);
		canvas = (Canvas) MIDletBridge.getMIDletAccess(RPGMIDlet.instance).getDisplayAccess().getCurrent();
		game = canvas.getClass();
	}

	static void startToTitle() throws Exception
	{
		startGame();
		waitFor("the title", () -> screen() == 11);
	}

	interface Check { boolean holds() throws Exception; }

	static void waitFor(String what, Check check) throws Exception
	{
		long end = System.currentTimeMillis() + 20000;
		while (!check.holds()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(20);
		}
	}

	/** True while no key is waiting and the game loop is not inside a key handler. */
	static boolean idle() throws Exception
	{
		if (((Number) get("LastKey")).intValue() != -1000) return false;
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
			for (StackTraceElement e : stack)
				if (e.getMethodName().equals("doKey") && e.getClassName().equals("RPGCanvas")) return false;
		return true;
	}

	/** Presses and releases one key, then waits until the game loop has handled it. */
	static void key(int code) throws Exception
	{
		waitFor("the game to be idle", GameHarness::idle);
		call("keyPressed", new Class<?>[] { int.class }, code);
		call("keyReleased", new Class<?>[] { int.class }, code);
		waitFor("key " + code + " to be handled", () -> idle() || ended());
	}

	static void action(int gameAction) throws Exception
	{
		key(canvas.getKeyCode(gameAction));
	}

	static boolean ended()
	{
		return MIDletBridge.getCurrentMIDlet() != RPGMIDlet.instance;
	}

	static int screen() throws Exception
	{
		return ((Number) get("screenState")).intValue();
	}

	static Object get(String name) throws Exception
	{
		Field f = field(name);
		return f.get(java.lang.reflect.Modifier.isStatic(f.getModifiers()) ? null : canvas);
	}

	static void set(String name, Object value) throws Exception
	{
		Field f = field(name);
		f.set(java.lang.reflect.Modifier.isStatic(f.getModifiers()) ? null : canvas, value);
	}

	static Object call(String name, Class<?>[] types, Object... args) throws Exception
	{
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
