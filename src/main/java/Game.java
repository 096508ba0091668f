import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The race state shared by the canvas, the renderer, the race manager and the cars: options,
 * input flags, images, fonts, the race type and stage, the clocks, and the per-frame race loop.
 */
public final class Game
{
	public RaceCanvas display;
	public RaceManager raceManager;
	public SoundPlayer soundPlayer;

	public int screenWidth;
	public int screenHeight;

	// options, kept by SettingsStore as "difficulty*sound:accel"
	public String difficultyLabel = "Easy";
	public boolean soundOn = true;
	public boolean autoAccel = true;
	public int difficulty = 0;
	public long baseTime;

	// input flags set by the canvas, and the driving flags drawRace makes of them
	public boolean upHeld, downHeld, leftHeld, rightHeld, fireHeld, menuHeld;
	public boolean inputPending, releasePending, flagsDirty;
	public boolean steeringLeft, steeringRight, throttleHeld;
	public boolean offTrackLeft, offTrackRight;

	public Font menuFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
	public Font bigFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
	public Font hudFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	public Font timeFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
	public Font labelFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	public Image[] tileImages = new Image[24];
	public Image[] dustImages = new Image[2];
	public Image[] trackMinis = new Image[6];
	public Image crashImage, crashBanner, panelImage, skyClear, skyOvercast, hillImage, fencingImage, markerImage;
	public Image signalGrayImage, signalRedImage, signalGreenImage, redStartImage, redStart1Image;
	public Image cursorLeftImage, cursorRightImage;

	public String[] trackNames = {"/Alpine", "/Desert", "/Coast", "/Forest", "/City", "/Canyon"};
	public int selectedTrack = 0;
	public String weatherLabel = "Sunny";

	// 20 quick race, 40 qualifying, 30 championship race; raceMode 0, 30 championship, 50 practice
	public byte raceType = 20;
	public byte raceMode = 0;
	public int stage = 0;
	public static int lapTarget = 3;
	public static short lapSetting = 3;

	// raceStage counts the start lights down to 3; 2 means the clock runs
	public int raceStage;
	public int lightTimer;
	public boolean trackReady, raceOver, resumable;
	public long startMillis, totalPaused, pauseTime, resumeStart, raceStart;
	public int resumeCount;

	public int crashState, crashFrame, bannerState, bannerFrame;
	public static int totalScore;
	public int rankIndex, profileId;

	public static final long frameTime = FixedMath.fromInt(1);
	public static final long frameStep = 1L;
	public final long frameDelta = FixedMath.parse("0.05");

	private static final long[] sines = new long[360];

	static
	{
		for(int i = 0; i < 360; i++)
			sines[i] = (long)(Math.sin(Math.toRadians(i)) * 65536.0);
	}

	public Game(RaceCanvas display)
	{
		this.display = display;
		screenWidth = display.screenWidth;
		screenHeight = display.screenHeight;

		// the first language of languages.txt, before anything translates
		ScreenRenderer menu = display.menuScreen;
		String language = menu.languageNames[0];
		menu.languageCode = language.substring(language.indexOf(',') + 1);
		menu.translationCount = menu.loadStrings("texts", menu.translations, 0);

		String settings = SettingsStore.getSettings();
		if(settings != null && settings.indexOf('*') > 0 && settings.indexOf(':') > 0)
		{
			String label = settings.substring(0, settings.indexOf('*'));
			difficultyLabel = label.equals("Hard") ? "Hard" : label.equals("Medium") ? "Medium" : "Easy";
			soundOn = settings.substring(settings.indexOf('*') + 1, settings.indexOf(':')).equals("On");
			autoAccel = settings.substring(settings.indexOf(':') + 1).equals("On");
		}
		refreshDifficulty();
		// the sound question at the start offers the kept choice first
		menu.selectedIndex = soundOn ? 0 : 1;

		try
		{
			cursorLeftImage = Image.createImage("/cursorl.png");
			cursorRightImage = Image.createImage("/cursorr.png");
		}
		catch(Exception e)
		{
			System.out.println("cursor images " + e);
		}
		soundPlayer = new SoundPlayer();
		raceManager = new RaceManager(this, (byte)0);
	}

