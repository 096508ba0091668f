/*
 * Drives the one booted MIDlet through Phone from the main menu into each screen that needs no
 * race and back, checking RaceCanvas's static state, the menu renderer's fields and the record
 * stores. Every test starts with Phone.menu or Phone.boot, because the state carries over between
 * tests. The tests that change options or key bindings put them back, since later tests rely on
 * them. The quit test ends the MIDlet's loop, and after that only Phone's direct painting drives
 * the canvas.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The screens a player reaches from the main menu without racing: start, help, about, records,
 * options, key setup and quit.
 */
public class MenuTest
{
	@Test
	public void startReachesMainMenu() throws Exception
	{
		RaceCanvas c = Phone.boot();
		Phone.menu();
		// Clearing skyClear and the save slot shows that the restart's loading fills the one again
		// and leaves nothing to resume.
		c.raceState.skyClear = null;
		SaveStore.saveGame("");
		Phone.restart();
		assertEquals(RaceCanvas.SOUND_PROMPT, RaceCanvas.state);
		assertNotNull(c.raceState.skyClear);
		// Down then fire picks the second answer, which turns sound off.
		Phone.press(Canvas.DOWN);
		Phone.fire();
		assertEquals(RaceCanvas.INTRO, RaceCanvas.state);
		assertFalse("sound off", c.raceState.soundOn);
		Phone.fire();
		assertEquals(RaceCanvas.GAMEMENU, RaceCanvas.state);
		// assertSame checks that the empty save is the "" literal itself, not just an equal
		// string.
		assertSame("nothing saved", "", c.savedGameData);
		// Up from item 0 wraps round to the last item.
		Phone.press(Canvas.UP);
		assertEquals("six items, Quit last", 5, c.menuScreen.selectedIndex);
	}

	@Test
	public void helpScrollsAndReturns() throws Exception
	{
		Phone.menu();
		ScreenRenderer m = Phone.canvas.menuScreen;
		Phone.choose(1);
		assertEquals(RaceCanvas.VIEW_HELP, RaceCanvas.state);
		assertEquals("HOW TO PLAY", m.loadedHelp[0]);
		Phone.press(Canvas.DOWN);
		Phone.press(Canvas.DOWN);
		// Each Down scrolls the help text by 8, so two presses give -16.
		assertEquals(-16, m.listOffset);
		Phone.press(Canvas.UP);
		Phone.press(Canvas.UP);
		Phone.press(Canvas.UP);
		// The third Up would reach +8, but the offset is held at 0.
		assertEquals("not past the top", 0, m.listOffset);
		Phone.fire();
		assertEquals(RaceCanvas.GAMEMENU, RaceCanvas.state);
		// Leaving help keeps the menu on the item that opened it.
		assertEquals(1, m.selectedIndex);
	}

	@Test
	public void aboutShowsNameVersionAndText() throws Exception
	{
		Phone.menu();
		ScreenRenderer m = Phone.canvas.menuScreen;
		Phone.choose(4);
		assertEquals(RaceCanvas.ABOUT, RaceCanvas.state);
		assertEquals("Rally", m.labels[0]);
		assertEquals("1.0.0", m.labels[1]);
		assertTrue(m.labels[2].length() > 0);
		Phone.fire();
		assertEquals(RaceCanvas.GAMEMENU, RaceCanvas.state);
		assertEquals(4, m.selectedIndex);
	}

	@Test
	public void championshipRecordsShowTheStoredTable() throws Exception
	{
		Phone.menu();
		// The LapRecords store is deleted, so the table is reset to empty rows before the screen
		// draws it.
		Phone.forget("LapRecords");
		LapRecords.resetRecords();
		Phone.choose(2);
		assertEquals(RaceCanvas.VIEW_RECORDS, RaceCanvas.state);
		Phone.frames(1);
		// the first row's "1." where no cloud passes
		int[] empty = Phone.pixels(15, 111, 8, 16);
		// loadRecords with a score of 42 writes a named row, and the next frame must change the
		// pixels of the first row.
		Game.totalScore = 42;
		LapRecords.loadRecords(5, "ACE");
		Phone.frames(1);
		assertFalse("row drawn", Arrays.equals(empty, Phone.pixels(15, 111, 8, 16)));
		Phone.fire();
		assertEquals(RaceCanvas.GAMEMENU, RaceCanvas.state);
		assertEquals(2, Phone.canvas.menuScreen.selectedIndex);
	}

