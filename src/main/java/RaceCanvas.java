/*
 * Runs the game's screens as a state machine on a full-screen canvas. The static state code
 * decides what paint draws and how processInput reacts to input. keyPressed and keyReleased only
 * set held-key flags on the Game object and ask for a repaint. paint then runs processInput before
 * drawing, so menu moves, screen changes and race starts all happen inside paint. Startup images
 * load one group per paint in the Loading state, and a chosen track loads in three paints in
 * TRACK_LOADING, after which the starting grid is built and the state becomes RACE.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Several fields are public and the screen state is static, so other classes can read or change
 * the current screen directly; any second instance would share state, countdown and nextState with
 * this one.
 */
public final class RaceCanvas extends Canvas
{
	/**
	 * Key code that keyName labels "Joystick". It first takes the device's FIRE key code and is
	 * then fixed to -5 at the end of the constructor.
	 */
	public int joystickCode;
	/**
	 * Key code that keyName labels "Unassigned". The constructor sets it to KEY_NUM0, the same key
	 * that sets menuHeld in menus and in a race.
	 */
	public int unassignedKey;
	/**
	 * Extra key code that sets or clears menuHeld during a race, tested alongside KEY_NUM0; it
	 * keeps Java's default of 0 unless assigned.
	 */
	public int menuKey;

	/**
	 * Off-screen image that paint draws into when the platform is not double-buffered. When it is
	 * null, paint draws straight to the screen Graphics and skips the final copy.
	 */
	public Image backBuffer;

	/**
	 * Draws every non-race screen and also holds the menu cursor (selectedIndex, nextIndex,
	 * optionIndex) that processInput and keyPressed move.
	 */
	public ScreenRenderer menuScreen;
	/**
	 * Game object shared with the renderer. It carries the held-key flags this class sets, plus
	 * race type, mode, stage, selected track, sound and resume state.
	 */
	public Game raceState;


	/**
	 * Creates the renderer and the Game, fixes the logical size, reconciles the stored fire key
	 * with the device mapping and loads the key bindings. state keeps its static start value of
	 * Loading, so the first paints load assets.
	 */
	public RaceCanvas(Rally midlet)
	{
		//Mode settings
		this.midlet = midlet;
		// The logical size is hard-coded instead of read from getWidth and getHeight, so the back
		// buffer, slide distances and race banner all assume 240 by 320.
		this.setFullScreenMode(true);
		screenWidth = 240;
		screenHeight = 320;

		//Input
		joystickCode = this.getKeyCode(Canvas.FIRE);
		this.getKeyCode(Canvas.LEFT);
		this.getKeyCode(Canvas.RIGHT);
		this.getKeyCode(Canvas.UP);
		this.getKeyCode(Canvas.DOWN);
		// Codes equal to KEY_NUM0 are shown as unassigned, which leaves key 0 free as the menu
		// key.
		unassignedKey = KEY_NUM0;

		//Initialization
		menuScreen = new ScreenRenderer(this);
	    raceState = new Game(this);


		// This if governs the whole if/else that follows. Only when the stored fire binding equals
		// the FIRE game-action constant is it rewritten: to -5 if the device maps FIRE to key 5,
		// otherwise to the device's FIRE key code.
		if(Settings.getSetting("keyFire") == Canvas.FIRE)

			if (this.getKeyCode(FIRE) == KEY_NUM5)
	        {
	            Settings.setSetting("keyFire", -5);
	        }
			else Settings.setSetting("keyFire", this.getKeyCode(FIRE));

		// Bindings load after the fire fix-up so keyFire picks up the rewritten value. A failure
		// is only printed, and any key field not yet read stays 0.
		try
        {
            loadKeyBindings();
        }
        catch(Exception e)
        {
            System.out.println("jkewhrkewjhr" + e);
        }

		// paint reads raceState and savedGameData through instance, which points back to this same
		// object.
		instance = this;

		// After this, keyName's joystick test reduces to keyCode == -5. A device FIRE code other
		// than -5 is labelled by the later branches.
		joystickCode = -5;

		// use an own back buffer if the hardware has none
		if (!isDoubleBuffered())
		{
			// Allocated once at the full logical size; paint draws the finished frame from it onto
			// the screen Graphics.
			backBuffer = Image.createImage(screenWidth, screenHeight);
		}

	}

	//Key handling
	public int keyLeft;
	/**
	 * Race bindings loaded from Settings. During a race keyPressed also accepts -1 to -4 and the
	 * number keys 2, 4, 6 and 8 for the same directions, so steering still responds when a binding
	 * is 0.
	 */
	public int keyRight;
	public int keyFire;
	public int keyUp;
	public int keyDown;


	/**
	 * Self-reference, set at the end of the constructor.
	 */
	public RaceCanvas instance;
	/**
	 * Turns a key code into the label shown on the key setup screen. Codes -3, -4, -1 and -2
	 * become translated Left, Right, Up and Down; number, star and pound keys become their
	 * character; -5 becomes Joystick; 0 and key 0 become Unassigned; anything else becomes Special
	 * Key plus its absolute value. KEY_NUM5 is tested before the joystick branch, so code 53
	 * always reads "5".
	 */
	public final String keyName(int keyCode)
	{

		try
		{
			// Only the fallback label uses the absolute value. For example, -7 reaches the last
			// branch and shows as the translated "Special Key" followed by " 7".
			int kc = Math.abs(keyCode);
			if(keyCode == -3)
				return menuScreen.translate("Left");
			else if(keyCode == -4)
				return menuScreen.translate("Right");
			else if(keyCode == -1)
				return menuScreen.translate("Up");
			else if(keyCode == -2)
				return menuScreen.translate("Down");
			else if(keyCode == KEY_NUM1)
				return "1";
			else if(keyCode == KEY_NUM2)
				return "2";
			else if(keyCode == KEY_NUM3)
				return "3";
			else if(keyCode == KEY_NUM4)
				return "4";
			else if(keyCode == KEY_NUM5)
				return "5";
			else if(keyCode == joystickCode || keyCode == -5)
				return menuScreen.translate("Joystick");
			else if(keyCode == KEY_NUM6)
				return "6";
			else if(keyCode == KEY_NUM7)
				return "7";
			else if(keyCode == KEY_NUM8)
				return "8";
			else if(keyCode == KEY_NUM9)
				return "9";
			else if(keyCode == KEY_POUND)
				return "#";
			else if(keyCode == KEY_STAR)
				return "*";
			else if(keyCode == KEY_NUM0 || keyCode == unassignedKey)
				return menuScreen.translate("Unassigned");
			else if(keyCode == UNASSIGNED)
				return menuScreen.translate("Unassigned");
			else
				return menuScreen.translate("Special Key") + " " + kc;
		}
		catch(Exception e)
		{
			System.out.println("asdgjh " + e);
		}
		// If translate throws, the raw code is shown in brackets instead, e.g. "[ -3 ]".
		return "[ " + keyCode + " ]";
	}


	/**
	 * Copies the five bindings from Settings into the fields. Only when all four directions are 0
	 * (UNASSIGNED) are they replaced, in Settings and in the fields, by -3, -4, -1 and -2; fire is
	 * left as stored. If only some directions are 0, those stay 0 and keyName shows them as
	 * Unassigned.
	 */
	public final void loadKeyBindings()
	{

		 keyLeft = Settings.getSetting("keyLeft");
		 keyRight = Settings.getSetting("keyRight");
		 keyFire = Settings.getSetting("keyFire");
		 keyUp = Settings.getSetting("keyUp");
		 keyDown = Settings.getSetting("keyDown");

		if (keyLeft == UNASSIGNED && keyRight == UNASSIGNED && keyUp == UNASSIGNED && keyDown == UNASSIGNED)
		{
				Settings.setSetting("keyLeft", -3);
	            Settings.setSetting("keyRight", -4);
	            Settings.setSetting("keyUp", -1);
	            Settings.setSetting("keyDown", -2);

	            keyLeft =  -3;
	            keyRight = -4;
	            keyUp = -1;
	            keyDown = -2;
		}
	}

	/**
	 * Writes all five fields back to Settings. Key setup calls it when fire is pressed on the last
	 * row and no binding is still 0.
	 */
	public final void saveKeyBindings()
	{

		Settings.setSetting("keyRight", keyRight);
        Settings.setSetting("keyLeft", keyLeft);
        Settings.setSetting("keyFire", keyFire);
        Settings.setSetting("keyUp", keyUp);
        Settings.setSetting("keyDown", keyDown);

	}

    //Game control

    public int inputLock = 0;

    /**
     * Starts the slide transition: state becomes SHOW_ITEMS and, once countdown runs out,
     * nextStateValue. stepSize is 1.5 screen widths over 10 steps, (240 + 120) / 10 = 36, so listX
     * starts at -360 and reaches 0 after ten steps while arrowX goes from 0 to 360. The selected
     * argument goes to the renderer's static selectedOption, which is separate from selectedIndex.
     */
    private void showMenu(int nextStateValue, String [] itemsValue, String [] labelsValue,int selected)
    {
    	// The menu sound plays once per transition, and only while sound is on.
    	if(raceState.soundOn)
		{
			SoundPlayer.playMenu();
		}
		ScreenRenderer.selectedOption = selected;
		state = SHOW_ITEMS;
        nextState = nextStateValue;
        currentItems = itemsValue;
        currentLabels = labelsValue;
        // With countdown at 10, SHOW_ITEMS draws 11 paints: ten that draw and step, then one that
        // draws and switches to nextState.
        countdown = 10;
        stepSize = (screenWidth + screenWidth / 2) / 10;
        ScreenRenderer.listX = -(screenWidth + screenWidth / 2);
        ScreenRenderer.arrowX = 0;
	}


    public Rally midlet;
    public int loadStep = 0;
    /**
     * loadAssets raises loadStep by one per successful paint. After steps 0 to 13 it equals 14 and
     * the state moves to DBSplash.
     */
    public int loadStepCount = 14;


    // scroll variables
    public static int scrollOffset = 0;


    /**
     * Logical screen size set in the constructor. The slide step, the race-over banner position
     * and the back buffer size are all derived from it.
     */
    public int screenWidth;
    public int screenHeight;


    // strings & labels

    public String savedGameData = "";
    /**
     * Items and labels of the current slide transition. showMenu sets them and SHOW_ITEMS draws
     * them; choosing a race type sets currentItems to null.
     */
    public static String[] currentItems;
    public static String[] currentLabels;

   	// menu items
    public final String[] mainMenuItems =
	{
    	"Main Menu",
    	"New Game",
    	"Help",
		"Championship Records",
		"Game Options",
        "About",
    	"Quit"
	};
    /**
     * Used whenever a race is paused in memory or saved game text exists. processInput reads
     * selectedIndex i as entry i + 1, because entry 0 is a heading: 0 is New Game, 1 Resume, and 6
     * Quit.
     */
    public final String[] mainMenuWithResume =
	{
    	"Main Menu",
    	"New Game",
    	"Resume Game",
        "Help",
		"Championship Records",
        "Game Options",
        "About",
        "Quit"
	};

    /**
     * selectedIndex 0 to 4 match entries 1 to 5; 4 returns to the main menu.
     */
    public final String[] raceTypeItems =
	{
    	"Select Race Type",
    	"Quick Race",
    	"Practice",
		"GP Race",
		"Championship",
        "Main Menu"
	};
  	/**
  	 * Not final, because paint rewrites entries 1, 4 and 5 every frame with the current sound,
  	 * difficulty and acceleration settings. In processInput, selectedIndex 0 toggles sound, 1
  	 * opens languages, 2 key setup, 3 difficulty, 4 toggles acceleration and 5 returns to the main
  	 * menu.
  	 */
  	public String[] optionsItems =
	{
    	"Game Options",
    	"Sound",
    	"Language",
        "Key Setup",
        "Difficulty",
        "Accel",
        "Main Menu"
	};
    /**
     * selectedIndex 0 to 2 choose Easy, Medium and Hard.
     */
    public final String[] difficultyItems =
	{
    	"Difficulty",
    	"Easy",
    	"Medium",
        "Hard"
	};