	public final void saveSettings()
	{
		SettingsStore.saveSettings(difficultyLabel + "*" + (soundOn ? "On" : "Off") + ":" + (autoAccel ? "On" : "Off"));
	}

	/**
	 * Sets the difficulty index and the rivals' base pace from difficultyLabel, and keeps the
	 * options.
	 */
	public final void refreshDifficulty()
	{
		if(difficultyLabel.equals("Hard"))
		{
			difficulty = 2;
			baseTime = FixedMath.parse("2.85");
		}
		else if(difficultyLabel.equals("Medium"))
		{
			difficulty = 1;
			baseTime = FixedMath.parse("2.6");
		}
		else
		{
			difficulty = 0;
			baseTime = FixedMath.parse("2.3");
		}
		saveSettings();
	}

	/**
	 * A fresh race of the given type: a new race manager and player; the canvas then loads the
	 * track and puts the cars on the grid.
	 */
	public final void startRace(byte type)
	{
		raceType = type;
		if(30 == raceMode && 40 == type && 0 == selectedTrack)
		{
			// a new championship
			totalScore = 0;
			rankIndex = 0;
			profileId = (int)(System.currentTimeMillis() & 0x7fffffffL);
			for(int i = 0; i < RaceManager.rivalPoints.length; i++)
				RaceManager.rivalPoints[i] = 0;
		}
		raceManager = new RaceManager(this, type);
		raceManager.player.playerName = MenuInput.playerName.equals("") ? "Player" : MenuInput.playerName;
		// the camera height RaceCar.tick keeps, so the road shows during the start lights
		raceManager.player.offset = -raceManager.player.offsetBase;
		// qualifying and practice start without lights; RaceCar starts their clock on the line
		raceStage = (40 == type || 50 == raceMode) ? 3 : 6;
		lightTimer = 0;
		raceOver = false;
		resumable = false;
		trackReady = false;
		crashState = crashFrame = bannerState = bannerFrame = 0;
		totalPaused = 0L;
		resumeCount = 0;
		startMillis = System.currentTimeMillis();
		RaceManager.hitIndex = -1;
	}

	/**
	 * One frame of a race: input, start lights, physics, drawing, and the results once it ends.
	 */
	public final void drawRace(Graphics g)
	{
		RaceCar player = raceManager.player;
		steeringLeft = leftHeld;
		steeringRight = rightHeld;
		throttleHeld = upHeld;
		player.brakeHeld = downHeld;
		player.autoAccelerating = autoAccel && !downHeld;

		if(raceStage > 3)
		{
			if(++lightTimer > 11)
			{
				lightTimer = 0;
				raceStage--;
				if(soundOn)
					SoundPlayer.playStartTone();
				if(3 == raceStage)
				{
					raceStage = 2;
					startMillis = System.currentTimeMillis();
					totalPaused = 0L;
				}
			}
		}
		else if(!raceOver)
		{
			raceManager.updatePhysics();
			if(30 == raceType && player.finished)
				raceOver = true;
			if(raceOver)
				finishRace();
		}
		if(1 == bannerState && ++bannerFrame > 14)
		{
			bannerState = 0;
			bannerFrame = 0;
		}

		raceManager.drawSky(g);
		raceManager.drawBackground(g);
		raceManager.render(g);

		int x = screenWidth >> 1;
		if(6 == raceStage)
			g.drawImage(signalGrayImage, x, 60, Graphics.HCENTER | Graphics.TOP);
		else if(5 == raceStage)
		{
			g.drawImage(signalRedImage, x, 60, Graphics.HCENTER | Graphics.TOP);
			g.drawImage(redStartImage, x, 90, Graphics.HCENTER | Graphics.TOP);
		}
		else if(4 == raceStage)
		{
			g.drawImage(signalRedImage, x, 60, Graphics.HCENTER | Graphics.TOP);
			g.drawImage(redStart1Image, x, 90, Graphics.HCENTER | Graphics.TOP);
		}
		else if(2 == raceStage && lightTimer < 12 && 40 != raceType && 50 != raceMode)
		{
			lightTimer++;
			g.drawImage(signalGreenImage, x, 60, Graphics.HCENTER | Graphics.TOP);
		}
	}

