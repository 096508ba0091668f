/*
 * Simulates and draws the player's car on a track made of segments: each frame tick() eases speed
 * toward topSpeed, moves the car along its heading, keeps it inside the lane of the segment it is
 * on, advances the segment index and counts laps. Heading lives in angleIndex and is turned into
 * the velocity and forward vectors. Contact with a wall sets wallTurnedLeft or wallTurnedRight,
 * which block steering toward that side until the next position update clears them. Race position,
 * the car sprite, the crash animation and the HUD text are all read from this state and from
 * static fields shared with drawCar and drawHud. Acceleration tuning comes from static tables
 * indexed by the gear and suspension settings.
 */
import javax.microedition.lcdui.Graphics;

public final class RaceCar
{
	public Game game;

	/**
	 * Camera offset that tick recomputes from lateralPos each frame.
	 */
	public long offset = 0L;

	/**
	 * Projection of the car's position, taken from the previous segment's origin onto that
	 * segment's track.y axis at the start of the last position update; the lane checks compare it
	 * with ±laneWidth.
	 */
	public long lateralPos;

	public LongPair position;

	public LongPair velocity;

	public LongPair forward;

	public int angleIndex;

	/**
	 * Index of the segment whose start lies just ahead of the car. tick advances it while the car
	 * is past the start of segments[segment], so the car itself sits on segment - 1. That is why
	 * the other methods measure against segment - 1 and wrap index 0 to the last segment.
	 */
	public int segment;

	/**
	 * Same fixed-point units as topSpeed. The HUD, the crash check and the steering buckets all
	 * use speed times 100, so a speed of 0.61 reads as 61.
	 */
	public long speed;

	public long topSpeed;

	/**
	 * The wall penalty is taken only while speed is above this value, so one step can still carry
	 * speed below it: 0.6 - 0.25 * frameTime 1 = 0.35.
	 */
	public long brakeSpeed;

	public long throttle;

	public long traction;

	public long accelRate;

	public long autoAccelRate;

	public final long baseFactor = FixedMath.parse("0.5");

	public final long accelFactor = FixedMath.parse("1.0");

	public final long autoAccelFactor = FixedMath.parse("1.0");

	public final long coastFactor = FixedMath.parse("1.0");

	public long sideTolerance = FixedMath.parse("0.5");

	public static int racePlace;

	public boolean autoAccelerating = false;

	public boolean brakeHeld = false;

	public String playerName = "Player";

	public int points;

	/**
	 * Four (x, z) corner points. initEdges builds one edge for each consecutive pair, three edges
	 * in all, and adds none from the fourth point back to the first.
	 */
	public final long[][] checkpoints = new long[][] {
		{
			FixedMath.fromInt(84L), FixedMath.fromInt(320L)
		},
		{
			FixedMath.fromInt(84L), FixedMath.fromInt(267L)
		},
		{
			FixedMath.fromInt(156L), FixedMath.fromInt(267L)
		},
		{
			FixedMath.fromInt(156L), FixedMath.fromInt(320L)
		}
	};

	public long[][] activePoints;

	public LongPair[] edgeVectors;

	public long[] edgeOffsets;

	public static long maxSpeedKmh;

	public static long accelAttr;

	public static long maxSpeedKmhB;

	public static long accelAttrB;

	/**
	 * Runs once when the class loads. Only the results of the lookups for 70 and 10 are kept; the
	 * other calls discard their results.
	 */
	static
	{
		Game.lookup(45L);
		maxSpeedKmh = Game.lookup(70L);
		accelAttr = Game.lookup(10L);
		Game.lookup(1L);
		Game.lookup(45L);
		maxSpeedKmhB = Game.lookup(70L);
		accelAttrB = Game.lookup(10L);
		Game.lookup(1L);
	}

	public static long[] qualifyingTimes = {
		0L, 0L
	};

	/**
	 * Row into gearTable, 0 to 9. updateSpeed reads column 2 while the throttle is held and column
	 * 1 while auto-accelerating.
	 */
	public static int gearSetting = 4;

	public static long[][] gearTable = {
		{
			FixedMath.parse("2.55"), FixedMath.parse("0.50"), FixedMath.parse("0.1215")
		},
		{
			FixedMath.parse("2.60"), FixedMath.parse("0.48"), FixedMath.parse("0.1166")
		},
		{
			FixedMath.parse("2.65"), FixedMath.parse("0.46"), FixedMath.parse("0.1119")
		},
		{
			FixedMath.parse("2.70"), FixedMath.parse("0.44"), FixedMath.parse("0.1074")
		},
		{
			FixedMath.parse("2.75"), FixedMath.parse("0.42"), FixedMath.parse("0.1031")
		},
		{
			FixedMath.parse("2.80"), FixedMath.parse("0.40"), FixedMath.parse("0.0990")
		},
		{
			FixedMath.parse("2.85"), FixedMath.parse("0.38"), FixedMath.parse("0.0951")
		},
		{
			FixedMath.parse("2.90"), FixedMath.parse("0.36"), FixedMath.parse("0.0913")
		},
		{
			FixedMath.parse("2.95"), FixedMath.parse("0.34"), FixedMath.parse("0.0876")
		},
		{
			FixedMath.parse("3.00"), FixedMath.parse("0.32"), FixedMath.parse("0.0841")
		}
	};

