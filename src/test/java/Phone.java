import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Boots the Rally MIDlet once in MicroEmulator's headless mode (in-memory record stores) and
 * drives its RaceCanvas: keys in, frames painted, state read back. The MIDlet's own loop paints
 * too, about every 85 ms, until a test quits the MIDlet.
 */
public final class Phone
{
	public static Rally midlet;
	public static RaceCanvas canvas;
	private static Image screen;

	public static synchronized RaceCanvas boot() throws Exception
	{
		if(canvas == null)
		{
			Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", "Rally.jad", "Rally"});
			for(int i = 0; i < 200 && !(MIDletBridge.getCurrentMIDlet() instanceof Rally); i++)
				Thread.sleep(50);
			midlet = (Rally)MIDletBridge.getCurrentMIDlet();
			for(int i = 0; i < 200 && midlet.canvas == null; i++)
				Thread.sleep(50);
			canvas = midlet.canvas;
			screen = Image.createImage(240, 320);
		}
		return canvas;
	}

	/**
	 * Boots if needed, answers the start screens (sound off), and puts the game on the main menu
	 * with its first item chosen and nothing to resume.
	 */
	public static Game menu() throws Exception
	{
		boot();
		for(int i = 0; i < 200 && RaceCanvas.state < RaceCanvas.INTRO; i++)
			frames(1);
		if(RaceCanvas.state == RaceCanvas.SOUND_PROMPT)
		{
			canvas.menuScreen.selectedIndex = 1;
			fire();
		}
		if(RaceCanvas.state == RaceCanvas.INTRO)
			fire();
		Game g = canvas.raceState;
		synchronized(canvas)
		{
			RaceCanvas.state = RaceCanvas.GAMEMENU;
			canvas.menuScreen.selectedIndex = 0;
			canvas.menuScreen.nextIndex = 0;
			canvas.menuScreen.listOffset = 0;
			canvas.savedGameData = "";
			canvas.inputLock = 0;
			g.resumable = false;
			g.inputPending = g.releasePending = g.flagsDirty = false;
			g.upHeld = g.downHeld = g.leftHeld = g.rightHeld = g.fireHeld = g.menuHeld = false;
		}
		return g;
	}

	/**
	 * Starts the game again from its loading screen, as after a restart with the same record
	 * stores, and paints until the sound prompt shows.
	 */
	public static void restart() throws Exception
	{
		boot();
		synchronized(canvas)
		{
			RaceCanvas.state = RaceCanvas.Loading;
			canvas.loadStep = 0;
			canvas.menuScreen.selectedIndex = 0;
			canvas.menuScreen.optionIndex = 0;
			canvas.savedGameData = "";
			canvas.raceState.resumable = false;
		}
		for(int i = 0; i < 40 && RaceCanvas.state != RaceCanvas.SOUND_PROMPT; i++)
			frames(1);
		if(RaceCanvas.state != RaceCanvas.SOUND_PROMPT)
			throw new AssertionError("no sound prompt, state " + RaceCanvas.state);
	}

	/** Deletes a record store, as on a phone the game never ran on. */
	public static void forget(String store) throws Exception
	{
		boot();
		try
		{
			RecordStore.deleteRecordStore(store);
		}
		catch(RecordStoreNotFoundException e)
		{
		}
	}

	public static Graphics frames(int n)
	{
		Graphics g = screen.getGraphics();
		for(int i = 0; i < n; i++)
			canvas.paint(g);
		return g;
	}

	/** The ARGB pixels of a part of the last painted frame. */
	public static int[] pixels(int x, int y, int w, int h)
	{
		int[] rgb = new int[w * h];
		screen.getRGB(rgb, 0, w, x, y, w, h);
		return rgb;
	}

	public static int code(int action)
	{
		return canvas.getKeyCode(action);
	}

