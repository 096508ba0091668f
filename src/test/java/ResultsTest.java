/*
 * Calls RaceManager's placing and scoring methods directly on races built by TrackTest.race, with
 * the cars set by hand rather than driven. The statics these methods use (qualifyingTimes,
 * racePlace, lapTarget, rivalPoints, totalScore) are set before each call.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * Places and points: the qualifying place from the lap times, the finishing order of a race, the
 * points per place and the championship standings.
 */
public class ResultsTest
{
	@Test
	public void qualifyingPlacesByTime() throws Exception
	{
		RaceManager m = TrackTest.race(40, 0);
		m.game.difficultyLabel = "Easy";
		m.game.refreshDifficulty();
		MenuInput.playerName = "Q";
		// Easy cutoffs, doubled: 146000, 156000, 166000
		long[][] cases = {{70000, 75000, 0, 2}, {75000, 76000, 3, 5}, {80000, 80000, 6, 8}, {83000, 83000, 9, 9}};
		for(long[] c : cases)
		{
			m.createCars();
			RaceCar.qualifyingTimes[0] = c[0];
			RaceCar.qualifyingTimes[1] = c[1];
			m.placeCars();
			int place = RaceCar.racePlace;
			assertTrue(c[0] + c[1] + " gives " + place, place >= c[2] && place <= c[3]);
			assertEquals("Q", m.cars[place].name);
			// Here the player's row is 0-based and is keyed by the summed times, and the rows stay
			// sorted.
			assertEquals(c[0] + c[1], m.cars[place].timeKey);
			for(int i = 1; i < m.cars.length; i++)
				assertTrue(m.cars[i].timeKey >= m.cars[i - 1].timeKey);
		}
	}

	/** A race on Phone's loop with one lap to drive and the player's time of 50 s. */
	private static RaceManager finishedRace() throws Exception
	{
		RaceManager m = TrackTest.race(20, 0);
		Game.lapTarget = 1;
		m.player.totalTime = 50000;
		m.player.lapCount = 2;
		m.player.playerName = "ME";
		// timeKeyBase is the player's time, and the estimates of unfinished rivals build on it.
		m.timeKeyBase = m.player.totalTime;
		return m;
	}

	private static void rival(RaceManager m, int i, int segment, long height, int laps)
	{
		// The third configure argument places the car along its segment, as
		// estimateFollowsProgress shows.
		m.aiCars[i].configure(segment, 0L, FixedMath.fromInt(height), FixedMath.fromInt(10));
		m.aiCars[i].lapsDone = laps;
	}

	@Test
	public void raceOrderAndPoints() throws Exception
	{
		RaceManager m = finishedRace();
		Rival[] r = m.aiCars;
		rival(m, 0, 1, 0, 2);
		r[0].timeKey = 45000;
		rival(m, 1, 1, 0, 2);
		r[1].timeKey = 48000;
		rival(m, 2, 4, 0, 1);
		r[2].retired = true;
		rival(m, 3, 2, 0, 1);
		rival(m, 4, 3, 0, 1);
		rival(m, 5, 4, 0, 1);
		rival(m, 6, 2, 0, 0);
		rival(m, 7, 3, 0, 0);
		rival(m, 8, 4, 0, 0);
		RaceCar.racePlace = 2;
		m.copyCarState();
		m.getTimeWiseSorting();

		Rival[] rows = m.cars;
		// Finished rivals come first by time, then running ones by laps and by segment, furthest
		// first, and the retired rival comes last.
		int[] order = {0, -1, 1, 5, 4, 3, 8, 7, 6, 2};
		for(int i = 0; i < rows.length; i++)
			assertEquals("row " + i, order[i] < 0 ? "ME" : r[order[i]].name, rows[i].name);
		assertEquals(45000, rows[0].timeKey);
		assertEquals(50000, rows[1].timeKey);
		assertEquals(2, rows[1].lapsDone);
		// Rival 1 finished in 48000 but behind the player, so its key is raised to the player's
		// 50000.
		assertEquals("no faster time behind the player", 50000, rows[2].timeKey);
		// the units to go at 10 a frame, 85 ms a frame
		assertEquals(50000 + 85 * (200 + 100) / 10, rows[3].timeKey);
		assertEquals(50000 + 85 * (200 + 100 + 800) / 10, rows[6].timeKey);
		// The retired rival's key is the base plus Integer.MAX_VALUE.
		assertEquals(50000L + Integer.MAX_VALUE, rows[9].timeKey);
		assertEquals("laps no more than the unfinished car ahead", 0, rows[9].lapsDone);

		Game.totalScore = 0;
		Arrays.fill(RaceManager.rivalPoints, 0);
		// r[6] finishes ninth for 0 points, so these 20 points lead the sorted standings under
		// r[6]'s name.
		RaceManager.rivalPoints[6] = 20;
		m.setScore();
		assertEquals(8, m.player.points);
		assertEquals(8, Game.totalScore);
		for(int i = 0; i < rows.length; i++)
			assertEquals(RaceManager.scorePoints[i], rows[i].points);
		m.setTotalScores();
		// The totals are r[6] 20, r[0] 10, r[1] 6, then each other rival's row points; the
		// player's 8 falls between 10 and 6.
		int[] expected = {20, 10, 6, 5, 4, 3, 2, 1, 0};
		for(int i = 0; i < expected.length; i++)
			assertEquals(expected[i], RaceManager.rivalPoints[i]);
		assertEquals(r[6].name, RaceManager.rivalNames[0]);
		assertEquals(r[0].name, RaceManager.rivalNames[1]);
		assertEquals(r[1].name, RaceManager.rivalNames[2]);
		assertEquals("the player's 8 points rank third", 2, m.game.rankIndex);

		Game.totalScore = 0;
		// With every rival on 1 and the player on 0, rankIndex goes past the last rival to 9.
		Arrays.fill(RaceManager.rivalPoints, 1);
		m.game.rankIndex = 3;
		m.setTotalScores();
		assertEquals("a total below every rival's points is the last row", RaceManager.rivalNames.length, m.game.rankIndex);
	}

	/**
	 * The finishing estimate of a running rival is the distance it still has to drive to the line
	 * (the start of segment 1) and the laps after it.
	 */
	@Test
	public void estimateFollowsProgress() throws Exception
	{
		RaceManager m = finishedRace();
		for(int i = 0; i < m.aiCars.length; i++)
			rival(m, i, 2, 0, 1);
		// Rivals 0 and 1 sit 10 and 50 along segment 2. Rival 2 is 50 into the 100-unit segment 0,
		// so 50 short of the line. Rival 3 has 200 + 200 + 100 units to go from the start of
		// segment 3.
		rival(m, 0, 2, 10, 1);
		rival(m, 1, 2, 50, 1);
		rival(m, 2, 0, 50, 1);
		rival(m, 3, 3, 0, 1);
		RaceCar.racePlace = 10;
		m.copyCarState();
		m.getTimeWiseSorting();
		// Looks up each of the four rivals' keys by name in the sorted rows.
		long[] key = new long[4];
		for(int row = 0; row < m.cars.length; row++)
			for(int i = 0; i < key.length; i++)
				if(m.cars[row].name.equals(m.aiCars[i].name))
					key[i] = m.cars[row].timeKey;
		assertTrue("40 units further along segment 2 finishes later: " + key[1] + " > " + key[0], key[1] < key[0]);
		assertTrue("50 units before the line finishes after a car on segment 3: " + key[2] + " > " + key[3], key[2] < key[3]);
	}
}
