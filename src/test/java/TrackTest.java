import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The track and how cars go round it: segments built from three points, the player's lap
 * counting at the line, the rivals' driving, finishing and retiring.
 */
public class TrackTest
{
	private static final long ONE = 65536L;

	@Test
	public void segmentFromThreePoints()
	{
		TrackSegment.minX = TrackSegment.minY = Long.MAX_VALUE;
		TrackSegment.maxX = TrackSegment.maxY = 0L;
		LongPair a = new LongPair();
		LongPair b = new LongPair();
		LongPair c = new LongPair();
		a.set(10 * ONE, 20 * ONE);
		b.set(13 * ONE, 16 * ONE);
		c.set(20 * ONE, 16 * ONE);
		TrackSegment s = new TrackSegment(a, b, c, 10 * ONE);
		a.set(0, 0);
		assertEquals("start kept, not shared", 10 * ONE, s.x.x);
		assertEquals(20 * ONE, s.x.depth);
		assertEquals(FixedMath.parse("0.6"), s.z.x, 2);
		assertEquals(FixedMath.parse("-0.8"), s.z.depth, 2);
		assertEquals("normal a quarter turn from the direction", s.z.depth, s.y.x);
		assertEquals(-s.z.x, s.y.depth);
		assertEquals(5 * ONE, s.segLength, 8);
		assertEquals(10 * ONE, s.laneWidth);
		assertTrue(s.scale != 0);
		assertEquals(20, s.points.length);
		assertEquals(10 * ONE, TrackSegment.minX);
		assertEquals(13 * ONE, TrackSegment.maxX);
		assertEquals(16 * ONE, TrackSegment.minY);
		assertEquals(20 * ONE, TrackSegment.maxY);
	}

	/** A fresh race of the given type on Phone's five-segment loop, with its rivals made. */
	static RaceManager race(int type, int mode) throws Exception
	{
		Game g = Phone.menu();
		g.raceMode = (byte)mode;
		g.selectedTrack = 1;
		g.startRace((byte)type);
		g.raceManager.createCars();
		g.raceManager.segments = Phone.loop();
		g.raceManager.timeKeyBase = -1L;
		g.throttleHeld = false;
		return g.raceManager;
	}

	/** Puts the player 95 units along segment 0, heading along it at 10 units a frame. */
	private static RaceCar nearLine(RaceManager m)
	{
		RaceCar p = m.player;
		p.placeOnTrack(m.segments[0], 0, 0L, 95 * ONE);
		p.segment = 1;
		p.speed = 10 * ONE;
		p.autoAccelerating = false;
		p.brakeHeld = false;
		return p;
	}

	@Test
	public void playerCountsLapsAtTheLine() throws Exception
	{
		// qualifying: the first crossing starts the clock, the next ends the session
		Game.lapTarget = 1;
		RaceManager m = race(40, 0);
		Game g = m.game;
		RaceCar p = nearLine(m);
		p.tick();
		assertEquals(2, p.segment);
		assertEquals(1, p.lapCount);
		assertEquals(2, g.raceStage);
		assertEquals(0L, p.totalTime);
		nearLine(m);
		g.startMillis = System.currentTimeMillis() - 5000;
		g.totalPaused = 1000;
		p.tick();
		assertEquals(2, p.lapCount);
		assertEquals(4000, p.bestLapTime, 50);
		assertEquals(p.bestLapTime, p.totalTime);
		assertEquals(p.totalTime, m.timeKeyBase);
		assertTrue(g.raceOver);
		assertEquals("the lap clock starts again", 0L, g.totalPaused);

		// a championship race: the player finishes, the game ends it
		m = race(30, 30);
		p = nearLine(m);
		p.lapCount = 1;
		p.tick();
		assertTrue(p.finished);
		assertFalse(m.game.raceOver);

		// practice: no end
		m = race(20, 50);
		p = nearLine(m);
		p.lapCount = 1;
		p.tick();
		assertEquals(2, p.lapCount);
		assertFalse(m.game.raceOver);
		assertFalse(p.finished);
	}

	@Test
	public void rivalsDriveFinishAndRetire() throws Exception
	{
		RaceManager m = race(20, 0);
		Game.lapTarget = 1;
		Rival r = m.aiCars[3];
		r.configure(0, 0L, 90 * ONE, 10 * ONE);
		m.placeRivalPoints();
		assertSame(r.lanePoint, m.segments[0].points[3]);
		int frames = 0;
		while(r.segmentIndex == 0)
		{
			r.applyFrame();
			frames++;
		}
		assertNull("left segment 0", m.segments[0].points[3]);
		assertSame("same slot on the next segment", r.lanePoint, m.segments[1].points[3]);
		assertTrue(r.lanePoint.distance < m.segments[1].segLength);
		assertEquals("a lap on entering segment 1", 1, r.lapsDone);
		assertTrue(r.frameIndex >= -7 && r.frameIndex <= 7);
		// the player's clock: 60 s of laps done, 5 s into this one of which 1 s paused
		m.player.totalTime = 60000L;
		m.game.startMillis = System.currentTimeMillis() - 5000;
		m.game.totalPaused = 1000L;
		while(r.lapsDone < 2 && frames < 1000)
		{
			r.applyFrame();
			frames++;
		}
		assertEquals("finished, on the player's clock", 64000L, r.timeKey, 50);
		assertTrue(r.speed <= r.pace);

		// a slow hit: it starts again; a hit at crash speed: it is out
		m.player.speed = FixedMath.parse("0.5");
		r.speed = 0L;
		r.applyFrame();
		assertFalse(r.retired);
		assertTrue(r.speed > 0L);
		m.player.speed = FixedMath.parse("1.0");
		r.speed = 0L;
		r.applyFrame();
		assertTrue(r.retired);
		assertTrue(r.lanePoint.hidden);
		int segment = r.segmentIndex;
		long distance = r.lanePoint.distance;
		m.game.bannerState = 0;
		r.applyFrame();
		assertEquals(segment, r.segmentIndex);
		assertEquals(distance, r.lanePoint.distance);
		assertNull("no longer drawn", r.lanePoint.sprite);
	}
}