	/**
	 * Row into suspensionTable. Only column 1 (1.02 to 1.18) scales acceleration in updateSpeed.
	 */
	public static int suspensionSetting = 4;

	public static long[][] suspensionTable = {
		{
			FixedMath.parse("0.02"), FixedMath.parse("1.02")
		},
		{
			FixedMath.parse("0.04"), FixedMath.parse("1.04")
		},
		{
			FixedMath.parse("0.06"), FixedMath.parse("1.06")
		},
		{
			FixedMath.parse("0.08"), FixedMath.parse("1.08")
		},
		{
			FixedMath.parse("0.10"), FixedMath.parse("1.10")
		},
		{
			FixedMath.parse("0.12"), FixedMath.parse("1.12")
		},
		{
			FixedMath.parse("0.14"), FixedMath.parse("1.14")
		},
		{
			FixedMath.parse("0.16"), FixedMath.parse("1.16")
		},
		{
			FixedMath.parse("0.18"), FixedMath.parse("1.18")
		},
		{
			FixedMath.parse("0.20"), FixedMath.parse("1.18")
		}
	};

	public static int tireChoice = 1;

	public static long[][] tireTable = {
		{
			FixedMath.parse("0.10"), FixedMath.parse("0.0500")
		},
		{
			FixedMath.parse("0.20"), FixedMath.parse("0.1000")
		},
		{
			FixedMath.parse("0.30"), FixedMath.parse("0.1500")
		}
	};

	public static int brakeBalance = 4;

	public static long[] thresholdTable = {
		FixedMath.parse("0.0500"), FixedMath.parse("0.0625"), FixedMath.parse("0.0750"), FixedMath.parse("0.0875"), FixedMath.parse("0.1000"), FixedMath.parse("0.1125"), FixedMath.parse("0.1250"), FixedMath.parse("0.1375"), FixedMath.parse("0.1500"), FixedMath.parse("0.1500")
	};

	public static long gearSpeed = FixedMath.parse("2.75");

	public static long suspensionSpeed = FixedMath.parse("0.10");

	public static long tireSpeed = FixedMath.parse("0.20");

	/**
	 * Applied after each acceleration step. It is below the starting topSpeed of 3.20, so speed
	 * stops at 3.05 before the easing could bring it to topSpeed.
	 */
	public static long speedCap = FixedMath.parse("3.05");

	/**
	 * The lane allows proj from -laneWidth + rearMargin up to laneWidth - frontMargin. A push-back
	 * on the positive side lands at laneWidth - frontOffset.
	 */
	public static final long frontMargin = FixedMath.parse("0.38");

	public static final long rearMargin = FixedMath.parse("0.38");

	public static final long frontOffset = FixedMath.parse("0.33");

	/**
	 * carRadius and carRange bound the box in which a rival just behind the player is pushed
	 * sideways in updatePosition.
	 */
	public static final long carRadius = FixedMath.parse("1.0");

	public static final long carRange = FixedMath.parse("5.2");

	/**
	 * A wall on the negative side turns the car only while forward's track.z component is above
	 * this value. A wall on the positive side turns it only while that component is below it.
	 */
	public static final long cornerThreshold = FixedMath.parse("0.2");

	/**
	 * Floor for topSpeed in applyDrag.
	 */
	public static final long minTopSpeed = FixedMath.parse("1.8");

	public LongPair scratch = new LongPair();

	/**
	 * 1 when a wall on the positive side turned the car during the last update, and steerRight
	 * refuses to turn while it is 1. wallTurnedLeft does the same for the negative side and
	 * steerLeft. Both are cleared at the start of each position update.
	 */
	public int wallTurnedRight;

	public int wallTurnedLeft;

	/**
	 * 0 when the car was past the lane edge itself rather than only in the margin. With laneWidth
	 * 3, proj 3.1 gives 0 and proj 2.8 gives 1.
	 */
	public int sideRight;

	public int sideLeft;

	public long turnDamping = FixedMath.parse("0.5");

	public final long crashPenalty = FixedMath.parse("0.25");

	/**
	 * Frames the lap-times panel stays up. tick sets it to 50, and drawHud shows the panel while
	 * the value is 0 or more, which is 51 frames.
	 */
	public int messageTimer = 0;

	/**
	 * Counts entries into segment 2. The first entry only starts the race, so completed laps are
	 * lapCount - 1.
	 */
	public int lapCount = 0;

	/**
	 * Starts at Integer.MAX_VALUE so the first timed lap always replaces it.
	 */
	public long bestLapTime = Integer.MAX_VALUE;

	public long lastLapTime = 0L;

	public boolean finished = false;

	public long totalTime = 0L;

	/**
	 * 1 only while lapCount > 0 and segment is 1. It is added to lapCount when the car is ranked
	 * against rivals.
	 */
	public int startLine = 0;

	/**
	 * Divisor in tick's camera-offset formula. trackLength also bounds rival lateral positions in
	 * updatePosition.
	 */
	public static final long lapLimit = FixedMath.fromInt(20);

	public static final long trackLength = FixedMath.parse("10");

	public long offsetBase = FixedMath.parse("3.0");

	/**
	 * drawCar maps this to an index into tileImages; the default 9 selects image 8.
	 */
	public int frameIndex = 9;

	public int blinkFrame = 0;

	public int speedReading = 0;

	/**
	 * Set by updatePosition while the car is beyond a lane limit; drawCar then draws the dust
	 * overlay.
	 */
	public static boolean offTrackLeft = false;

