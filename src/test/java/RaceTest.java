/*
 * Plays whole races through Phone: menu items are chosen by index, and the throttle is held while
 * the autopilot steers. The tests check Game, RaceManager and RaceCar state and the results
 * tables. The asserts show the stages a race passes: 6 at a lit start, 4 once the lights begin, 3
 * on a start without lights, and 2 after the player crosses the line. The lap count is 1 at that
 * first crossing, so one lap driven gives 2. Game.lapTarget and lapSetting are shared statics, set
 * by the tests before they load a race.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The races as a player reaches them from the main menu: quick race, practice, pause, GP race
 * with qualifying, championship; each driven frame by frame by Phone's autopilot.
 */
public class RaceTest
{
	@Test
	public void quickRaceEndsOnResults() throws Exception
	{
		Game g = Phone.menu();
		MenuInput.playerName = "ACE";
		// A track chosen earlier is not kept: the track screen opens on track 0.
		g.selectedTrack = 3;
		Phone.choose(0);
		Phone.choose(0);
		assertEquals(RaceCanvas.VIEW_TRACK, RaceCanvas.state);
		assertEquals("the record shown is Alpine's", 0, g.selectedTrack);
		Game.lapTarget = 1;
		Phone.press(Canvas.RIGHT);
		assertEquals(1, g.selectedTrack);
		Phone.press(Canvas.LEFT);
		assertEquals(0, g.selectedTrack);
		Phone.fire();
		Phone.fire();
		Phone.toRace();
		RaceCar p = g.raceManager.player;
		assertEquals(6, g.raceStage);
		// Drives until the lights begin; the player's car must not have moved yet.
		Phone.drive(100, () -> g.raceStage == 4);
		assertEquals("no move during the lights", 0L, p.speed);
		Phone.drive(100, () -> g.raceStage == 2);
		assertEquals("lights over", 2, g.raceStage);
		// the player waits on the grid until two rivals have finished
		g.downHeld = true;
		// Holding Down keeps the player back; a rival has finished once its lapsDone passes
		// lapTarget, 1 here.
		for(int i = 0; i < 5000 && Arrays.stream(g.raceManager.aiCars).filter(r -> r.lapsDone > Game.lapTarget).count() < 2; i++)
			Phone.frames(1);
		g.downHeld = false;

		Phone.finish();
		assertEquals(RaceCanvas.RACE_RESULTS, RaceCanvas.state);
		// One lap after the crossing that starts the clock gives lapCount 2, so that single lap is
		// both best lap and total.
		assertEquals(2, p.lapCount);
		assertEquals(p.bestLapTime, p.totalTime);
		Rival[] rows = g.raceManager.cars;
		// After a race, racePlace is 1-based, so row place - 1 holds the player.
		int place = RaceCar.racePlace;
		assertTrue(place >= 1 && place <= 10);
		assertEquals("the HUD's place", "ACE", rows[place - 1].name);
		assertEquals(p.totalTime, rows[place - 1].timeKey);
		assertEquals(RaceManager.scorePoints[place - 1], p.points);
		// The rows are sorted by timeKey, smallest first.
		for(int i = 1; i < rows.length; i++)
			assertTrue("row " + i, rows[i].timeKey >= rows[i - 1].timeKey);
		Phone.fire();
		assertEquals(RaceCanvas.GAMEMENU, RaceCanvas.state);
	}

	@Test
	public void nameIsAskedTheFirstTime() throws Exception
	{
		Game g = Phone.menu();
		// An empty stored name makes the race end on name entry.
		MenuInput.playerName = "";
		MenuInput.text = "";
		Phone.choose(0);
		Phone.choose(0);
		Game.lapTarget = 1;
		Phone.fire();
		Phone.fire();
		Phone.toRace();
		Phone.finish();
		assertEquals(RaceCanvas.ENTER_NAME, RaceCanvas.state);

		// Left from column 0 wraps to 9, the last of ten columns.
		MenuInput.cursorColumn = 0;
		Phone.press(Canvas.LEFT);
		assertEquals("wraps", 9, MenuInput.cursorColumn);
		Phone.type('>');
		assertEquals("an empty name is refused", RaceCanvas.ENTER_NAME, RaceCanvas.state);
		Phone.type('A');
		Phone.type('B');
		Phone.type('X');
		// '<' deletes the last letter, so ABX becomes AB.
		Phone.type('<');
		assertEquals("AB", MenuInput.text);
		Phone.type('>');
		assertEquals(RaceCanvas.RACE_RESULTS, RaceCanvas.state);
		assertEquals("AB", MenuInput.playerName);
		assertEquals("AB", g.raceManager.player.playerName);
	}