    /**
     * selectedIndex 0 to 3 open gear, suspension, tyres and brakes; 4 finishes tuning and 5
     * returns to the main menu, saving a championship first.
     */
    public final String[] tuningItems =
	{
    	"Tuning",
    	"Gear Tuning",
    	"Suspension Tuning",
        "Tires",
        "Brake Balance",
        "Done",
        "Main Menu"
	};

	/**
	 * Counts splash paints. The splash is drawn for 15 paints and the 16th moves on to the sound
	 * prompt.
	 */
	public int frameCounter = 0;


    /**
     * Each frame first applies pending input, then draws the screen for the current state, and
     * finally copies the back buffer if one is used. Several cases change state while drawing, so
     * a screen change can take effect in the middle of a paint. The method is synchronized like
     * processInput, so two paints on this object cannot run at once.
     */
    public final synchronized void paint(Graphics g)
    {

        // On the key setup screen keyPressed handles keys itself, so the pending flags are not
        // consumed here.
        if(state != VIEW_KEYS)
        {
            if(raceState.inputPending)
                processInput();

            // releasePending is set by keyReleased; clearing it here also lifts inputLock so the
            // next press is accepted.
            if(raceState.releasePending)
            {
                clearInputFlags();
            }

        }

        // g2 keeps the screen Graphics while g may be switched to the back buffer; the check at
        // the end compares them to decide whether to copy.
        Graphics g2 = g;
        if(backBuffer != null)
        g = backBuffer.getGraphics();


        switch (state)
        {
        // One asset group loads per paint, so the loading bar can be redrawn between groups.
        case Loading:
            //----------------------------------------------Loading Screen
            loadAssets();
            menuScreen.drawLoadingBar(g);
            break;


        case DBSplash:
        	// If the splash logo is missing, the splash is skipped at once and nothing is drawn
        	// this paint.
        	if(menuScreen.dbLogoImage == null)
			{
				state = SOUND_PROMPT;
				break;
			}
			else
			{
				frameCounter++;
				if(frameCounter > 15)
				{
					state = SOUND_PROMPT;
					break;
				}
			}

			menuScreen.drawSplash(g);

			break;



		// Title music is requested on every paint while sound is on.
		case INTRO:
        	//----------------------------------------------Title Screen
			if(raceState.soundOn)
			{
				raceState.soundPlayer.playTitle();
			}

            menuScreen.drawIntro(g);
            break;

        case GAMEMENU:
        	//----------------------------------------------Main Menu
        	if(instance.raceState.resumable || (instance.savedGameData != "") && instance.savedGameData != null)
			{
				menuScreen.drawMenu(g, mainMenuWithResume);
			}
        	else
			{
				menuScreen.drawMenu(g, mainMenuItems);
			}

            break;

		case VIEW_HELP:
			//----------------------------------------------Help
			{
				// Help text is loaded into 40 slots on first display and dropped again when fire
				// leaves the screen, so each visit reloads it.
				if(menuScreen.loadedHelp == null)
				{
					menuScreen.loadedHelp = new String[40];
					menuScreen.loadStrings("help", menuScreen.loadedHelp, 0);
				}

				menuScreen.drawScrollList(g, "Help", menuScreen.loadedHelp, true);
			}
			break;


		case ABOUT:
			//----------------------------------------------About
        	if(menuScreen.labels == null)
			{
				menuScreen.labels = new String[30];
				menuScreen.labels[0] = midlet.getAppProperty("MIDlet-Name");
				menuScreen.labels[1] = midlet.getAppProperty("MIDlet-Version");
				menuScreen.loadStrings("about", menuScreen.labels, 2);
			}

        	menuScreen.drawScrollList(g, "About", menuScreen.labels, true);
        	break;


        case VIEW_RECORDS:
        	//----------------------------------------------Championship Records
        	menuScreen.drawChampionshipRecords(g);
        	break;

        case VIEW_TRACK:
			//----------------------------------------------Track selection
			{
				// A drawing error on the track picker is only printed; the frame keeps whatever
				// was drawn before it.
				try
				{
					menuScreen.drawBestChampionship(g, true);
				}
				catch(Exception e)
				{
					System.out.println("track error");
				}
			}
			break;


		case CHAMPIONSHIP_TRACK:
			//----------------------------------------------Championship track
			{
				menuScreen.drawBestChampionship(g, false);
			}
				break;

        // Each paint in this state advances the track load by one step. In the paint where loading
        // completes, state is already RACE when the grid code below runs, and the next paint draws
        // the race instead of returning here.
        case TRACK_LOADING:
        	//----------------------------------------------Loading the track

			{
				try
				{
					//Load the next part of the track and display the loading screen
					loadTrackData();
					menuScreen.drawLoading(g);
				}
				catch (Exception e)
				{
					System.out.println("loader 1 error = " + e);
					e.printStackTrace();
				}

				//Once the track is loaded, place the player and the rivals on the grid

				if(state == RACE)

					try
					{
						// Both the player's fixed start and the player's grid slot are taken from
						// the first segment.
						TrackSegment seg = raceState.raceManager.segments[0];
						// A track index outside 0 to 5 keeps a start angle of 0.
						int startAngle = 0;

						//Start heading of the player for each track, in degrees
						switch (raceState.selectedTrack)
						{
							case 0:
								startAngle = 30;
								break;
							case 1:
								startAngle = 80;
								break;
							case 2:
								startAngle = 400;
								break;
							case 3:
								startAngle = -10;
								break;
							case 4:
								startAngle = 150;
								break;
							case 5:
								startAngle = -130;
								break;
							default:
								break;
						}

						// Skips the fixed start placement when the player will be put in a grid slot
						// below, so the player is not placed twice.
						if (40 != raceState.raceType || 1 != raceState.stage)
						{
							raceState.raceManager.player.placeAtSegment(seg, startAngle);
						}

						// starting segment always 1
						raceState.raceManager.player.segment = 1;
						// Clears the finish time so the new race does not carry the previous
						// one's timing.
						raceState.raceManager.timeKeyBase = -1L;

						// segment behind the car's starting segment, wrapping around
						int markerSegment = raceState.raceManager.player.segment - 1;

						// player.segment was just set to 1, so markerSegment is 0 here. The wrap
						// would turn -1 into segments.length - 1, e.g. 19 for a 20-segment track,
						// if the start segment were 0.
						if (markerSegment < 0)
						{
							markerSegment = raceState.raceManager.segments.length + markerSegment;
						}

						FixedMath.parse("0.5");

						long positionX = 0L;

						//Positions in the grid for each rival.
						long pg = 0L;

						long gridStagger = 0L;

						// gridStagger spreads 27 units over the rival count, so 9 rivals gives 3
						// units per slot. With no rivals it stays 0 and the division is never
						// done.
						if (RaceManager.rivalCount > 0)
						{
							gridStagger = FixedMath.div(FixedMath.fromInt(27L), FixedMath.fromInt(RaceManager.rivalCount));
						}

						long offset2 = 0L;

						final long[] offsetVals1 = new long[5];
						offsetVals1[0] = FixedMath.parse("0.05");
						offsetVals1[1] = FixedMath.parse("0.08");
						offsetVals1[2] = FixedMath.parse("0.10");
						offsetVals1[3] = FixedMath.parse("0.06");
						offsetVals1[4] = FixedMath.parse("0.07");

						// For each rival, one of these five fractions is picked at random and
						// added to baseTime to give its speed.
						final long[] offsetVals2 = new long[5];
						offsetVals2[0] = FixedMath.parse("0.00");
						offsetVals2[1] = FixedMath.parse("0.13225");
						offsetVals2[2] = FixedMath.parse("0.2185");
						offsetVals2[3] = FixedMath.parse("0.330625");
						offsetVals2[4] = FixedMath.parse("0.39675");

						Random r = new Random();

						// lateral starting positions, alternating
						final long[] positions = new long[2];
						positions[0] = FixedMath.parse("-3.0");
						positions[1] = FixedMath.parse("4.0");

						int endFor = RaceManager.rivalCount;


						//The player starts out of the pack, so one more grid slot is needed
						if (40 != raceState.raceType && 1 == raceState.stage)
						{
							endFor = RaceManager.rivalCount + 1;
						}
						else if (30 == raceState.raceType)
						{
							// In a type 30 race the player always takes a grid slot, whatever the
							// stage.
							endFor = RaceManager.rivalCount + 1;
						}


						// calculate starting points and speeds

						int rivalCtr = 0;
						for (int i = 0; i < endFor; ++i)
						{
							// i % 2 alternates the lateral offset: even slots get -3.0 and odd
							// slots 4.0.
							offset2 = positions[i % positions.length];

							// The unsigned shift clears the sign bit, so the remainder is always 0
							// to 4 and indexes offsetVals2 within bounds.
							long speed = raceState.baseTime + offsetVals2[(r.nextInt() >>> 1) % 5];

							//If the player starts in the pack, the grid slot of the player's
							//place goes to the player, every other slot to a rival.

							if ((40 == raceState.raceType || 1 != raceState.stage) && 30 != raceState.raceType)
							{
								raceState.raceManager.aiCars[rivalCtr].configure(markerSegment, offset2, pg, speed);
								rivalCtr += 1;
							}
							else
							{
								// The player's slot is 9 - racePlace, so place 1 takes slot 8 and
								// place 9 takes slot 0. With 9 rivals endFor is 10 and the slots
								// run 0 to 9, so every other slot gets the next rival in order.
								if (i == (9 - RaceCar.racePlace))
								{
									raceState.raceManager.player.placeOnTrack(seg, startAngle, offset2, pg);
									// segment is set to 1 again after placeOnTrack, so the start
									// segment is 1 on both placement paths.
									raceState.raceManager.player.segment = 1;
								}
								else
								{
									raceState.raceManager.aiCars[rivalCtr].configure(markerSegment, offset2, pg, speed);
									rivalCtr += 1;
								}
							}
							// pg grows by gridStagger for every slot, the player's included, so
							// the spacing between cars stays even around the player.
							pg += gridStagger;
						}

						raceState.raceManager.placeRivalPoints();

						// Speed is zeroed after all placement calls, so the race starts from a
						// standstill.
						raceState.raceManager.player.speed = 0L;
					}
					catch (Exception e)
					{
						System.out.println("loader 1-2 error = " + e);
						e.printStackTrace();
					}
			}
			break;

        case RACE:
        	//----------------------------------------------Racing
        	if(raceState.trackReady)
			{
				raceState.drawRace(g);
			}

			// Once the race is over, the banner is drawn over the track on each paint and
			// overTimer counts those paints. On the 31st paint the next screen is chosen.
			if(raceState.raceOver)
			{
				overTimer = overTimer + 1;

				g.setColor(255, 255, 0);
				// The box is centred: x = 240 / 2 - 50 = 70, and it is 100 wide and 40 tall.
				g.fillRoundRect((screenWidth / 2) - 50, 65, 100, 40, 5, 5);

				g.setColor(255, 0, 0);
				if(40 == raceState.raceType)
				{
					g.drawString("Qualifying", raceState.screenWidth / 2, 70, Graphics.HCENTER | Graphics.TOP);
					g.drawString("Over", raceState.screenWidth / 2, 85, Graphics.HCENTER | Graphics.TOP);
				}
				else
				{
					g.drawString("Race Over", raceState.screenWidth / 2, 70, Graphics.HCENTER | Graphics.TOP);
					g.drawString("Rank = " + RaceCar.racePlace, raceState.screenWidth / 2, 85, Graphics.HCENTER | Graphics.TOP);
				}

				if(overTimer > 30)
				{
					raceState.flagsDirty = true;

					//Moves onto the next stage
					raceState.stage++;

					// Routing after the stage increment, tested in this order. The first GP
					// qualifying (type 40, mode 0, stage 1) or the first championship track (mode
					// 30, track 0) asks for a name. Other qualifying up to stage 2 shows
					// qualifying results. With no name yet, the name is asked for. Otherwise type
					// 30, 20 or 40 leads to championship results, race results or the qualifying
					// round.
					if(40 == raceState.raceType && 0 == raceState.raceMode  && 1 == raceState.stage)
						{
							state = ENTER_NAME;
						}
					else if(40 == raceState.raceType &&  30 == raceState.raceMode && 1 == raceState.stage && 0 == raceState.selectedTrack)
						{
							state = ENTER_NAME;
						}

					else if (40 == raceState.raceType && raceState.stage <= 2)
					{
						state = QUALIFYING_RESULTS;
					}
					else if(MenuInput.playerName.equals(""))
					{
						state = ENTER_NAME;
					}

					else if(raceState.raceType == 30)
					{
						raceState.raceManager.player.playerName = MenuInput.playerName;
						menuScreen.listOffset = 0;
						state = CHAMPIONSHIP_RESULTS;
					}

					else if(raceState.raceType == 20)
					{
						raceState.raceManager.player.playerName = MenuInput.playerName;
						menuScreen.listOffset = 0;
						menuScreen.selectedIndex = 0;
						state = RACE_RESULTS;
					}

					else if(raceState.raceType == 40)
					{
						raceState.raceManager.player.playerName = MenuInput.playerName;
						menuScreen.listOffset = 0;
						state = QUALIFYING_ROUND;
					}
				// These resets run on every branch. trackReady false stops drawRace until
				// loadTrackData sets it again, and raceOver false stops the banner.
				menuScreen.listOffset = 0;
				overTimer = 0;
				raceState.raceOver = false;
				raceState.trackReady = false;
				}
			}
			break;

		// The three labels are rebuilt every paint, so toggles made in processInput show on the
		// next frame.
		case OPTION_LIST:
			//----------------------------------------------Options Menu
        	optionsItems[1] = "Sound " + (raceState.soundOn ? "On" : "Off");
			optionsItems[4] = "Difficulty " + instance.raceState.difficultyLabel;
			optionsItems[5] = "Acceleration: " + (raceState.autoAccel == true ? "Auto" : "Manual" );
			menuScreen.drawMenu(g, optionsItems);
			break;

		case VIEW_DIFFICULTY:
			//----------------------------------------------Difficulty options
			menuScreen.drawMenu(g, difficultyItems);
			break;

		case VIEW_LANGUAGES:
			//----------------------------------------------Language options
			menuScreen.drawLanguageMenu(g);
			break;

		case VIEW_KEYS:
			//----------------------------------------------Key Configuration
			menuScreen.drawKeySetup(g);
			break;

		case SHOW_ITEMS:
			menuScreen.drawMenuSlide(g, currentLabels, currentItems);
			countdown--;

			// The switch happens when countdown falls below 0. The paint that switches still draws
			// the slide once, and the new state draws from the next paint on.
			if(countdown < 0)
			{
				state = nextState;

				// Entering a race through a slide, as when resuming, sets raceStart to the moment
				// the race first becomes visible.
				if(nextState == RACE)
					raceState.raceStart = System.currentTimeMillis();
			}
			else
			{
				ScreenRenderer.listX += stepSize;
				ScreenRenderer.arrowX += stepSize;
			}
			break;

		case QUALIFYING_RESULTS:
			//----------------------------------------------Results of qualifying
			menuScreen.drawQualifyingResults(g);
			break;


		case QUALIFYING_ROUND:
			//----------------------------------------------Prepare the car for the race
			menuScreen.drawQualifyingRound(g);
			break;

		case RACE_RESULTS:
			//----------------------------------------------Results of a quick race
			menuScreen.drawRaceResults(g);
			break;

		case CHAMPIONSHIP_RESULTS:
			//----------------------------------------------Results of a championship race
			menuScreen.drawChampionshipResults(g);
			break;

		case CHAMPIONSHIP_STANDINGS:
			//----------------------------------------------Championship Standings
			menuScreen.drawChampionshipStandings(g);
			break;

		case ENTER_NAME:
			//----------------------------------------------Enter Championship Name
			menuScreen.drawEnterName(g);
			break;

		case NO_SAVED_GAME:
			menuScreen.drawNoSavedGame(g);
			break;

		case CHAMPIONSHIP_GEAR:
			//----------------------------------------------Gear tuning
			menuScreen.drawGearTuning(g);
			break;

		case CHAMPIONSHIP_SUSPENSION:
			//----------------------------------------------Suspension tuning
			menuScreen.drawSuspensionTuning(g);
			break;

		case CHAMPIONSHIP_TIRE:
			//----------------------------------------------Tire Selection
			menuScreen.drawTires(g);
			break;

		case CHAMPIONSHIP_BRAKES:
			//----------------------------------------------Brake balance
			menuScreen.drawBrakeBalance(g);
			break;

		case WEATHER_CHOICE:
			menuScreen.drawWeather(g, true);
			break;

		case WEATHER_RANDOM:
			menuScreen.drawWeather(g, false);
			break;

		case CHAMPIONSHIP_TUNING:
			//----------------------------------------------Tuning
			menuScreen.drawMenu(g, tuningItems);
			break;

		case CONFIRM_EXIT:
			//----------------------------------------------Confirm Exit
            menuScreen.drawConfirmExit(g);
			break;

		case SOUND_PROMPT:
			//----------------------------------------------On Off Sound
			menuScreen.drawSoundOption(g);
			break;

        case RACETYPE_MENU:
            //----------------------------------------------Race Type Menu
            menuScreen.drawMenu(g, raceTypeItems);
            break;

		case LAPS_SELECT:
			//----------------------------------------------Choose the amount of laps for the race
            menuScreen.drawLapsSelect(g);
            break;

		default:
			break;
    	}

        // The copy happens only when drawing went to the back buffer.
        if(g != g2)
		{
			g2.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		}

	}