	public static boolean offTrackRight = false;

	public static int overlayFrame = 0;

	public static String speedUnit;

	public static String lapLabel;

	/**
	 * Shared by drawHud and drawLapTimes. It is created in the static block at the end of the
	 * class, which runs after all earlier static initializers.
	 */
	public static StringBuffer textBuffer;

	public static String hudText;

	/**
	 * Recomputes the heading vector from angleIndex and sets forward to it turned a quarter turn
	 * (the screen's right-hand axis), so every turn must call this before velocity or forward are
	 * read again.
	 */
	private void updateHeading()
	{
		velocity.x = Game.cosOf(angleIndex);
		velocity.depth = Game.lookup(angleIndex);
		forward.set(velocity.depth, -velocity.x);
	}

	/**
	 * Traction is 0.5 * (1.3 - throttle / lapSetting). With throttle 1 and lapSetting 7 it is 0.5 * (1.3 -
	 * 0.1429), about 0.579. The throttle and automatic-acceleration rates scale it by factors that are currently 1.0.
	 * Game.lapSetting must not be zero here.
	 */
	private void updateRates()
	{
		traction = FixedMath.mul(baseFactor, FixedMath.parse("1.3") - FixedMath.div(throttle, FixedMath.fromInt(Game.lapSetting)));
		accelRate = FixedMath.mul(traction, accelFactor);
		autoAccelRate = FixedMath.mul(traction, autoAccelFactor);
		FixedMath.mul(traction, coastFactor);
	}

	/**
	 * game.display.menuScreen must be ready here, because the unit and lap labels are translated
	 * and stored in static fields shared by every instance. Both paths set throttle to 1 and
	 * compute the rates. In race type or mode 30 with lapSetting above 6, the real lapSetting is
	 * used; otherwise 7 is used. For example, lapSetting 9 in mode 30 gives traction 0.5 * (1.3 -
	 * 1/9), about 0.594.
	 */
	public RaceCar(Game game)
	{
		FixedMath.parse("2.70");
		FixedMath.parse("0.1");
		new LongPair();
		FixedMath.parse("1.6");
		FixedMath.parse("2.0");
		FixedMath.parse("0.01");
		activePoints = checkpoints;
		edgeOffsets = new long[3];
		msgY = 0;
		this.game = game;
		speedUnit = (new StringBuffer()).append(" ").append(game.display.menuScreen.translate("mph")).toString();
		lapLabel = (new StringBuffer()).append(game.display.menuScreen.translate("Lap")).append(" ").toString();
		angleIndex = 0;
		velocity = new LongPair();
		position = new LongPair();
		forward = new LongPair();
		offset = 0L;
		speedReading = 0;
		speed = 0L;
		topSpeed = FixedMath.parse("3.20");
		brakeSpeed = FixedMath.parse("0.5");
		if(30 == game.raceType || 30 == game.raceMode)
		{
			if(Game.lapSetting > 6)
			{
				throttle = FixedMath.fromInt(1L);
				updateRates();
				return;
			}
		}
		// compute the rates as if at lapSetting 7, then restore the current lapSetting
		short savedLapSetting = Game.lapSetting;
		Game.lapSetting = 7;
		throttle = FixedMath.fromInt(1L);
		updateRates();
		Game.lapSetting = savedLapSetting;
	}

	/**
	 * For each edge between consecutive activePoints, builds the perpendicular (dz, -dx),
	 * normalizes it and stores its dot product with the edge's first point, so that n·p = c
	 * describes the edge line. The first edge, from (84, 320) to (84, 267), gives (-53, 0) before
	 * normalizing and a dot product taken with (84, 320). The heading is also refreshed, so the
	 * callers set angleIndex first.
	 */
	private void initEdges()
	{
		updateHeading();
		edgeVectors = new LongPair[3];
		for(int i = 0; i < 3; i++)
		{
			edgeVectors[i] = new LongPair();
			edgeVectors[i].set(activePoints[i + 1][1] - activePoints[i][1], -(activePoints[i + 1][0] - activePoints[i][0]));
			edgeVectors[i].normalize();
			edgeOffsets[i] = FixedMath.mul(edgeVectors[i].x, activePoints[i][0]) + FixedMath.mul(edgeVectors[i].depth, activePoints[i][1]);
		}

	}

	/**
	 * Puts the car at the segment origin, then steps it x along track.y and y along track.z using
	 * the same two-argument set that moves it each frame.
	 */
	public final void placeOnTrack(TrackSegment track, int angle, long x, long y)
	{
		position.set(track.x);
		position.set(track.y, x);
		position.set(track.z, y);
		angleIndex = angle;
		initEdges();
	}

	/**
	 * Starts the car half of laneWidth toward the negative normal side of the segment, with no
	 * movement along the tangent.
	 */
	public final void placeAtSegment(TrackSegment track, int angle)
	{
		position.set(track.x);
		position.set(track.y, -(track.laneWidth >> 1));
		angleIndex = angle;
		initEdges();
	}