	@Test
	public void practiceHasChosenWeatherAndStartsTheClockAtTheLine() throws Exception
	{
		Game g = Phone.menu();
		// Item 1 of the race menu is practice; fire passes its first screen, then each Right steps
		// the weather.
		Phone.choose(0);
		Phone.choose(1);
		Phone.fire();
		Phone.press(Canvas.RIGHT);
		assertEquals("Cloudy", g.weatherLabel);
		assertTrue(RaceManager.overcast && !RaceManager.rainy);
		Phone.press(Canvas.RIGHT);
		assertEquals("Drizzle", g.weatherLabel);
		assertTrue(RaceManager.overcast && RaceManager.rainy);
		Phone.fire();
		assertEquals(RaceCanvas.CHAMPIONSHIP_TUNING, RaceCanvas.state);
		// Item 4 of the tuning menu starts the race.
		Phone.choose(4);
		Phone.toRace();
		assertEquals("no lights", 3, g.raceStage);
		// Practice sets a 99-lap target whatever was set before.
		assertEquals(99, Game.lapTarget);

		// Stage 2 comes at the first crossing, and startMillis must then be under a second old, so
		// the clock starts at the line, not at load.
		Phone.drive(200, () -> g.raceStage == 2);
		long started = System.currentTimeMillis() - g.startMillis;
		assertEquals(2, g.raceStage);
		assertEquals(1, g.raceManager.player.lapCount);
		assertTrue("clock started at the line, " + started + " ms ago", started < 1000);
		assertTrue(RaceManager.overcast && RaceManager.rainy);
	}

	@Test
	public void pauseAndResumeKeepsTheRace() throws Exception
	{
		Game g = Phone.menu();
		Phone.choose(0);
		Phone.choose(0);
		Phone.fire();
		Phone.fire();
		Phone.toRace();
		Phone.drive(60, () -> false);
		RaceCar p = g.raceManager.player;
		int segment = p.segment;

		// Key 0 pauses the race to the main menu and keeps it resumable.
		Phone.key(Canvas.KEY_NUM0);
		assertEquals(RaceCanvas.GAMEMENU, RaceCanvas.state);
		assertTrue(g.resumable);
		Phone.press(Canvas.UP);
		assertEquals("the menu has Resume Game", 6, Phone.canvas.menuScreen.selectedIndex);
		// The 150 ms wait must show up in totalPaused; with the extra item, item 1 is Resume Game.
		Thread.sleep(150);
		Phone.choose(1);
		assertEquals(RaceCanvas.RACE, RaceCanvas.state);
		assertSame(p, g.raceManager.player);
		assertTrue("paused " + g.totalPaused, g.totalPaused >= 150);
		assertEquals(1, g.resumeCount);
		Phone.drive(20, () -> false);
		// Twenty more frames must carry the car onto another segment.
		assertNotEquals("the race goes on", segment, p.segment);
		assertEquals(RaceCanvas.RACE, RaceCanvas.state);
	}

