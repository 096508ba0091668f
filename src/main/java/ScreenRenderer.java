/*
 * Draws every menu, setup, loading and results screen of the racing game on a fixed 240x320
 * canvas, and holds the language list and translation table that the screens' text passes through.
 * Most screens start with drawTitle, which paints the sky, moving clouds, horizon, header and
 * translated title, and returns the y where content begins; list screens then draw rows 18 px
 * apart inside a clip from y 109, shifted by listOffset. Game data is read from RaceCanvas and its
 * raceState, and from statics on RaceCar, RaceManager, Game, MenuInput and LapRecords, while
 * selectedIndex, listOffset, scrollPosition and waitingForKey are read here but never written by
 * this class. Drawing also advances state: cloud positions, animationTick and animationFrame
 * change on every call, so each call both draws and animates. translate returns "" for any key not
 * among the first translationCount entries of translations, so that table has to be filled before
 * screens show readable text.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScreenRenderer {
	/**
	 * Set to 240 by the constructor and never changed; x positions in this class are either
	 * relative to it or fixed pixel values that assume it.
	 */
	private int screenWidth;
	private int screenHeight;
	/**
	 * Zero-based highlighted row for drawMenu, drawSoundOption, drawConfirmExit, drawLanguageMenu
	 * and drawKeySetup, and the track index drawn by drawBestChampionship.
	 */
	public int selectedIndex;
	public int optionIndex = 0;
	public int nextIndex = 0;
	public RaceCanvas game;
	public Image logoImage;
	public Image dbLogoImage;
	public Image titleImage;
	public Image headerImage;
	public Image sunnyImage;
	public Image cloudyImage;
	public Image drizzleImage;
	public Image letterGridImage;
	/**
	 * Vertical shift in pixels added to the y of every list row, so changing it moves the whole
	 * list inside the clipped box at once.
	 */
	public int listOffset = 0;
	/**
	 * Drives the scroll-bar thumb in drawScrollList; it is multiplied by the step there and then
	 * shifted right by 4, i.e. divided by 16.
	 */
	public int scrollPosition = 0;
	public String[] loadedHelp;
	public String[] labels;
	public String languageCode;
	public String[] languageNames;
	public byte languageCount = 1;
	/**
	 * Up to 400 key*text entries; translate searches only the first translationCount of them.
	 */
	public String[] translations = new String[400];
	public int translationCount;
	/**
	 * When true, drawKeySetup adds a prompt line for the selected row at the bottom of the screen.
	 */
	public boolean waitingForKey = false;
	/**
	 * System face, bold style, small size.
	 */
	public final Font smallFont = Font.getFont(0, 1, 8);
	public Random random = new Random();
	/**
	 * Current y of the three clouds drawn at x 24; they start 60 px apart and drift apart randomly
	 * as each one resets.
	 */
	public int[] cloudOffsets = new int[] {
			0, 60, 120
	};
	/**
	 * Shared, ever-increasing counter for blinking values: each blinking screen adds one per draw
	 * and bit 3 picks the colour, so the colour flips every 8 draws (ticks 0..7 one colour, 8..15
	 * the other).
	 */
	public static int animationTick = 0;
	public int animationFrame = 0;
	/**
	 * listX, arrowX, selectedOption and menuCarImage are read only by drawMenuSlide: listX places
	 * the value column, arrowX the selected row and the car marker, and selectedOption is the
	 * zero-based highlighted row.
	 */
	public static int listX;
	public static int arrowX;
	public static int selectedOption;
	public static Image menuCarImage;
	public Image horizonImage;
	public Image cloudImage;
	public Image subHeaderImage;

	/**
	 * Loads the language list and the two logos, each in its own try so one failure does not stop
	 * the others. Only the logos are loaded here; headerImage, subHeaderImage, horizonImage,
	 * cloudImage, the weather icons, titleImage and letterGridImage must be assigned before the
	 * screens that draw them are used.
	 */
	public ScreenRenderer(RaceCanvas game) {
		this.game = game;
		this.screenWidth = 240;
		this.screenHeight = 320;
		try {
			// Eight slots, filled by loadLanguages with one '~'-terminated entry each.
			this.languageNames = new String[8];
			this.loadLanguages();
		} catch (Exception e) {
			// A failure reading the language list is only printed; languageCount keeps the count
			// reached so far.
			System.out.println(new StringBuffer().append("got").append(e)
					.toString());
		}

		try {
			this.logoImage = Image.createImage("/logo.png");
		} catch (Exception e) {
			System.out.println(new StringBuffer()
					.append("error in startScreens").append(e).toString());
		}

		try {
			this.dbLogoImage = Image.createImage("/dblogo.png");
		} catch (Exception e) {
			// A missing dblogo.png is allowed: drawLoadingBar checks for null and shows logoImage
			// instead.
			this.dbLogoImage = null;
		}

	}

	// Draws the screen title (optionally over the animated background) and
	// returns the y position below it.
	private int drawTitle(Graphics graphics, String title, boolean drawBackground) {
		// y is 12 plus the header height, though the header itself is drawn from y 0, so the
		// sub-header starts 12 px below the header's bottom edge.
		int y = 12;
		if (drawBackground) {
			graphics.setColor(29, 30, 120);
			// Clears the full screen to the sky colour, then draws the horizon bottom-centred over
			// it.
			graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
			graphics.drawImage(this.horizonImage, this.screenWidth >> 1,
					this.screenHeight, 33);
			// Each cloud moves 2 px down per call. When it reaches the screen height it restarts
			// at 0 minus (nextInt() >> 1) % 30, a value from -29 to 29; a draw of 47 gives 47 % 30
			// = 17 and a restart at y -17, while a negative draw restarts it a little below the
			// top.
			graphics.drawImage(this.cloudImage, 24, this.cloudOffsets[0], 20);
			this.cloudOffsets[0] += 2;
			if (this.cloudOffsets[0] >= this.screenHeight) {
				this.cloudOffsets[0] = 0 - (this.random.nextInt() >> 1) % 30;
			}

			graphics.drawImage(this.cloudImage, 24, this.cloudOffsets[1], 20);
			this.cloudOffsets[1] += 2;
			if (this.cloudOffsets[1] >= this.screenHeight) {
				this.cloudOffsets[1] = 0 - (this.random.nextInt() >> 1) % 30;
			}

			graphics.drawImage(this.cloudImage, 24, this.cloudOffsets[2], 20);
			this.cloudOffsets[2] += 2;
			if (this.cloudOffsets[2] >= this.screenHeight) {
				this.cloudOffsets[2] = 0 - (this.random.nextInt() >> 1) % 30;
			}
		}

		// In MIDP Graphics, anchor 17 is TOP|HCENTER, 20 is TOP|LEFT, 24 is TOP|RIGHT and 33 is
		// BOTTOM|HCENTER; these are the anchors used most in this class.
		graphics.drawImage(this.headerImage, this.screenWidth / 2, 0, 17);
		// The returned y is 12 + header height + 19; with a 40 px header the sub-header sits at
		// 52, the title text at 58 and the caller's content starts at 71.
		y += this.headerImage.getHeight();
		graphics.drawImage(this.subHeaderImage, 0, y, 20);
		graphics.setColor(255, 255, 255);
		graphics.setFont(this.game.raceState.menuFont);
		// Callers pass "Sound Option" but the key looked up is "Sound", so the translation table
		// needs a "Sound" entry for this title.
		if (title.equals("Sound Option")) {
			title = "Sound";
		}

		graphics.drawString(this.translate(title), this.screenWidth >> 1, y + 6,
				17);
		y += 19;
		return y;
	}

	/**
	 * When selecting is true, "< >" surrounds the weather name and the Press Joystick hint is left
	 * out.
	 */
	public final void drawWeather(Graphics graphics, boolean selecting) {
		int y = this.drawTitle(graphics, "Weather", true) + 22;

		// The track thumbnail is drawn 2 px above the running y (y - 8 + 6); each later item
		// advances y by a fixed step from here.
		graphics.drawImage(this.game.raceState.trackMinis[this.game.raceState.selectedTrack],
				this.screenWidth / 2, y - 8 + 6, 17);
		graphics.setFont(this.game.raceState.menuFont);
		y += 38;
		graphics.setColor(255, 255, 255);
		graphics.drawString(
				this.translate(this.game.raceState.trackNames[this.game.raceState.selectedTrack]),
				this.screenWidth >> 1, y + 15 + 6, 17);
		y += 19;
		// The label is compared untranslated, so weatherLabel must hold the English key; any other
		// value draws no icon but still prints its name.
		if (this.game.raceState.weatherLabel.equals("Sunny")) {
			graphics.drawImage(this.sunnyImage, this.screenWidth / 2, y + 13 + 6,
					17);
		} else if (this.game.raceState.weatherLabel.equals("Cloudy")) {
			graphics.drawImage(this.cloudyImage, this.screenWidth / 2, y + 13 + 6,
					17);
		} else if (this.game.raceState.weatherLabel.equals("Drizzle")) {
			graphics.drawImage(this.drizzleImage, this.screenWidth / 2, y + 13 + 6,
					17);
		}

		y += 38;
		graphics.setColor(255, 255, 0);
		if (selecting) {
			graphics.drawString(
					new StringBuffer().append("< ")
							.append(this.translate(this.game.raceState.weatherLabel))
							.append(" >").toString(), this.screenWidth >> 1,
					y + 10 + 6, 17);
			// The early return leaves the name with arrows as the last thing drawn, with no hint
			// below it.
			return;
		}

		graphics.drawString(this.translate(this.game.raceState.weatherLabel),
				this.screenWidth >> 1, y + 10 + 6, 17);
		graphics.setColor(255, 255, 255);
		graphics.drawString(this.translate("Press Joystick"), this.screenWidth / 2,
				this.screenHeight - 2, 33);
	}

	/**
	 * Shows the three tire compounds as thirds of a bar, with the current one highlighted and its
	 * name blinking.
	 */
	public final void drawTires(Graphics graphics) {
		this.drawTitle(graphics, "Tires", true);
		graphics.setColor(16777215);
		// The white bar spans x 75..165 at y 123 and is 10 px tall.
		graphics.fillRect((this.screenWidth >> 1) - 45, 123, 90, 10);
		graphics.setColor(5, 19, 132);
		// The highlight is a 30-pixel third of the 90-pixel bar, so tireChoice must be 0..2 to
		// stay inside it.
		graphics.fillRect((this.screenWidth >> 1) - 45 + RaceCar.tireChoice * 30,
				123, 30, 10);
		graphics.setColor(16777215);
		graphics.setFont(this.smallFont);
		graphics.drawString("<<                   >>", this.screenWidth >> 1, 133,
				17);
		if ((animationTick++ & 8) >> 3 == 0) {
			graphics.setColor(16777215);
		} else {
			graphics.setColor(6710886);
		}

		// A tireChoice outside 0..2 draws no name, only the arrows.
		if (RaceCar.tireChoice == 0) {
			graphics.drawString(this.translate("Soft"), this.screenWidth >> 1, 133,
					17);
		} else if (RaceCar.tireChoice == 1) {
			graphics.drawString(this.translate("Medium"), this.screenWidth >> 1,
					133, 17);
		} else if (RaceCar.tireChoice == 2) {
			graphics.drawString(this.translate("Hard"), this.screenWidth >> 1, 133,
					17);
		}

		graphics.setFont(this.smallFont);
		graphics.setColor(16777215);
		graphics.drawString(this.translate("Harder tires improve speed"),
				this.screenWidth >> 1, 150, 17);
		graphics.drawString(this.translate("speed but"), this.screenWidth >> 1, 169,
				17);
		graphics.drawString(this.translate("but reduces grip."),
				this.screenWidth >> 1, 188, 17);
		graphics.setColor(200, 200, 200);
		graphics.setFont(this.game.raceState.menuFont);
		graphics.drawString(this.translate("Press Joystick"),
				this.screenWidth >> 1, this.screenHeight - 4, 33);
	}

	/**
	 * Shows either the call to start qualifying or the first round's best lap with the call for
	 * round 2.
	 */
	public final void drawQualifyingRound(Graphics graphics) {
		this.drawTitle(graphics, "Qualifying Round", true);
		// The first message appears only when raceType is 40, raceMode is 0 or 30, and stage is 0;
		// every other combination takes the round 2 branch.
		if (this.game.raceState.raceType == 40
				&& (this.game.raceState.raceMode == 0
						|| this.game.raceState.raceMode == 30)
				&& this.game.raceState.stage == 0) {
			graphics.drawString(this.translate("Get Ready for Qualifying!"),
					this.screenWidth / 2, this.screenHeight / 2 + 20, 33);
			graphics.setColor(200, 200, 200);
			// Bold small system font for the hint, placed at y 192 instead of at the screen bottom
			// as on most screens.
			graphics.setFont(Font.getFont(0, 1, 8));
			graphics.drawString(this.translate("Press Joystick"),
					this.screenWidth / 2, 192, 17);
		} else {
			// The player's bestLapTime is formatted by Game.formatTime and centred on the vertical
			// midpoint with a bottom anchor, so the round 2 line sits 20 px below it.
			graphics.drawString(new StringBuffer()
					.append(this.translate("Round 1 Timings:"))
					.append(Game.formatTime(this.game.raceState.raceManager.player.bestLapTime))
					.toString(), this.screenWidth / 2, this.screenHeight / 2, 33);
			graphics.drawString(this.translate("Get Ready for Round 2!"),
					this.screenWidth / 2, this.screenHeight / 2 + 20, 33);
			graphics.setColor(200, 200, 200);
			graphics.setFont(Font.getFont(0, 1, 8));
			graphics.drawString(this.translate("Press Joystick"),
					this.screenWidth / 2, 192, 17);
		}
	}

	public final void drawLapsSelect(Graphics graphics) {
		// Content starts 19 px below drawTitle's return (10 + 9), and each text line advances by
		// 19.
		int y = 10 + this.drawTitle(graphics, "Number of Laps", true) + 9;

		graphics.drawString(this.translate("Select the number of laps"),
				this.screenWidth >> 1, y, 17);
		y += 19;
		graphics.drawString(this.translate("for the championship"),
				this.screenWidth >> 1, y, 17);
		y += 19;
		// Bold large system font for the laps line; it stays set for the blinking number.
		graphics.setFont(Font.getFont(0, 1, 16));
		graphics.drawString("Laps: <    >", this.screenWidth >> 1, y, 17);
		if ((animationTick++ & 8) >> 3 == 0) {
			graphics.setColor(16777215);
		} else {
			graphics.setColor(11184810);
		}

		// The count is centred at x 144, 24 px right of the centre of the label drawn before it,
		// and blinks between white and light grey.
		graphics.drawString(String.valueOf(Game.lapSetting),
				(this.screenWidth >> 1) + 24, y, 17);
		y += 19;
		graphics.setColor(16777215);
		graphics.setFont(this.smallFont);
		graphics.drawString(this.translate("Select more than 6 laps to"),
				this.screenWidth >> 1, y, 17);
		y += 19;
		graphics.drawString(this.translate("add pit strategy to race"),
				this.screenWidth >> 1, y, 17);
		graphics.setColor(200, 200, 200);
		graphics.setFont(Font.getFont(0, 1, 8));
		graphics.drawString(this.translate("Press Joystick"),
				this.screenWidth / 2, 192, 17);
	}

	/**
	 * Shows the gear setting as a ten-step bar; the suspension and brake screens below use the
	 * same layout.
	 */
	public final void drawGearTuning(Graphics graphics) {
		this.drawTitle(graphics, "Gear Tuning", true);
		graphics.setFont(this.smallFont);
		graphics.drawString(new StringBuffer().append(this.translate("LOW"))
				.append("                                 ")
				.append(this.translate("HIGH")).toString(), this.screenWidth >> 1, 121, 17);
		graphics.setColor(16777215);
		// The bar background spans x 80..160 at y 123.
		graphics.fillRect((this.screenWidth >> 1) - 40, 123, 80, 10);
		graphics.setColor(5, 19, 132);
		// The fill width is (gearSetting + 1) * 8 inside an 80-pixel bar, so values 0..9 fit; the
		// loop then draws a 1-pixel divider at the end of each filled step but the last.
		graphics.fillRect((this.screenWidth >> 1) - 40, 123,
				(RaceCar.gearSetting + 1) * 8, 10);

		// For gearSetting 3 the fill is 32 px wide and this loop draws white dividers at x 87, 95
		// and 103, splitting it into four 8-px steps.
		for (int step = 0; step < RaceCar.gearSetting; ++step) {
			graphics.setColor(16777215);
			graphics.fillRect((this.screenWidth >> 1) - 40 + step * 8 + 7, 123,
					1, 10);
		}

		graphics.setColor(16777215);
		graphics.setFont(this.smallFont);
		graphics.drawString("<<       >>", this.screenWidth >> 1, 133, 17);
		if ((animationTick++ & 8) >> 3 == 0) {
			graphics.setColor(16777215);
		} else {
			graphics.setColor(6710886);
		}

		// The shown number is gearSetting + 1, so settings 0..9 read as 1..10; it is left-anchored
		// at x 116.
		graphics.drawString(new StringBuffer().append("").append(RaceCar.gearSetting + 1).toString(),
				(this.screenWidth >> 1) - 4, 133, 20);
		graphics.setFont(this.smallFont);
		graphics.setColor(16777215);
		graphics.drawString(this.translate("Higher gearing improves"),
				this.screenWidth >> 1, 150, 17);
		graphics.drawString(this.translate("speed but reduces"),
				this.screenWidth >> 1, 169, 17);
		graphics.drawString(this.translate("acceleration."), this.screenWidth >> 1,
				188, 17);
		graphics.setColor(200, 200, 200);
		graphics.setFont(this.game.raceState.menuFont);
		graphics.drawString(this.translate("Press Joystick"),
				this.screenWidth >> 1, this.screenHeight - 4, 33);
	}

	/**
	 * Same bar as drawGearTuning, driven by RaceCar.suspensionSetting; SOFT labels the empty end
	 * and HARD the full end.
	 */
	public final void drawSuspensionTuning(Graphics graphics) {
		this.drawTitle(graphics, "Suspension Tuning", true);
		graphics.setColor(16777215);
		graphics.setFont(this.smallFont);
		graphics.drawString(new StringBuffer().append(this.translate("SOFT"))
				.append("                               ")
				.append(this.translate("HARD")).toString(), this.screenWidth >> 1, 121, 17);
		// The colour is still white from the call above, so this background bar needs no setColor
		// of its own.
		graphics.fillRect((this.screenWidth >> 1) - 40, 123, 80, 10);
		graphics.setColor(5, 19, 132);
		graphics.fillRect((this.screenWidth >> 1) - 40, 123,
				(RaceCar.suspensionSetting + 1) * 8, 10);

		for (int step = 0; step < RaceCar.suspensionSetting; ++step) {
			graphics.setColor(16777215);
			graphics.fillRect((this.screenWidth >> 1) - 40 + step * 8 + 7, 123,
					1, 10);
		}

		graphics.setColor(16777215);
		graphics.setFont(this.smallFont);
		graphics.drawString("<<       >>", this.screenWidth >> 1, 133, 17);
		if ((animationTick++ & 8) >> 3 == 0) {
			graphics.setColor(16777215);
		} else {
			graphics.setColor(6710886);
		}

		graphics.drawString(new StringBuffer().append("").append(RaceCar.suspensionSetting + 1).toString(),
				(this.screenWidth >> 1) - 4, 133, 20);
		graphics.setFont(this.smallFont);
		graphics.setColor(16777215);
		graphics.drawString(this.translate("Harder suspension"),
				this.screenWidth >> 1, 150, 17);
		graphics.drawString(this.translate("improves speed"), this.screenWidth >> 1,
				169, 17);
		graphics.drawString(this.translate("but reduces grip."),
				this.screenWidth >> 1, 188, 17);
		graphics.setColor(200, 200, 200);
		graphics.setFont(this.game.raceState.menuFont);
		graphics.drawString(this.translate("Press Joystick"),
				this.screenWidth >> 1, this.screenHeight - 4, 33);
	}

	/**
	 * Same bar again, driven by RaceCar.brakeBalance; the fill grows from REAR on the left toward
	 * FRONT on the right.
	 */
	public final void drawBrakeBalance(Graphics graphics) {
		this.drawTitle(graphics, "Brake Balance", true);
		graphics.setColor(16777215);
		graphics.setFont(this.smallFont);
		// Two leading spaces shift the centred label line to the right.
		graphics.drawString(new StringBuffer().append("  ").append(this.translate("REAR"))
				.append("                               ")
				.append(this.translate("FRONT")).toString(), this.screenWidth >> 1, 121, 17);
		graphics.setColor(16777215);
		graphics.fillRect((this.screenWidth >> 1) - 40, 123, 80, 10);
		graphics.setColor(5, 19, 132);
		graphics.fillRect((this.screenWidth >> 1) - 40, 123,
				(RaceCar.brakeBalance + 1) * 8, 10);

		for (int step = 0; step < RaceCar.brakeBalance; ++step) {
			graphics.setColor(16777215);
			graphics.fillRect((this.screenWidth >> 1) - 40 + step * 8 + 7, 123,
					1, 10);
		}

		graphics.setColor(16777215);
		graphics.setFont(this.smallFont);
		graphics.drawString("<<       >>", this.screenWidth >> 1, 133, 17);
		if ((animationTick++ & 8) >> 3 == 0) {
			graphics.setColor(16777215);
		} else {
			graphics.setColor(6710886);
		}

		graphics.drawString(new StringBuffer().append("").append(RaceCar.brakeBalance + 1).toString(),
				(this.screenWidth >> 1) - 4, 133, 20);
		graphics.setFont(this.smallFont);
		graphics.setColor(16777215);
		graphics.drawString(this.translate("More front brake"),
				this.screenWidth >> 1, 150, 17);
		graphics.drawString(this.translate("improves steering"),
				this.screenWidth >> 1, 169, 17);
		graphics.drawString(this.translate("but can"), this.screenWidth >> 1, 188,
				17);
		// This screen's explanation takes four lines, ending at y 207.
		graphics.drawString(this.translate("cause instability."),
				this.screenWidth >> 1, 207, 17);
		graphics.setColor(200, 200, 200);
		graphics.setFont(this.game.raceState.menuFont);
		graphics.drawString(this.translate("Press Joystick"),
				this.screenWidth >> 1, this.screenHeight - 4, 33);
	}

	/**
	 * Lists each car's name and time from raceManager.cars in array order; the player's row shows
	 * MenuInput.text instead of the car's name and is drawn in yellow.
	 */
	public final void drawQualifyingResults(Graphics graphics) {
		this.drawTitle(graphics, "Qualifying Results", true);
		graphics.setFont(Font.getFont(0, 0, 8));
		graphics.setColor(255, 253, 232);
		// setClip followed by clipRect on the same rectangle leaves the clip at x 0..240, y
		// 109..289, so rows moved outside the box by listOffset are cut off.
		graphics.setClip(0, 109, this.screenWidth, 180);
		graphics.clipRect(0, 109, this.screenWidth, 180);

		for (int row = 0; row < this.game.raceState.raceManager.cars.length; ++row) {
			// On this screen the player's row is the one whose zero-based index equals
			// RaceCar.racePlace.
			if (RaceCar.racePlace == row) {
				graphics.setColor(255, 253, 0);
				graphics.drawString(new StringBuffer().append(row + 1)
						.append(". ").append(MenuInput.text).toString(), 10,
						111 + this.listOffset + 18 * row, 20);
			} else {
				graphics.setColor(255, 255, 255);
				graphics.drawString(new StringBuffer().append(row + 1)
						.append(". ")
						.append(this.game.raceState.raceManager.cars[row].name)
						.toString(), 10, 111 + this.listOffset + 18 * row, 20);
			}

			// Times are right-anchored at x 160 in the colour of the name, so the player's time is
			// yellow as well.
			graphics.drawString(Game.formatTime(this.game.raceState.raceManager.cars[row].timeKey),
					160, 111 + this.listOffset + 18 * row, 24);
		}

		graphics.setColor(217, 217, 217);
		// Scroll-bar track at x 225, drawn before the clip is reset so it stays inside the box.
		graphics.fillRect(this.screenWidth - 15, 111, 2, 180);
		// The clip goes back to the whole screen before the hint and the frame, which lie outside
		// the list box.
		graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
		graphics.clipRect(0, 0, this.screenWidth, this.screenHeight);
		graphics.setColor(200, 200, 200);
		graphics.setFont(this.game.raceState.menuFont);
		graphics.drawString(this.translate("Press Joystick"),
				this.screenWidth >> 1, this.screenHeight - 4, 33);
		graphics.setColor(29, 30, 120);
		// The rounded frame is drawn last, over the list edges, in the sky colour.
		graphics.drawRoundRect(7, 109, this.screenWidth - 16, 187, 10, 10);
	}

	/**
	 * Like drawQualifyingResults, but the right column shows a crash, a lap deficit or a time.
	 */
	public final void drawRaceResults(Graphics graphics) {
		// drawTitle fills the full screen with this same colour again.
		graphics.setColor(29, 30, 120);
		graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
		this.drawTitle(graphics, "Race", true);
		graphics.setFont(Font.getFont(0, 0, 8));
		graphics.setColor(255, 253, 232);
		graphics.setClip(0, 109, this.screenWidth, 180);
		graphics.clipRect(0, 109, this.screenWidth, 180);

		for (int row = 0; row < this.game.raceState.raceManager.cars.length; ++row) {
			// racePlace counts from 1 here: place 1 highlights row 0.
			if (RaceCar.racePlace - 1 == row) {
				graphics.setColor(255, 253, 0);
				graphics.drawString(new StringBuffer().append(row + 1)
						.append(". ").append(MenuInput.text).toString(), 10,
						111 + this.listOffset + 18 * row, 20);
			} else {
				graphics.setColor(255, 255, 255);
				graphics.drawString(new StringBuffer().append(row + 1)
						.append(". ")
						.append(this.game.raceState.raceManager.cars[row].name)
						.toString(), 10, 111 + this.listOffset + 18 * row, 20);
			}

			// The checks run in order, so a retired car shows CRASHED whatever its laps; an
			// unfinished car shows its deficit, e.g. lapTarget 5 and lapsDone 3 give "+2 Lap(s)";
			// only cars at or past lapTarget show timeKey as a time.
			if (this.game.raceState.raceManager.cars[row].retired) {
				graphics.drawString(this.translate("CRASHED"), 160, 111
						+ this.listOffset + 18 * row, 24);
			} else if (this.game.raceState.raceManager.cars[row].lapsDone < Game.lapTarget) {
				graphics.drawString(
						new StringBuffer().append("+")
								.append(Game.lapTarget
										- this.game.raceState.raceManager.cars[row].lapsDone)
								.append(" Lap(s)").toString(), 160,
						111 + this.listOffset + 18 * row, 24);
			} else {
				graphics.drawString(
						Game.formatTime(this.game.raceState.raceManager.cars[row].timeKey), 160,
						111 + this.listOffset + 18 * row, 24);
			}
		}

		graphics.setColor(217, 217, 217);
		graphics.fillRect(this.screenWidth - 15, 111, 2, 180);
		graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
		graphics.clipRect(0, 0, this.screenWidth, this.screenHeight);
		graphics.setColor(200, 200, 200);
		graphics.setFont(this.game.raceState.menuFont);
		graphics.drawString(this.translate("Press Joystick"),
				this.screenWidth >> 1, this.screenHeight - 4, 33);
		graphics.setColor(29, 30, 120);
		graphics.drawRoundRect(7, 109, this.screenWidth - 16, 187, 10, 10);
	}

	/**
	 * The race table with a points column from RaceManager.scorePoints, indexed by finishing row.
	 */
	public final void drawChampionshipResults(Graphics graphics) {
		graphics.setColor(29, 30, 120);
		graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
		this.drawTitle(graphics, "Race", true);
		graphics.setFont(Font.getFont(0, 0, 8));
		graphics.setColor(255, 253, 232);
		graphics.setClip(0, 109, this.screenWidth, 180);
		graphics.clipRect(0, 109, this.screenWidth, 180);

		// Rows run to RaceManager.rivalCount + 1 rather than cars.length; the index must stay
		// within cars and scorePoints.
		for (int row = 0; row < RaceManager.rivalCount + 1; ++row) {
			if (RaceCar.racePlace - 1 == row) {
				graphics.setColor(255, 253, 0);
				graphics.drawString(new StringBuffer().append(row + 1)
						.append(". ").append(MenuInput.text).toString(), 10,
						111 + this.listOffset + 18 * row, 20);
			} else {
				graphics.setColor(255, 255, 255);
				graphics.drawString(new StringBuffer().append(row + 1)
						.append(". ")
						.append(this.game.raceState.raceManager.cars[row].name)
						.toString(), 10, 111 + this.listOffset + 18 * row, 20);
			}

			// The status column is right-anchored at x 135 here to leave room for the points.
			if (this.game.raceState.raceManager.cars[row].retired) {
				graphics.drawString(this.translate("CRASHED"), 135, 111
						+ this.listOffset + 18 * row, 24);
			} else if (this.game.raceState.raceManager.cars[row].lapsDone < Game.lapTarget) {
				graphics.drawString(
						new StringBuffer().append("+")
								.append(Game.lapTarget
										- this.game.raceState.raceManager.cars[row].lapsDone)
								.append(" Lap(s)").toString(), 135,
						111 + this.listOffset + 18 * row, 24);
			} else {
				graphics.drawString(
						Game.formatTime(this.game.raceState.raceManager.cars[row].timeKey), 135,
						111 + this.listOffset + 18 * row, 24);
			}

			// The points are left-anchored at x 140, just right of the right-anchored time
			// ending at x 135.
			graphics.drawString(new StringBuffer().append("")
					.append(RaceManager.scorePoints[row]).toString(), 140,
					111 + this.listOffset + 18 * row, 20);
		}

		graphics.setColor(217, 217, 217);
		graphics.fillRect(this.screenWidth - 15, 111, 2, 180);
		graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
		graphics.clipRect(0, 0, this.screenWidth, this.screenHeight);
		graphics.setColor(200, 200, 200);
		graphics.setFont(this.game.raceState.menuFont);
		graphics.drawString(this.translate("Press Joystick"),
				this.screenWidth >> 1, this.screenHeight - 4, 33);
		graphics.setColor(29, 30, 120);
		graphics.drawRoundRect(7, 109, this.screenWidth - 16, 187, 10, 10);
	}

	/**
	 * Ranks the player among the rivals; the title is Championship while selectedTrack is below 5
	 * and Final Rankings from track 5 on.
	 */
	public final void drawChampionshipStandings(Graphics graphics) {
		graphics.setColor(29, 30, 120);
		graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
		this.drawTitle(graphics,
				this.game.raceState.selectedTrack < 5 ? "Championship"
						: "Final Rankings", true);
		graphics.setFont(Font.getFont(0, 0, 8));
		graphics.setColor(255, 253, 232);
		graphics.setClip(0, 109, this.screenWidth, 180);
		graphics.clipRect(0, 109, this.screenWidth, 180);
		// rivalIndex advances only on rival rows, so rivalNames and rivalPoints are read in order
		// with the player's slot skipped. With rankIndex 2, rows 0 and 1 show rivals 0 and 1, row
		// 2 shows the player with totalScore, and row 3 shows rival 2.
		int rivalIndex = 0;

		for (int row = 0; row < RaceManager.rivalCount + 1; ++row) {
			if (this.game.raceState.rankIndex == row) {
				graphics.setColor(255, 253, 0);
				graphics.drawString(new StringBuffer().append("")
						.append(row + 1).append(". ").append(MenuInput.text)
						.toString(), 10, 111 + this.listOffset + 18 * row,
						20);
				graphics.drawString(
						new StringBuffer().append("")
								.append(this.game.raceState.totalScore)
								.toString(), 160, 111 + this.listOffset + 18 * row, 24);
			} else {
				graphics.setColor(255, 255, 255);
				graphics.drawString(new StringBuffer().append("")
						.append(row + 1).append(". ")
						.append(RaceManager.rivalNames[rivalIndex]).toString(), 10,
						111 + this.listOffset + 18 * row, 20);
				graphics.drawString(
						new StringBuffer().append("")
								.append(RaceManager.rivalPoints[rivalIndex])
								.toString(), 160, 111 + this.listOffset + 18 * row, 24);
				++rivalIndex;
			}
		}

		graphics.setColor(217, 217, 217);
		graphics.fillRect(this.screenWidth - 15, 111, 2, 180);
		graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
		graphics.clipRect(0, 0, this.screenWidth, this.screenHeight);
		graphics.setColor(200, 200, 200);
		graphics.setFont(this.game.raceState.menuFont);
		graphics.drawString(this.translate("Press Joystick"),
				this.screenWidth >> 1, this.screenHeight - 4, 33);
		graphics.setColor(29, 30, 120);
		graphics.drawRoundRect(7, 109, this.screenWidth - 16, 187, 10, 10);
	}

	/**
	 * Lists the ten stored records from LapRecords, each with name and score.
	 */
	public final void drawChampionshipRecords(Graphics graphics) {
		graphics.setColor(29, 30, 120);
		graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
		this.drawTitle(graphics, "Championship Records", true);
		graphics.setFont(Font.getFont(0, 0, 8));
		graphics.setColor(255, 253, 232);
		// The second setColor wins, so records are drawn in white.
		graphics.setColor(255, 255, 255);
		graphics.setClip(0, 109, this.screenWidth, 180);
		graphics.clipRect(0, 109, this.screenWidth, 180);

		for (int row = 0; row < 10; ++row) {
			String name;
			// "XXX" marks an empty record slot
			if (!(name = LapRecords.recordName(row)).equals("XXX")) {
				int score = LapRecords.recordScore(row);
				// The y still uses row, so skipped empty slots leave gaps at their positions
				// instead of closing up; the score is right-anchored at x 220.
				graphics.drawString(new StringBuffer().append("")
						.append(row + 1).append(". ").append(name).toString(),
						15, 111 + this.listOffset + 18 * row, 20);
				graphics.drawString(
						new StringBuffer().append("").append(score).toString(),
						this.screenWidth - 20, 111 + this.listOffset + 18 * row, 24);
			}
		}

		graphics.setColor(217, 217, 217);
		graphics.fillRect(this.screenWidth - 15, 111, 2, 180);
		graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
		graphics.clipRect(0, 0, this.screenWidth, this.screenHeight);
		graphics.setColor(200, 200, 200);
		graphics.setFont(this.game.raceState.menuFont);
		graphics.drawString(this.translate("Press Joystick"),
				this.screenWidth >> 1, this.screenHeight - 4, 33);
		graphics.setColor(29, 30, 120);
		graphics.drawRoundRect(7, 109, this.screenWidth - 16, 187, 10, 10);
	}

	/**
	 * Record browser: repeats drawTitle's sky and cloud animation without the header image, then
	 * shows the track name in the header band, its thumbnail, and its lap record label and time.
	 */
	public final void drawBestChampionship(Graphics graphics, boolean showArrows) {
		int y;
		// With a 40 px header the thumbnail lands at y 87 (y + 19, then 12 + y - 6), Best
		// Championship at 150, Lap Record at 169 and the record line at 188.
		y = this.headerImage.getHeight() + 10 + 12;
		graphics.setColor(29, 30, 120);
		graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
		graphics.drawImage(this.horizonImage, this.screenWidth >> 1,
				this.screenHeight, 33);
		graphics.drawImage(this.cloudImage, 24, this.cloudOffsets[0], 20);
		this.cloudOffsets[0] += 2;
		if (this.cloudOffsets[0] >= this.screenHeight) {
			this.cloudOffsets[0] = 0 - (this.random.nextInt() >> 1) % 30;
		}

		graphics.drawImage(this.cloudImage, 24, this.cloudOffsets[1], 20);
		this.cloudOffsets[1] += 2;
		if (this.cloudOffsets[1] >= this.screenHeight) {
			this.cloudOffsets[1] = 0 - (this.random.nextInt() >> 1) % 30;
		}

		graphics.drawImage(this.cloudImage, 24, this.cloudOffsets[2], 20);
		this.cloudOffsets[2] += 2;
		if (this.cloudOffsets[2] >= this.screenHeight) {
			this.cloudOffsets[2] = 0 - (this.random.nextInt() >> 1) % 30;
		}

		// When showArrows is true, yellow arrows are drawn centred at y 239.
		if (showArrows) {
			graphics.setColor(255, 255, 0);
			graphics.setFont(this.game.raceState.menuFont);
			graphics.drawString("<      >", this.screenWidth / 2,
					319 - 80, 17);
		}

		graphics.setColor(255, 255, 255);
		graphics.setFont(this.game.raceState.menuFont);
		// The track name and image use selectedIndex, the record label and time selectedTrack;
		// the race-type menu sets both to the first track and browsing keeps them equal.
		graphics.drawString(this.translate(this.game.raceState.trackNames[this.selectedIndex]),
				this.screenWidth / 2, 12 + this.headerImage.getHeight() / 2, 17);
		y += 19;

		graphics.drawImage(this.game.raceState.trackMinis[this.selectedIndex],
				this.screenWidth / 2, 12 + y - 6, 17);
		y += 57;
		graphics.drawString(this.translate("Best Championship"),
				this.screenWidth >> 1, 12 + y, 17);
		y += 19;
		graphics.drawString(this.translate("Lap Record"), this.screenWidth >> 1,
				12 + y, 17);
		y += 19;
		// The label is right-anchored at centre - 10 and the time left-anchored at centre + 10, so
		// the two sit either side of a 20 px gap in the middle.
		graphics.drawString(LapRecords.recordLabel(this.game.raceState.selectedTrack),
				(this.screenWidth >> 1) - 10, 12 + y, 24);
		graphics.drawString(
				Game.formatTime(LapRecords.recordTime(this.game.raceState.selectedTrack)),
				(this.screenWidth >> 1) + 10, 12 + y, 20);
	}

	/**
	 * Draws the cursor image with its top-left at (x, y + 3), clipped to a 7x6 window so only that
	 * corner of the image shows; callers already add 3, so the cursor lands 6 px below their text
	 * top.
	 */
	private void drawCursorLeft(Graphics graphics, int x, int y) {
		y += 3;
		graphics.setClip(x, y, 7, 6);
		graphics.drawImage(this.game.raceState.cursorLeftImage, x, y, 20);
		// animationFrame cycles 0..3 and advances once per cursor drawn, so a menu with both
		// cursors moves it by two per frame.
		++this.animationFrame;
		this.animationFrame &= 3;
		// The clip is reset to the full screen, not to whatever it was before the call.
		graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
	}

	/**
	 * Same as drawCursorLeft with the right-pointing image.
	 */
	private void drawCursorRight(Graphics graphics, int x, int y) {
		y += 3;
		graphics.setClip(x, y, 7, 6);
		graphics.drawImage(this.game.raceState.cursorRightImage, x, y, 20);
		++this.animationFrame;
		this.animationFrame &= 3;
		graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
	}

	/**
	 * Reads /languages.txt one byte at a time; each '~' closes an entry, stores it in the next
	 * languageNames slot and sets languageCount to the number stored. For "A,x~B,y~" this stores
	 * "A,x" and "B,y" and sets languageCount to 2; text after the final '~' is dropped. If the
	 * file has no '~', languageCount keeps its initial 1.
	 */
	private void loadLanguages() {
		int index = 0;

		try {
			InputStream stream = this.getClass().getResourceAsStream(
					"/languages.txt");
			String current = "";
			// A one-byte buffer: each byte becomes its own String through the platform default
			// encoding.
			byte[] buffer = new byte[1];

			// entries in the file are separated by '~'
			while (stream.read(buffer) != -1) {
				if ((new String(buffer)).equals("~")) {
					this.languageNames[index] = current;
					current = "";
					++index;
					this.languageCount = (byte)index;
					continue;
				}
				current = new StringBuffer().append(current)
						.append(new String(buffer)).toString();
			}

			stream.close();
		} catch (IOException e) {
			// Only IOException is handled here; anything else, such as a ninth entry overflowing
			// languageNames, reaches the constructor's catch.
			e.printStackTrace();
			System.out.println(new StringBuffer().append("hererer")
					.append(e).toString());
		}

	}

	/**
	 * Track loading screen; the progress bar fills in whole steps of (screenWidth - 40) /
	 * trackLoadCount pixels.
	 */
	public final void drawLoading(Graphics graphics) {
		graphics.setColor(39, 107, 158);
		graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
		graphics.setColor(255, 0, 0);
		graphics.drawRoundRect(7, 36, this.screenWidth - 14, this.screenHeight - 72, 15,
				15);
		graphics.setColor(255, 255, 255);
		graphics.fillRect(20, 200, this.screenWidth - 40, 20);
		graphics.setColor(255, 204, 51);
		graphics.setFont(this.game.raceState.menuFont);
		graphics.drawString(this.translate("Loading Track"), this.screenWidth / 2, 10
				+ 99, 17);
		graphics.setFont(this.game.raceState.bigFont);
		graphics.drawString(this.translate(this.game.raceState.trackNames[this.game.raceState.selectedTrack]), this.screenWidth / 2, 150, 17);
		// Integer division runs first, so with trackLoadCount 6 each step is 200 / 6 = 33 px and
		// step 6 fills 198 of the 200 px; trackLoadCount must not be zero. The fill keeps the
		// orange-yellow title colour over the white bar drawn earlier.
		graphics.fillRect(20, 200, (this.screenWidth - 40) / this.game.trackLoadCount
				* this.game.trackLoadStep, 20);
	}

	/**
	 * Startup loading bar under the logo; each loadStep adds 160 / (loadStepCount + 1) pixels,
	 * e.g. 20 px when loadStepCount is 7.
	 */
	public final void drawLoadingBar(Graphics graphics) {
		graphics.setColor(255, 255, 255);
		graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
		graphics.setColor(229, 101, 0);
		graphics.fillRect(36 + 1, 179 + 1,
				80 * 2 / (this.game.loadStepCount + 1) * this.game.loadStep, 15);
		if (this.dbLogoImage != null) {
			graphics.drawImage(this.dbLogoImage, this.screenWidth >> 1, 94, 17);
		} else {
			graphics.drawImage(this.logoImage, this.screenWidth >> 1, 94, 17);
		}

		// The frames are drawn after the fill: a yellow 160x15 rectangle at (37, 180) and a blue
		// one 1 px larger around it.
		graphics.setColor(252, 255, 0);
		graphics.drawRect(36 + 1, 179 + 1, 80 * 2, 15);
		graphics.setColor(0, 0, 255);
		graphics.drawRect(36, 179, 161, 16);
	}

	public final void drawSplash(Graphics graphics) {
		graphics.setColor(66, 66, 255);
		graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
		// Anchor 3 (HCENTER|VCENTER) centres the logo on the screen.
		graphics.drawImage(this.logoImage, this.screenWidth >> 1,
				this.screenHeight >> 1, 3);
	}

	/**
	 * Title image bottom-centred on a white screen, with the hint 25 px above the bottom.
	 */
	public final void drawIntro(Graphics graphics) {
		graphics.setColor(255, 255, 255);
		graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
		graphics.drawImage(this.titleImage, this.screenWidth >> 1,
				this.screenHeight, 33);
		graphics.setFont(this.game.raceState.menuFont);
		graphics.drawString(this.translate("Press Joystick"),
				this.screenWidth >> 1, this.screenHeight - 25, 33);
	}

	/**
	 * Menu whose rows slide sideways: options[0], or values[0] when values is given, is the title;
	 * entries from index 1 are rows 19 px apart, and an optional values column is drawn beside
	 * them.
	 */
	public final void drawMenuSlide(Graphics graphics, String[] options,
			String[] values) {
		int top;
		if (null != values) {
			top = this.drawTitle(graphics, values[0], true);
		} else {
			top = this.drawTitle(graphics, options[0], true);
		}

		int y = top;
		graphics.setFont(this.game.raceState.menuFont);
		y += 21;

		for (int row = 1; row < options.length; ++row) {
			int x;
			// rows further from the selection slide in later
			if ((x = arrowX
					- Math.abs(selectedOption - row + 1)
					* RaceCanvas.stepSize) < 0) {
				x = 0;
			}

			if (selectedOption == row - 1) {
				// Anchor 10 (VCENTER|RIGHT) puts the car's right edge at arrowX, 5 px below the
				// row top, left of the text that starts at arrowX + 20.
				graphics.drawImage(menuCarImage, arrowX, y + 5, 10);
				graphics.setColor(29, 30, 120);
			} else {
				graphics.setColor(255, 253, 232);
			}

			graphics.drawString(this.translate(options[row]), x + 20, y, 20);
			y += 19;
		}

		// values rows pair by index with options rows at the same y, drawn at listX + 20 in the
		// light colour.
		if (null != values) {
			int valueY = top;
			graphics.setFont(this.game.raceState.menuFont);
			valueY += 21;
			graphics.setColor(255, 253, 232);

			for (int row = 1; row < values.length; ++row) {
				graphics.drawString(this.translate(values[row]), listX + 20, valueY, 20);
				valueY += 19;
			}
		}

	}

	/**
	 * items[0] is the title and the rest are rows; selectedIndex highlights row selectedIndex + 1.
	 */
	public final void drawMenu(Graphics graphics, String[] items) {
		int y = this.drawTitle(graphics, items[0], true);
		graphics.setFont(this.game.raceState.menuFont);

		y += 21;

		for (int row = 1; row < items.length; row++) {
			if (this.selectedIndex == row - 1) {
				this.drawCursorLeft(graphics, 10, y + 3);
				// The right cursor follows the text end: text starts at x 20, so a 60 px wide item
				// ends at 80 and the cursor is drawn at 10 + 60 + 11 = 81.
				this.drawCursorRight(
						graphics,
						10
								+ this.game.raceState.menuFont.stringWidth(this
										.translate(items[row])) + 11, y + 3);
				graphics.setColor(29, 30, 120);
			} else {
				graphics.setColor(255, 253, 232);
			}

			graphics.drawString(this.translate(items[row]), 20, y, 20);
			y += 19;
		}

	}

	/**
	 * Yes/No choice where selectedIndex 0 is Yes and 1 is No.
	 */
	public final void drawSoundOption(Graphics graphics) {
		int y = this.drawTitle(graphics, "Sound Option", true);
		graphics.setFont(this.game.raceState.menuFont);
		graphics.setColor(255, 253, 232);

		y += 21;

		graphics.drawString(this.translate("Enable Sounds?"), this.screenWidth >> 1,
				y, 17);
		y += 19;
		if (this.selectedIndex == 0) {
			this.drawCursorLeft(graphics, 95, y + 3);
			// The right cursor goes at 95 + the measured width of the translated word + 21; a word
			// measured at 18 px puts it at 134.
			this.drawCursorRight(
					graphics,
					95
							+ this.smallFont.stringWidth(this.translate("Yes"))
							+ 21, y + 3);
			graphics.setColor(29, 30, 120);
		} else {
			graphics.setColor(255, 253, 232);
		}

		graphics.drawString(this.translate("Yes"), this.screenWidth >> 1, y, 17);
		y += 19;
		if (this.selectedIndex == 1) {
			this.drawCursorLeft(graphics, 95, y + 3);
			this.drawCursorRight(
					graphics,
					95
							+ this.smallFont.stringWidth(this.translate("No"))
							+ 21, y + 3);
			graphics.setColor(29, 30, 120);
		} else {
			graphics.setColor(255, 253, 232);
		}

		graphics.drawString(this.translate("No"), this.screenWidth >> 1, y, 17);
	}

	/**
	 * Same Yes/No layout as drawSoundOption, with two question lines, a 23 px gap before the
	 * choices and cursors from x 98.
	 */
	public final void drawConfirmExit(Graphics graphics) {
		int y = this.drawTitle(graphics, "Confirm Exit", true);
		graphics.setFont(this.game.raceState.menuFont);
		graphics.setColor(255, 253, 232);

		y += 21;

		graphics.drawString(this.translate("Are you really sure"),
				this.screenWidth >> 1, y, 17);
		y += 19;
		graphics.drawString(this.translate(" you want to Exit?"),
				this.screenWidth >> 1, y, 17);
		y += 23;
		if (this.selectedIndex == 0) {
			this.drawCursorLeft(graphics, 98, y + 3);
			this.drawCursorRight(
					graphics,
					98
							+ this.smallFont.stringWidth(this.translate("Yes"))
							+ 21, y + 3);
			graphics.setColor(29, 30, 120);
		} else {
			graphics.setColor(255, 253, 232);
		}

		graphics.drawString(this.translate("Yes"), this.screenWidth >> 1, y, 17);
		y += 19;
		if (this.selectedIndex == 1) {
			this.drawCursorLeft(graphics, 98, y + 3);
			this.drawCursorRight(
					graphics,
					98
							+ this.smallFont.stringWidth(this.translate("No"))
							+ 21, y + 3);
			graphics.setColor(29, 30, 120);
		} else {
			graphics.setColor(255, 253, 232);
		}

		graphics.drawString(this.translate("No"), this.screenWidth >> 1, y, 17);
	}

	/**
	 * Scrollable text box: lines are drawn until the array ends or a null entry, 18 px apart from
	 * y 111 plus listOffset, clipped to the box; leftAligned also decides whether the scroll bar
	 * is drawn.
	 */
	public final void drawScrollList(Graphics graphics, String title,
			String[] lines, boolean leftAligned) {
		this.drawTitle(graphics, title, true);
		graphics.setFont(Font.getFont(0, 0, 8));
		graphics.setColor(255, 253, 232);
		// With exactly 10 lines this divides by zero and throws ArithmeticException; fewer than 10
		// gives a negative step. On the VIEW_HELP screen the step is replaced by 55 only after
		// the division has already run.
		int scrollStep = 2752 / (lines.length - 10);
		if (RaceCanvas.state == RaceCanvas.VIEW_HELP) {
			scrollStep = 55;
		}

		int row = 0;
		graphics.setClip(0, 109, this.screenWidth, 180);
		graphics.clipRect(0, 109, this.screenWidth, 180);
		String line;
		int index;
		if (leftAligned) {
			for (index = 0; index < lines.length
					&& (line = lines[index]) != null; ++index) {
				graphics.drawString(line, 10, 111 + this.listOffset + 18 * row, 20);
				++row;
			}

		} else {
			// Centred mode anchors each line at the screen centre and draws no scroll bar.
			for (index = 0; index < lines.length
					&& (line = lines[index]) != null; ++index) {
				graphics.drawString(line, this.screenWidth >> 1, 111 + this.listOffset + 18 * row, 17);
				++row;
			}
		}

		if (leftAligned) {
			graphics.setColor(217, 217, 217);
			// The track is 252 px tall, but the clip stops it at y 289.
			graphics.fillRect(this.screenWidth - 15, 111, 2, 252);
			// On the ABOUT screen the thumb keeps the light-grey track colour, so it does not
			// stand out; elsewhere it is drawn in the sky colour.
			if (RaceCanvas.state != RaceCanvas.ABOUT) {
				graphics.setColor(29, 30, 120);
			}

			// On the help screen position 8 gives 55 * 8 >> 4 = 27, placing the thumb at y 138;
			// elsewhere, 42 lines give a step of 2752 / 32 = 86, and position 4 gives 344 >> 4 =
			// 21, so y 132.
			graphics.fillRect(this.screenWidth - 15, 111 + (scrollStep * this.scrollPosition >> 4), 2, 8);
		}

		graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
		graphics.clipRect(0, 0, this.screenWidth, this.screenHeight);
		graphics.setColor(200, 200, 200);
		graphics.setFont(this.game.raceState.menuFont);
		graphics.drawString(this.translate("Press Joystick"),
				this.screenWidth >> 1, this.screenHeight - 4, 33);
		graphics.setColor(29, 30, 120);
		graphics.drawRoundRect(7, 109, this.screenWidth - 16, 187, 10, 10);
	}

	/**
	 * Any exception, for example an entry with no ',' making substring throw, is logged and ends
	 * the list for that frame.
	 */
	public final void drawLanguageMenu(Graphics graphics) {
		try {
			int y = 15 + this.drawTitle(graphics, "Language", true);
			graphics.setFont(this.game.raceState.menuFont);

			for (int row = 0; row < this.languageCount; ++row) {
				// the display name is the part before the first ','
				if (this.selectedIndex == row) {
					// The left cursor sits at x 0 and the right one at 55 px plus the width of the
					// translated "Yes", the same spot for every language name.
					this.drawCursorLeft(graphics, 0, y + 3);
					this.drawCursorRight(
							graphics,
							10
									+ this.game.raceState.menuFont
											.stringWidth(this
													.translate("Yes")) + 45, y + 3);
					graphics.setColor(29, 30, 120);
					// In this branch selectedIndex equals row, so the same entry is read either
					// way.
					graphics.drawString(
							this.languageNames[this.selectedIndex].substring(
									0,
									this.languageNames[this.selectedIndex]
											.indexOf(',')), 10, y, 20);
				} else {
					graphics.setColor(255, 253, 232);
					graphics.drawString(
							this.languageNames[row].substring(
									0,
									this.languageNames[row].indexOf(',')), 10,
							y, 20);
				}

				y += 19;
			}

		} catch (Exception e) {
			System.out.println(new StringBuffer().append("Lang Menu ")
					.append(e).toString());
		}
	}

	/**
	 * Name entry: a white text box showing MenuInput.text above a 160 px letter grid image with a
	 * red cursor cell.
	 */
	public final void drawEnterName(Graphics graphics) {
		int y = this.drawTitle(graphics, "Enter Name", true);
		y += 30;
		graphics.setColor(255, 255, 255);
		// The box spans x 60..180 and is 19 px tall, starting 30 px below the title; its grey
		// border lies 1 px outside it.
		graphics.fillRect(60, y, this.screenWidth - 120, 19);
		graphics.setColor(89, 89, 89);
		graphics.drawRect(59, y - 1, this.screenWidth - 120 + 1, 20);
		graphics.setColor(0, 0, 0);
		graphics.drawString(MenuInput.text, 60 + 5, y - 3, 20);
		y += 40;
		// Subtraction binds tighter than >>, so this is (240 - 160) / 2 = 40, centring the grid.
		int gridX = this.screenWidth - 160 >> 1;
		graphics.drawImage(this.letterGridImage, gridX, y, 20);
		graphics.setColor(255, 0, 0);
		// Grid cells are 16 px: column 3, row 1 puts the cursor at x 88, y + 16. The second
		// rectangle, 1 px larger on every side, thickens the border to 2 px.
		graphics.drawRect(gridX + MenuInput.cursorColumn * 16, y + MenuInput.cursorRow * 16, 16, 16);
		graphics.drawRect(gridX + MenuInput.cursorColumn * 16 - 1, y + MenuInput.cursorRow * 16 - 1, 18, 18);
	}

	/**
	 * Message screen built without drawTitle: black background, a white strip behind the header,
	 * and a grey rounded box with two message lines.
	 */
	public final void drawNoSavedGame(Graphics graphics) {
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
		graphics.setColor(255, 255, 255);
		graphics.fillRect(0, 0, this.screenWidth, this.headerImage.getHeight());
		graphics.drawImage(this.headerImage, this.screenWidth / 2, 0, 17);
		graphics.setColor(121, 121, 121);
		graphics.drawRoundRect(10, 45, 157, 153, 10, 10);
		graphics.setFont(Font.getFont(0, 0, 8));
		graphics.setColor(255, 253, 232);
		graphics.drawString(this.translate("Sorry! there is no Game"), 10 + 4,
				45 + 8, 20);
		// The period is appended after translation, so it is not part of the key.
		graphics.drawString(new StringBuffer()
				.append(this.translate("saved which can be resumed")).append(".")
				.toString(), 10 + 4, 45 + 21, 20);
		graphics.setColor(121, 121, 121);
		graphics.setFont(this.smallFont);
		graphics.drawString(this.translate("Press Joystick"),
				this.screenWidth >> 1, this.screenHeight - 4, 33);
	}

	/**
	 * Shows the four bound keys by name plus a Game Options row, then redraws the selected row in
	 * the dark colour over its light copy.
	 */
	public final void drawKeySetup(Graphics graphics) {
		try {
			int y = 15 + this.drawTitle(graphics, "Key Setup", true);
			graphics.setFont(this.game.raceState.menuFont);
			graphics.setColor(255, 253, 232);
			graphics.drawString(
					new StringBuffer().append(this.translate("Left"))
							.append(": ")
							.append(this.game.keyName(this.game.keyLeft))
							.toString(), 10, y, 20);
			graphics.drawString(
					new StringBuffer().append(this.translate("Right"))
							.append(": ")
							.append(this.game.keyName(this.game.keyRight))
							.toString(), 10, y + 19, 20);
			graphics.drawString(
					new StringBuffer().append(this.translate("Accelerate"))
							.append(": ")
							.append(this.game.keyName(this.game.keyUp)).toString(),
					10, y + 38, 20);
			graphics.drawString(
					new StringBuffer().append(this.translate("Brake"))
							.append(": ")
							.append(this.game.keyName(this.game.keyDown)).toString(),
					10, y + 57, 20);
			graphics.drawString(this.translate("Game Options"), 10, y + 76, 20);

			// Only selectedIndex 0..4 gets a highlight; other values leave every row
			// unhighlighted.
			switch (this.selectedIndex) {
			case 0:
				graphics.setColor(29, 30, 120);
				graphics.drawString(
						new StringBuffer().append(this.translate("Left"))
								.append(": ")
								.append(this.game.keyName(this.game.keyLeft))
								.toString(), 10, y, 20);
				// While waitingForKey is set, the prompt for this row's key is drawn
				// bottom-centred at the screen height.
				if (this.waitingForKey) {
					graphics.setColor(29, 30, 120);
					graphics.setFont(this.smallFont);
					graphics.drawString(this.translate("Press key for Left Key"),
							this.screenWidth >> 1, this.screenHeight, 33);
				}

				return;
			case 1:
				graphics.setColor(29, 30, 120);
				graphics.drawString(
						new StringBuffer().append(this.translate("Right"))
								.append(": ")
								.append(this.game.keyName(this.game.keyRight))
								.toString(), 10, y + 19, 20);
				if (this.waitingForKey) {
					graphics.setColor(29, 30, 120);
					graphics.setFont(this.smallFont);
					graphics.drawString(this.translate("Press key for Right Key"),
							this.screenWidth >> 1, this.screenHeight, 33);
				}

				return;
			case 2:
				graphics.setColor(29, 30, 120);
				graphics.drawString(
						new StringBuffer().append(this.translate("Accelerate"))
								.append(": ")
								.append(this.game.keyName(this.game.keyUp))
								.toString(), 10, y + 38, 20);
				if (this.waitingForKey) {
					graphics.setColor(29, 30, 120);
					graphics.setFont(this.smallFont);
					graphics.drawString(this.translate("Press key for Accelerate"),
							this.screenWidth >> 1, this.screenHeight, 33);
				}

				return;
			case 3:
				graphics.setColor(29, 30, 120);
				graphics.drawString(
						new StringBuffer().append(this.translate("Brake"))
								.append(": ")
								.append(this.game.keyName(this.game.keyDown))
								.toString(), 10, y + 57, 20);
				if (this.waitingForKey) {
					graphics.setColor(29, 30, 120);
					graphics.setFont(this.smallFont);
					graphics.drawString(this.translate("Press key for Brake"),
							this.screenWidth >> 1, this.screenHeight, 33);
				}

				return;
			case 4:
				graphics.setColor(29, 30, 120);
				graphics.drawString(this.translate("Game Options"), 10, y + 76,
						20);
				// On the Game Options row waitingForKey shows the blank-keys message instead of a
				// key prompt; this case falls through to the default return.
				if (this.waitingForKey) {
					graphics.setColor(29, 30, 120);
					graphics.setFont(this.smallFont);
					graphics.drawString(this.translate("One or More Keys Blank"),
							this.screenWidth >> 1, this.screenHeight, 33);
				}
			default:
				return;
			}
		} catch (Exception e) {
			// Any exception while drawing, such as from keyName, is logged and the screen stays
			// partly drawn.
			System.out.println(new StringBuffer().append("in strtscr ")
					.append(e).append("  ").append(0)
					.toString());
		}
	}

	// Reads the lines of "/<name>.<languageCode>.txt" into target starting at
	// startIndex and returns the index after the last line read.
	public final int loadStrings(String name, String[] target, int startIndex) {
		// Lines are written from startIndex on, so repeated calls can append several files into
		// one array by passing the previous return value.
		int index = startIndex;

		try {
			// The path is "/" + name + "." + languageCode + ".txt", so languageCode must be set
			// before this is called.
			InputStream stream = this.getClass().getResourceAsStream(
					new StringBuffer().append("/").append(name).append(".")
							.append(this.languageCode).append(".txt")
							.toString());
			DataInputStream dataStream = new DataInputStream(stream);
			byte[] buffer = new byte[8000];
			String text;
			int lineStart;
			int lineEnd;
			try {
				// Reads up to 8000 bytes; a shorter file makes readFully throw at end of stream,
				// which is ignored, leaving the rest of the buffer zero.
				dataStream.readFully(buffer);
			} catch (Exception e) {
			}

			// A first byte of 'A' selects ISO8859_1 decoding; anything else is decoded as UTF-8.
			if ('A' == buffer[0]) {
				text = new String(buffer, "ISO8859_1");
			} else {
				text = new String(buffer, "UTF-8");
			}

			stream.close();
			System.gc();
			// The first three characters of the decoded text are skipped before the first line.
			lineStart = 3;

			for (lineEnd = text.indexOf('\n', lineStart); lineEnd != -1; lineEnd = text
					.indexOf('\n', lineStart)) {
				// Each line drops the one character before its '\n'. With startIndex 5 and text
				// after the skipped prefix of "ab\r\ncd\r\n", target[5] becomes "ab", target[6]
				// becomes "cd" and 7 is returned; text after the last '\n', including the zero
				// padding, is not stored.
				target[index++] = text.substring(lineStart, lineEnd - 1);
				lineStart = lineEnd + 1;
			}
		} catch (IOException e) {
			// Only IOException is caught, which includes an unsupported encoding name; running
			// past the end of target is not caught here.
			e.printStackTrace();
			System.out.println(e);
		}

		return index;
	}

	// Entries have the form "key*translation".
	public final String translate(String key) {
		try {
			// A linear search: the first entry whose text before '*' equals key wins, so duplicate
			// keys resolve to the earliest one.
			for (int i = 0; i < this.translationCount; ++i) {
				if (key
						.equals(this.translations[i].substring(
								0,
								this.translations[i].indexOf('*')))) {
					// Everything after the first '*' is returned, so a translation may itself
					// contain '*'.
					return this.translations[i].substring(
							this.translations[i].indexOf('*') + 1,
							this.translations[i].length());
				}
			}
		} catch (Exception e) {
			// An entry with no '*', or a null slot within translationCount, throws; the catch logs
			// it and the search ends with the empty result.
			System.out.println(new StringBuffer().append("watoo").append(e)
					.toString());
		}

		// Keys not found come back as "", so untranslated text draws as nothing rather than as the
		// key.
		return "";
	}
}