	/**
	 * Throttle and the autoAccelerating branch both ease speed toward topSpeed: speed += frameTime *
	 * (topSpeed - speed) * k / topSpeed. For throttle, k = gear[row][2] * suspension[row][1] *
	 * accelRate. With rows 4 this is 0.1031 * 1.10 * about 0.579, about 0.066. The step shrinks as
	 * speed nears topSpeed, and the result is then clamped to speedCap. If a step throws, speed
	 * stays unchanged for that frame.
	 */
	private void updateSpeed()
	{
		if(game.throttleHeld && !brakeHeld)
			try
			{
				speed += FixedMath.mul(Game.frameTime, FixedMath.div(FixedMath.mul(topSpeed - speed, FixedMath.mul(FixedMath.mul(gearTable[gearSetting][2], suspensionTable[suspensionSetting][1]), accelRate)), topSpeed));
				if(speed > speedCap)
					speed = speedCap;
				brakeHeld = false;
			}
			catch(Exception exception) { }
		// Auto acceleration uses gear column 1. With row 4, k is 0.42 * 1.10 * about 0.579, about
		// 0.267, against the throttle's 0.066. Holding both throttle and brake runs neither easing
		// branch, only braking.
		if(!game.throttleHeld && autoAccelerating)
			try
			{
				speed += FixedMath.mul(Game.frameTime, FixedMath.div(FixedMath.mul(topSpeed - speed, FixedMath.mul(FixedMath.mul(gearTable[gearSetting][1], suspensionTable[suspensionSetting][1]), autoAccelRate)), topSpeed));
				if(speed > speedCap)
					speed = speedCap;
				brakeHeld = false;
			}
			catch(Exception exception) { }
		// Braking removes a fixed amount per unit of frameTime and never goes below zero.
		if(brakeHeld)
		{
			speed -= FixedMath.mul(Game.frameTime, FixedMath.parse("0.170352"));
			if(speed < 0L)
				speed = 0L;
		}
		// The position update follows, so this frame's speed is what moves the car and what the
		// lane checks see.
		updatePosition();
	}

	/**
	 * Lowers topSpeed by frameDelta, caps speed at the lowered value, then floors topSpeed at
	 * minTopSpeed. The cap comes first: with topSpeed 1.85 and frameDelta 0.1, speed is cut to
	 * 1.75 while topSpeed ends at 1.8.
	 */
	public final void applyDrag()
	{
		topSpeed -= game.frameDelta;
		if(speed > topSpeed)
			speed = topSpeed;
		if(topSpeed < minTopSpeed)
			topSpeed = minTopSpeed;
	}

	/**
	 * Runs after segment may have advanced, and measures against the previous segment, wrapping
	 * index 0 to the last one. The lane is [-laneWidth + rearMargin, laneWidth - frontMargin].
	 * With laneWidth 3 that is -2.62 to 2.62. Outside it the car slows, is pushed back inside, and
	 * may be turned back toward the tangent.
	 */
	private void correctPosition()
	{
		wallTurnedRight = 0;
		wallTurnedLeft = 0;
		int prevIdx = segment - 1;
		if(prevIdx < 0)
			prevIdx += game.raceManager.segments.length;
		TrackSegment track = game.raceManager.segments[prevIdx];
		scratch.set(position, track.x);
		long proj = scratch.dot(track.y);
		lateralPos = proj;
		if(proj > track.laneWidth - frontMargin || proj < -track.laneWidth + rearMargin)
		{
			if(speed > brakeSpeed)
				speed -= FixedMath.mul(Game.frameTime, crashPenalty);
			if(speed < 0L)
				speed = 0L;
			// Speed times 100 through toInt. On "Hard", a scrape at above 60 starts the crash
			// animation that drawCar plays.
			int crashSpeedInt = (int)FixedMath.toInt(FixedMath.mul(speed, FixedMath.fromInt(100)));
			if(game.difficultyLabel == "Hard" && crashSpeedInt > 60)
				game.crashState = 1;
			if(proj < -track.laneWidth + rearMargin)
			{
				// The push-back is -(laneWidth + proj - rearMargin). With laneWidth 3 and proj
				// -2.8 the car moves 0.18 along track.y and lands at -2.62.
				position.set(track.y, -(track.laneWidth + proj - rearMargin));
				if(track.y.dot(velocity) >= 0L)
				{
					// When velocity's track.y part is zero or positive the car is heading back in,
					// so it steps speed along velocity, without the frameTime factor, and stops
					// here.
					position.set(velocity, speed);
					return;
				}
				if(track.z.dot(forward) > cornerThreshold)
				{
					angleIndex--;
					updateHeading();
					// Drag is applied only on the first frame of a scrape, because wallTurnedLeft is
					// cleared at the top of this method.
					if(0 == wallTurnedLeft)
						applyDrag();
					wallTurnedLeft = 1;
				} else
				{
					wallTurnedLeft = 0;
				}
				position.set(track.z, speed);
				return;
			}
			// The car lands at laneWidth - frontOffset. With laneWidth 3 and proj 2.8 it moves
			// -0.13, to 2.67.
			position.set(track.y, track.laneWidth - proj - frontOffset);
			// This side only turns the car, with no extra move, and only while it heads outward.
			if(track.y.dot(velocity) >= 0L)
			{
				if(track.z.dot(forward) < cornerThreshold)
				{
					angleIndex++;
					updateHeading();
					if(0 == wallTurnedRight)
						applyDrag();
					wallTurnedRight = 1;
				} else
				{
					wallTurnedRight = 0;
				}
			}
		}
	}