	/** Presses and releases a key, with a frame painted after each. */
	public static void key(int keyCode)
	{
		canvas.keyPressed(keyCode);
		frames(1);
		canvas.keyReleased(keyCode);
		frames(1);
	}

	public static void press(int action)
	{
		key(code(action));
	}

	public static void fire()
	{
		press(Canvas.FIRE);
	}

	/** Moves a vertical menu down to an item, fires it and lets the next menu slide in. */
	public static void choose(int item)
	{
		for(int i = 0; i < 10 && canvas.menuScreen.selectedIndex != item; i++)
			press(Canvas.DOWN);
		if(canvas.menuScreen.selectedIndex != item)
			throw new AssertionError("menu item " + item + " not reached in state " + RaceCanvas.state);
		fire();
		frames(12);
	}

	/** Paints frames while the track loads, until the race screen shows. */
	public static void toRace()
	{
		for(int i = 0; i < 30 && RaceCanvas.state != RaceCanvas.RACE; i++)
			frames(1);
		if(RaceCanvas.state != RaceCanvas.RACE)
			throw new AssertionError("no race, state " + RaceCanvas.state);
	}

	/**
	 * Drives the player's car with the throttle key held and a steering autopilot, frame by
	 * frame, while the race screen shows and until done is true or max frames have passed;
	 * returns the frames painted.
	 */
	public static int drive(int max, BooleanSupplier done)
	{
		Game g = canvas.raceState;
		canvas.keyPressed(code(Canvas.UP));
		int n = 0;
		for(; n < max && RaceCanvas.state == RaceCanvas.RACE && !done.getAsBoolean(); n++)
		{
			RaceCar p = g.raceManager.player;
			TrackSegment[] s = g.raceManager.segments;
			TrackSegment t = s[(p.segment + s.length - 1) % s.length];
			long e = p.lateralPos + 4 * p.velocity.dot(t.y);
			g.leftHeld = e > 32768;
			g.rightHeld = e < -32768;
			frames(1);
		}
		g.leftHeld = g.rightHeld = false;
		canvas.keyReleased(code(Canvas.UP));
		return n;
	}

	/** Drives until the race screen is left. */
	public static void finish()
	{
		drive(4000, () -> false);
		if(RaceCanvas.state == RaceCanvas.RACE)
			throw new AssertionError("race not over");
	}

	/** Moves the name-entry cursor to a letter of the grid with the arrow keys and types it. */
	public static void type(char c)
	{
		int cell = MenuInput.LAYOUT.indexOf(c);
		for(int i = 0; i < 4 && MenuInput.cursorRow != cell / MenuInput.COLUMNS; i++)
			press(Canvas.DOWN);
		for(int i = 0; i < 10 && MenuInput.cursorColumn != cell % MenuInput.COLUMNS; i++)
			press(Canvas.RIGHT);
		fire();
	}

	/** On the name-entry screen: deletes what is typed, types the name and ends. */
	public static void enterName(String name)
	{
		while(MenuInput.text.length() > 0)
			type('<');
		for(int i = 0; i < name.length(); i++)
			type(name.charAt(i));
		type('>');
	}

	/**
	 * A closed track of five segments, all points positive, 800 units round: segments 0 and 1 run
	 * straight along x (100 units each), then 200 along depth, 200 back along x and 200 back to
	 * the start.
	 */
	public static TrackSegment[] loop()
	{
		long[][] p = {{100, 100}, {200, 100}, {300, 100}, {300, 300}, {100, 300}};
		TrackSegment[] s = new TrackSegment[p.length];
		for(int i = 0; i < p.length; i++)
			s[i] = new TrackSegment(pair(p[i]), pair(p[(i + 1) % p.length]), pair(p[(i + 2) % p.length]), FixedMath.fromInt(10));
		return s;
	}

	private static LongPair pair(long[] xy)
	{
		LongPair p = new LongPair();
		p.set(FixedMath.fromInt(xy[0]), FixedMath.fromInt(xy[1]));
		return p;
	}
}
