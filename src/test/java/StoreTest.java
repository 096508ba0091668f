/*
 * Writes and reads each record store through the game's static helpers. Between write and read,
 * the loaded flags or caches are cleared so that the values read come from the store. Phone.forget
 * deletes stores to show first-run behaviour, and the tests put back the bindings and options that
 * other tests rely on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * What the game keeps between runs (key bindings, saved championship, lap records and table,
 * options) read back from the record stores, and the saved championship's string.
 */
public class StoreTest
{
	@Test
	public void keyBindings() throws Exception
	{
		Phone.boot();
		Settings.setSetting("keyUp", 50);
		// A name that is not a key reads back as 0.
		Settings.setSetting("noSuchKey", 7);
		Settings.loaded = false;
		// Clearing the loaded flag and zeroing a cached value make the next read come from the
		// store.
		Settings.values[4] = 0;
		assertEquals(50, Settings.getSetting("keyUp"));
		assertEquals(0, Settings.getSetting("noSuchKey"));
		Settings.setSetting("keyUp", -1);

		Phone.forget("KeySettings");
		Settings.loaded = false;
		// With no store, the values already in the array are returned as they are.
		Settings.values = new int[] {0, 0, 0, Canvas.FIRE, 0, 0};
		assertEquals("a first run keeps the start values", 0, Settings.getSetting("keyLeft"));
		Phone.canvas.loadKeyBindings();
		Settings.loaded = false;
		assertEquals("arrow defaults written", -3, Settings.getSetting("keyLeft"));
		assertEquals(-2, Settings.getSetting("keyDown"));
		// Stores the canvas's own fire code for later tests.
		Settings.setSetting("keyFire", Phone.code(Canvas.FIRE));
	}

	@Test
	public void savedGame() throws Exception
	{
		Phone.forget("SavedGame");
		// With no store, loadGame returns the "" literal itself.
		assertSame("nothing saved", "", SaveStore.loadGame());
		SaveStore.saveGame("2#ACE@7*3*0*");
		assertEquals("2#ACE@7*3*0*", SaveStore.loadGame());
		SaveStore.saveGame("");
		assertSame("emptied", "", SaveStore.loadGame());
	}

	@Test
	public void lapRecordsAndTable() throws Exception
	{
		Phone.forget("LapRecords");
		LapRecords.resetRecords();
		for(int i = 0; i < 10; i++)
			assertEquals("XXX", LapRecords.recordName(i));
		assertEquals("---", LapRecords.recordLabel(2));
		assertEquals(0, LapRecords.recordTime(2));
		// With no record the time is 0, so a lap above 0 counts as best and 0 does not.
		assertTrue("any lap beats no record", LapRecords.isBestTime(2, 99999));
		assertFalse(LapRecords.isBestTime(2, 0));

		LapRecords.saveRecord(2, 61000, "ZED");
		Game.totalScore = 10;
		// Each loadRecords call submits the current totalScore under a profile id and name;
		// profile 1 comes twice and ends at 40.
		LapRecords.loadRecords(1, "AAA");
		Game.totalScore = 30;
		LapRecords.loadRecords(2, "BBB");
		Game.totalScore = 40;
		LapRecords.loadRecords(1, "AAA");
		// resetRecords reads the store again, so the checks below see what was written; the rows
		// are ordered by score.
		LapRecords.resetRecords();
		assertEquals("ZED", LapRecords.recordLabel(2));
		assertEquals(61000, LapRecords.recordTime(2));
		// A lap must be strictly faster than the record: 60999 beats 61000, but 61000 does not.
		assertTrue(LapRecords.isBestTime(2, 60999));
		assertFalse(LapRecords.isBestTime(2, 61000));
		assertEquals("a championship keeps one row", "AAA", LapRecords.recordName(0));
		assertEquals(40, LapRecords.recordScore(0));
		assertEquals("BBB", LapRecords.recordName(1));
		assertEquals(30, LapRecords.recordScore(1));
		assertEquals("XXX", LapRecords.recordName(2));
	}

	@Test
	public void options() throws Exception
	{
		Phone.forget("GameSettings");
		SettingsStore.loaded = false;
		SettingsStore.settings = null;
		// With no store, getSettings gives Easy, sound on and automatic acceleration.
		assertEquals("first run", "Easy*On:On", SettingsStore.getSettings());
		SettingsStore.saveSettings("Hard*Off:On");
		SettingsStore.loaded = false;
		SettingsStore.settings = null;
		assertEquals("Hard*Off:On", SettingsStore.getSettings());
		Phone.forget("GameSettings");
		SettingsStore.saveSettings("Easy*Off:Off");
		assertNull("a failed write closes the store", SettingsStore.recordStore);
		SettingsStore.loaded = false;
		// Writes the running game's options back after the failed write.
		Phone.canvas.raceState.saveSettings();
	}

	@Test
	public void savedChampionshipString() throws Exception
	{
		Game g = Phone.menu();
		String[] names = RaceManager.rivalNames.clone();
		int[] scores = {30, 22, 19, 10, 8, 5, 3, 1, 0};
		// Changes the shared statics under the canvas's lock, as Phone does, and sets the state
		// back to the menu before releasing it.
		synchronized(Phone.canvas)
		{
			g.selectedTrack = 3;
			g.profileId = 1234;
			MenuInput.playerName = "ACE";
			Game.lapSetting = 4;
			Game.totalScore = 17;
			System.arraycopy(scores, 0, RaceManager.rivalPoints, 0, 9);
			// Builds the save string in the form the championship save writes: track#name@profile,
			// then encodeState's fields.
			String s = g.selectedTrack + "#" + MenuInput.playerName + "@" + g.profileId + g.encodeState();

			g.selectedTrack = 0;
			g.profileId = 0;
			MenuInput.playerName = "";
			Game.lapSetting = 3;
			Game.totalScore = 0;
			// Fresh empty arrays show that the rival names and points come back from the string.
			RaceManager.rivalNames = new String[9];
			RaceManager.rivalPoints = new int[9];
			g.loadSavedGame(s);
			assertEquals(RaceCanvas.TRACK_LOADING, RaceCanvas.state);
			RaceCanvas.state = RaceCanvas.GAMEMENU;
		}
		assertEquals(3, g.selectedTrack);
		assertEquals(1234, g.profileId);
		assertEquals("ACE", MenuInput.playerName);
		assertEquals("ACE", MenuInput.text);
		assertEquals(4, Game.lapSetting);
		assertEquals(17, Game.totalScore);
		for(int i = 0; i < 9; i++)
		{
			assertEquals(names[i], RaceManager.rivalNames[i]);
			assertEquals(scores[i], RaceManager.rivalPoints[i]);
		}
		// A loaded save goes to the saved track's qualifying: raceType 40, mode 30, stage 0, and a
		// one-lap target despite lapSetting 4.
		assertEquals("the track's qualifying", 40, g.raceType);
		assertEquals(30, g.raceMode);
		assertEquals(0, g.stage);
		assertEquals(1, Game.lapTarget);
	}
}