	/**
	 * Main per-frame move, called from updateSpeed. It measures proj and along on the previous
	 * segment before moving. Inside the lane it steps frameTime * speed along velocity; otherwise
	 * it slows, pushes back and may turn. Then it handles rivals and racePlace. scratch is not
	 * recomputed after the move, so the rival checks and the ranking use the start-of-frame
	 * position.
	 */
	private void updatePosition()
	{
		wallTurnedRight = 0;
		wallTurnedLeft = 0;
		offTrackRight = false;
		offTrackLeft = false;
		sideLeft = 1;
		sideRight = 1;
		int prevIdx = segment - 1;
		if(prevIdx < 0)
			prevIdx += game.raceManager.segments.length;
		TrackSegment track = game.raceManager.segments[prevIdx];
		scratch.set(position, track.x);
		long proj = scratch.dot(track.y);
		lateralPos = proj;
		if(proj <= track.laneWidth - frontMargin && proj >= -track.laneWidth + rearMargin)
		{
			position.set(velocity, FixedMath.mul(Game.frameTime, speed));
		} else
		{
			if(speed > brakeSpeed)
				speed -= FixedMath.mul(Game.frameTime, crashPenalty);
			if(speed < 0L)
				speed = 0L;
			int crashSpeedInt = (int)FixedMath.toInt(FixedMath.mul(speed, FixedMath.fromInt(100)));
			if(game.difficultyLabel == "Hard" && crashSpeedInt > 60)
				game.crashState = 1;
			if(proj < -track.laneWidth + rearMargin)
			{
				offTrackLeft = true;
				position.set(track.y, -(track.laneWidth + proj - rearMargin));
				if(track.y.dot(velocity) >= 0L)
				{
					position.set(velocity, FixedMath.mul(Game.frameTime, speed));
				} else
				{
					if(track.z.dot(forward) > cornerThreshold)
					{
						angleIndex--;
						updateHeading();
						wallTurnedLeft = 1;
						if(proj < -track.laneWidth)
							sideLeft = 0;
						else
							sideLeft = 1;
					} else
					{
						wallTurnedLeft = 0;
					}
					position.set(track.z, FixedMath.mul(Game.frameTime, speed));
				}
			} else
			{
				offTrackRight = true;
				position.set(track.y, track.laneWidth - proj - frontOffset);
				// On this side, heading back in means velocity's track.y part is zero or negative.
				if(track.y.dot(velocity) <= 0L)
				{
					position.set(velocity, FixedMath.mul(Game.frameTime, speed));
				} else
				{
					if(track.z.dot(forward) < cornerThreshold)
					{
						angleIndex++;
						updateHeading();
						wallTurnedRight = 1;
						if(proj > track.laneWidth)
							sideRight = 0;
						else
							sideRight = 1;
					} else
					{
						wallTurnedRight = 0;
					}
					position.set(track.z, FixedMath.mul(Game.frameTime, speed));
				}
			}
		}
		// along is the distance along the previous segment. It is compared with each rival's
		// lanePoint.distance on that same segment.
		long along = scratch.dot(track.z);
		// racePlace is rebuilt from 1 only while the race runs and the player has not finished, so
		// afterwards it keeps its last value.
		if(!game.raceOver && !finished)
			racePlace = 1;
		for(int i = 0; i < RaceManager.rivalCount; i++)
		{
			Rival rival;
			// push a rival sideways when it is just behind the player on the same segment
			if((rival = game.raceManager.aiCars[i]).segmentIndex == prevIdx && rival.lanePoint.lateral < proj + carRadius && rival.lanePoint.lateral > proj - carRadius && rival.lanePoint.distance < along + carRange
					&& rival.lanePoint.distance > along - carRange && rival.lanePoint.distance + (carRange >> 1) < along)
			{
				// The test above needs the rival within carRadius sideways and between along - 5.2
				// and along - 2.6 on the track; along 10 covers distances 4.8 to 7.4. The rival is
				// moved to exactly carRadius beside the player on its own side. Past trackLength -
				// carRadius, which is 9, the value is negated: proj 8.5 gives 9.5 and then -9.5.
				if(rival.lanePoint.lateral > proj)
				{
					rival.lanePoint.lateral = proj + carRadius;
					if(rival.lanePoint.lateral > trackLength - carRadius)
						rival.lanePoint.lateral = -rival.lanePoint.lateral;
				} else
				{
					rival.lanePoint.lateral = proj - carRadius;
					if(rival.lanePoint.lateral < -trackLength + carRadius)
						rival.lanePoint.lateral = -rival.lanePoint.lateral;
				}
			}
			// count rivals ahead of the player to get the race position
			if(!game.raceOver && !finished && !rival.retired)
			{
				// Rivals rank by laps plus startLine, then by segment, then by distance on the
				// same segment. An equal distance does not count as ahead.
				if(rival.lapsDone + rival.startLine > lapCount + startLine)
				{
					racePlace++;
				} else
				if(rival.lapsDone + rival.startLine == lapCount + startLine)
				{
					if(rival.segmentIndex > prevIdx)
						racePlace++;
					else
					if(rival.segmentIndex == prevIdx && rival.lanePoint.distance > along)
						racePlace++;
				}
			}
		}
	}