    /**
     * Loads the image group chosen by loadStep and advances only when the group's last object is
     * non-null. Image.createImage throws instead of returning null when a resource is missing, so
     * a failure is printed, loadStep stays put and the same group is tried again on the next
     * Loading paint. Order matters: step 0 must run before any images are loaded.
     */
    private void loadAssets()
    {
    	try
		{
			if (loadStep == 0)
			{
				// records
				LapRecords.resetRecords();

				loadStep += 1;
			}
			else if (loadStep == 1)
			{
				// tiles, 1st pass
				raceState.tileImages[11] = Image.createImage("/t1.png");
				// Tile slots 11 and 12 are filled here and slots 0 to 10 and 13 to 23 in the next
				// step, so tileImages must hold at least 24 entries.
				raceState.tileImages[12] = Image.createImage("/t2.png");

				if(null != raceState.tileImages[12])
				{
					loadStep += 1;
				}

			}
			else if (loadStep == 2)
			{
				// tiles 2nd pass
				raceState.tileImages[0] = Image.createImage("/r8.png");
				raceState.tileImages[1] = Image.createImage("/r7.png");
				raceState.tileImages[2] = Image.createImage("/r66.png");
				raceState.tileImages[3] = Image.createImage("/r6.png");
				raceState.tileImages[4] = Image.createImage("/r5.png");
				raceState.tileImages[5] = Image.createImage("/r44.png");
				raceState.tileImages[6] = Image.createImage("/r4.png");
				raceState.tileImages[7] = Image.createImage("/r3.png");
				raceState.tileImages[8] = Image.createImage("/r22.png");
				raceState.tileImages[9] = Image.createImage("/r2.png");
				raceState.tileImages[10] = Image.createImage("/r1.png");
				raceState.tileImages[13] = Image.createImage("/l1.png");
				raceState.tileImages[14] = Image.createImage("/l2.png");
				raceState.tileImages[15] = Image.createImage("/l22.png");
				raceState.tileImages[16] = Image.createImage("/l3.png");
				raceState.tileImages[17] = Image.createImage("/l4.png");
				raceState.tileImages[18] = Image.createImage("/l44.png");
				raceState.tileImages[19] = Image.createImage("/l5.png");
				raceState.tileImages[20] = Image.createImage("/l6.png");
				raceState.tileImages[21] = Image.createImage("/l66.png");
				raceState.tileImages[22] = Image.createImage("/l7.png");
				raceState.tileImages[23] = Image.createImage("/l8.png");

				if(null != raceState.tileImages[23])
				{
					loadStep += 1;
				}

			}
			else if (loadStep == 3)
			{
				//background 1,2

				raceState.skyClear = Image.createImage("/skyBg.png");
				raceState.skyOvercast = Image.createImage("/skyBg1.png");

				if(null != raceState.skyOvercast)
				{
					loadStep += 1;
				}
			}
			else if (loadStep == 4)
			{
				//mini track images

				raceState.trackMinis[0] = Image.createImage(raceState.trackNames[0] + "Mini.png");
				// Mini-map file names are trackNames entries followed by "Mini.png". Six are
				// loaded, matching selectedTrack 0 to 5.
				raceState.trackMinis[1] = Image.createImage(raceState.trackNames[1] + "Mini.png");
				raceState.trackMinis[2] = Image.createImage(raceState.trackNames[2] + "Mini.png");
				raceState.trackMinis[3] = Image.createImage(raceState.trackNames[3] + "Mini.png");
				raceState.trackMinis[4] = Image.createImage(raceState.trackNames[4] + "Mini.png");
				raceState.trackMinis[5] = Image.createImage(raceState.trackNames[5] + "Mini.png");

					if(null != raceState.trackMinis[5])
					{
						loadStep += 1;
					}
			}
			else if (loadStep == 5)
			{

				//Loads the fal images, plus a little key image
				raceState.crashImage = Image.createImage("/fal1.png");
				raceState.crashBanner = Image.createImage("/fal2.png");
				menuScreen.letterGridImage = Image.createImage("/key.png");

				if(null != menuScreen.letterGridImage)
				{
					loadStep += 1;
				}
			}
			else if (loadStep == 6)
			{
				//dust1 and dust2

				raceState.dustImages[0] = Image.createImage("/dust1.png");
				raceState.dustImages[1] = Image.createImage("/dust2.png");

				if(null != raceState.dustImages[1])
				{
					loadStep += 1;
				}

			}
			else if (loadStep == 7)
			{
				//Start marker tile and banner
				RaceManager.startMarkerTile = new SpriteTile("startm_tile", RaceManager.spriteCoords[1]);
				RaceManager.bannerTile = new SpriteTile("banner", RaceManager.spriteCoords[0]);

				if(null != RaceManager.bannerTile)
				{
					loadStep += 1;
				}
			}
			else if (loadStep == 8)
			{
				//bullet tiles

				raceState.markerImage = Image.createImage("/bullet_tile.png");

				raceState.fencingImage = Image.createImage("/fencing.png");

				if(null != raceState.fencingImage)
				{
					loadStep += 1;
				}
			}
			else if (loadStep == 9)
			{
				//Traffic signals
			    raceState.signalGrayImage = Image.createImage("/signal-gray.png");
				raceState.signalRedImage = Image.createImage("/signal-red.png");
				raceState.signalGreenImage = Image.createImage("/signal-green.png");

				if(null != raceState.signalGreenImage)
				{
					loadStep += 1;
				}
			}
			else if (loadStep == 10)
			{
				raceState.redStartImage = Image.createImage("/Red_start.png");
				raceState.redStart1Image = Image.createImage("/Red_start1.png");
				//dash
				raceState.panelImage = Image.createImage("/panel.png");

				if(null != raceState.panelImage)
				{
					loadStep += 1;
				}
			}
			else if (loadStep == 11)
			{
				// menu images
				menuScreen.headerImage = Image.createImage("/titlesm.png");

				ScreenRenderer.menuCarImage = Image.createImage("/menucar.png");

				menuScreen.horizonImage = Image.createImage("/menubg.png");

				menuScreen.cloudImage = Image.createImage("/lineover.png");

				menuScreen.subHeaderImage = Image.createImage("/menupanel.png");

				if (null != menuScreen.subHeaderImage)
				{
					loadStep += 1;
				}
			}
			else if (loadStep == 12)
			{
				// weather images
				menuScreen.sunnyImage  = Image.createImage("/sunny.png");
				menuScreen.cloudyImage  = Image.createImage("/cloudy.png");
				menuScreen.drizzleImage = Image.createImage("/drizzle.png");

				if(menuScreen.drizzleImage != null)
				{
					loadStep += 1;
				}
			}
			else if (loadStep == 13)
			{
				//title page

				menuScreen.titleImage = Image.createImage("/title.png");

				if (menuScreen.titleImage != null)
				{
					loadStep += 1;
				}
			}
			// Checked after every step, so the switch to DBSplash happens in the same paint as
			// step 13.
			if (loadStep >= loadStepCount)
			{
				state = DBSplash;
			}

		}

		catch (Exception e)
		{
			System.out.println("here" + e + " loadCtr = " + loadStep);
		}

			}
	/**
	 * Every caller resets this to 0 before entering TRACK_LOADING. The three steps run one per
	 * paint.
	 */
	public int trackLoadStep = 0;
	public int trackLoadCount = 3;