	@Test
	public void gpRaceStartsFromTheQualifyingPlace() throws Exception
	{
		Game g = Phone.menu();
		Phone.choose(0);
		// Item 2 is the GP race; lapSetting 1 gives the race after qualifying one lap.
		Phone.choose(2);
		Game.lapSetting = 1;
		Phone.fire();
		Phone.fire();
		assertEquals(RaceCanvas.CHAMPIONSHIP_TUNING, RaceCanvas.state);
		Phone.choose(4);
		assertEquals(RaceCanvas.QUALIFYING_ROUND, RaceCanvas.state);
		Phone.fire();
		Phone.toRace();
		assertEquals("qualifying has no lights", 3, g.raceStage);
		Phone.finish();

		RaceCar p = g.raceManager.player;
		assertEquals(RaceCanvas.ENTER_NAME, RaceCanvas.state);
		// Qualifying stores the total and best lap, and the place here is 0-based, with the
		// player's row keyed by their sum.
		assertEquals(p.totalTime, RaceCar.qualifyingTimes[0]);
		assertEquals(p.bestLapTime, RaceCar.qualifyingTimes[1]);
		int place = RaceCar.racePlace;
		assertTrue("a fast lap is among the first three", place >= 0 && place <= 2);
		assertEquals(p.totalTime + p.bestLapTime, g.raceManager.cars[place].timeKey);
		Phone.enterName("GP");
		assertEquals(RaceCanvas.QUALIFYING_RESULTS, RaceCanvas.state);
		Phone.fire();
		assertEquals(RaceCanvas.CHAMPIONSHIP_TUNING, RaceCanvas.state);
		assertEquals(1, Game.lapTarget);
		Phone.choose(4);
		Phone.toRace();

		p = g.raceManager.player;
		TrackSegment start = g.raceManager.segments[0];
		LongPair d = new LongPair();
		// Takes the vector from the start segment's x point to the car and projects it on z, in
		// fixed point, so it is divided by 65536. Each place costs 3 units, so place 0 stands 27
		// along z and place 2 stands 21.
		d.set(p.position, start.x);
		assertEquals("grid slot", 3.0 * (9 - place), d.dot(start.z) / 65536.0, 0.1);
		assertEquals(6, g.raceStage);
		Phone.finish();
		assertEquals(RaceCanvas.RACE_RESULTS, RaceCanvas.state);
		assertEquals(2, p.lapCount);
	}