	/**
	 * Turns by increasing angleIndex and returns the step taken. It returns 0 when the last update
	 * scraped the negative-side wall, when velocity's track.y part is already below
	 * -sideTolerance, or when speed is 0. The step is toInt(frameTime * (toInt(bucket * speed /
	 * topSpeed) + 1)). The bucket steps down from 3.50 to 2.5 as speed times 100 reaches 31, 51,
	 * 81 and 121.
	 */
	public final int steerLeft()
	{
		if(1 == wallTurnedLeft)
			return 0;
		new LongPair();
		int prevIdx = segment - 1;
		if(prevIdx < 0)
			prevIdx += game.raceManager.segments.length;
		TrackSegment track = game.raceManager.segments[prevIdx];
		long proj = velocity.dot(track.y);
		if(proj < -sideTolerance)
			return 0;
		int angleStepVal = 0;
		int speedKmhInt = (int)FixedMath.toInt(FixedMath.mul(speed, FixedMath.fromInt(100)));
		int angleStepRaw;
		if(speedKmhInt < 31)
			angleStepRaw = (int)FixedMath.toInt(FixedMath.parse("3.50"));
		else
		if(speedKmhInt < 51)
			angleStepRaw = (int)FixedMath.toInt(FixedMath.parse("3.25"));
		else
		if(speedKmhInt < 81)
			angleStepRaw = (int)FixedMath.toInt(FixedMath.parse("3.00"));
		else
		if(speedKmhInt < 121)
			angleStepRaw = (int)FixedMath.toInt(FixedMath.parse("2.75"));
		else
			angleStepRaw = (int)FixedMath.toInt(FixedMath.parse("2.5"));
		angleStepVal = (int)FixedMath.toInt(FixedMath.mul(FixedMath.fromInt(angleStepRaw), FixedMath.div(speed, topSpeed)));
		if(speed > 0L)
			angleStepVal++;
		else
			angleStepVal = 0;
		int turnStep = (int)FixedMath.toInt(FixedMath.mul(Game.frameTime, FixedMath.fromInt(angleStepVal)));
		angleIndex += turnStep;
		updateHeading();
		return turnStep;
	}

	/**
	 * Mirror of steerLeft: turns by decreasing angleIndex, with the side checks reversed.
	 */
	public final int steerRight()
	{
		if(1 == wallTurnedRight)
			return 0;
		new LongPair();
		int prevIdx = segment - 1;
		if(prevIdx < 0)
			prevIdx += game.raceManager.segments.length;
		TrackSegment track = game.raceManager.segments[prevIdx];
		long proj = velocity.dot(track.y);
		// Blocked once velocity's track.y part exceeds sideTolerance, 0.5.
		if(proj > sideTolerance)
			return 0;
		int angleStepVal = 0;
		int speedKmhInt = (int)FixedMath.toInt(FixedMath.mul(speed, FixedMath.fromInt(100)));
		int angleStepRaw;
		if(speedKmhInt < 31)
			angleStepRaw = (int)FixedMath.toInt(FixedMath.parse("3.50"));
		else
		if(speedKmhInt < 51)
			angleStepRaw = (int)FixedMath.toInt(FixedMath.parse("3.25"));
		else
		if(speedKmhInt < 81)
			angleStepRaw = (int)FixedMath.toInt(FixedMath.parse("3.00"));
		else
		if(speedKmhInt < 121)
			angleStepRaw = (int)FixedMath.toInt(FixedMath.parse("2.75"));
		else
			angleStepRaw = (int)FixedMath.toInt(FixedMath.parse("2.5"));
		angleStepVal = (int)FixedMath.toInt(FixedMath.mul(FixedMath.fromInt(angleStepRaw), FixedMath.div(speed, topSpeed)));
		if(speed > 0L)
			angleStepVal++;
		else
			angleStepVal = 0;
		int turnStep = (int)FixedMath.toInt(FixedMath.mul(Game.frameTime, FixedMath.fromInt(angleStepVal)));
		angleIndex -= turnStep;
		updateHeading();
		return turnStep;
	}

	/**
	 * Milliseconds of the current lap: the wall clock since game.startMillis, less
	 * game.totalPaused. tick resets both after each timed lap.
	 */
	private long elapsedMillis()
	{
		return System.currentTimeMillis() - game.startMillis - game.totalPaused;
	}

