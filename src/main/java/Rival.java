/**
 * One computer car: it drives round the track at its pace on a lane point that moves from
 * segment to segment, counts its laps at the start line and keeps its race time. The same class
 * holds a row of the results table.
 */
public final class Rival
{
	public static RaceManager manager;
	public static Game game;

	public SpriteTile[] carFrames;
	public SpriteTile[] tyreFrames;
	public SpriteTile fallModel;
	public SpriteTile fallAiModel;
	public String name;

	public TrackPoint lanePoint = new TrackPoint();
	public int segmentIndex;
	public long pace;
	public long speed;
	// speed gained each frame until the pace is reached
	public long acceleration;
	// race time in ms on the player's clock as the HUD shows it: completed laps plus the running
	// lap, pauses left out
	public long raceTime;
	// true once the wheels have turned, so that a speed of 0 afterwards means a hard hit
	public boolean tyreSpin;
	public boolean retired;
	public int lapsDone;
	public int startLine;
	public long timeKey;
	public int points;
	public int totalPoints;
	public int frameIndex;

	public Rival(SpriteTile[] carFrames, SpriteTile[] tyreFrames, SpriteTile fallModel, SpriteTile fallAiModel, String name)
	{
		this.carFrames = carFrames;
		this.tyreFrames = tyreFrames;
		this.fallModel = fallModel;
		this.fallAiModel = fallAiModel;
		this.name = name;
		lanePoint.owner = this;
		lanePoint.sprite = carFrames;
	}

	/**
	 * Puts the car on the grid: distance along the given segment, lateral offset and pace.
	 */
	public final void configure(int segment, long lateral, long distance, long pace)
	{
		segmentIndex = segment;
		lanePoint.lateral = lateral;
		lanePoint.distance = distance;
		this.pace = pace;
		acceleration = pace >> 4;
		speed = 0L;
		raceTime = 0L;
		tyreSpin = retired = false;
		lanePoint.hidden = false;
		lapsDone = 0;
		startLine = 0;
		timeKey = 0L;
	}

	/**
	 * Drives one frame: speeds up to the pace, moves the lane point on, counting a lap on entering
	 * segment 1 as RaceCar does, and picks the sprite frame for the angle the player sees it at.
	 */
	public final void applyFrame()
	{
		TrackSegment[] segments = manager.segments;
		if(retired)
		{
			// the car disappears once its fall has been shown
			if(0 == game.bannerState)
				lanePoint.sprite = null;
			return;
		}
		if(0L == speed && tyreSpin)
		{
			// a hard hit: at the speed that crashes the player's car (RaceCar's 60) it is out,
			// else it starts again
			if(FixedMath.toInt(FixedMath.mul(manager.player.speed, FixedMath.fromInt(100))) > 60)
			{
				retired = true;
				lanePoint.hidden = true;
				return;
			}
		}
		speed += acceleration;
		if(speed > pace)
			speed = pace;
		tyreSpin = true;
		raceTime = manager.player.totalTime + System.currentTimeMillis() - game.startMillis - game.totalPaused;
		lanePoint.distance += FixedMath.mul(Game.frameTime, speed);
		while(lanePoint.distance >= segments[segmentIndex].segLength)
		{
			lanePoint.distance -= segments[segmentIndex].segLength;
			int slot = 0;
			while(segments[segmentIndex].points[slot] != lanePoint)
				slot++;
			segments[segmentIndex].points[slot] = null;
			if(++segmentIndex >= segments.length)
				segmentIndex = 0;
			segments[segmentIndex].points[slot] = lanePoint;
			// finished: the race time is kept from the crossing after the last lap
			if(1 == segmentIndex && ++lapsDone == Game.lapTarget + 1)
				timeKey = raceTime;
		}
		startLine = (lapsDone > 0 && 0 == segmentIndex) ? 1 : 0;
		frameIndex = (int)FixedMath.toInt(FixedMath.mul(manager.player.forward.dot(segments[segmentIndex].z), FixedMath.fromInt(7)));
	}
}