	@Test
	public void optionsChangeSoundAccelDifficultyLanguage() throws Exception
	{
		Game g = Phone.menu();
		ScreenRenderer m = Phone.canvas.menuScreen;
		Phone.choose(3);
		assertEquals(RaceCanvas.OPTION_LIST, RaceCanvas.state);
		// Options item n shows as optionsItems[n + 1], and after each toggle the label names the
		// new state.
		boolean sound = g.soundOn;
		Phone.choose(0);
		assertEquals(!sound, g.soundOn);
		assertEquals("Sound " + (sound ? "Off" : "On"), Phone.canvas.optionsItems[1]);
		Phone.choose(0);
		assertEquals(sound, g.soundOn);

		Phone.choose(4);
		assertFalse(g.autoAccel);
		assertEquals("Acceleration: Manual", Phone.canvas.optionsItems[5]);
		Phone.choose(4);
		assertTrue(g.autoAccel);

		Phone.choose(3);
		assertEquals(RaceCanvas.VIEW_DIFFICULTY, RaceCanvas.state);
		Phone.choose(2);
		assertEquals(RaceCanvas.OPTION_LIST, RaceCanvas.state);
		assertEquals("Hard", g.difficultyLabel);
		assertEquals(2, g.difficulty);
		// Each difficulty sets its own baseTime: Hard gives 2.85, and Easy at index 0 gives 2.3.
		assertEquals(FixedMath.parse("2.85"), g.baseTime);
		assertEquals("Difficulty Hard", Phone.canvas.optionsItems[4]);
		// Clearing the cache makes getSettings read the store, whose string is
		// difficulty*sound:acceleration.
		SettingsStore.loaded = false;
		SettingsStore.settings = null;
		assertEquals("kept", "Hard*" + (sound ? "On" : "Off") + ":On", SettingsStore.getSettings());
		Phone.choose(3);
		Phone.choose(0);
		assertEquals(0, g.difficulty);
		assertEquals(FixedMath.parse("2.3"), g.baseTime);

		// Blanking the language shows that picking the first entry loads en, and that English text
		// translates to itself.
		m.languageCode = "";
		m.translationCount = 0;
		Phone.choose(1);
		assertEquals(RaceCanvas.VIEW_LANGUAGES, RaceCanvas.state);
		Phone.fire();
		assertEquals(RaceCanvas.OPTION_LIST, RaceCanvas.state);
		assertEquals("en", m.languageCode);
		assertEquals("New Game", m.translate("New Game"));

		Phone.choose(5);
		assertEquals(RaceCanvas.GAMEMENU, RaceCanvas.state);
	}

	@Test
	public void keySetupBindsKeysAndRefusesBlankOnes() throws Exception
	{
		Phone.menu();
		RaceCanvas c = Phone.canvas;
		Phone.choose(3);
		Phone.choose(2);
		assertEquals(RaceCanvas.VIEW_KEYS, RaceCanvas.state);
		assertEquals(0, c.menuScreen.selectedIndex);
		Phone.fire();
		// Fire on a row waits for the next key, which is bound and stored at once.
		assertTrue(c.menuScreen.waitingForKey);
		Phone.key(Canvas.KEY_NUM7);
		assertEquals(Canvas.KEY_NUM7, c.keyLeft);
		assertEquals(Canvas.KEY_NUM7, Settings.getSetting("keyLeft"));
		assertFalse(c.menuScreen.waitingForKey);

		// a stored layout with a blank key
		Settings.setSetting("keyDown", 0);
		// Up from row 0 wraps to the last row.
		Phone.press(Canvas.UP);
		assertEquals("Done", 4, c.menuScreen.selectedIndex);
		// With keyDown stored as 0, Done does not close the screen, which waits for a key again.
		Phone.fire();
		assertEquals("refused", RaceCanvas.VIEW_KEYS, RaceCanvas.state);
		assertTrue(c.menuScreen.waitingForKey);
		Phone.press(Canvas.UP);
		Phone.fire();
		Phone.key(Canvas.KEY_NUM9);
		assertEquals(Canvas.KEY_NUM9, Settings.getSetting("keyDown"));
		Phone.press(Canvas.DOWN);
		Phone.fire();
		assertEquals(RaceCanvas.OPTION_LIST, RaceCanvas.state);
		// Rereading the store shows that both bindings were written.
		Settings.loaded = false;
		assertEquals(Canvas.KEY_NUM7, Settings.getSetting("keyLeft"));
		assertEquals(Canvas.KEY_NUM9, Settings.getSetting("keyDown"));

		// Puts back the arrow defaults and reloads them, as later tests press keys through the
		// canvas's action codes.
		Settings.setSetting("keyLeft", -3);
		Settings.setSetting("keyDown", -2);
		c.loadKeyBindings();
	}

	/** true while a thread runs Rally's frame loop */
	private static boolean loopRuns()
	{
		// Looks at every live thread's stack, so the loop is found whatever its thread is called.
		for(StackTraceElement[] stack : Thread.getAllStackTraces().values())
			for(StackTraceElement e : stack)
				if(e.getClassName().equals("Rally") && e.getMethodName().equals("run"))
					return true;
		return false;
	}

	@Test
	public void quitAsksThenSavesOptionsAndEnds() throws Exception
	{
		Game g = Phone.menu();
		RaceCanvas c = Phone.canvas;
		// Item 5 asks to quit; answer 1 is No, which leaves the MIDlet current and its loop
		// running.
		Phone.choose(5);
		assertEquals(RaceCanvas.CONFIRM_EXIT, RaceCanvas.state);
		Phone.choose(1);
		assertEquals("No", RaceCanvas.GAMEMENU, RaceCanvas.state);
		assertSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
		assertTrue(loopRuns());

		// These option values must outlive the MIDlet through the store that Yes writes.
		g.autoAccel = false;
		g.soundOn = false;
		g.difficultyLabel = "Medium";
		Phone.choose(5);
		Phone.choose(0);
		assertFalse("the MIDlet has ended", MIDletBridge.getCurrentMIDlet() instanceof Rally);
		// Waits up to 20 × 50 ms = 1 s for the loop thread to leave run.
		for(int i = 0; i < 20 && loopRuns(); i++)
			Thread.sleep(50);
		assertFalse("its frame loop has ended", loopRuns());

		// the next start reads the options back
		SettingsStore.loaded = false;
		SettingsStore.settings = null;
		// A new Game reads the stored options back, and Medium maps to difficulty 1.
		Game next = new Game(c);
		assertEquals("Medium", next.difficultyLabel);
		assertEquals(1, next.difficulty);
		assertFalse(next.soundOn);
		assertFalse(next.autoAccel);

		// Restores the options and the menu for later tests; Phone keeps its canvas, so menu still
		// paints it directly though the MIDlet has ended.
		g.autoAccel = true;
		g.difficultyLabel = "Easy";
		g.refreshDifficulty();
		Phone.menu();
	}
}