	/**
	 * Per-frame order: speed and position first, then the camera offset, then segment advancement,
	 * then correctPosition against the segment reached.
	 */
	public final void tick()
	{
		updateSpeed();
		// With lateralPos 0 this is -3 + (cameraDepth - cameraHeight) * 10 / 20, that is, half the
		// camera difference minus offsetBase.
		offset = -offsetBase + FixedMath.div(FixedMath.mul(RaceManager.cameraDepth - RaceManager.cameraHeight, trackLength - lateralPos), lapLimit);
		LongPair fromStart = new LongPair();
		TrackSegment track = game.raceManager.segments[segment];
		fromStart.set(position, track.x);
		long prog;
		// Keeps advancing while the car is past the start of segments[segment] along its track.z,
		// so one large move can skip several segments in a single tick.
		for(prog = fromStart.dot(track.z); prog > 0L;)
		{
			segment++;
			if(segment >= game.raceManager.segments.length)
				segment -= game.raceManager.segments.length;
			if(lapCount > 0 && segment == 1)
				startLine = 1;
			else
				startLine = 0;
			// Entering index 2 means the car has just passed the start of segment 1; each such
			// entry counts as a lap crossing.
			if(segment == 2)
			{
				// In race type 40 or mode 50, the first crossing made while raceStage is above 2
				// sets stage 2 and starts the clock.
				if(40 == game.raceType || 50 == game.raceMode)
					if(0 == lapCount && game.raceStage > 2)
					{
						game.raceStage = 2;
						game.startMillis = System.currentTimeMillis();
					}
				try
				{
					if(30 == game.raceType || 30 == game.raceMode)
						if(Game.lapSetting > 6)
						{
							throttle = FixedMath.fromInt(1L);
							updateRates();
						}
				}
				catch(Exception exception) { }
				lapCount++;
				// The first crossing only starts the count; timing begins with the second.
				if(1 < lapCount)
				{
					if(bestLapTime > elapsedMillis())
						bestLapTime = elapsedMillis();
					totalTime += elapsedMillis();
					// Finishing happens once lapCount exceeds Game.lapTarget. timeKeyBase is written
					// only while it is still negative.
					if(lapCount > Game.lapTarget)
					{
						if(game.raceManager.timeKeyBase < 0L)
							game.raceManager.timeKeyBase = totalTime;
						// Types 20 and 40 end the whole race outside mode 50. Type 30 only marks
						// this car finished, so rivals keep racing. With lapTarget 3 this block
						// runs on the fourth crossing, after three timed laps.
						if(50 != game.raceMode && 20 == game.raceType)
							game.raceOver = true;
						else
						if(50 != game.raceMode && 40 == game.raceType)
							game.raceOver = true;
						else
						if(30 == game.raceType)
							finished = true;
					}
					lastLapTime = elapsedMillis();
					messageTimer = 50;
					// The lap clock restarts only after every elapsedMillis read above.
					game.startMillis = System.currentTimeMillis();
					game.totalPaused = 0L;
				}
			}
			track = game.raceManager.segments[segment];
			fromStart.set(position, track.x);
			prog = fromStart.dot(track.z);
		}

		if(segment >= game.raceManager.segments.length)
			segment -= game.raceManager.segments.length;
		correctPosition();
	}

	/**
	 * Draws the car at bottom centre, 1/16 of the screen height above the bottom edge; anchor 33
	 * is HCENTER | BOTTOM.
	 */
	public final void drawCar(Graphics g)
	{
		if(speed > 0L)
		{
			blinkFrame++;
			if(blinkFrame > 1)
				blinkFrame = 0;
		}
		int carFrameIdx = 0;
		// frameIndex below 2 selects image 0, values 2 to 23 select frameIndex - 1, and 24 or more
		// selects 23.
		if(frameIndex < 2)
			carFrameIdx = 0;
		else
		if(frameIndex < 3)
			carFrameIdx = 1;
		else
		if(frameIndex < 4)
			carFrameIdx = 2;
		else
		if(frameIndex < 5)
			carFrameIdx = 3;
		else
		if(frameIndex < 6)
			carFrameIdx = 4;
		else
		if(frameIndex < 7)
			carFrameIdx = 5;
		else
		if(frameIndex < 8)
			carFrameIdx = 6;
		else
		if(frameIndex < 9)
			carFrameIdx = 7;
		else
		if(frameIndex < 10)
			carFrameIdx = 8;
		else
		if(frameIndex < 11)
			carFrameIdx = 9;
		else
		if(frameIndex < 12)
			carFrameIdx = 10;
		else
		if(frameIndex < 13)
			carFrameIdx = 11;
		else
		if(frameIndex < 14)
			carFrameIdx = 12;
		else
		if(frameIndex < 15)
			carFrameIdx = 13;
		else
		if(frameIndex < 16)
			carFrameIdx = 14;
		else
		if(frameIndex < 17)
			carFrameIdx = 15;
		else
		if(frameIndex < 18)
			carFrameIdx = 16;
		else
		if(frameIndex < 19)
			carFrameIdx = 17;
		else
		if(frameIndex < 20)
			carFrameIdx = 18;
		else
		if(frameIndex < 21)
			carFrameIdx = 19;
		else
		if(frameIndex < 22)
			carFrameIdx = 20;
		else
		if(frameIndex < 23)
			carFrameIdx = 21;
		else
		if(frameIndex < 24)
			carFrameIdx = 22;
		else
			carFrameIdx = 23;
		// crashState 1 plays 14 frames counted by crashFrame, in groups of 3, 3, 3 and 5. The
		// wreck is drawn 2, 5, 7 and 9 pixels up and the banner 20 to 50 pixels up, with speed
		// held at 0. When crashFrame reaches 14 the state resets and RaceManager.hitIndex becomes
		// -1.
		if(game.crashState == 0)
			g.drawImage(game.tileImages[carFrameIdx], game.screenWidth >> 1, game.screenHeight - (game.screenHeight >> 4), 33);
		else
		if(game.crashState == 1 && game.crashFrame < 3)
		{
			speed = 0L;
			g.drawImage(game.crashImage, game.screenWidth >> 1, (game.screenHeight - (game.screenHeight >> 4)) - 2, 33);
			g.drawImage(game.crashBanner, game.screenWidth >> 1, (game.screenHeight - (game.screenHeight >> 4)) - 20, 33);
			game.crashFrame++;
		} else
		if(game.crashState == 1 && game.crashFrame > 2 && game.crashFrame < 6)
		{
			speed = 0L;
			g.drawImage(game.crashImage, game.screenWidth >> 1, (game.screenHeight - (game.screenHeight >> 4)) - 5, 33);
			g.drawImage(game.crashBanner, game.screenWidth >> 1, (game.screenHeight - (game.screenHeight >> 4)) - 30, 33);
			game.crashFrame++;
		} else
		if(game.crashState == 1 && game.crashFrame > 5 && game.crashFrame < 9)
		{
			speed = 0L;
			g.drawImage(game.crashImage, game.screenWidth >> 1, (game.screenHeight - (game.screenHeight >> 4)) - 7, 33);
			g.drawImage(game.crashBanner, game.screenWidth >> 1, (game.screenHeight - (game.screenHeight >> 4)) - 40, 33);
			game.crashFrame++;
		} else
		if(game.crashState == 1 && game.crashFrame > 8 && game.crashFrame < 15)
		{
			speed = 0L;
			g.drawImage(game.crashImage, game.screenWidth >> 1, (game.screenHeight - (game.screenHeight >> 4)) - 9, 33);
			g.drawImage(game.crashBanner, game.screenWidth >> 1, (game.screenHeight - (game.screenHeight >> 4)) - 50, 33);
			game.crashFrame++;
			if(game.crashFrame == 14)
			{
				game.crashFrame = 0;
				game.crashState = 0;
				RaceManager.hitIndex = -1;
			}
		}
		if(offTrackLeft || offTrackRight)
		{
			g.drawImage(game.dustImages[overlayFrame], game.screenWidth >> 1, game.screenHeight - (game.screenHeight >> 4), 33);
			// Alternates overlayFrame between 0 and 1 on each drawn frame.
			overlayFrame = (overlayFrame ^ 1) & 1;
		}
	}