	/**
	 * Step 0 loads the track background image, step 1 creates the cars and reads the segment file,
	 * and step 2 sets the stripe colours, the mini-map and the map scale from the segment bounds.
	 * A failed step leaves trackLoadStep unchanged, so it runs again on the next paint.
	 */
	private void loadTrackData()
    {
    	try
		{
			if(trackLoadStep == 0)
			{
				// The image and the data file are both named after trackNames[selectedTrack], with
				// ".png" and ".txt" appended.
				raceState.hillImage = Image.createImage(raceState.trackNames[raceState.selectedTrack] + ".png");
				if(raceState.hillImage != null)
				{
					trackLoadStep++;
				}
			}
			else if(trackLoadStep == 1)
			{
				System.out.println("read");
				//Reset the track and read the track file
				try
				{
					// Cars are created before the file is read, and readTrackFile replaces the
					// segments array, so the grid code in paint sees this track's segments.
					raceState.raceManager.createCars();
					// trackLoadStep only advances if readTrackFile returns. readTrackFile catches
					// its own read errors, so a damaged file can still let loading continue.
					readTrackFile(raceState.trackNames[raceState.selectedTrack] + ".txt");
					trackLoadStep++;
				}
				catch (Exception e)
				{
					System.out.println("readTrack-------= " + e);
				}
			}
			else if(trackLoadStep == 2)
			{
				RaceManager.stripeColors = RaceManager.colorPairs[raceState.selectedTrack];

				raceState.raceManager.mapImage = raceState.trackMinis[raceState.selectedTrack];

				try
				{
					// Scale is mini-map pixels per track unit: map width over the X extent of all
					// segments, in FixedMath values. For example, a 60-pixel-wide map over a
					// 300-unit span gives 0.2.
					raceState.raceManager.scaleX = FixedMath.div(FixedMath.fromInt(raceState.raceManager.mapImage.getWidth()),
															  TrackSegment.maxX - TrackSegment.minX);
					raceState.raceManager.scaleY = FixedMath.div(FixedMath.fromInt(raceState.raceManager.mapImage.getHeight()),
						   TrackSegment.maxY - TrackSegment.minY);

					// Reached only if getWidth and getHeight did not throw. An exception here is
					// swallowed and step 2 runs again on the next paint.
					if(raceState.raceManager.mapImage != null)
					{
						trackLoadStep++;
					}
				}
				catch(Exception e)
				{
				}


			}

			// Entering RACE here is what makes the grid placement in the TRACK_LOADING case run, in the
			// same paint call.
			if(trackLoadStep >= trackLoadCount)
			{
				state = RACE;
				raceState.trackReady = true;
			}
		}
		catch (Exception e)
		{
			System.out.println("error in loadTrackData() = " + e + ", ctr:" + trackLoadStep);
		}
	}


	/**
	 * Reads a binary file in DataInputStream order: an int segment count, then for each segment
	 * three (x, depth) long pairs and one long width, which is seven longs or 56 bytes. A
	 * 10-segment file is therefore 4 + 560 = 564 bytes long.
	 */
	private void readTrackFile(String fileName)
	{
		// Resets the bounding box before reading; TrackSegment is expected to widen min/max as
		// each segment is built.
		TrackSegment.minX = Long.MAX_VALUE;
		TrackSegment.maxX = Long.MIN_VALUE;
		TrackSegment.minY = Long.MAX_VALUE;
		TrackSegment.maxY = Long.MIN_VALUE;

		DataInputStream dis = null;
		try
		{
			InputStream is = this.getClass().getResourceAsStream(fileName);
			dis = new DataInputStream(is);

			LongPair lp1 = new LongPair();
			// The same three LongPair objects are refilled and passed for every segment instead of
			// being created anew each time.
			LongPair lp2 = new LongPair();
			LongPair lp3 = new LongPair();

			int count = dis.readInt();

			// The array is sized from the file's count. If a read fails part way, the remaining
			// entries stay null.
			raceState.raceManager.segments = new TrackSegment[count];

			for(int j = 0; j < count; ++j)
			{

				lp1.x = dis.readLong();
				lp1.depth = dis.readLong();

				lp2.x = dis.readLong();
				lp2.depth = dis.readLong();

				lp3.x = dis.readLong();
				lp3.depth = dis.readLong();

				// width
				long width = dis.readLong();

				raceState.raceManager.segments[j] = new TrackSegment(
					// seg1.A
					lp1,
					// seg1.B
					lp2,
					// seg2.B
					lp3,
					// width
					width);
			}
		}
		catch (Exception e)
		{
			System.out.println("error reading file = " + e);
			e.printStackTrace();
		}
		finally
		{
			try
			{
				// Errors while closing are ignored, including the case where dis was never
				// created.
				dis.close();
			}
			catch (Exception e)
			{
			}
		}
	}



	/**
	 * Counts paints since raceOver; it is reset to 0 when the next screen is chosen.
	 */
	public int overTimer = 0;


	/**
	 * Outside key setup, records which direction, fire or menu key is held, marks input pending
	 * and repaints, and paint then runs processInput. In menus the device's game action chooses
	 * the flag; in a race the bound codes, -1 to -4 and number keys 2, 4, 6 and 8 are used
	 * instead, and fire sets nothing. On the key setup screen the press is handled here, gated by
	 * inputLock.
	 */
	public final void keyPressed(int keyCode)
	{
		int action = 0;
		try
		{
			// getGameAction can throw for a code the device does not know. action then stays 0 and
			// matches no action branch.
			action = this.getGameAction(keyCode);
		}
		catch(Exception e)
		{
		}

		if(state != VIEW_KEYS)
		{
			// flagsDirty is set when a race ends, when the menu key leaves a race, and when the
			// canvas is hidden. Every stale held flag except menuHeld is dropped before this press
			// is recorded.
			if(raceState.flagsDirty)
			{
				raceState.inputPending = false;
				raceState.releasePending = false;
				raceState.upHeld = false;
				raceState.downHeld = false;
				raceState.leftHeld = false;
				raceState.rightHeld = false;
				raceState.fireHeld = false;
				raceState.flagsDirty = false;
			}

			if(state != RACE)
			{
				if(action == FIRE)
					raceState.fireHeld = true;
				else if(action == LEFT)
					raceState.leftHeld = true;
				else if(action == RIGHT)
					raceState.rightHeld = true;
				else if(action == UP)
					raceState.upHeld = true;
				else if(action == DOWN)
					raceState.downHeld = true;
				else if(keyCode == KEY_NUM0)
					raceState.menuHeld = true;
			}
			else
			{
				// In a race each direction is tested on its own, so a code bound to two directions
				// sets both flags.
				if(keyCode == keyLeft || -3 == keyCode || KEY_NUM4 == keyCode)
					raceState.leftHeld = true;
				if(keyCode == keyRight || -4 == keyCode || KEY_NUM6 == keyCode)
					raceState.rightHeld = true;
				if(keyCode == keyDown || -2 == keyCode || KEY_NUM8 == keyCode)
					raceState.downHeld = true;
				if(keyCode == keyUp || -1 == keyCode || KEY_NUM2 == keyCode)
					raceState.upHeld = true;
				else if(keyCode == KEY_NUM0 || keyCode == menuKey)
					raceState.menuHeld = true;
			}

			// Input is marked pending even when inputLock is set; processInput then clears the
			// mark and ignores it.
			raceState.inputPending = true;
			repaint();
			return;
		}

		//Key setup screen
		if(inputLock == 0)
		{
			// Up and down move over rows 0 to 4 and wrap, but only while no key is being captured
			// (keyEditStep 0). Moving away from row 4 by wrapping, or up from it, cancels
			// waitingForKey.
			if(action == UP)
			{
				if(keyEditStep == 0)
				{
					if(menuScreen.selectedIndex > 0)
					{
						if(menuScreen.selectedIndex == 4)
						{
							menuScreen.waitingForKey = false;
						}
						menuScreen.selectedIndex--;
					}
					else
					{
						menuScreen.selectedIndex = 4;
						menuScreen.waitingForKey = false;
					}
				}
			}
			else if(action == DOWN)
			{
				if(keyEditStep == 0)
				{
					if(menuScreen.selectedIndex < 4)
					{
						menuScreen.selectedIndex++;
					}
					else
					{
						menuScreen.selectedIndex = 0;
						menuScreen.waitingForKey = false;
					}
				}
			}
			else if(action == FIRE)
			{
				// Fire on row 4 saves and returns to Options, unless a binding is still 0; in that
				// case it stays on this screen waiting for a key. Fire on rows 0 to 3 starts
				// capture for that row.
				switch(menuScreen.selectedIndex)
				{
				case 4:
					if(keyEditStep < 1)
					{
						if(hasUnassignedKey())
						{
							menuScreen.waitingForKey = true;
							state = VIEW_KEYS;
							break;
						}
						state = OPTION_LIST;
						saveKeyBindings();
						menuScreen.selectedIndex = 0;
					}
					break;
				default:
					if(keyEditStep < 1)
					{
						keyEditStep = 1;
					}
					menuScreen.waitingForKey = true;
					break;
				}
			}

			// Capture continues in this same call. The fire press that opened it arrives here with
			// keyEditStep 1 and only raises it to 2, so it is not taken as the new binding. The
			// next press other than key 0 is stored for the selected row; pressing code -3 on row
			// 0, for example, sets keyLeft to -3.
			if(keyEditStep > 0)
			{
				if(keyEditStep == 1 && action == FIRE)
				{
					keyEditStep++;
				}
				else if(keyCode != 0 && keyCode != KEY_NUM0)
				{
					switch(menuScreen.selectedIndex)
					{
					case 0:
						Settings.setSetting("keyLeft", keyCode);
						keyLeft = keyCode;
						break;
					case 1:
						Settings.setSetting("keyRight", keyCode);
						keyRight = keyCode;
						break;
					case 2:
						Settings.setSetting("keyUp", keyCode);
						keyUp = keyCode;
						break;
					case 3:
						Settings.setSetting("keyDown", keyCode);
						keyDown = keyCode;
						break;
					default:
						break;
					}
					// keysChanged makes the matching release end capture, reset keyEditStep and
					// reload the bindings.
					keysChanged = true;
				}
			}
		}
		// Set after every setup press, whether handled or not; the next release clears it.
		inputLock = 1;
	}

	/**
	 * Mirrors keyPressed: clears the flag for the released key, marks the release pending and
	 * repaints, or on the key setup screen unlocks input and ends a finished capture.
	 * clearInputFlags then runs on both paths, so every release lifts inputLock.
	 */
	public final void keyReleased(int keyCode)
	{
		int action = 0;
		try
		{
			action = this.getGameAction(keyCode);
		}
		catch(Exception e)
		{
		}

		if(state != VIEW_KEYS)
		{
			if(raceState.flagsDirty)
			{
				raceState.inputPending = false;
				raceState.releasePending = false;
				raceState.upHeld = false;
				raceState.downHeld = false;
				raceState.leftHeld = false;
				raceState.rightHeld = false;
				raceState.fireHeld = false;
				raceState.flagsDirty = false;
			}

			// In a race the tests form one else-if chain, so a code bound to two directions clears
			// only the first match, left before right and up before down.
			if(state != RACE)
			{
				if(action == FIRE)
					raceState.fireHeld = false;
				else if(action == LEFT)
					raceState.leftHeld = false;
				else if(action == RIGHT)
					raceState.rightHeld = false;
				else if(action == UP)
					raceState.upHeld = false;
				else if(action == DOWN)
					raceState.downHeld = false;
				else if(keyCode == KEY_NUM0)
					raceState.menuHeld = false;
			}
			else if(keyCode == keyLeft || -3 == keyCode || KEY_NUM4 == keyCode)
				raceState.leftHeld = false;
			else if(keyCode == keyRight || -4 == keyCode || KEY_NUM6 == keyCode)
				raceState.rightHeld = false;
			else if(keyCode == keyUp || -1 == keyCode || KEY_NUM2 == keyCode)
				raceState.upHeld = false;
			else if(keyCode == keyDown || -2 == keyCode || KEY_NUM8 == keyCode)
				raceState.downHeld = false;
			else if(keyCode == KEY_NUM0 || keyCode == menuKey)
				raceState.menuHeld = false;

			raceState.releasePending = true;
			repaint();
		}
		else
		{
			if(inputLock == 1)
			{
				inputLock = 0;
			}
			if(keysChanged)
			{
				keyEditStep = 0;
				menuScreen.waitingForKey = false;
				loadKeyBindings();
				keysChanged = false;
			}
		}
		clearInputFlags();
	}


