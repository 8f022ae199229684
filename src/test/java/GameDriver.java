import java.lang.reflect.Field;
import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator's headless mode, in this JVM, and plays it as a player
 * does: taps go through GameScreen.pointerPressed/pointerReleased at a layer's position, and each
 * frame is one run of the game's own TickTask. The game's 30 fps timer is stopped once loading
 * ends, so frames advance only when a test asks for them.
 */
final class GameDriver
{
	final Code game;
	final GameScreen screen;
	private final TickTask tick;

	private GameDriver(Code game) throws Exception
	{
		this.game = game;
		long end = System.currentTimeMillis() + 20000;
		Timer timer = null;
		Field timerField = GameScreen.class.getDeclaredField("frameTimer");
		timerField.setAccessible(true);
		GameScreen found = null;
		while (System.currentTimeMillis() < end)
		{
			Displayable current = Display.getDisplay(game).getCurrent();
			if (current instanceof GameScreen)
			{
				found = (GameScreen)current;
				timer = (Timer)timerField.get(found);
			}
			if (timer != null && !loaderRunning())
			{
				break;
			}
			Thread.sleep(20);
		}
		if (timer == null || loaderRunning())
		{
			throw new IllegalStateException("the game did not finish loading");
		}
		timer.cancel();
		Thread.sleep(60);
		this.screen = found;
		this.tick = new TickTask(found);
		// the first frame, which shows the first page
		tick(1);
	}

	private static boolean loaderRunning()
	{
		for (Thread t : Thread.getAllStackTraces().keySet())
		{
			if (t instanceof ResourceLoader && t.isAlive())
			{
				return true;
			}
		}
		return false;
	}

	/** A first launch: a new emulator with an empty record store. */
	static GameDriver launch() throws Exception
	{
		System.setProperty("java.awt.headless", "true");
		System.setProperty("microedition.platform", "MicroEmulator-2.0");
		Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory", "--resizableDevice", "400", "240", "Code" });
		return new GameDriver((Code)MIDletBridge.getCurrentMIDlet());
	}