	/**
	 * The results of the race that just ended: qualifying places the player by lap time, races
	 * sort the field by finishing order and award points.
	 */
	private void finishRace()
	{
		RaceCar player = raceManager.player;
		if(40 == raceType)
		{
			RaceCar.qualifyingTimes[0] = player.totalTime;
			RaceCar.qualifyingTimes[1] = player.bestLapTime;
			raceManager.placeCars();
			return;
		}
		// RaceCar has put the player's finishing time in timeKeyBase
		raceManager.copyCarState();
		raceManager.getTimeWiseSorting();
		raceManager.setScore();
		if(30 == raceType)
			raceManager.setTotalScores();
	}

	/**
	 * Length of the last pause; each call counts one resume.
	 */
	public final long pausedMillis()
	{
		resumeCount++;
		return resumeStart - pauseTime;
	}

	/**
	 * The championship part of the save string, after "track#name@profileId": laps, points
	 * and the rivals' standings.
	 */
	public final String encodeState()
	{
		StringBuffer sb = new StringBuffer();
		sb.append('*').append(lapSetting).append('*').append(totalScore).append('*');
		for(int i = 0; i < RaceManager.rivalNames.length; i++)
			sb.append(RaceManager.rivalNames[i]).append(',').append(RaceManager.rivalPoints[i]).append(';');
		return sb.toString();
	}

	/**
	 * Resumes a saved championship at the qualifying of its track.
	 */
	public final void loadSavedGame(String s)
	{
		selectedTrack = Integer.parseInt(s.substring(0, s.indexOf('#')));
		MenuInput.playerName = s.substring(s.indexOf('#') + 1, s.indexOf('@'));
		MenuInput.text = MenuInput.playerName;
		int at = s.indexOf('*', s.indexOf('@'));
		profileId = Integer.parseInt(s.substring(s.indexOf('@') + 1, at));
		int next = s.indexOf('*', at + 1);
		lapSetting = Short.parseShort(s.substring(at + 1, next));
		at = next;
		next = s.indexOf('*', at + 1);
		totalScore = Integer.parseInt(s.substring(at + 1, next));
		for(int i = 0; i < RaceManager.rivalNames.length; i++)
		{
			at = next;
			next = s.indexOf(';', at + 1);
			String entry = s.substring(at + 1, next);
			RaceManager.rivalNames[i] = entry.substring(0, entry.indexOf(','));
			RaceManager.rivalPoints[i] = Integer.parseInt(entry.substring(entry.indexOf(',') + 1));
		}
		raceMode = 30;
		stage = 0;
		lapTarget = 1;
		startRace((byte)40);
		RaceCanvas.state = RaceCanvas.TRACK_LOADING;
	}

	// sine of an angle in degrees, 16.16 fixed point
	public static long lookup(long degrees)
	{
		int d = (int)(degrees % 360L);
		if(d < 0)
			d += 360;
		return sines[d];
	}

	public static long cosOf(long degrees)
	{
		return lookup(degrees + 90L);
	}

	// m:ss.cc
	public static String formatTime(long ms)
	{
		StringBuffer sb = new StringBuffer();
		long seconds = ms / 1000L;
		long hundredths = (ms % 1000L) / 10L;
		sb.append(seconds / 60L).append(':');
		if(seconds % 60L < 10L)
			sb.append('0');
		sb.append(seconds % 60L).append('.');
		if(hundredths < 10L)
			sb.append('0');
		sb.append(hundredths);
		return sb.toString();
	}
}