	/**
	 * Handles at most one input per key press. It clears inputPending, returns if the press was
	 * already handled, acts on the first held flag in the order menu (race only), right, left, up,
	 * down, fire, and then locks input until the next release. In a race only the menu key is
	 * handled here.
	 */
	private synchronized void processInput()
	{
	    raceState.inputPending = false;
	    if(inputLock != 0)
	        return;
	    if(state == RACE)
	    {
	        if(raceState.menuHeld)
	        {
	            menuScreen.selectedIndex = 0;
	            raceState.resumable = true;
	            if(raceState.raceType == 30)
	            {
	                // The saved text is the track index, '#', the player name, '@', the profile
	                // id, then encodeState(). Track 2, name "P1" and profile 5, for example, give
	                // "2#P1@5" followed by the encoded race.
	                savedGameData = "" + raceState.selectedTrack + "#" + MenuInput.playerName + "@" + raceState.profileId + raceState.encodeState();
					System.out.println("48 temp1 = " + savedGameData);
	                SaveStore.saveGame(savedGameData);
	            }
	            raceState.flagsDirty = true;
	            state = GAMEMENU;
	            // pauseTime is noted here so that resuming can add the paused span to totalPaused.
	            raceState.pauseTime = System.currentTimeMillis();
	        }
	    } else
	    if(raceState.rightHeld)
	    {
	        switch(state)
	        {
	        // The picker has six tracks and wraps from 5 to 0; selectedTrack follows selectedIndex
	        // one to one.
	        case VIEW_TRACK:
	        	menuScreen.selectedIndex++;
	            if(menuScreen.selectedIndex > 5)
				{
					menuScreen.selectedIndex = 0;
				}

	            switch(menuScreen.selectedIndex)
	            {
	            case 0:
	            	raceState.selectedTrack = 0;
	               break;
	            case 1:
	            	raceState.selectedTrack = 1;
	                break;
	            case 2:
	            	raceState.selectedTrack = 2;
	                break;
	            case 3:
	            	raceState.selectedTrack = 3;
	                break;
	            case 4:
	            	raceState.selectedTrack = 4;
	                break;
	            case 5:
	            	raceState.selectedTrack = 5;
	            	break;
	            default:
	                break;
	            }
	            break;

	        case ENTER_NAME:
	        	MenuInput.pressed("right");
	            break;

	        case CHAMPIONSHIP_GEAR:
	        	// Tuning values stop at their limit instead of wrapping, so pressing right at 9
	        	// leaves 9.
	        	RaceCar.gearSetting++;
	            if(RaceCar.gearSetting > 9)
				{
					RaceCar.gearSetting = 9;
				}
	            break;

	        case CHAMPIONSHIP_SUSPENSION:
	        	RaceCar.suspensionSetting++;
	            if(RaceCar.suspensionSetting > 9)
				{
					RaceCar.suspensionSetting = 9;
				}
	            break;

	        case CHAMPIONSHIP_TIRE:
	        	RaceCar.tireChoice++;
	            if(RaceCar.tireChoice > 2)
				{
					RaceCar.tireChoice = 2;
				}
	            break;

	        case CHAMPIONSHIP_BRAKES:
	        	RaceCar.brakeBalance++;
	            if(RaceCar.brakeBalance > 9)
				{
					RaceCar.brakeBalance = 9;
				}
	            break;

	        case LAPS_SELECT:
				Game.lapSetting++;
				break;

	        // Cycles through Sunny, Cloudy and Drizzle. Cloudy sets overcast only, while Drizzle
	        // sets both overcast and rainy.
	        case WEATHER_CHOICE:
	        	menuScreen.selectedIndex++;
	            if(menuScreen.selectedIndex > 2)
				{
					menuScreen.selectedIndex = 0;
				}

	            switch(menuScreen.selectedIndex)
	            {
	            default:
	                break;

	            case 0:
	            	raceState.weatherLabel = "Sunny";
	            	RaceManager.overcast = false;
	                RaceManager.rainy = false;
	                break;

	            case 1:
	            	raceState.weatherLabel = "Cloudy";
	            	RaceManager.overcast = true;
	                RaceManager.rainy = false;
	                break;

	            case 2:
	            	raceState.weatherLabel = "Drizzle";
	            	RaceManager.overcast = true;
	                RaceManager.rainy = true;
	                break;
	            }
	            break;

	        default:
	            break;
	        }
	    } else
	    if(raceState.leftHeld)
	    {
	        switch(state)
	        {
	        case VIEW_TRACK:
	        	menuScreen.selectedIndex--;
	            if(menuScreen.selectedIndex < 0)
				{
					menuScreen.selectedIndex = 5;
				}

	            switch(menuScreen.selectedIndex)
	            {
	            case 0:
	            	raceState.selectedTrack = 0;
	               break;
	            case 1:
	            	raceState.selectedTrack = 1;
	                break;
	            case 2:
	            	raceState.selectedTrack = 2;
	                break;
	            case 3:
	            	raceState.selectedTrack = 3;
	                break;
	            case 4:
	            	raceState.selectedTrack = 4;
	                break;
	            case 5:
	            	raceState.selectedTrack = 5;
	                break;
	            default:
	                break;
	            }
	            break;

	        case ENTER_NAME:
	        	MenuInput.pressed("left");
	            break;

	        case CHAMPIONSHIP_GEAR:
	        	RaceCar.gearSetting--;
	            if(RaceCar.gearSetting < 0)
				{
					RaceCar.gearSetting = 0;
				}
	            break;

	        case CHAMPIONSHIP_SUSPENSION:
	        	RaceCar.suspensionSetting--;
	            if(RaceCar.suspensionSetting < 0)
				{
					RaceCar.suspensionSetting = 0;
				}
	            break;

	        case CHAMPIONSHIP_TIRE:
	        	RaceCar.tireChoice--;
	            if(RaceCar.tireChoice < 0)
				{
					RaceCar.tireChoice = 0;
				}
	            break;

	        case CHAMPIONSHIP_BRAKES:
	        	RaceCar.brakeBalance--;
	            if(RaceCar.brakeBalance < 0)
				{
					RaceCar.brakeBalance = 0;
				}
	            break;

	        case LAPS_SELECT:
				Game.lapSetting--;
	            // The lap count cannot go below 1.
	            if(Game.lapSetting < 1)
				{
					Game.lapSetting = 1;
				}
	            break;

	        case WEATHER_CHOICE:
	        	menuScreen.selectedIndex--;
	            if(menuScreen.selectedIndex < 0)
				{
					menuScreen.selectedIndex = 2;
				}

	            switch(menuScreen.selectedIndex)
	            {
	            default:
	                break;

	            case 0:
	            	raceState.weatherLabel = "Sunny";
	            	RaceManager.overcast = false;
	                RaceManager.rainy = false;
	                break;

	            case 1:
	            	raceState.weatherLabel = "Cloudy";
	            	RaceManager.overcast = true;
	                RaceManager.rainy = false;
	                break;

	            case 2:
	            	raceState.weatherLabel = "Drizzle";
	            	RaceManager.overcast = true;
	                RaceManager.rainy = true;
	                break;
	            }
	            break;

	        default:
	            break;
	        }
	    } else
	    if(raceState.upHeld)
	    {
	        switch(state)
	        {
	        case GAMEMENU:
	        {
	        	// itemCount is the last selectable index, 6 with the resume entry and 5 without;
	        	// up from 0 wraps to it.
	        	int itemCount = 0;
	            if(raceState.resumable || (savedGameData != "" && savedGameData != null))
	            {
	                itemCount = 6;
	            } else
	            {
	                itemCount = 5;
	            }
	            if(menuScreen.selectedIndex > 0)
	            {
	                menuScreen.selectedIndex--;
	            } else
	            {
	                menuScreen.selectedIndex = itemCount;
	            }
	            break;
	        }

	        case VIEW_HELP:
	        	menuScreen.scrollPosition--;
	            scrollOffset--;
	            // Up moves listOffset 8 units back toward 0. Reaching 0 clamps it there and resets
	            // the other two scroll counters.
	            menuScreen.listOffset = menuScreen.listOffset + 8;
	            if(menuScreen.listOffset >= 0)
	            {
	            	menuScreen.listOffset = 0;
	                scrollOffset = 0;
	                menuScreen.scrollPosition = 0;
	            }
	            break;

	        // Six rows, 0 to 5, with wrapping at both ends.
	        case OPTION_LIST:
	            if(menuScreen.selectedIndex > 0)
				{
					menuScreen.selectedIndex--;
				}
	            else
				{
					menuScreen.selectedIndex = 5;
				}
	            break;

	        case VIEW_DIFFICULTY:
	            if(menuScreen.selectedIndex > 0)
				{
					menuScreen.selectedIndex--;
				}
	            else
				{
					menuScreen.selectedIndex = 2;
				}
	            break;

	        case 17:
	        	if(menuScreen.selectedIndex > 0)
				{
					menuScreen.selectedIndex--;
				}
	            else
				{
					menuScreen.selectedIndex = 1;
				}
	            break;

	        case VIEW_LANGUAGES:
	        	if(menuScreen.selectedIndex > 0)
				{
					menuScreen.selectedIndex--;
				}
	            else
				{
					// The wrap target depends on how many languages the renderer loaded.
					menuScreen.selectedIndex = menuScreen.languageCount - 1;
				}
	            break;

	        case RACETYPE_MENU:
	        	if(menuScreen.selectedIndex > 0)
				{
					menuScreen.selectedIndex--;
				}
	            else
				{
					menuScreen.selectedIndex = 4;
				}
	            break;

	        case ENTER_NAME:
	        	MenuInput.pressed("up");
	            break;

	        case CONFIRM_EXIT:
	        	if(menuScreen.selectedIndex > 0)
				{
					menuScreen.selectedIndex--;
				}
	            else
				{
					menuScreen.selectedIndex = 1;
				}
	            break;

	        case CHAMPIONSHIP_TUNING:
	        	if(menuScreen.selectedIndex > 0)
	                menuScreen.selectedIndex--;
	            else
	                menuScreen.selectedIndex = 5;
	            break;

	        case SOUND_PROMPT:
	        	if(menuScreen.selectedIndex > 0)
				{
					menuScreen.selectedIndex--;
				}
	            else
				{
					menuScreen.selectedIndex = 1;
				}
	            break;

	        default:
	            break;
	        }
	    } else
	    if(raceState.downHeld)
	    {
	        switch(state)
	        {

	        case GAMEMENU:
	        {
	        	int itemCount = 0;
	            if(raceState.resumable || (savedGameData != "" && savedGameData != null))
				{
					itemCount = 6;
				}
				else
	            {
					itemCount = 5;
	            }
	            if(menuScreen.selectedIndex < itemCount)
				{
					menuScreen.selectedIndex++;
				}
	            else
				{
					menuScreen.selectedIndex = 0;
				}
	            break;
	        }

	        case VIEW_HELP:
	        	if(menuScreen.scrollPosition < 50)
	                menuScreen.scrollPosition++;

	            // Down scrolling stops after 50 steps, when listOffset has reached 50 × -8 = -400.
	            if(scrollOffset < 50)
				{
	                menuScreen.listOffset = menuScreen.listOffset - 8;
	                scrollOffset++;
	            }
	            break;

	        case OPTION_LIST:
	            if(menuScreen.selectedIndex < 5)
				{
					menuScreen.selectedIndex++;
				}
	            else
				{
					menuScreen.selectedIndex = 0;
				}
	            break;

	        case VIEW_DIFFICULTY:
	            if(menuScreen.selectedIndex < 2)
				{
					menuScreen.selectedIndex++;
				}
	            else
				{
					menuScreen.selectedIndex = 0;
				}
	            break;

	        case 17:
	            if(menuScreen.selectedIndex < 1)
				{
					menuScreen.selectedIndex++;
				}
	            else
				{
					menuScreen.selectedIndex = 0;
				}
	            break;

	        case VIEW_LANGUAGES:
	        	if(menuScreen.selectedIndex < menuScreen.languageCount - 1)
				{
					menuScreen.selectedIndex++;
				}
	            else
				{
					menuScreen.selectedIndex = 0;
				}
	            break;

	        case RACETYPE_MENU:
	        	if(menuScreen.selectedIndex < 4)
				{
					menuScreen.selectedIndex++;
				}
	            else
				{
					menuScreen.selectedIndex = 0;
				}
	            break;

	        case ENTER_NAME:
	        	MenuInput.pressed("down");
	            break;

	        case CONFIRM_EXIT:
            	if(menuScreen.selectedIndex < 1)
				{
					menuScreen.selectedIndex++;
				}
	            else
				{
					menuScreen.selectedIndex = 0;
				}
	            break;

	        case CHAMPIONSHIP_TUNING:
	        	if(menuScreen.selectedIndex < 5)
	            {
	                 menuScreen.selectedIndex++;
	            }
	            else
				{
					menuScreen.selectedIndex = 0;
				}
	            break;

	        case SOUND_PROMPT:
	        	if(menuScreen.selectedIndex < 1)
				{
					menuScreen.selectedIndex++;
				}
	            else
				{
					menuScreen.selectedIndex = 0;
				}
	            break;

	        default:
	            break;
	        }
	    } else
	    if(raceState.fireHeld)
	    {
	        switch(state)
	        {
	        // title screen
	        case INTRO:
	            // The saved game text is read on leaving the title screen so that the main menu
	            // can offer Resume.
	            savedGameData = SaveStore.loadGame();
	            state = GAMEMENU;
	            SoundPlayer.stopTitle();
	            // The title image reference is dropped once the title screen is left.
	            menuScreen.titleImage = null;
	            break;

	        // main menu
	        case GAMEMENU:
				menuScreen.listOffset = 0;

	            if(raceState.resumable || (savedGameData != "" && savedGameData != null))
	            {

	            	// nextIndex remembers the main menu row, so screens opened from here can put
	            	// the cursor back on it.
	            	menuScreen.nextIndex = menuScreen.selectedIndex;
	                switch(menuScreen.selectedIndex)
	                {
	                default:
	                    break;

	                case 0:
						menuScreen.nextIndex = menuScreen.selectedIndex;
						showMenu(RACETYPE_MENU, raceTypeItems, mainMenuWithResume, menuScreen.selectedIndex);
	                	menuScreen.selectedIndex = 0;
	                    break;

	                case 1:
						// A race paused in memory resumes through a slide. resumeStart and
						// totalPaused are only updated while resumeCount is at most 2.
						if(raceState.resumable)
	                    {
							menuScreen.nextIndex = menuScreen.selectedIndex;
							showMenu(RACE, null, mainMenuWithResume, menuScreen.selectedIndex);
	                        raceState.resumable = false;
	                        if(raceState.resumeCount <= 2)
	                        {
	                        	raceState.resumeStart = System.currentTimeMillis();
	                            raceState.totalPaused += raceState.pausedMillis();
	                        }
	                        break;
	                    }
	                    // Otherwise the championship is reloaded from storage. On success the
	                    // stored copy is overwritten with an empty string, so one save can be
	                    // resumed once, and trackLoadStep is reset for the track load.
	                    try
	                    {
	                        savedGameData = SaveStore.loadGame();
	                        System.out.println(" getting game from rms " + savedGameData);
	                    }
	                    catch(Exception e)
	                    {
	                    	// A storage error leads to the no-saved-game screen; the null or empty
	                    	// check below catches a missing save as well.
	                    	state = NO_SAVED_GAME;
	                    	menuScreen.nextIndex = menuScreen.selectedIndex;
	                        System.out.println(e);
	                    }
	                    if(savedGameData == null || savedGameData.equals(""))
						{
							menuScreen.nextIndex = menuScreen.selectedIndex;
							state = NO_SAVED_GAME;
						}
	                    else
	                    {
	                    	raceState.loadSavedGame(savedGameData);
	                        System.gc();
	                        savedGameData = "";
	                        SaveStore.saveGame(savedGameData);
	                        trackLoadStep = 0;
	                    }
	                    break;

	                case 2:
	                	showMenu(VIEW_HELP, null, mainMenuWithResume, menuScreen.selectedIndex);
	                	menuScreen.selectedIndex = 0;
	                    break;

	                case 3:
	                	showMenu(VIEW_RECORDS, null, mainMenuWithResume, menuScreen.selectedIndex);
	                	menuScreen.selectedIndex = 0;
	                    break;

	                case 4:
	                	//options
	                	showMenu(OPTION_LIST, optionsItems, mainMenuWithResume, menuScreen.selectedIndex);
	                	menuScreen.selectedIndex = 0;
	                    break;

					case 5:
	                	showMenu(ABOUT, null, mainMenuWithResume, menuScreen.selectedIndex);
	                	menuScreen.selectedIndex = 0;
	                    break;

					case 6:
	                	showMenu(CONFIRM_EXIT, null, mainMenuWithResume, menuScreen.selectedIndex);
	                	menuScreen.selectedIndex = 0;
						break;
	                }
	            } else
	            {
	            	menuScreen.nextIndex = menuScreen.selectedIndex;
	            	switch(menuScreen.selectedIndex)
	                {
	                default:
	                    break;

	                case 0:
	                	showMenu(RACETYPE_MENU, raceTypeItems, mainMenuItems, menuScreen.selectedIndex);
	                	menuScreen.selectedIndex = 0;
	                    break;

	                case 1:
	                	showMenu(VIEW_HELP, null, mainMenuItems, menuScreen.selectedIndex);
	                	menuScreen.selectedIndex = 0;
	                	break;

	                case 2:
	                    showMenu(VIEW_RECORDS, null, mainMenuItems, menuScreen.selectedIndex);
	                	menuScreen.selectedIndex = 0;
	                    break;

	                case 3:
	                	showMenu(OPTION_LIST, optionsItems, mainMenuItems, menuScreen.selectedIndex);
	                	menuScreen.selectedIndex = 0;
	                    break;

	                case 4:
	                	showMenu(ABOUT, null, mainMenuItems, menuScreen.selectedIndex);
	                	menuScreen.selectedIndex = 0;
	                    break;

					case 5:
	                	showMenu(CONFIRM_EXIT, null, mainMenuItems, menuScreen.selectedIndex);
	                	menuScreen.selectedIndex = 0;
						break;
	                }
	            }
	            break;

	        case VIEW_HELP:
	        	// Help text is dropped on leaving so it reloads next visit, and the cursor returns
	        	// to the main menu row that opened help.
	        	menuScreen.loadedHelp = null;
				menuScreen.listOffset = 0;
				scrollOffset = 0;
				menuScreen.scrollPosition = 0;
				menuScreen.selectedIndex = menuScreen.nextIndex;
				state = GAMEMENU;
	            break;

	        case ABOUT:
	        	menuScreen.labels = null;
				menuScreen.listOffset = 0;
				menuScreen.selectedIndex = menuScreen.nextIndex;
				state = GAMEMENU;
	            break;

	        case VIEW_RECORDS:
	        	state = GAMEMENU;
	        	menuScreen.selectedIndex = menuScreen.nextIndex;
				MenuInput.pendingCode = 10;
				MenuInput.pendingAction = 103;
	            break;

	        case 6:
	        	menuScreen.selectedIndex = menuScreen.nextIndex;
	        	state = GAMEMENU;
                break;

	        case OPTION_LIST: // Sound - Language - Key Setup - Difficulty - Accel - Main Menu
				switch (menuScreen.selectedIndex)
				{
					default:
						break;

					case 0:
						menuScreen.selectedIndex = 0;
						raceState.soundOn = !raceState.soundOn;
						break;
					case 1:
						menuScreen.optionIndex = menuScreen.selectedIndex;
						showMenu(VIEW_LANGUAGES, null, optionsItems, menuScreen.selectedIndex);
						menuScreen.selectedIndex = 0;
						break;
					case 2:
						menuScreen.optionIndex = menuScreen.selectedIndex;
						showMenu(VIEW_KEYS, null, optionsItems, menuScreen.selectedIndex);
						menuScreen.selectedIndex = 0;
						break;
                    case 3:
	                	menuScreen.optionIndex = menuScreen.selectedIndex;
						showMenu(VIEW_DIFFICULTY, difficultyItems, optionsItems, menuScreen.selectedIndex);
	                	menuScreen.selectedIndex = 0;
                        break;
                    case 4:
	                	raceState.autoAccel = !raceState.autoAccel;
                        break;
					// Returns to the main menu through a slide, with selectedOption set to
					// nextIndex + 2; the menu cursor itself is then reset to 0.
					case 5:
						if (raceState.resumable || (savedGameData != "" && savedGameData != null))
					{
						menuScreen.selectedIndex = menuScreen.nextIndex;
						showMenu(GAMEMENU, mainMenuWithResume, optionsItems, menuScreen.selectedIndex + 2);
					}
					else
					{
						menuScreen.selectedIndex = menuScreen.nextIndex;
						showMenu(GAMEMENU, mainMenuItems, optionsItems, menuScreen.selectedIndex + 2);
					}
					if (raceState.resumable)
					{
						if (raceState.resumable || (savedGameData != "" && savedGameData != null))
						{
							menuScreen.selectedIndex = menuScreen.nextIndex;
							showMenu(GAMEMENU, mainMenuWithResume, optionsItems, menuScreen.selectedIndex + 2);
						}
						else
						{
							menuScreen.selectedIndex = menuScreen.nextIndex;
							showMenu(GAMEMENU, mainMenuItems, optionsItems, menuScreen.selectedIndex + 2);
						}
					}
						menuScreen.selectedIndex = 0;
						break;
				}
				break;

			// The label is set first and refreshDifficulty then applies it. The cursor afterwards
			// returns to the Options row that opened this menu, kept in optionIndex.
			case VIEW_DIFFICULTY: //Difficulty

						switch(menuScreen.selectedIndex)
	                    {
	                    default:
	                        break;

	                    case 0:
	                    	raceState.difficultyLabel = "Easy";
	                        break;

	                    case 1:
	                    	raceState.difficultyLabel = "Medium";
	                        break;

	                    case 2:
	                    	raceState.difficultyLabel = "Hard";
	                        break;
	                   }
						raceState.refreshDifficulty();
						showMenu(OPTION_LIST, optionsItems, difficultyItems, menuScreen.selectedIndex);
	                	menuScreen.selectedIndex = menuScreen.optionIndex;
	                   break;

		case 17:
				switch(menuScreen.selectedIndex)
	            {
	            default:
	                break;

	            case 0:
	                raceState.soundOn = true;
					menuScreen.selectedIndex = 0;
					state = OPTION_LIST;
	                break;

	            case 1:
	                raceState.soundOn = false;
					menuScreen.selectedIndex = 0;
					state = OPTION_LIST;
	                break;
	            }
	        	// Each branch sets the cursor to 0, but this last assignment overrides it with
	        	// nextIndex.
	        	menuScreen.selectedIndex = menuScreen.nextIndex;
	            break;

		case VIEW_LANGUAGES: //Language Menu
			{
				String code = menuScreen.languageNames[menuScreen.selectedIndex];
				// The language code is the part after the first comma, so an entry such as
				// "English,en" gives "en". With no comma, indexOf returns -1 and the whole entry
				// is used. The code is stored before the texts are reloaded.
				menuScreen.languageCode = code.substring(code.indexOf(',') + 1, code.length());

				menuScreen.translationCount = menuScreen.loadStrings("texts", menuScreen.translations, 0);
				menuScreen.selectedIndex = menuScreen.optionIndex;
				state = OPTION_LIST;
				break;
			}

	        // Every race type starts on track 0 at stage 0 with sunny weather and the splash logo
	        // released. The (type, mode) pairs set here drive all later routing: Quick Race (20,
	        // 0), Practice (20, 50), GP (40, 0) and Championship (40, 30).
	        case RACETYPE_MENU: // Race type
				menuScreen.dbLogoImage = null;
	        	currentItems = null;
	            RaceManager.rainy = false;
	            RaceManager.overcast = false;
	            raceState.weatherLabel = "Sunny";

	            switch(menuScreen.selectedIndex)
	            {
	            default:
	                break;

	            case 0: // Quick Race
	            	raceState.raceMode = 0;
	            	raceState.raceType = 20;
	            	raceState.stage = 0;
					Game.lapSetting = 3;
	            	Game.lapTarget = 3;
	            	raceState.selectedTrack = 0;
	            	showMenu(VIEW_TRACK, null, raceTypeItems, menuScreen.selectedIndex);
	                menuScreen.selectedIndex = 0;
	                break;

	            case 1: // Practice
	            	raceState.raceMode = 50;
	            	raceState.raceType = 20;
	            	raceState.stage = 0;
                    Game.lapSetting = 3;
	            	// Practice uses a lap target of 99, while Quick Race uses 3 and GP and
	            	// Championship begin with 1.
	            	Game.lapTarget = 99;
					raceState.selectedTrack = 0;
					showMenu(VIEW_TRACK, null, raceTypeItems, menuScreen.selectedIndex);
	                menuScreen.selectedIndex = 0;
	                break;

	            case 2: // GP Race
	            	raceState.raceMode = 0;
	            	raceState.raceType = 40;
	            	raceState.stage = 0;
                    Game.lapSetting = 3;
	                Game.lapTarget = 1;
					raceState.selectedTrack = 0;
					showMenu(VIEW_TRACK, null, raceTypeItems, menuScreen.selectedIndex);
					menuScreen.selectedIndex = 0;
	                break;

	            case 3: // Championship
	            	raceState.raceMode = 30;
	            	raceState.raceType = 40;
                    raceState.stage = 0;
                    Game.lapSetting = 3;
	                Game.lapTarget = 1;
					raceState.selectedTrack = 0;
	                menuScreen.selectedIndex = 0;
	                // Championship goes to lap selection first instead of the track picker.
	                state = LAPS_SELECT;
	                break;

	            case 4: // Main Menu
					if (raceState.resumable || (savedGameData != "" && savedGameData != null))
					{
						menuScreen.selectedIndex = menuScreen.nextIndex;
						// Returns to the main menu with selectedOption set to nextIndex + 4.
						showMenu(GAMEMENU, mainMenuWithResume, raceTypeItems, menuScreen.selectedIndex + 4);
					}
					else
					{
						menuScreen.selectedIndex = menuScreen.nextIndex;
						showMenu(GAMEMENU, mainMenuItems, raceTypeItems, menuScreen.selectedIndex + 4);
					}
	            	menuScreen.selectedIndex = 0;
	                break;
	            }
	            break;

	        case 34:
	        	menuScreen.selectedIndex = menuScreen.nextIndex;
	        	state = RACE;
	        	break;

	        case CHAMPIONSHIP_TRACK:
	            // Championship weather is picked at random and only shown (WEATHER_RANDOM), never
	            // chosen. Math.abs(nextInt()) % 3 gives 0 to 2 except for Integer.MIN_VALUE, whose
	            // remainder is -2 and which keeps the current weather through the default branch.
	            switch(Math.abs(RaceManager.random.nextInt()) % 3)
	            {
	            case 0:
	            	raceState.weatherLabel = "Sunny";
	            	RaceManager.overcast = false;
	                RaceManager.rainy = false;
	                break;

	            case 1:
	            	raceState.weatherLabel = "Cloudy";
	            	RaceManager.overcast = true;
	                RaceManager.rainy = false;
	                break;

	            case 2:
	            	raceState.weatherLabel = "Drizzle";
	            	RaceManager.overcast = true;
	                RaceManager.rainy = true;
	                break;

	            default:
	                break;
	            }
	            menuScreen.selectedIndex = 0;
	            state = WEATHER_RANDOM;
	            break;

	        // selectedTrack was already set while browsing. Practice (mode 50) lets the player
	        // choose the weather, quick races (type 20) and GP races (type 40) get random weather,
	        // and any other type falls through to the choice screen.
	        case VIEW_TRACK:
	        	if(menuScreen.selectedIndex == 0)
	                raceState.selectedTrack = 0;

	            menuScreen.selectedIndex = 0;
	            if(raceState.raceMode == 50)
	            {
	            	state = WEATHER_CHOICE;
	                break;
	            }
	            if(20 == raceState.raceType)
	            {
	            	state = WEATHER_RANDOM;
	                switch(Math.abs(RaceManager.random.nextInt()) % 3)
	                {
	                case 0:
	                	raceState.weatherLabel = "Sunny";
	                    RaceManager.overcast = false;
	                    RaceManager.rainy = false;
	                    break;

	                case 1:
	                	raceState.weatherLabel = "Cloudy";
	                    RaceManager.overcast = true;
	                    RaceManager.rainy = false;
	                    break;

	                case 2:
	                	raceState.weatherLabel = "Drizzle";
	                    RaceManager.overcast = true;
	                    RaceManager.rainy = true;
	                    break;

	                default:
	                    break;
	                }
	                break;
	            }
	            if(40 == raceState.raceType)
	            {
	            	state = WEATHER_RANDOM;
	                switch(Math.abs(RaceManager.random.nextInt()) % 3)
	                {
	                case 0:
	                	raceState.weatherLabel = "Sunny";
	                    RaceManager.overcast = false;
	                    RaceManager.rainy = false;
	                    break;

	                case 1:
	                	raceState.weatherLabel = "Cloudy";
	                    RaceManager.overcast = true;
	                    RaceManager.rainy = false;
	                    break;

	                case 2:
	                	raceState.weatherLabel = "Drizzle";
	                    RaceManager.overcast = true;
	                    RaceManager.rainy = true;
	                    break;

	                default:
	                    break;
	                }
	                break;
	            } else
	            {
	            	state = WEATHER_CHOICE;
	                break;
	            }

	        case RACE_RESULTS:
	        	raceState.raceManager.player.playerName = "Player";
	        	state = GAMEMENU;
	        	break;

	        // Only a type 30 race moves on to the standings; otherwise fire does nothing here.
	        case CHAMPIONSHIP_RESULTS:
	        	if(raceState.raceType == 30)
	        	{
	        		menuScreen.listOffset = 0;
	        		state = CHAMPIONSHIP_STANDINGS;
	        	}
	        	break;

	        // After the standings, records are reset and the main menu is the default. In a type
	        // 30 race on tracks 0 to 4, the best lap is saved if it is a record and the next track
	        // is prepared as type 40, mode 30, stage 0, so the next event begins with qualifying.
	        // After track 5 the records are reloaded and the saved championship text is cleared.
	        case CHAMPIONSHIP_STANDINGS:
	        	LapRecords.resetRecords();
				state = GAMEMENU;
	        	menuScreen.listOffset = 0;

	                if(raceState.raceType == 30)
	                {
	                	if(raceState.selectedTrack < 5)
	                    {
	                        try
	                        {
								LapRecords.loadRecords(raceState.profileId, MenuInput.playerName);
								// bestLapTime is cast to int for the record check and for the
								// save.
								if(LapRecords.isBestTime(raceState.selectedTrack, (int)raceState.raceManager.player.bestLapTime))
	                            {
	                            	LapRecords.saveRecord(raceState.selectedTrack, (int)raceState.raceManager.player.bestLapTime, MenuInput.playerName);
	                            }
                            	raceState.raceMode = 30;
								raceState.raceType = 40;
	                            raceState.stage = 0;
                                Game.lapTarget = 1;

	                            raceState.selectedTrack++;
	                            // The cursor follows the new track so the championship track
	                            // screen starts on it.
	                            menuScreen.selectedIndex = raceState.selectedTrack;
								state = CHAMPIONSHIP_TRACK;
							}
	                        catch(Exception e)
	                        {
	                            System.out.println("reset error = " + e);
	                            e.printStackTrace();
	                        }
	                    } else
	                    {
							LapRecords.loadRecords(raceState.profileId, MenuInput.playerName);
							savedGameData = "";
	                        SaveStore.saveGame(savedGameData);
	                    }
	                }
					break;

	        case ENTER_NAME:
	        {
	            // MenuInput decides when select completes the name; until then fire only edits it.
	            // Once complete, routing matches the race-over logic, except that type 40 goes
	            // straight to qualifying results.
	            boolean entersAccepted = MenuInput.pressed("select");
	            try
	            {
	                if(entersAccepted)
	                {
	                    if(raceState.raceType == 30)
	                    {
	                        raceState.raceManager.player.playerName = MenuInput.playerName;
	                        menuScreen.listOffset = 0;
	                        state = CHAMPIONSHIP_RESULTS;
	                    } else
	                    if(raceState.raceType == 20)
	                    {
	                        raceState.raceManager.player.playerName = MenuInput.playerName;
	                        menuScreen.listOffset = 0;
	                        menuScreen.selectedIndex = 0;
	                        state = RACE_RESULTS;
	                    } else
	                    if(raceState.raceType == 40)
	                    {
	                        raceState.raceManager.player.playerName = MenuInput.playerName;
	                        menuScreen.listOffset = 0;
	                        state = QUALIFYING_RESULTS;
	                    }
					}
	            }
	            catch(Exception e)
	            {
	                System.out.println("fiund " + e);
	                e.printStackTrace();
	            }
	            break;
	        }

	        case NO_SAVED_GAME:
	        case 151:
	        	state = GAMEMENU;
	        	menuScreen.selectedIndex = menuScreen.nextIndex;
	            break;

	        // Row 0 exits the MIDlet; any other row returns to the main menu at the row that
	        // opened this prompt.
	        case CONFIRM_EXIT:
	        	switch(menuScreen.selectedIndex)
	            {
				case 0:
					midlet.exitMIDlet();
					break;
				default:
					break;
	            }
				menuScreen.selectedIndex = menuScreen.nextIndex;
				state = GAMEMENU;
	            break;

	        case CHAMPIONSHIP_TUNING:
	        	switch(menuScreen.selectedIndex)
	            {
	            default:
	                break;

	            case 0:
	            	menuScreen.nextIndex = menuScreen.selectedIndex;
					showMenu(CHAMPIONSHIP_GEAR, null, tuningItems, menuScreen.selectedIndex);
	            	// Setting state right after showMenu skips the slide; the slide fields and
	            	// selectedOption are still updated.
	            	state = CHAMPIONSHIP_GEAR;
					menuScreen.selectedIndex = 0;
	                break;

	            case 1:
	            	menuScreen.nextIndex = menuScreen.selectedIndex;
					showMenu(CHAMPIONSHIP_SUSPENSION, null, tuningItems, menuScreen.selectedIndex);
	            	state = CHAMPIONSHIP_SUSPENSION;
					menuScreen.selectedIndex = 0;
	                break;

	            case 2:
	            	menuScreen.nextIndex = menuScreen.selectedIndex;
					showMenu(CHAMPIONSHIP_TIRE, null, tuningItems, menuScreen.selectedIndex);
	            	state = CHAMPIONSHIP_TIRE;
	                menuScreen.selectedIndex = 0;
	                break;

	            case 3:
	            	menuScreen.nextIndex = menuScreen.selectedIndex;
					showMenu(CHAMPIONSHIP_BRAKES, null, tuningItems, menuScreen.selectedIndex);
                    state = CHAMPIONSHIP_BRAKES;
	            	menuScreen.selectedIndex = 0;
	                break;

	            case 4: // Done
	                // Earlier qualifying times are cleared before the new speed cap is worked out.
	                RaceCar.qualifyingTimes[1] = 0L;
	            	RaceCar.qualifyingTimes[0] = 0L;
	                // The top speed is the sum of the three tuning choices, after any earlier
	                // qualifying times are cleared.
	                RaceCar.speedCap = RaceCar.gearSpeed + RaceCar.suspensionSpeed + RaceCar.tireSpeed;

	                // A GP or championship still at stage 0 goes to the qualifying round first;
	                // every other race starts now and its track begins loading.
	                if(40 == raceState.raceType && (0 == raceState.raceMode || 30 == raceState.raceMode) && raceState.stage == 0)
	                {
	                	showMenu(QUALIFYING_ROUND, null, tuningItems, menuScreen.selectedIndex);
	                    break;
	                }
	                // Bindings are reloaded before each race start, so changes made in key setup
	                // take effect.
	                loadKeyBindings();
	                raceState.startRace(raceState.raceType);
	                System.gc();
	                trackLoadStep = 0;
	                showMenu(TRACK_LOADING, null, tuningItems, menuScreen.selectedIndex);
	                break;

	            case 5: // Main Menu, saving a championship
	            	// Championship progress is saved in the same format as a pause. savedGameData
	            	// is set too, so the main menu shows Resume.
	            	if(30 == raceState.raceMode || 30 == raceState.raceType)
                        {
                        	String gameData = raceState.selectedTrack + "#" + MenuInput.playerName + "@" + raceState.profileId + raceState.encodeState();
							System.out.println("saving game = " + gameData);
                            SaveStore.saveGame(gameData);
                            savedGameData = gameData;
                        }
	            	if(raceState.resumable || (savedGameData != "" && savedGameData != null))
	                {
						showMenu(GAMEMENU, mainMenuWithResume, tuningItems, menuScreen.selectedIndex);
	                } else
	                {
						showMenu(GAMEMENU, mainMenuItems, tuningItems, menuScreen.selectedIndex);
	                }
					// The cursor goes back to the remembered main menu row after the slide is set
					// up.
					menuScreen.selectedIndex = menuScreen.nextIndex;
	                break;
	            }
	            break;

	        case CHAMPIONSHIP_GEAR:
	        	// Each tuning table row is kept between 0 and 9 by the left/right handlers, and
	        	// the tyre choice between 0 and 2, so these lookups stay in range.
	        	RaceCar.gearSpeed = RaceCar.gearTable[RaceCar.gearSetting][0];
	        	state = CHAMPIONSHIP_TUNING;
	        	menuScreen.selectedIndex = menuScreen.nextIndex;
	        	break;

	        case CHAMPIONSHIP_SUSPENSION:
	        	// Each tuning screen stores its speed contribution on leaving and returns to the
	        	// tuning list at the row that opened it.
	        	RaceCar.suspensionSpeed = RaceCar.suspensionTable[RaceCar.suspensionSetting][0];
	        	state = CHAMPIONSHIP_TUNING;
	        	menuScreen.selectedIndex = menuScreen.nextIndex;
	        	break;

	        case CHAMPIONSHIP_TIRE:
	        	RaceCar.tireSpeed = RaceCar.tireTable[RaceCar.tireChoice][0];
	        	state = CHAMPIONSHIP_TUNING;
	        	menuScreen.selectedIndex = menuScreen.nextIndex;
	        	break;

	        case CHAMPIONSHIP_BRAKES:
	        	state = CHAMPIONSHIP_TUNING;
	        	menuScreen.selectedIndex = menuScreen.nextIndex;
	        	break;

	        // Enters the tuning list, remembering the current row in nextIndex.
	        case 820:
	        	menuScreen.nextIndex = menuScreen.selectedIndex;
	        	menuScreen.selectedIndex = 0;
	        	state = CHAMPIONSHIP_TUNING;
	            break;

		case QUALIFYING_ROUND:
		{
			//Start the qualifying, keeping the current stage
			int temp2 = raceState.stage;
			raceState.startRace((byte) 40);
			raceState.stage = temp2;

			loadKeyBindings();
			System.gc();
			// trackLoadStep is reset just before TRACK_LOADING, the same order used by every race
			// start.
			trackLoadStep = 0;
			state = TRACK_LOADING;
			break;
		}

	        case LAPS_SELECT:
	        	menuScreen.selectedIndex = 0;
	        	state = CHAMPIONSHIP_TRACK;
	            break;

	        // Stage 1 means the first qualifying is done. A championship (mode 30) becomes type 30
	        // with the chosen lap count and starts its race at once; a GP becomes type 20 and goes
	        // to tuning with the chosen laps. Any other stage goes back to the qualifying round.
	        case QUALIFYING_RESULTS:
	            if(1 == raceState.stage)
	            {
	            	if(30 == raceState.raceMode)
	            	{
	            		raceState.stage = 1;
	            		Game.lapTarget = Game.lapSetting;
	            		raceState.raceType = 30;
	            		state = 820;
	            		loadKeyBindings();
	            		// stage is reset to 0 before startRace(30), so the championship race
	            		// starts at stage 0, and as a type 30 race the player takes a grid slot.
	            		raceState.stage = 0;
	            		raceState.startRace((byte) 30);
	            		System.gc();
	            		trackLoadStep = 0;
	            		state = TRACK_LOADING;
	            		menuScreen.listOffset = 0;
	            		menuScreen.selectedIndex = 0;
	            		break;
	            	}
	            	raceState.raceType = 20;
	            	state = CHAMPIONSHIP_TUNING;
	            	menuScreen.listOffset = 0;
	            	menuScreen.selectedIndex = 0;
	            	System.out.println("dsadsa:" + raceState.stage);
	            	Game.lapTarget = Game.lapSetting;
	            	break;
	            }
	            state = QUALIFYING_ROUND;
	            menuScreen.listOffset = 0;
	            menuScreen.selectedIndex = 0;
	            break;

	        case WEATHER_CHOICE:
				menuScreen.selectedIndex = menuScreen.nextIndex;
	        	state = CHAMPIONSHIP_TUNING;
	            break;

	        case WEATHER_RANDOM:
	        	// Only a quick race (type 20, mode 0) starts straight from the random-weather
	        	// screen, with qualifying times cleared; GP and championship go on to tuning.
	        	if(raceState.raceType == 20 && 0 == raceState.raceMode)
	        	{
	        		loadKeyBindings();
	        		RaceCar.qualifyingTimes[1] = 0L;
	        		RaceCar.qualifyingTimes[0] = 0L;
	        		raceState.startRace(raceState.raceType);
	        		System.gc();
	        		trackLoadStep = 0;
	        		state = TRACK_LOADING;
	        		break;
	        	}
	        	menuScreen.selectedIndex = 0;
	        	state = CHAMPIONSHIP_TUNING;
	            break;

	        case SOUND_PROMPT:
	        	switch(menuScreen.selectedIndex)
	        	{
	        	case 0:
	        		raceState.soundOn = true;
	        		break;
	        	case 1:
	        		raceState.soundOn = false;
	        		break;
	        	default:
	        		break;
	        	}
	        	// After the startup sound question the title screen follows, and the cursor is set
	        	// to optionIndex.
	        	menuScreen.selectedIndex = menuScreen.optionIndex;
	        	state = INTRO;
	        	break;

	        default:
	            break;
	        }
	    }
	    // Locks input until the next release, so holding a key moves a menu only once.
	    inputLock = 1;
	}