	@Test
	public void championshipRunsSavesResumesAndEnds() throws Exception
	{
		Game g = Phone.menu();
		RaceCanvas c = Phone.canvas;
		// Empties the save slot and the lap records, so the save and table rows checked below come
		// from this run.
		SaveStore.saveGame("");
		Phone.forget("LapRecords");
		Phone.choose(0);
		Phone.choose(3);
		assertEquals(RaceCanvas.LAPS_SELECT, RaceCanvas.state);
		// Three Lefts must stop at one lap, and Right then Left checks the step back down.
		for(int i = 0; i < 3; i++)
			Phone.press(Canvas.LEFT);
		assertEquals("at least one lap", 1, Game.lapSetting);
		Phone.press(Canvas.RIGHT);
		Phone.press(Canvas.LEFT);
		Phone.fire();
		assertEquals(RaceCanvas.CHAMPIONSHIP_TRACK, RaceCanvas.state);
		assertEquals(0, g.selectedTrack);
		Phone.fire();
		Phone.fire();
		Phone.choose(4);
		Phone.fire();
		Phone.toRace();
		Phone.finish();
		assertEquals("name asked on the first track", RaceCanvas.ENTER_NAME, RaceCanvas.state);
		Phone.enterName("CHAMP");
		assertEquals(RaceCanvas.QUALIFYING_RESULTS, RaceCanvas.state);
		Phone.fire();
		Phone.toRace();
		// The championship race after qualifying is raceType 30, over the one lap chosen.
		assertEquals(30, g.raceType);
		assertEquals(1, Game.lapTarget);
		Phone.finish();

		assertEquals(RaceCanvas.CHAMPIONSHIP_RESULTS, RaceCanvas.state);
		int points = RaceManager.scorePoints[RaceCar.racePlace - 1];
		assertEquals(points, Game.totalScore);
		// Rival points must be sorted downward and add up to 39 less the player's points; 39 is
		// 10+8+6+5+4+3+2+1, the place points ResultsTest asserts.
		int sum = 0;
		for(int i = 0; i < RaceManager.rivalPoints.length; i++)
		{
			sum += RaceManager.rivalPoints[i];
			if(i > 0)
				assertTrue("standings sorted", RaceManager.rivalPoints[i - 1] >= RaceManager.rivalPoints[i]);
		}
		assertEquals("rivals share the other places' points", 39 - points, sum);
		Phone.fire();
		assertEquals(RaceCanvas.CHAMPIONSHIP_STANDINGS, RaceCanvas.state);
		// The best lap is read now and compared with the track 0 record once the standings are
		// passed.
		long best = g.raceManager.player.bestLapTime;
		Phone.fire();
		assertEquals(RaceCanvas.CHAMPIONSHIP_TRACK, RaceCanvas.state);
		assertEquals("next track", 1, g.selectedTrack);
		assertEquals(best, LapRecords.lapTimes[0]);
		assertEquals("CHAMP", LapRecords.lapNames[0]);
		// Finds the table row by profile id, the row this championship keeps updating.
		int row = 0;
		while(row < 10 && LapRecords.tableProfiles[row] != g.profileId)
			row++;
		assertEquals("CHAMP", LapRecords.recordName(row));
		assertEquals(points, LapRecords.recordScore(row));

		// Two fires and item 5 leave the championship for the menu, saving it with the next track,
		// the name and the profile at the start of the string.
		Phone.fire();
		Phone.fire();
		Phone.choose(5);
		assertEquals(RaceCanvas.GAMEMENU, RaceCanvas.state);
		assertTrue(SaveStore.loadGame().startsWith("1#CHAMP@" + g.profileId + "*"));
		String[] names = RaceManager.rivalNames.clone();
		int[] scores = RaceManager.rivalPoints.clone();
		int profile = g.profileId;

		// a restart: the statics start again and the title screen reads the save slot
		Game.totalScore = 0;
		Game.lapSetting = 3;
		MenuInput.playerName = "";
		Arrays.fill(RaceManager.rivalNames, "?");
		Arrays.fill(RaceManager.rivalPoints, 0);
		Phone.restart();
		// Sound off, past the intro, then Up wraps to Resume Game at index 6.
		Phone.press(Canvas.DOWN);
		Phone.fire();
		Phone.fire();
		assertEquals(RaceCanvas.GAMEMENU, RaceCanvas.state);
		Phone.press(Canvas.UP);
		assertEquals("the menu has Resume Game", 6, c.menuScreen.selectedIndex);
		Phone.choose(1);
		Phone.toRace();
		// Resuming starts qualifying on the saved track: raceType 40, stage 3 without lights, mode
		// 30.
		assertEquals("the saved track's qualifying", 1, g.selectedTrack);
		assertEquals(40, g.raceType);
		assertEquals(3, g.raceStage);
		assertEquals(30, g.raceMode);
		assertEquals(profile, g.profileId);
		assertEquals(points, Game.totalScore);
		assertEquals(1, Game.lapSetting);
		assertEquals("CHAMP", MenuInput.playerName);
		for(int i = 0; i < names.length; i++)
		{
			assertEquals(names[i], RaceManager.rivalNames[i]);
			assertEquals(scores[i], RaceManager.rivalPoints[i]);
		}
		assertSame("a save resumes once", "", SaveStore.loadGame());

		// the other tracks, to the end of the championship
		for(int track = 1; track <= 5; track++)
		{
			// The resume has already loaded track 1's qualifying, so only later tracks go through
			// the menus.
			if(track > 1)
			{
				assertEquals(RaceCanvas.CHAMPIONSHIP_TRACK, RaceCanvas.state);
				assertEquals(track, g.selectedTrack);
				Phone.fire();
				Phone.fire();
				Phone.choose(4);
				Phone.fire();
				Phone.toRace();
			}
			Phone.finish();
			assertEquals("no name asked after the first track", RaceCanvas.QUALIFYING_RESULTS, RaceCanvas.state);
			Phone.fire();
			Phone.toRace();
			Phone.finish();
			// Sums the points expected from each race's 1-based place.
			points += RaceManager.scorePoints[RaceCar.racePlace - 1];
			// Two fires pass the results and the standings, and after track 5 they lead to the
			// main menu.
			Phone.fire();
			Phone.fire();
		}
		assertEquals(RaceCanvas.GAMEMENU, RaceCanvas.state);
		assertEquals(points, Game.totalScore);
		// The table row is the same one, now holding the whole championship's score.
		assertEquals(points, LapRecords.recordScore(row));
		assertEquals(profile, LapRecords.tableProfiles[row]);
		assertSame("the save slot is cleared", "", SaveStore.loadGame());
		assertSame("", c.savedGameData);
	}
}