	/**
	 * Each string is drawn black one pixel lower and then red on top, giving a drop shadow. Speed
	 * is shown as speed times 100 with the translated unit; the lap and place lines are hidden in
	 * mode 50.
	 */
	public final void drawHud(Graphics g)
	{
		int displaySpeed = (int)FixedMath.toInt(FixedMath.mul(speed, FixedMath.fromInt(100)));
		g.setFont(game.hudFont);
		g.setColor(0, 0, 0);
		textBuffer.setLength(0);
		textBuffer.append(displaySpeed);
		textBuffer.append(speedUnit);
		hudText = textBuffer.toString();
		g.drawString(hudText, 5, 2, 20);
		g.setColor(255, 0, 0);
		g.drawString(hudText, 5, 1, 20);
		if(50 != game.raceMode)
		{
			textBuffer.setLength(0);
			textBuffer.append(lapLabel);
			g.setColor(0, 0, 0);
			// With lapTarget 3, lapCount 0 and 1 both show 1/3, 2 shows 2/3, and 3 or more stays
			// at 3/3.
			if(lapCount == 0)
			{
				textBuffer.append("1/");
				textBuffer.append(Game.lapTarget);
			} else
			if(lapCount >= Game.lapTarget)
			{
				textBuffer.append(Game.lapTarget);
				textBuffer.append("/");
				textBuffer.append(Game.lapTarget);
			} else
			{
				textBuffer.append(lapCount);
				textBuffer.append("/");
				textBuffer.append(Game.lapTarget);
			}
			hudText = textBuffer.toString();
			g.drawString(hudText, 5, 18, 20);
			g.setColor(255, 0, 0);
			g.drawString(hudText, 5, 17, 20);
			textBuffer.setLength(0);
			textBuffer.append(racePlace);
			textBuffer.append("/");
			// Place out of rivalCount + 1 entries, the player included, right-aligned at x 200;
			// anchor 24 is TOP | RIGHT.
			textBuffer.append(RaceManager.rivalCount + 1);
			g.setColor(0, 0, 0);
			hudText = textBuffer.toString();
			g.drawString(hudText, 200, 2, 24);
			g.setColor(255, 0, 0);
			g.drawString(hudText, 200, 1, 24);
		}
		// The running time is the total of finished laps plus the current lap.
		if(game.raceStage <= 2)
		{
			long lapElapsed = elapsedMillis();
			g.setFont(game.timeFont);
			g.setColor(0, 0, 0);
			g.drawString(Game.formatTime(totalTime + lapElapsed), 8, 35, 20);
		}
		// lapCount must be above 1, so bestLapTime and lastLapTime already hold real laps.
		if(messageTimer >= 0 && lapCount > 1)
		{
			drawLapTimes(g);
			messageTimer--;
		}
		hudText = null;
	}

	public int msgX;

	public int msgY;

	/**
	 * The panel sits 10 pixels above and left of the text origin, which is the bottom-right corner
	 * less the panel size.
	 */
	private void drawLapTimes(Graphics g)
	{
		msgX = game.screenWidth - game.panelImage.getWidth();
		msgY = game.screenHeight - game.panelImage.getHeight();
		g.setFont(game.labelFont);
		g.drawImage(game.panelImage, msgX - 10, msgY - 10, 20);
		g.setColor(255, 255, 0);
		textBuffer.setLength(0);
		textBuffer.append("B:");
		textBuffer.append(Game.formatTime(bestLapTime));
		g.drawString(textBuffer.toString(), msgX, msgY - 4, 20);
		g.setColor(255, 255, 0);
		textBuffer.setLength(0);
		textBuffer.append("L:");
		textBuffer.append(Game.formatTime(lastLapTime));
		g.drawString(textBuffer.toString(), msgX, msgY + 13, 20);
	}

	static 
	{
		textBuffer = new StringBuffer(16);
	}
}