	// true while one of the stored key bindings is still unset
	private static boolean hasUnassignedKey()
	{
		// Scans slots 1 to 5 of Settings.values. Any 0 counts as unset and keeps the user on the
		// key setup screen when fire is pressed on the last row.
		for(int i = 1; i < 6; i++)
		{
			if(Settings.values[i] == 0)
			{
				return true;
			}
		}
		return false;
	}

    /**
     * Runs after every release, from paint or keyReleased. It drops releasePending, lifts
     * inputLock and, if a key was captured, ends capture and reloads the bindings from Settings.
     */
    private void clearInputFlags()
    {
        raceState.releasePending = false;
		if(inputLock == 1)
		{
			inputLock = 0;
		}

        if(keysChanged)
        {
	        keyEditStep = 0;

			menuScreen.waitingForKey = false;
            loadKeyBindings();
            keysChanged = false;
        }
    }

	/**
	 * When the canvas is hidden during a race, the race is paused the same way as with the in-race
	 * menu key: it becomes resumable, its flags are marked dirty, the pause time is noted and a
	 * type 30 race is saved. Outside a race nothing changes.
	 */
	public final void hideNotify()
	{
		try
		{
			if(state == RACE)
			{
				raceState.resumable = true;
				raceState.flagsDirty = true;
				state = GAMEMENU;
				raceState.pauseTime = System.currentTimeMillis();
				if(raceState.raceType == 30)
				{
					String gameData = "" + raceState.selectedTrack + "#" + MenuInput.playerName + "@" + raceState.profileId + raceState.encodeState();
					System.out.println("hide notify = " + gameData);
					SaveStore.saveGame(gameData);
				}
			}
		}
		catch(Exception e)
		{
			System.out.println("hideNotify" + e);
		}
	}