	/** The next launch of the MIDlet in the same emulator, which keeps its record store. */
	GameDriver relaunch() throws Exception
	{
		((Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);
		Code next = (Code)MIDletBridge.getCurrentMIDlet();
		if (next == game)
		{
			throw new IllegalStateException("the MIDlet was not launched again");
		}
		return new GameDriver(next);
	}

	void tick(int frames)
	{
		for (int i = 0; i < frames; ++i)
		{
			tick.run();
		}
	}

	String page()
	{
		return screen.getString("app", "currentPage");
	}

	int getInt(String object, String property)
	{
		return screen.getInt(object, property);
	}

	String getString(String object, String property)
	{
		return screen.getString(object, property);
	}

	void set(String object, String property, int value)
	{
		screen.setInt(object, property, value);
	}

	boolean visible(String layer)
	{
		return "true".equals(getString(layer, "visible"));
	}

	/**
	 * Presses the middle of a drawn layer, holds it for four frames (a short tap at 30 fps), releases
	 * it, then runs one more frame. The game acts on a press in the second frame.
	 */
	void tap(String layer)
	{
		int w = getInt(layer, "width");
		int h = getInt(layer, "height");
		if (w <= 0 || h <= 0 || !visible(layer))
		{
			throw new IllegalStateException(layer + " is not on screen");
		}
		tapAt(getInt(layer, "x") + w / 2, getInt(layer, "y") + h / 2);
	}

	void tapAt(int x, int y)
	{
		screen.pointerPressed(x, y);
		tick(4);
		screen.pointerReleased(x, y);
		tick(1);
	}

	/** Runs frames until the page is showing, at most max of them. */
	boolean waitPage(String page, int max)
	{
		for (int i = 0; i < max && !page.equals(page()); ++i)
		{
			tick(1);
		}
		// one frame on the new page, which shows its layers
		tick(1);
		return page.equals(page());
	}

	/** Runs frames until the level page is in the given state, at most max of them. */
	boolean waitState(String page, int state, int max)
	{
		for (int i = 0; i < max && getInt(page, "state") != state; ++i)
		{
			tick(1);
		}
		// one frame in the new state, which shows its popup
		tick(1);
		return getInt(page, "state") == state;
	}

	/** From the main menu through the chapters, Level1's box and the tutorial to Level1's intro. */
	void enterLevel1()
	{
		tap("BGSplash");
		waitPage("ChaptersPage", 60);
		tap("ButtonLA");
		tap("LevelBox1");
		waitPage("HowToPlayPage", 60);
		for (int i = 0; i < 4; ++i)
		{
			tap("ButtonNext");
		}
		tap("ButtonPlay");
		waitPage("Level1", 60);
	}

	/** Opens a level from the level pages (it must be unlocked) and taps Start. */
	void play(int level)
	{
		tap("BGSplash");
		waitPage("ChaptersPage", 60);
		tap("ButtonLA");
		if (level > 8)
		{
			tap("ButtonRightArrow");
		}
		tap("LevelBox" + level);
		waitPage("Level" + level, 60);
		tap("ButtonStart");
	}

	/** Active cars of a group: "User" or "AI". */
	java.util.List cars(String group)
	{
		java.util.List list = new java.util.ArrayList();
		String level = game.levelName;
		for (int i = 0; i < getInt(level, "vehicles.length"); ++i)
		{
			String car = screen.getArrayItem(level, "vehicles", i);
			if (getInt(car, "active") == 1 && group.equals(getString(car, "group")))
			{
				list.add(car);
			}
		}
		return list;
	}

	/** User cars held at a breaker, by x (front first on a lane going left). */
	java.util.List queue(String breaker)
	{
		java.util.List list = new java.util.ArrayList();
		for (Object car : cars("User"))
		{
			if (breaker.equals(getString((String)car, "breaker")) && getInt((String)car, "state") == 0)
			{
				int i = 0;
				while (i < list.size() && getInt((String)list.get(i), "x") < getInt((String)car, "x"))
				{
					++i;
				}
				list.add(i, car);
			}
		}
		return list;
	}

	int queued(String breaker)
	{
		return queue(breaker).size();
	}

	/** Runs frames until a car waits at the breaker, at most max of them; gives the queue. */
	java.util.List waitQueue(String breaker, int max)
	{
		for (int i = 0; i < max && queued(breaker) == 0; ++i)
		{
			tick(1);
		}
		return queue(breaker);
	}

	boolean userMoving()
	{
		for (Object car : cars("User"))
		{
			if (getInt((String)car, "state") == 1)
			{
				return true;
			}
		}
		return false;
	}

	/** Runs frames until an AI car has just entered (drawn once at its spawn point). */
	String waitFreshAi(int max)
	{
		for (int i = 0; i < max; ++i)
		{
			tick(1);
			for (Object car : cars("AI"))
			{
				if (getInt((String)car, "y") < -25)
				{
					return (String)car;
				}
			}
		}
		throw new IllegalStateException("no AI car entered");
	}

	/**
	 * On Level1: waits for two cars at the red light with none on the way, then turns the light
	 * green at the given pass after an AI car enters. 22 lets both cars cross behind that AI car
	 * and ahead of the next one; about 12 sends the first car into it.
	 */
	void releaseAfterAi(int pass)
	{
		for (int i = 0; i < 40; ++i)
		{
			waitFreshAi(400);
			if (queued("B1") >= 2 && !userMoving())
			{
				tick(pass - 2);
				tap("RedLightLeft");
				return;
			}
		}
		throw new IllegalStateException("no queue to release");
	}

	/** Plays Level1 from its intro to the win page; red again once the two cars are through. */
	void winLevel1()
	{
		if (getInt("Level1", "state") == 0)
		{
			tap("ButtonStart");
		}
		releaseAfterAi(22);
		finishWin();
	}

	/** After releaseAfterAi(22): red again once the two cars are through, then waits for the win page. */
	void finishWin()
	{
		tick(11);
		tap("RedLightLeft");
		if (!waitPage("WinPage", 600))
		{
			throw new IllegalStateException("Level1 was not won, state " + getInt("Level1", "state"));
		}
	}

	/** Crashes a car into the AI traffic on Level1 and waits for the crash popup. */
	void crashLevel1()
	{
		if (getInt("Level1", "state") == 0)
		{
			tap("ButtonStart");
		}
		releaseAfterAi(12);
		if (!waitState("Level1", 4, 300))
		{
			throw new IllegalStateException("no crash popup, state " + getInt("Level1", "state"));
		}
	}

	/** Writes the save slots that unlock every level, as the game saves them, and launches again. */
	GameDriver unlockAll() throws Exception
	{
		RecordStore store = RecordStore.openRecordStore("TF4_0", false);
		for (int level = 2; level <= 15; ++level)
		{
			store.setRecord(2 * level + 3, "1".getBytes(), 0, 1);
		}
		return relaunch();
	}

	static int record(int id) throws Exception
	{
		// Left open: the emulator hands out the game's own store, which a close would close.
		RecordStore store = RecordStore.openRecordStore("TF4_0", false);
		return Integer.parseInt(new String(store.getRecord(id)));
	}
}