	/**
	 * 0 while browsing rows, 1 once fire starts capture, 2 when the next press other than key 0
	 * will be stored as the binding.
	 */
	public byte keyEditStep = 0;

	/**
	 * Starts at -1, which is Loading, so the first paints load assets.
	 */
	public static int state = -1;
	/**
	 * Paints left in the current slide transition; SHOW_ITEMS switches to nextState when it drops
	 * below 0.
	 */
	public static int countdown;
	public static int stepSize; //amount of pixels per paintable step
	/**
	 * Screen that SHOW_ITEMS switches to when its countdown runs out.
	 */
	public static int nextState;

	/**
	 * Set when key setup stores a new binding; the next release ends capture and reloads.
	 */
	public boolean keysChanged = false;

	/**
	 * A binding of 0 means unset. loadKeyBindings, hasUnassignedKey and keyName all test for it.
	 */
	public static final int UNASSIGNED = 0;

	/**
	 * Screen codes are compared by value only. A new code must differ from all of these and from
	 * the literal codes 6, 17, 34, 151 and 820 used in processInput's switches.
	 */
	public static final int Loading = -1;
	public static final int DBSplash = 0;
	public static final int INTRO = 1;
	public static final int GAMEMENU = 2;
	public static final int VIEW_HELP = 3;
	public static final int ABOUT = 4;
	public static final int VIEW_RECORDS = 5;
	public static final int RACE = 10;
	public static final int OPTION_LIST = 15;
	public static final int VIEW_DIFFICULTY = 16;
	public static final int VIEW_LANGUAGES = 19;
	public static final int RACETYPE_MENU = 31;
	public static final int CHAMPIONSHIP_TRACK = 35;
	public static final int VIEW_TRACK = 36;
	public static final int TRACK_LOADING = 75;
	public static final int RACE_RESULTS = 80;
	public static final int CHAMPIONSHIP_RESULTS = 85;
	public static final int CHAMPIONSHIP_STANDINGS = 90;
	public static final int ENTER_NAME = 100;
	public static final int NO_SAVED_GAME = 150;
	public static final int VIEW_KEYS = 200;
	public static final int CONFIRM_EXIT = 700;
	public static final int CHAMPIONSHIP_TUNING = 810;
	public static final int CHAMPIONSHIP_GEAR = 813;
	public static final int CHAMPIONSHIP_SUSPENSION = 814;
	public static final int CHAMPIONSHIP_TIRE = 815;
	public static final int CHAMPIONSHIP_BRAKES = 816;
	public static final int QUALIFYING_ROUND = 830;
	public static final int SHOW_ITEMS = 840;
	public static final int LAPS_SELECT = 850;
	public static final int QUALIFYING_RESULTS = 870;
    private static final int WEATHER_CHOICE = 880;
	private static final int WEATHER_RANDOM = 890;
	public static final int SOUND_PROMPT = 900;
}
