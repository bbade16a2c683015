/*
 * Runs a taxi-business game on a MIDP canvas: the thread from startGameThread calls tick once a
 * frame, roughly every 40 ms, while the canvas is not hidden, and then repaints. tick works out
 * the game clock without paused time, lets BattleTables dispatch the pending key and advance the
 * state machine, and then carries out the screen switches queued in transitionTo and nextScreen.
 * The logic and paint share the screen, sub-state and panel fields (screenId, subState,
 * inputState, the panel states and menuState), and paint picks what to draw from them. Menus live
 * in four parallel Vectors indexed by menu id, and the fleet lives in carsByIndex keyed by car id.
 * Options and saved games go to record stores.
 */
package taxi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The game's canvas: it holds the game state, runs the game thread, paints the current screen and
 * takes the keys. The screen logic itself lives in the static helpers of BattleTables.
 */
public final class GameCanvas extends Canvas implements Runnable {

	/** Frame rects of the interface sheet, indexed by frame number. */
	static Rect[] sprites;
	/** Line heights of the four font styles. */
	static byte[] fontHeights;
	/** Fare per ride of each tariff. */
	static final int[] tariffFares = {10, 12, 14, 16, 18};
	/**
	 * Shared by every canvas; startMusic closes the previous player through stopMusic before it
	 * makes a new one, and the field is null while nothing plays.
	 */
	private static Player music;

	TaxiMidlet midlet;
	BattleTables renderer;
	private Thread thread;
	/**
	 * Origin of the game clock, set when the thread starts; tick subtracts it and pauseOffset from
	 * the wall time.
	 */
	private long startMillis;
	/**
	 * Wall time at which the canvas was hidden, or 0 while it is shown; run skips tick while this
	 * is non-zero.
	 */
	private long pausedAt;
	/**
	 * Both images are drawn at backgroundX and backgroundY, so setBackground and loadCityImage
	 * overwrite each other's offsets.
	 */
	private Image background, cityImage;
	private int backgroundX, backgroundY;
	/**
	 * Kind 2 draws Yes and No under the text and lets toggleDialogChoice flip choice; other kinds
	 * show the text alone.
	 */
	private String dialogText;
	private byte dialogKind;
	/**
	 * Packed map point of the highlighted car in the garage, unpacked by BattleTables.unpackPoint
	 * when painted; -1 draws no highlight.
	 */
	private int highlightPos = -1;
	/**
	 * Makes loadResources run once; until it is set, paint draws nothing but the two soft-key
	 * marks of screen 77.
	 */
	private boolean resourcesLoaded;

	// ---- texts: each field holds its key in /txt.res until loadTexts resolves it ----
	String textNewGame = "textNewGame", textContinue = "textContinue", textOptions = "textOptions";
	String textInstructions = "textInstructions", textAbout = "textAbout", textExit = "textExit";
	String textYes = "textYes", textNo = "textNo", textOk = "textOk";
	String textBack = "textBack", textSelect = "textSelect", textSoundOn = "textSoundOn";
	String textSoundOff = "textSoundOff", textEnableSound = "textEnableSound", textPauseTitle = "textPauseTitle";
	String textResume = "textResume", textRestart = "textRestart", textMainMenu = "textMainMenu";
	String textHelpIntro = "textHelpIntro", textHelpControls = "textHelpControls", textHelpGoal = "textHelpGoal";
	String textHelpMoney = "textHelpMoney", textHelpCars = "textHelpCars", textHelpDrivers = "textHelpDrivers";
	String textHelpRoutes = "textHelpRoutes", textHelpFares = "textHelpFares", textHelpFuel = "textHelpFuel";
	String textHelpRepairs = "textHelpRepairs", textHelpRating = "textHelpRating", textHelpDistricts = "textHelpDistricts";
	String textHelpPassengers = "textHelpPassengers", textHelpTraffic = "textHelpTraffic", textHelpWeather = "textHelpWeather";
	String textHelpNight = "textHelpNight", textHelpTips = "textHelpTips", textHelpScore = "textHelpScore";
	String textHelpEnd = "textHelpEnd", textBuyCar = "textBuyCar", textSellCar = "textSellCar";
	String textRepairCar = "textRepairCar", textHireDriver = "textHireDriver", textFireDriver = "textFireDriver";
	String textDriverName = "textDriverName", textDriverSkill = "textDriverSkill", textDriverSalary = "textDriverSalary";
	String textDriverMood = "textDriverMood", textShiftStart = "textShiftStart", textShiftEnd = "textShiftEnd";
	String textFuel = "textFuel", textFuelPrice = "textFuelPrice", textFuelEmpty = "textFuelEmpty";
	String textGarage = "textGarage", textRepairCost = "textRepairCost", textRepairDone = "textRepairDone";
	String textRepairNeeded = "textRepairNeeded", textStatistics = "textStatistics", textIncome = "textIncome";
	String textExpenses = "textExpenses", textDay = "textDay", textWeek = "textWeek";
	String textMonth = "textMonth", textYear = "textYear", textMorning = "textMorning";
	String textAfternoon = "textAfternoon", textEvening = "textEvening", textNight = "textNight";
	String textRushHour = "textRushHour", textQuietHours = "textQuietHours", textDistrict = "textDistrict";
	String textDistricts = "textDistricts", textDistrictInfo = "textDistrictInfo", textDowntown = "textDowntown";
	String textIndustrial = "textIndustrial", textPlaying = "textPlaying", textCountry = "textCountry";
	String textUniversity = "textUniversity", textAirport = "textAirport", textStation = "textStation";
	String textHarbour = "textHarbour", textBank = "textBank", textLoan = "textLoan";
	String textLevel = "textLevel", textLevels = "textLevels", textLevelComplete = "textLevelComplete";
	String textLevelFailed = "textLevelFailed", textGameOver = "textGameOver", textVictory = "textVictory";
	String textTimeUp = "textTimeUp", textBankrupt = "textBankrupt", textCongratulations = "textCongratulations";
	String textTryAgain = "textTryAgain", textNextLevel = "textNextLevel", textPreviousLevel = "textPreviousLevel";
	String textGoalFunds = "textGoalFunds", textGoalRating = "textGoalRating", textGoalTime = "textGoalTime";
	String textGoalCars = "textGoalCars", textGoalRoutes = "textGoalRoutes", textLocked = "textLocked";
	String textUnlocked = "textUnlocked", textItem75 = "textItem75", textItem76 = "textItem76";
	String textItem77 = "textItem77", textItem78 = "textItem78", textItem79 = "textItem79";
	String textLabelHeader = "textLabelHeader", textLabelFooter = "textLabelFooter", textLoading = "textLoading";
	String textSaving = "textSaving", textSaved = "textSaved", textLoadGame = "textLoadGame";
	String textSaveGame = "textSaveGame", textDeleteSave = "textDeleteSave", textEmptySlot = "textEmptySlot";
	String textOverwrite = "textOverwrite", textConfirm = "textConfirm", textCancel = "textCancel";
	String textCars = "textCars", textCarModel = "textCarModel", textCarSpeed = "textCarSpeed";
	String textCarComfort = "textCarComfort", textCarCapacity = "textCarCapacity", textCarPrice = "textCarPrice";
	String textCarCondition = "textCarCondition", textCarMileage = "textCarMileage", textCarAge = "textCarAge";
	String textCarValue = "textCarValue", textCarList = "textCarList", textFunds = "textFunds";
	String textRating = "textRating", textTime = "textTime", textScore = "textScore";
	String textRecord = "textRecord", textPassenger = "textPassenger", textDestination = "textDestination";
	String textPickup = "textPickup", textDropoff = "textDropoff", textFare = "textFare";
	String textTip = "textTip", textComplaint = "textComplaint", textWaiting = "textWaiting";
	String textMonday = "textMonday", textTuesday = "textTuesday", textWednesday = "textWednesday";
	String textThursday = "textThursday", textFriday = "textFriday", textSaturday = "textSaturday";
	String textSunday = "textSunday", textHoliday = "textHoliday", textNews = "textNews";
	String textEvent = "textEvent", textAccident = "textAccident", textTrafficJam = "textTrafficJam";
	String textRoadWorks = "textRoadWorks", textStrike = "textStrike", textFestival = "textFestival";
	String textConcert = "textConcert", textMatch = "textMatch", textHolidayRush = "textHolidayRush";
	String textAdvertising = "textAdvertising", textAdvertCost = "textAdvertCost", textAdvertEffect = "textAdvertEffect";
	String textRanking = "textRanking", textPlayerName = "textPlayerName", textEnterName = "textEnterName";
	String textHighScores = "textHighScores", textBestTime = "textBestTime", textBestIncome = "textBestIncome";
	String textBestRating = "textBestRating", textSettings = "textSettings", textVibration = "textVibration";
	String textLanguage = "textLanguage", textDifficulty = "textDifficulty", textQuitConfirm = "textQuitConfirm";
	String textEasy = "textEasy", textNormal = "textNormal", textHard = "textHard";
	String textExpert = "textExpert", textVersion = "textVersion", textCredits = "textCredits";
	/**
	 * Aliases that loadResources copies from the resolved texts above, so they stay null until
	 * loadResources has run.
	 */
	String startGameLabel, newGameLabel, loadCampaignLabel, continueLabel, difficultyLabel, historyLabel;
	String optionsLabel, aboutLabel, exitLabel, backLabel, mainMenuLabel, musicLabel, soundLabel;
	String onLabel, offLabel, districtListTitle, dayListTitle, dayPrefix, carListTitle;
	String modelLabel0, modelLabel1, modelLabel2, modelLabel3, modelLabel4, modelLabel5, incomeLabel, expensesLabel;
	String missionText1, missionText0, missionText2, missionText3, missionText4, missionText5, missionText6, missionText7;
	String textTimeout, textSell, textInsufficient, textRoute, textTariff, textToMainMenu, defaultUsername;
	/**
	 * playerName and inputText start empty rather than null, so they can be appended to and
	 * measured at once.
	 */
	String messagePrefix, messageText, activeName, label, playerName = "", pendingName, inputText = "";
	String namePrefix, scoreText;
	String nameSuffix1 = "", nameSuffix2 = "", nameSuffix3 = "", nameSuffix4 = "";
	String nameSuffixB1 = "", nameSuffixB2 = "", nameSuffixB3 = "", nameSuffixB4 = "";
	String nameSuffixC1 = "", nameSuffixC2 = "", nameSuffixC3 = "", nameSuffixC4 = "";
	String nameSuffixD1 = "", nameSuffixD2 = "", nameSuffixD3 = "", nameSuffixD4 = "";
	String nameSuffixE1 = "", nameSuffixE2 = "", nameSuffixE3 = "", nameSuffixE4 = "", nameSuffixE5 = "";
	/**
	 * modelLabels is indexed by car model 0 to 5; buildBuyPanel puts these same String objects
	 * into the buy list, and paintGarage finds the model again by comparing with ==, so the
	 * entries must not be copied.
	 */
	String[] labelTable, modelLabels;
	/**
	 * Ten texts set in loadResources; advanceTutorial indexes it by step, so a tutorial step must
	 * lie in 0 to 9.
	 */
	private String[] tutorialTexts;

	// ---- screens and sub-states ----
	short screenId, transitionTo, transitionFrom, nextScreen, resumeScreen;
	/**
	 * For inputState and the panel states 4 means closed and 2 means open; dispatchAction closes
	 * them by writing 4 and paint draws a dialog or panel only at 2.
	 */
	byte subState, eventType, eventParam, inputState = 4, choice, menuMode = 1, pendingMode;
	/**
	 * menuState other than 4 keeps the options overlay drawn and the game clock frozen; tick turns
	 * 6 into 2 and 3 into 4, saving the options on the latter.
	 */
	byte infoPanelState = 4, settingsPanelState = 4, buyPanelState = 4, keyboardMode = 4, cameraMode = 4, menuState = 4;
	/**
	 * tutorialStep -1 means no tutorial; dispatchAction asks isTutorialActionAllowed only while it
	 * is 0 or more and the first mission is played.
	 */
	byte tutorialStep = -1, previousSlot, selectedSlot, cursor, officeMenuShown, toggleState, slideState;
	/**
	 * pendingKey holds the last code from keyPressed, with soft keys already turned into 21 and
	 * 22, until the game thread reads it.
	 */
	int pendingKey, pendingCommand = -1, frameTimer, gameTimer, coverStep, coverTimer, transitionStep;
	boolean screenChanged, dirty, redrawPending, drawnFlag, waitingInput, isHidden, quitRequested;
	boolean paused, helpVisible, splashShown, screenSwitchPending, skipNext, awaitingPick = true, ready, canSelect = true;
	boolean nameComplete, messageShown, pendingRefresh, hasOptions;
	/**
	 * elapsedTime is the game clock in ms, pauseOffset the hidden and overlay time left out of it;
	 * randomSeed is the state that randomPercent advances.
	 */
	long splashStart, elapsedTime, pauseOffset, lastToggleTime, randomSeed;
	Object pendingDialog, savedMenuA, savedMenuB, selectedMission;

	// ---- menus and the options overlay ----
	Vector menuConfigs, menuContents, menuWidths, menuAltContents, missionList;
	/**
	 * The options overlay, drawn by paint in a box at the screen centre while menuState is not 4.
	 */
	int[] optionsConfig;
	Object[] optionsItems;
	short[] optionsWidths;
	/**
	 * Stored as bytes 0 and 1 of the options record, with maxReached as byte 2.
	 */
	boolean optionsShown, optionsLocked, musicEnabled = true, soundEnabled = true;
	int stateStartTime, listOffset, listCursor, margin = 4, dialogBorder = 2, dialogWidth = 150, dialogHeight = 110;
	int bottomBarHeight, rowArrowHeight, rowArrowWidth, optionArrowWidth, optionArrowHeight;
	int keyboardColumn, keyboardRow;
	/**
	 * Starts with no rows, so moveKeyboardCursor does nothing until rows are set; each row may
	 * have its own length.
	 */
	char[][] keyboardRows = new char[0][];

	// ---- campaign ----
	int funds, maxReached, missionIndex, resultsTotal, missionResult, bankrupt, carouselDistrict;
	boolean goalMet;
	/**
	 * missionState is 1 while a mission runs, 2 when its goal is met and 0 when it is lost, as
	 * computeMissionState returns; lastResultDay -1 means no day has results yet.
	 */
	byte missionState = 1, currentDistrict, selectedDistrict, dayIndex, lastResultDay = -1, accountingKind, routeCount;
	int accountingTarget;
	/**
	 * districtTable holds four ints per district: [4d] is the route count selectDistrict checks,
	 * and [4d+3] is shown after textDistrict. missionRecords holds one best result per mission.
	 */
	int[] fareTable, fareWeights, fareOffsets, routeStops, missionRecords, districtTable, pageSizes;
	boolean[] districtOwned = new boolean[5], toggles, toggleStates;
	/**
	 * carsByIndex maps a Byte car id to {model, tariff index, route}; dayResults maps district<<16
	 * | day<<4 | car id to nine shorts.
	 */
	Hashtable carsByIndex = new Hashtable(5), dayResults = new Hashtable(), routeClassShares, routeNames, districtNames;
	/**
	 * accounts holds one short per district, saved beside districtOwned. modelStats holds eight
	 * shorts per model: [3] follows textCarSpeed, [6] is the icon frame and [7] the price.
	 */
	short[] accounts = new short[5], modelStats, shortTable;
	/**
	 * Ids of the cars in list order, rebuilt by refreshCars; list positions index it.
	 */
	byte[] classLevels, activeCars = new byte[0];
	long[] tailTimes;
	byte carTypeId, carSkinId, carLevel, previousRoute, textStyle = 1, buyChoice;
	/**
	 * selectedIndex is a position in activeCars, -1 for none.
	 */
	int selectedIndex = -1, difficulty, mode, gameSpeed, turnLimit, gearIndex, menuCount, fareBonusBits;
	byte menuIndex, fuelIndex, speedA, speedB, speedC, hudCol, hudRow, barCols, iconCol, iconRow;
	byte rowCol, rowRow, cursorCol, cursorRow, markX, markY, pageCount;
	short cashAmount, spawnX, spawnY, laneWidth, exitX, exitY, fuelMin, fuelY, fuelMax, dayMargin, dayRest;
	short boxX, boxY, boxH, boxX2, boxW, boxR, boxY2, fuelStart, rentX, rentW, rentTotal, loanX, loanY;
	short incomeLabelWidth, expensesLabelWidth, meterX, meterY, panelX, panelY, buttonX, buttonW, yesX, noX, hudX, barW, barH, lineH;
	short scrollX, scrollY, scrollStep, barGap, gaugeX, gaugeY, listX, listY, rowX, rowY, textRow, footerX;
	int fuelBase, fuelLimit, dayTotal, rentBase, rentA, rentBonus, priceBase;

	// ---- map, garage and the working day ----
	Image set1Image;
	/**
	 * Filled by loadFrames from the set1 sheet in loadResources.
	 */
	Rect[] set1Sprites = new Rect[128];
	Sprite tileMap;
	short anchorX, anchorY, panelLeft, panelWidth = 204, panelHeight = 120;
	/**
	 * cameraX, cameraY, pathX and pathY are in thousandths of a pixel; paint divides them by 1000.
	 */
	int targetX, targetY, cameraX, cameraY, pathX, pathY, lastX, lastY, dirtyX, dirtyY;
	boolean cameraReady = true, timedOut, hudSlideDone = true, hudShown, flashing, showLeft, showRight, showBottom;
	/**
	 * routeTable holds twelve ints per route, with [12r+1] the packed start point. pedestrians
	 * holds 17 ints each, with [0] and [1] the position times 1000. carIconPositions holds one
	 * packed point per car id.
	 */
	int[] routeTable, trackInfo, pedestrians, vehicles, carIconPositions, routeSlots, routeCosts, motionValues = new int[7], motion = new int[7];
	/**
	 * carsOnRoute counts the icons already placed on each route while placeCarIcons runs.
	 */
	byte[] carsOnRoute, tipSamples = new byte[7];
	/**
	 * payTable holds one percentage per pay step, filled through setProgress and drawn by
	 * drawGaugeBar.
	 */
	short[] carIconFrames, digitFrames, digitBaseFrames, payTable = new short[60];
	byte vehicleCount;
	int baseTime, lastUpdateTime, lastSpawnTime, secondKindChance = 50, firstKindCount, secondKindCount, thirdKindCount, countValue;
	int sliderVel, score, lineDx, lineDy, hudSpeed, moveStart, hudBottomLeftX, hudTopLeftX, hudTopRightX, hudBottomRightX, hudTopCentreY;
	int savedA, savedB, savedC, savedD, savedE, motionTarget, motionLimit;
	int dayStart, lastSampleTime, phaseAnchor, phaseStart, flashStart, flashCount, paySteps, tipCount;
	int previewPoint, previewStepTime, idleDelay;
	short incomeShown, dayNet, dayIncome, fareCut, ratingValue, spawnKind2Chance;
	byte spawnKind4Chance;
	int barLeft = 24, barTop = 20, barSpacing = 60, gaugeWidth, gaugeOffsetY, markOffsetX, markOffsetY, badgeOffsetY = 6;
	Object routeCache, waypointCache, walkerCache, spawnCache, tileCache, menuCache, pendingBuffer;
	Object pathData, cabData, scoreBuffer, vehicleBuffer, frameBuffer;
	int cityOffset, cityOffsetBase, cityImageX, fareLevel;
	Image logoImage;

	/**
	 * The options are read before the first changeState, so music, sound and maxReached are known
	 * when the first screen starts; that screen is 77, which paint shows before any resource is
	 * loaded.
	 */
	GameCanvas(TaxiMidlet owner) {
		midlet = owner;
		setFullScreenMode(true);
		renderer = new BattleTables();
		readOptions();
		BattleTables.changeState(this, (short)77, screenId);
	}

	// ---------------------------------------------------------------- thread and MIDlet events

	void startGameThread() {
		// The thread field doubles as the run flag: shutdown sets it to null and the loop stops
		// after its current frame.
		startMillis = System.currentTimeMillis();
		thread = new Thread(this);
		thread.start();
	}

	/** Credits time the MIDlet spent paused, so the game clock does not count it. */
	void addPausedTime(long t) {
		pauseOffset += t;
		pausedAt = 0;
	}

	/**
	 * Only the first hide is noted, so a second hideNotify before showNotify does not shorten the
	 * paused time.
	 */
	protected void hideNotify() {
		if (pausedAt == 0) {
			pausedAt = System.currentTimeMillis();
		}
	}

	/**
	 * Hands the hidden time to addPausedTime, so on return the game clock goes on from where it
	 * stopped.
	 */
	protected void showNotify() {
		if (pausedAt != 0) {
			addPausedTime(System.currentTimeMillis() - pausedAt);
		}
	}

	/**
	 * Only stores the key for the game thread, which reads it in tick through
	 * BattleTables.dispatchKey; a second press before the next tick replaces the first.
	 */
	protected void keyPressed(int keyCode) {
		// A key also brings a hidden game back, for hosts that hide the canvas without showing it again.
		showNotify();
		// Soft keys arrive as negative codes; they stand for the handset's codes 21 and 22.
		pendingKey = keyCode == -6 ? 21 : keyCode == -7 ? 22 : keyCode;
	}

	/**
	 * The loop paints even while paused, but it leaves the game state alone until showNotify
	 * clears pausedAt.
	 */
	public void run() {
		while (thread != null) {
			long now = System.currentTimeMillis();
			if (pausedAt == 0) {
				tick(now);
			}
			repaint();
			serviceRepaints();
			// The frame takes 40 ms: a tick and paint of 12 ms leave a 28 ms sleep, while 38 ms or
			// more leave the 5 ms floor, so other threads still get time.
			long rest = 40 - (System.currentTimeMillis() - now);
			try {
				Thread.sleep(rest > 5 ? rest : 5);
			} catch (InterruptedException e) {
			}
		}
	}

	/** One step of the game: keys, the overlay, the state machine and the loading-screen handover. */
	synchronized void tick(long now) {
		// Game time in ms: wall time since start minus every paused stretch.
		long clock = now - startMillis - pauseOffset;
		// While the options overlay is open the game clock stands still.
		if (menuState != 4 && clock > elapsedTime) {
			// With the overlay open, clock 10,500 against elapsedTime 10,000 adds 500 to
			// pauseOffset, so the next tick reads 10,000 again and the clock stays put.
			pauseOffset += clock - elapsedTime;
		} else {
			elapsedTime = clock;
		}
		// Keys go first, so the menuState changes below see what a key did in this same tick.
		BattleTables.dispatchKey(this);
		if (menuState == 6) {
			menuState = 2;
		} else if (menuState == 3) {
			menuState = 4;
			saveOptions();
		}
		// Taken before updateState: the handover happens only if screen 5 was already showing,
		// with no change pending, when this tick began. Screen 5 therefore gets at least one full
		// update before the target screen, and 77 is never a target.
		boolean loaded = screenId == 5 && !screenChanged;
		BattleTables.updateState(this);
		if (loaded && screenId == 5 && transitionTo != 77 && !screenChanged) {
			BattleTables.changeState(this, transitionTo, (short)5);
		}
		// A switch queued through nextScreen also closes any dialog before the new screen starts.
		if (screenSwitchPending) {
			screenSwitchPending = false;
			inputState = 4;
			showScreen(nextScreen);
		}
	}

	// ---------------------------------------------------------------- screen switching

	void showScreen(short to) {
		// Switches at once, without the loading screens that startTransition goes through.
		BattleTables.changeState(this, to, screenId);
	}

	void switchScreen(short to, short from) {
		startTransition(to, from);
	}

	/** Goes to a screen through the loading screens 6 and 5; screen 5 sets up the target. */
	void startTransition(short to, short from) {
		// screenChanged holds back the handover in tick until it has been cleared again while
		// screen 5 is showing.
		transitionTo = to;
		transitionFrom = from;
		screenChanged = true;
		BattleTables.changeState(this, (short)6, screenId);
	}

	/**
	 * Resets the panels for a new screen; menuMode becomes 5 on screen 40 and 1 elsewhere. A
	 * dialog stays open when it is the tutorial hint of sub-state 111.
	 */
	void enterScreen(short screen, byte sub) {
		screenChanged = true;
		menuMode = (byte)(screen == 40 ? 5 : 1);
		if (subState != 111) {
			inputState = 4;
		}
		infoPanelState = 4;
		switch (screen) {
		case 24:
			// The menu gets 204 minus 40 percent of 204 minus the margin: 204 - 81 - 4 = 119.
			BattleTables.buildMainMenu(this, 204 - percentOf(204, 40) - margin);
			changeMenu((byte)0, 0);
			break;
		case 40:
			// When the current day already has its results, the office opens on the next day.
			if (lastResultDay == dayIndex) {
				dayIndex++;
			}
			break;
		}
	}

	/**
	 * A failed start turns music off for good, and the next saveOptions stores it as off.
	 */
	void onScreenShown(short screen) {
		if (musicEnabled && musicFor(screen) != null) {
			musicEnabled = startMusic(screen);
		}
	}

	void resetState() {
		inputState = 4;
		infoPanelState = 4;
		settingsPanelState = 4;
		buyPanelState = 4;
		awaitingPick = true;
		officeMenuShown = 0;
		eventType = 0;
		eventParam = 0;
	}

	void prepareView() {
		setBackground(null, 0, 0);
	}

	/** Leaving the report: the office starts over from its dispatcher. */
	void restoreMenu(short screen) {
		// Sub-state 0 makes dispatchAction start the screen from its first state.
		resumeScreen = screen;
		subState = 0;
	}

	/**
	 * The old image is dropped first, so a missing or unreadable path leaves no background rather
	 * than the previous one.
	 */
	void setBackground(String path, int x, int y) {
		background = null;
		backgroundX = x;
		backgroundY = y;
		if (path != null) {
			try {
				background = Image.createImage(path);
			} catch (IOException e) {
			}
		}
	}

	/**
	 * A failed load leaves cityImage null, which drawImage then skips; the offsets are set either
	 * way.
	 */
	void loadCityImage(String path, int x, int y) {
		try {
			cityImage = Image.createImage(path);
		} catch (IOException e) {
			cityImage = null;
		}
		backgroundX = x;
		backgroundY = y;
	}

	/**
	 * After the dispatch every menu's state slot [16] becomes 2, the value changeMenu treats as
	 * active.
	 */
	void openDialog(short screen, byte sub, byte type, byte param) {
		dispatchAction(sub, type, param);
		for (byte i = 0; i < menuConfigs.size(); i++) {
			getMenuConfig(i)[16] = 2;
		}
	}

	/**
	 * If destroyApp throws, notifyDestroyed still ends the MIDlet.
	 */
	void shutdown() {
		thread = null;
		try {
			midlet.destroyApp(true);
		} catch (Exception e) {
			midlet.notifyDestroyed();
		}
	}

	void quitToMainMenu() {
		quitRequested = false;
		showScreen((short)24);
	}

	/**
	 * Clears drawnFlag and sets dirty, so the next paint pass treats the screen as not yet drawn.
	 */
	void requestRedraw() {
		drawnFlag = false;
		dirty = true;
	}

	/** Loads the texts, the sprite atlas, the frame and glyph tables and the renderer's images. */
	void loadResources() {
		if (resourcesLoaded) {
			return;
		}
		resourcesLoaded = true;
		BattleTables.loadTexts(this);
		startGameLabel = textSelect;
		newGameLabel = textNewGame;
		loadCampaignLabel = textLoadGame;
		continueLabel = textContinue;
		difficultyLabel = textDifficulty;
		historyLabel = textHighScores;
		optionsLabel = textOptions;
		aboutLabel = textAbout;
		exitLabel = textExit;
		backLabel = textBack;
		mainMenuLabel = textMainMenu;
		textToMainMenu = textMainMenu;
		musicLabel = textSettings;
		soundLabel = textVibration;
		onLabel = textSoundOn;
		offLabel = textSoundOff;
		districtListTitle = textDistricts;
		dayListTitle = textLevels;
		dayPrefix = textDay;
		carListTitle = textCars;
		// The six model labels are the resolved car-model text followed by the numbers 1 to 6.
		modelLabel0 = textCarModel + 1;
		modelLabel1 = textCarModel + 2;
		modelLabel2 = textCarModel + 3;
		modelLabel3 = textCarModel + 4;
		modelLabel4 = textCarModel + 5;
		modelLabel5 = textCarModel + 6;
		label = textStatistics;
		incomeLabel = textIncome;
		expensesLabel = textExpenses;
		missionText0 = textHelpIntro;
		missionText1 = textHelpGoal;
		missionText2 = textHelpMoney;
		missionText3 = textHelpCars;
		missionText4 = textHelpDrivers;
		missionText5 = textHelpRoutes;
		missionText6 = textHelpFares;
		missionText7 = textHelpFuel;
		textTimeout = textTimeUp;
		textSell = textSellCar;
		textInsufficient = textBankrupt;
		textRoute = textDestination;
		textTariff = textFare;
		namePrefix = textDestination;
		defaultUsername = textPlayerName;
		messagePrefix = textHelpEnd;
		tutorialTexts = new String[] {textHelpControls, textHelpRepairs, textHelpRating, textHelpDistricts,
				textHelpPassengers, textHelpTraffic, textHelpWeather, textHelpNight, textHelpTips, textHelpScore};

		// One atlas read from sprites.bin serves all three loadFrames calls; the ui and font
		// tables have 340 slots each.
		Hashtable atlas = BattleTables.loadSprites(renderer, "/sprites.bin");
		sprites = new Rect[340];
		BattleTables.loadFrames("/ui.png", sprites, atlas);
		Rect[] glyphs = new Rect[340];
		BattleTables.loadFrames("/font.png", glyphs, atlas);
		BattleTables.loadFrames("/set1.png", set1Sprites, atlas);
		renderer.setUiSheet(createImage("/ui.png"));
		renderer.setFont(createImage("/font.png"), glyphs);
		// The advance table and the line heights both come from the glyph frames, so fontHeights
		// is null until this line runs and drawCentered draws nothing before it.
		renderer.buildAdvanceTable(glyphs);
		fontHeights = renderer.getFontHeights(glyphs);
		// The right and bottom of a frame serve as its width and height; the mark offset is half
		// of frame 159's width, so the mark centres on its point.
		rowArrowWidth = sprites[208].right;
		rowArrowHeight = sprites[208].bottom;
		optionArrowWidth = sprites[204].right;
		optionArrowHeight = sprites[204].bottom;
		bottomBarHeight = sprites[304].bottom;
		gaugeWidth = sprites[286].right;
		gaugeOffsetY = sprites[286].bottom;
		markOffsetX = sprites[159].right / 2;
		markOffsetY = sprites[159].bottom;
	}

	/**
	 * Unlike setBackground, a missing sheet stops loading with an IllegalStateException that names
	 * the path.
	 */
	private static Image createImage(String path) {
		try {
			return Image.createImage(path);
		} catch (IOException e) {
			throw new IllegalStateException(path);
		}
	}

	// ---------------------------------------------------------------- sub-states and dialogs

	/**
	 * Moves to a sub-state; -1 keeps a field as it is. During the tutorial a forbidden move is
	 * refused here (isTutorialActionAllowed shows hint 111 instead).
	 */
	void dispatchAction(byte sub, byte type, byte param) {
		// Only a real change of sub-state is checked, so passing -1 or the current sub-state never
		// meets the tutorial gate.
		if (sub != -1 && sub != subState && missionIndex == 0 && tutorialStep >= 0
				&& !BattleTables.isTutorialActionAllowed(this, tutorialStep, screenId, screenId, subState, sub)) {
			return;
		}
		// Each argument of -1 leaves its field as it is, so a call can change the event alone and
		// keep the sub-state.
		if (sub != -1) {
			subState = sub;
		}
		if (type != -1) {
			eventType = type;
		}
		if (param != -1) {
			eventParam = param;
		}
		if (eventType == 2) {
			// A confirm closes the open dialog or panel; the handlers in updateState act once
			// their state reads 4.
			inputState = 4;
			infoPanelState = 4;
			// Inside sub-state 7 the buy panel stays open on a confirm unless the param is 7.
			if (subState != 7 || eventParam == 7) {
				buyPanelState = 4;
			}
			// The settings panel closes only on screen 3 in sub-states 2, 6 and 22.
			if (screenId == 3 && (subState == 2 || subState == 6 || subState == 22)) {
				settingsPanelState = 4;
			}
		}
		// The tutorial hint: paint shows messageText instead of dialogText while the sub-state is
		// 111.
		if (sub == 111 && type == 1) {
			showDialog(null, (byte)1, true);
			return;
		}
		// The screen handlers run only for a real sub-state with an open event; type 2 still
		// reaches them for sub-state 22, so dispatchAction(22, 2, -1) refreshes the route preview.
		if (sub == -1 || type == 2 && sub != 22 || type == 3 || type == 4) {
			return;
		}
		// On the loading screen (5) the sub-state belongs to the screen being loaded.
		switch (screenId == 5 ? transitionTo : screenId) {
		case 3:
			openGarageState();
			break;
		case 24:
			switch (subState) {
			case 0:
				dropPanels();
				changeMenu((byte)0, 0);
				break;
			// The row picked in menu 1, counted from 1, is clamped to the furthest mission
			// reached: row 3 with maxReached 1 gives reachableMission(4) = min(3, 1) = 1.
			case 18:
				addMissionList();
				selectedMission = reachableMission(getMenuConfig((byte)1)[7] + 1, missionList, missionRecords);
				infoPanelState = 2;
				break;
			case 20:
			case 21:
				// Both confirmations are Yes/No dialogs; their answer is read once inputState
				// returns to 4.
				showDialog(subState == 20 ? textNewGame : textSelect, (byte)2, true);
				break;
			case 23:
				showDialog(textDifficulty + ": " + textNormal, (byte)1, true);
				break;
			case 27:
				infoPanelState = 2;
				break;
			}
			break;
		case 40:
			openOfficeState();
			break;
		case 88:
			if (subState == 14) {
				infoPanelState = 2;
			}
			break;
		}
	}

	/**
	 * Sub-states of screen 3, the garage; each opens the panel or dialog of its state.
	 */
	private void openGarageState() {
		switch (subState) {
		case 1:
			highlightPos = -1;
			changeMenu((byte)0, 0);
			break;
		case 2:
			// The old panel goes first, so the settings panel becomes menu 1, the id changeMenu
			// and buildSettingsPanel use.
			dropPanels();
			buildSettingsPanel();
			settingsPanelState = 2;
			break;
		case 4:
			showDialog(textGarage, (byte)2, true);
			break;
		case 7:
			// The buy panel is built only on an open event, so other events in sub-state 7 keep
			// its list and buyChoice.
			if (eventType == 1) {
				dropPanels();
				buildBuyPanel();
				buyPanelState = 2;
				buyChoice = 0;
			}
			break;
		case 12:
			showDialog(textInsufficient, (byte)1, true);
			break;
		case 22: {
			layoutMenuStatus();
			// Needs a valid selectedIndex; the camera glides to the first point of that car's
			// route, and previewPoint with previewStepTime restart the route preview from that
			// moment.
			int route = getCarEntry(activeCars[selectedIndex])[2];
			previewPoint = 0;
			previewStepTime = (int)elapsedTime;
			centerCameraOn(BattleTables.unpackPoint(routeTable[12 * route + 1]), true);
			break;
		}
		case 24:
			showDialog(textLocked, (byte)1, true);
			break;
		}
	}

	/**
	 * Sub-states of screen 40, the office.
	 */
	private void openOfficeState() {
		switch (subState) {
		case 8: {
			// Slides menu 0, with slot [16] set to 3 while it moves: savedA is its start in
			// thousandths, savedD its speed. Opening aims at (204 - width - 2 margins) * 1000, so
			// a width of 100 gives 96,000; closing aims at 204,000, the bottom edge.
			int[] cfg = getMenuConfig((byte)0);
			cfg[16] = 3;
			slideState = 0;
			savedA = cfg[4] * 1000;
			savedB = 0;
			savedC = (int)elapsedTime;
			savedE = 0;
			if (eventType == 1) {
				savedD = -400;
				motionTarget = (204 - cfg[1] - 2 * margin) * 1000;
				officeMenuShown = 1;
			} else {
				savedD = 400;
				motionTarget = 204000;
				officeMenuShown = 0;
			}
			motionLimit = motionTarget;
			break;
		}
		case 9:
			// The menu is parked at 204, out of view, with state 5, which changeMenu leaves alone.
			getMenuConfig((byte)0)[16] = 5;
			getMenuConfig((byte)0)[4] = 204;
			officeMenuShown = 0;
			break;
		case 10:
			// Sub-state 10 shows an owned district, 11 one not owned with its table value;
			// selectOption chooses between them.
			showDialog((String)districtNames.get(new Byte(selectedDistrict)) + "\n" + textDistrictInfo, (byte)2, true);
			break;
		case 11:
			showDialog((String)districtNames.get(new Byte(selectedDistrict)) + "\n" + textDistrict + districtTable[4 * selectedDistrict + 3], (byte)2, true);
			break;
		case 16:
			if (missionState != 1) {
				// A finished or failed mission is set up afresh before its briefing.
				setMissionFromList(missionIndex, missionList, false, missionRecords);
			}
			// The mission list is built only once, then its selection is moved to the current
			// mission.
			addMissionList();
			getMenuConfig((byte)1)[7] = missionIndex;
			selectMission(missionIndex, missionList, false, missionRecords);
			infoPanelState = 2;
			break;
		case 17:
		case 18:
			if (subState == 18) {
				addMissionList();
				getMenuConfig((byte)1)[7] = missionIndex;
				selectedMission = new Integer(missionIndex);
			}
			infoPanelState = 2;
			break;
		case 25:
			showDialog(textVictory, (byte)1, true);
			break;
		case 26:
			showDialog(textRestart, (byte)2, true);
			break;
		}
	}

	/**
	 * choice goes back to 0, the Yes side; with show false the text changes without opening the
	 * dialog.
	 */
	void showDialog(String text, byte kind, boolean show) {
		dialogText = text;
		dialogKind = kind;
		choice = 0;
		if (show) {
			inputState = 2;
		}
	}

	/**
	 * With two answers the direction does not matter, so any move toggles.
	 */
	void moveCursor(boolean down) {
		toggleDialogChoice();
	}

	void toggleDialogChoice() {
		if (dialogKind == 2) {
			choice = (byte)(1 - choice);
		}
	}

	/**
	 * messageShown is cleared so the new text is shown again; step must be a valid index of
	 * tutorialTexts.
	 */
	byte advanceTutorial(int step) {
		tutorialStep = (byte)step;
		messageText = tutorialTexts[step];
		messageShown = false;
		return tutorialStep;
	}

	/**
	 * Swaps the two buy focuses 6 and 7; any value other than 6 gives 6.
	 */
	byte otherBuyFocus(byte param) {
		return (byte)(param == 6 ? 7 : 6);
	}

	/**
	 * Focus 6 makes the model list, menu 1, active; any other value makes the Buy/Cancel row, menu
	 * 2, active.
	 */
	void focusBuyMenu(short screen, byte sub, byte param) {
		changeMenu((byte)(param == 6 ? 1 : 2), 0);
	}

	// ---------------------------------------------------------------- menus

	int[] getMenuConfig(byte id) {
		// Slots used in this class: [1] the extent, [4] the top position, [5] the visible rows,
		// [6] the first visible row, [7] the selection, [8] the orientation (4 or 8), [11] the
		// item gap and [16] the state: 2 active, 4 waiting, 3 sliding, 5 parked.
		return (int[])menuConfigs.elementAt(id);
	}

	Object[] getMenuContent(byte id) {
		return (Object[])menuContents.elementAt(id);
	}

	short[] getMenuWidths(byte id) {
		return (short[])menuWidths.elementAt(id);
	}

	Object[] getMenuAltContents(byte id) {
		return (Object[])menuAltContents.elementAt(id);
	}

	/** Drops every menu after the first, the panels laid over a screen's own menu. */
	private void dropPanels() {
		// Always removes index 1, so the four Vectors shrink together and menu 0 stays.
		while (menuConfigs.size() > 1) {
			menuConfigs.removeElementAt(1);
			menuContents.removeElementAt(1);
			menuWidths.removeElementAt(1);
			menuAltContents.removeElementAt(1);
		}
	}

	/** Makes menu id the one that takes the keys; the others wait. */
	void changeMenu(byte id, int value) {
		// Only menus in state 2 or 4 change, so a menu that is sliding (3) or parked (5) keeps its
		// state.
		for (byte i = 0; i < menuConfigs.size(); i++) {
			int[] cfg = getMenuConfig(i);
			if (cfg[16] == 2 || cfg[16] == 4) {
				cfg[16] = i == id ? 2 : 4;
			}
		}
	}

	/** Moves the selection of a menu by delta within its items and returns the new selection. */
	int stepMenuSelection(byte id, int delta) {
		// Clamps the selection and scrolls the window: with 10 items, 4 visible and the first row
		// 0, moving from 3 to 4 sets the first row to 4 - 4 + 1 = 1. An empty menu ends with
		// selection -1.
		int[] cfg = getMenuConfig(id);
		int n = getMenuContent(id).length;
		int sel = cfg[7] + delta;
		if (sel < 0) {
			sel = 0;
		} else if (sel >= n) {
			sel = n - 1;
		}
		cfg[7] = sel;
		if (sel < cfg[6]) {
			cfg[6] = sel;
		} else if (sel >= cfg[6] + cfg[5]) {
			cfg[6] = sel - cfg[5] + 1;
		}
		return sel;
	}

	/**
	 * Unlike stepMenuSelection, a step out of range leaves the selection where it was.
	 */
	void adjustSubMenu(int[] cfg, Object[] items, int delta, int limit) {
		int sel = cfg[7] + delta;
		if (sel >= 0 && sel < items.length) {
			cfg[7] = sel;
		}
	}

	/**
	 * Builds a fresh 33-slot config for a plain list: height is 204 minus top minus the bottom
	 * bar, the gap is 22 percent of the style-1 line height, and a list of orientation 4 is 90
	 * percent of 176, or 158, wide. Top and the active state are set after layoutMenu has run.
	 */
	private void layoutList(Object[] items, int top, int orientation) {
		int[] cfg = new int[33];
		cfg[8] = orientation;
		cfg[9] = 1;
		cfg[12] = 1;
		cfg[29] = 1;
		cfg[32] = 1;
		cfg[11] = percentOf(fontHeights[1], 22);
		cfg[1] = 204 - top - bottomBarHeight;
		if (orientation == 4) {
			cfg[0] = percentOf(176, 90);
		}
		BattleTables.layoutMenu(this, cfg, items, new short[items.length], null, null, true);
		cfg[4] = top;
		cfg[16] = 2;
	}

	/**
	 * Built only while no panel is open; rows read textLevel followed by 1, 2 and so on, and the
	 * list starts at 20 percent of 204, or 40.
	 */
	private void addMissionList() {
		if (menuConfigs.size() < 2) {
			Object[] names = new Object[missionList.size()];
			for (int i = 0; i < names.length; i++) {
				names[i] = textLevel + (i + 1);
			}
			layoutList(names, percentOf(204, 20), 4);
			changeMenu((byte)1, 0);
		}
	}

	/**
	 * The route and tariff rows are built with a step of 0, which only brings the stored values
	 * into range. The selection starts on row 2, the route row.
	 */
	private void buildSettingsPanel() {
		byte id = activeCars[selectedIndex];
		byte[] car = getCarEntry(id);
		Object[] rows = {modelLabels[car[0]], textCarPrice + modelStats[car[0] * 8 + 7],
				buildRouteRow(textRoute, 0, id, textStyle), textShiftStart, buildTariffRow(textTariff, 0, id), textSellCar, textBack};
		layoutList(rows, 20, 8);
		getMenuConfig((byte)1)[7] = 2;
		changeMenu((byte)1, 0);
	}

	/**
	 * Bit m of the mission's model mask allows model m, and 64 allows all of them: mask 5 offers
	 * models 0 and 2. The second list holds Buy and Cancel lower down, and the model list takes
	 * the keys first.
	 */
	private void buildBuyPanel() {
		Vector models = new Vector();
		int mask = missionParams()[1];
		for (int m = 0; m < 6; m++) {
			if (mask == 64 || (mask >> m & 1) != 0) {
				models.addElement(modelLabels[m]);
			}
		}
		Object[] list = new Object[models.size()];
		models.copyInto(list);
		layoutList(list, 20, 4);
		layoutList(new Object[] {textBuyCar, textCancel}, 150, 4);
		changeMenu((byte)1, 0);
	}

	private void layoutMenuStatus() {
		BattleTables.layoutStatusRow(this);
		changeMenu((byte)2, 0);
	}

	/** Steps the car model in the buy panel, or picks a district in the carousel. */
	void selectOption(int delta) {
		if (screenId == 3) {
			stepMenuSelection((byte)1, delta);
			return;
		}
		selectedDistrict = (byte)delta;
		dispatchAction((byte)(districtOwned[delta] ? 10 : 11), (byte)1, (byte)-1);
	}

	void setCarouselDistrict(byte option, boolean show, int param) {
		carouselDistrict = option;
	}

	/**
	 * Flips between 0 and 1 and mirrors the result into the selection of menu 2, the Buy/Cancel
	 * row.
	 */
	void toggleBuyChoice() {
		buyChoice = (byte)(1 - buyChoice);
		getMenuConfig((byte)2)[7] = buyChoice;
	}

	/**
	 * The +5 keeps a step of -1 from 0 positive: (0 - 1 + 5) % 5 = 4, the last district.
	 */
	void stepCarousel(int delta) {
		carouselDistrict = (carouselDistrict + delta + 5) % 5;
	}

	void stepMissionList(boolean down) {
		stepMenuSelection((byte)1, down ? 1 : -1);
		selectMission(getMenuConfig((byte)1)[7], missionList, true, missionRecords);
	}

	/**
	 * Focus moves between the three report menus, districts, days and cars, clamped to 0 to 2.
	 */
	void moveReportFocus(boolean down) {
		listCursor = Math.max(0, Math.min(2, listCursor + (down ? 1 : -1)));
		changeMenu((byte)listCursor, 0);
	}

	void scrollList(int list, int delta) {
		stepMenuSelection((byte)listCursor, delta);
	}

	void setInfoPanel(boolean down) {
		toggleState = (byte)(down ? 1 : 0);
	}

	void setPanelOpen(boolean open) {
		toggleState = (byte)(open ? 1 : 0);
	}

	void showGoalPanel(boolean open) {
		menuMode = (byte)(open ? 2 : 5);
	}

	/** Moves the cursor of the on-screen keyboard by a game action. */
	void moveKeyboardCursor(int action) {
		if (keyboardRows.length == 0) {
			return;
		}
		if (action == UP || action == DOWN) {
			keyboardRow = (keyboardRow + (action == UP ? -1 : 1) + keyboardRows.length) % keyboardRows.length;
		} else {
			keyboardColumn += action == LEFT ? -1 : 1;
		}
		int len = keyboardRows[keyboardRow].length;
		keyboardColumn = (keyboardColumn + len) % len;
	}

	/**
	 * Lines are wrapped to 150 pixels; when the renderer gives no lines the whole text comes back
	 * as one line.
	 */
	String[] wrapText(String text, int font) {
		String[] lines = renderer.wrapText(text, 150, (byte)font);
		return lines == null || lines.length == 0 ? new String[] {text} : lines;
	}

	/**
	 * Length of the scroll thumb in the renderer's fixed-point form, at least one pixel: 4 of 10
	 * rows in 100 pixels give 40.
	 */
	long scrollBarLength(int visible, int total, int area) {
		long len = BattleTables.toFixed(area) * visible / total;
		return len < BattleTables.toFixed(1) ? BattleTables.toFixed(1) : len;
	}

	// ---------------------------------------------------------------- cars and districts

	/** The car record of an id: model, tariff and route, or null when there is no such car. */
	byte[] getCarEntry(int id) {
		return (byte[])carsByIndex.get(new Byte((byte)id));
	}

	/**
	 * Stores the wrapped route in the car as well as labelling it: with 3 routes, route 0 and
	 * delta -1 become (0 - 1 + 3) % 3 = 2, shown as 3. routeCount must be above 0.
	 */
	Object buildRouteRow(String text, int delta, int id, byte style) {
		byte[] car = getCarEntry(id);
		car[2] = (byte)((car[2] + delta + routeCount) % routeCount);
		return text + (car[2] + 1);
	}

	/**
	 * Wraps the tariff index over the five fares: index 4 stepped by +1 becomes 0, shown as fare
	 * 10.
	 */
	Object buildTariffRow(String text, int delta, int id) {
		byte[] car = getCarEntry(id);
		car[1] = (byte)((car[1] + delta + tariffFares.length) % tariffFares.length);
		return text + tariffFares[car[1]];
	}

	/**
	 * Changes only the model and tariff of an existing car and does nothing for an unknown id.
	 */
	void assignCar(byte tariff, byte id, byte model, byte skin, byte level) {
		byte[] car = getCarEntry(id);
		if (car != null) {
			car[0] = model;
			car[1] = tariff;
		}
	}

	/**
	 * A car whose route number the new district lacks goes back to route 0: with 2 routes, route 2
	 * becomes 0.
	 */
	void selectDistrict(int district) {
		currentDistrict = (byte)district;
		int routes = districtTable[4 * district];
		for (byte id = 0; id < 5; id++) {
			byte[] car = getCarEntry(id);
			if (car != null && car[2] >= routes) {
				car[2] = 0;
			}
		}
	}

	/** Buys a car of the given model; returns its position in the car list counted from 1. */
	int insertCar(byte kind, int index, int model, short[] stats, byte[] counts, int x, int[] offsets, int[] table, int[] slots, int[] costs, boolean select) {
		byte id = 0;
		while (getCarEntry(id) != null) {
			id++;
		}
		carsByIndex.put(new Byte(id), new byte[] {(byte)model, 0, 0});
		setFunds(funds - stats[model * 8 + 7]);
		refreshCars();
		for (int i = 0; i < activeCars.length; i++) {
			if (activeCars[i] == id) {
				index = i;
			}
		}
		// The car's place in the rebuilt list, counted from 1, becomes the selection of menu 0 and
		// the result.
		getMenuConfig((byte)0)[7] = index + 1;
		return index + 1;
	}

	/** Sells the car at a list position for half its price; returns the new list position plus 1. */
	int sellCar(byte kind, int index, byte[] counts, int[] slots, int[] costs) {
		byte id = activeCars[index];
		setFunds(funds + modelStats[getCarEntry(id)[0] * 8 + 7] / 2);
		carsByIndex.remove(new Byte(id));
		dropPanels();
		refreshCars();
		index = Math.min(index, activeCars.length - 1);
		getMenuConfig((byte)0)[7] = index + 1;
		return index + 1;
	}

	/** Rebuilds the car list menu and the icons on the map after the fleet changed. */
	private void refreshCars() {
		activeCars = BattleTables.activeIndices(this);
		Vector[] keep = {new Vector(), new Vector(), new Vector(), new Vector()};
		for (int i = 1; i < menuConfigs.size(); i++) {
			keep[0].addElement(menuConfigs.elementAt(i));
			keep[1].addElement(menuContents.elementAt(i));
			keep[2].addElement(menuWidths.elementAt(i));
			keep[3].addElement(menuAltContents.elementAt(i));
		}
		BattleTables.buildCarListMenu(this, activeCars);
		for (int i = 0; i < keep[0].size(); i++) {
			menuConfigs.addElement(keep[0].elementAt(i));
			menuContents.addElement(keep[1].elementAt(i));
			menuWidths.addElement(keep[2].elementAt(i));
			menuAltContents.addElement(keep[3].elementAt(i));
		}
		placeCarIcons(carsOnRoute, (byte)0, carIconPositions, routeTable);
	}

	/** Places the car icons of every route again, one beside the other at the route's start. */
	void placeCarIcons(byte[] counts, byte route, int[] offsets, int[] table) {
		for (int i = 0; i < counts.length; i++) {
			counts[i] = 0;
		}
		for (byte id = 0; id < 5; id++) {
			byte[] car = getCarEntry(id);
			if (car != null) {
				offsets[id] = BattleTables.computeStopOffset(car[2], counts, table, renderer.mapWidth);
				carIconFrames[id] = modelStats[car[0] * 8 + 6];
				counts[car[2]]++;
			}
		}
	}

	void highlightCar(int pos, Rect frame) {
		highlightPos = pos;
	}

	/**
	 * scoreText is padded to four digits: 75 shows as 0075, -75 as -0075, and 12345 stays as it
	 * is.
	 */
	void setFunds(int money) {
		funds = money;
		scoreText = formatNumber(money, 4, true);
	}

	// ---------------------------------------------------------------- camera

	void setViewOffset(int[] pos, boolean animate) {
		// Clamps to the map less the 176 by 204 view, in thousandths: with mapWidth 300 the
		// largest x is 124, so 200 becomes 124,000. A map smaller than the view clamps to 0.
		int maxX = renderer.mapWidth - 176, maxY = renderer.mapHeight - 204;
		pathX = Math.max(0, Math.min(maxX, pos[0])) * 1000;
		pathY = Math.max(0, Math.min(maxY, pos[1])) * 1000;
		if (animate) {
			cameraReady = false;
			cameraMode = 2;
		} else {
			cameraX = pathX;
			cameraY = pathY;
			cameraReady = true;
		}
	}

	/**
	 * 88 and 102 are half of 176 and 204, so the point ends up at the middle of the view.
	 */
	void centerCameraOn(int[] point, boolean animate) {
		setViewOffset(new int[] {point[0] - 88, point[1] - 102}, animate);
	}

	/** Brings the camera a step closer to its target; cameraReady is set once it arrives. */
	void updateCamera() {
		int dx = pathX - cameraX, dy = pathY - cameraY;
		int step = 12000;
		cameraX += Math.max(-step, Math.min(step, dx));
		cameraY += Math.max(-step, Math.min(step, dy));
		if (cameraX == pathX && cameraY == pathY) {
			cameraReady = true;
			cameraMode = 4;
		}
	}

	/**
	 * Jumps 8 pixels sideways at once, clamped like any other offset.
	 */
	void panCamera(boolean right) {
		setViewOffset(new int[] {cameraX / 1000 + (right ? 8 : -8), cameraY / 1000}, false);
	}

	boolean isStateAfterDay(int state, byte wanted, boolean afterDay) {
		return state == wanted && (!afterDay || timedOut);
	}

	// ---------------------------------------------------------------- the working day

	/**
	 * Moves m[0] toward target. With constant set the speed m[2] holds from the start time m[3] and
	 * anchor m[4]; otherwise the speed grows by m[2] per second up to vMax and falls to vMin past
	 * brakeAt. m[6] becomes 4 on arrival; m[1], m[3], m[4] and m[5] follow each phase change.
	 */
	void stepMotion(int[] m, int target, int brakeAt, int vMax, int vMin, boolean clamp, boolean constant) {
		// In the accelerating mode m[2] is speed gained per second and elapsedTime is in ms; the
		// distance comes from the average of the start and current speeds. From v0 0 with
		// acceleration 400 after 500 ms, v is 200 and the position is m[4] + 200 * 500 / 2 = m[4]
		// + 50,000.
		int t = (int)elapsedTime - m[3];
		int dir, pos;
		if (constant) {
			dir = m[2] < 0 ? -1 : 1;
			pos = m[4] + m[2] * t;
		} else {
			dir = target >= m[4] ? 1 : -1;
			int accel = Math.abs(m[2]);
			int v0 = Math.abs(m[5]);
			// Braking is decided by where the current phase started, so a phase that crosses
			// brakeAt ends there and the next one brakes.
			boolean braking = dir > 0 ? m[4] >= brakeAt : m[4] <= brakeAt;
			int v = braking ? Math.max(vMin, v0 - accel * t / 1000) : Math.min(vMax, v0 + accel * t / 1000);
			// The long product keeps (v0 + v) * t from overflowing int on long phases.
			pos = (int)(m[4] + dir * ((long)(v0 + v) * t / 2));
			m[1] = dir * v;
			// A new phase starts where braking begins or where the speed reaches its bound.
			if (!braking && (dir > 0 ? pos >= brakeAt : pos <= brakeAt) || v == vMax || v == vMin) {
				m[3] = (int)elapsedTime;
				m[4] = pos;
				m[5] = m[1];
			}
		}
		// m[6] reads 1 while moving; it becomes 4 only when clamping stops the motion at the
		// target.
		m[6] = 1;
		if (clamp && (dir > 0 ? pos >= target : pos <= target)) {
			pos = target;
			m[6] = 4;
		}
		m[0] = pos;
	}

	/**
	 * Starts a new bar table of count steps and clears the pay and tip counters and the time-out
	 * flag.
	 */
	void initCarBars(int count, short max, short min, boolean show, byte kind, int level) {
		payTable = new short[count];
		paySteps = 0;
		tipCount = 0;
		timedOut = false;
	}

	/**
	 * Steps count from 1, so step 1 fills payTable[0].
	 */
	void setProgress(int step, short percent) {
		payTable[step - 1] = percent;
	}

	void drawCounter(Graphics g, int x, int y, int value) {
		renderer.drawText(g, x, y, "" + value, (byte)3);
	}

	/**
	 * Draws two-pixel columns upward from y, at most level of them; a value of 50 with barSpacing
	 * 60 gives a column 30 pixels high.
	 */
	void drawGaugeBar(Graphics g, short[] values, int x, int y, short level, int width, boolean frame) {
		g.setColor(0x00BE00);
		for (int i = 0; i < level && i < values.length; i++) {
			int h = values[i] * barSpacing / 100;
			g.fillRect(x + i * 2, y - h, 2, h);
		}
	}

	/**
	 * Fills a box centred on cx, cy and outlines it; the result carries the given state and the
	 * current selectedIndex.
	 */
	int[] drawPanelBox(Graphics g, int cx, int cy, int w, int h, long time, byte kind, boolean interactive, byte state) {
		g.setColor(0x1E3F70);
		g.fillRect(cx - w / 2, cy - h / 2, w, h);
		g.setColor(0xFFFFFF);
		g.drawRect(cx - w / 2, cy - h / 2, w - 1, h - 1);
		return new int[] {state, selectedIndex};
	}

	/**
	 * A short tone at MIDI note 60 plus the effect, 120 ms long at volume 60; playback errors are
	 * ignored.
	 */
	void playEffect(short screen, byte effect) {
		if (soundEnabled) {
			try {
				Manager.playTone(60 + effect, 120, 60);
			} catch (Exception e) {
			}
		}
	}

	/** The music resource of a screen, or null when the screen has none. */
	Object musicFor(short screen) {
		// Only screens 24 and 40 have music, and both use the same MIDI file.
		return screen == 24 || screen == 40 ? "/music.mid" : null;
	}

	/** Starts the screen's music; false when it cannot be played. */
	boolean startMusic(short screen) {
		stopMusic();
		try {
			InputStream in = getClass().getResourceAsStream((String)musicFor(screen));
			music = Manager.createPlayer(in, "audio/midi");
			music.setLoopCount(-1);
			music.start();
			return true;
		} catch (Exception e) {
			music = null;
			return false;
		}
	}

	/**
	 * Returns true whether or not a player was open.
	 */
	static boolean stopMusic() {
		if (music != null) {
			try {
				music.close();
			} catch (Exception e) {
			}
			music = null;
		}
		return true;
	}

	static boolean hasRoutes(byte routes) {
		return routes > 0;
	}

	// ---------------------------------------------------------------- numbers

	/** b percent of a. */
	int percentOf(long a, long b) {
		return (int)(a * b / 100);
	}

	/** a as a percentage of b. */
	static int ratioOf(int a, int b) {
		return b == 0 ? 0 : a * 100 / b;
	}

	/**
	 * Both arguments and the result are in BattleTables fixed point: the percent is divided by 100
	 * and the value multiplied by the quotient.
	 */
	static long scalePercent(long fixedValue, long fixedPercent) {
		return BattleTables.mulFixed(fixedValue, BattleTables.divFixed(fixedPercent, BattleTables.toFixed(100)));
	}

	/**
	 * Byte n of a packed int, counting from the low byte: for 258, byte 0 is 2 and byte 1 is 1.
	 */
	static int byteAt(int packed, int n) {
		return packed >> 8 * n & 255;
	}

	/** A random percentage, 0..99, or 0..100 when inclusive. */
	int randomPercent(boolean inclusive) {
		// The same 48-bit recurrence as java.util.Random, keeping the top 31 bits; equal seeds
		// give equal sequences.
		randomSeed = randomSeed * 0x5DEECE66DL + 11 & 0xFFFFFFFFFFFFL;
		return (int)((randomSeed >>> 17) % (inclusive ? 101 : 100));
	}

	/** value changed at random by up to pct percent, upward only in mode 1. */
	int varyByPercent(int value, int pct, int mode) {
		// Takes two draws when the mode is not 1: the size and then the sign. For 200 at 10
		// percent with a draw of 70, r is 7 and the result is 214 or 186.
		int r = randomPercent(true) * pct / 100;
		if (mode != 1 && randomPercent(false) < 50) {
			r = -r;
		}
		return value + value * r / 100;
	}

	/**
	 * Pads only the digits, so the sign stays in front of the zeros.
	 */
	static String formatNumber(int value, int digits, boolean pad) {
		String s = "" + Math.abs(value);
		while (pad && s.length() < digits) {
			s = "0" + s;
		}
		return value < 0 ? "-" + s : s;
	}

	// ---------------------------------------------------------------- missions and results

	/** A mission of the list: its description and its ten figures. */
	static Object newMission(String name, int districts, int models, int district, int kind, int goal, int cars, int days, int money, int accounting, int target) {
		// The figures in order: district mask, model mask (64 means all), start district, kind,
		// goal money, cars, days (64 means no limit), start money, accounting kind and accounting
		// target.
		return new Object[] {name, new int[] {districts, models, district, kind, goal, cars, days, money, accounting, target}};
	}

	private int[] missionParams() {
		// Reads the figures of missionIndex, so missionList must be set and the index valid.
		return (int[])((Object[])missionList.elementAt(missionIndex))[1];
	}

	/**
	 * One slot more than the missions; updateRecord writes a negative index to that last slot.
	 */
	int[] newRecordTable(int count) {
		return new int[count + 1];
	}

	/**
	 * Puts a mission back to its start: its money, the districts of its mask owned (64 for all),
	 * one car, no days played, the district carousel at its first district.
	 */
	void setMissionFromList(int index, Vector list, boolean restart, int[] table) {
		// A fresh fleet of one car, id 0 with model 0, tariff 0 and route 0; results, accounts and
		// days start empty, and the start money goes through setFunds.
		missionIndex = index;
		int[] p = missionParams();
		for (int d = 0; d < 5; d++) {
			districtOwned[d] = p[0] == 64 || (p[0] >> d & 1) != 0;
		}
		currentDistrict = (byte)p[2];
		carouselDistrict = p[2];
		carsByIndex = new Hashtable(5);
		carsByIndex.put(new Byte((byte)0), new byte[] {0, 0, 0});
		dayResults = new Hashtable();
		accounts = new short[5];
		accountingKind = (byte)p[8];
		accountingTarget = p[9];
		dayIndex = 0;
		lastResultDay = -1;
		missionState = 1;
		resultsTotal = 0;
		setFunds(p[7]);
	}

	/**
	 * Turns a number counted from 1 into an index, held between 0 and maxReached.
	 */
	int reachableMission(int number, Vector list, int[] table) {
		return Math.max(0, Math.min(number - 1, maxReached));
	}

	/**
	 * Clamps into the list; an empty list gives 0.
	 */
	void selectMission(int index, Vector list, boolean browse, int[] table) {
		selectedMission = new Integer(Math.max(0, Math.min(index, list.size() - 1)));
	}

	/**
	 * The mission's state after a day: 2 when its goal is met (the money reaches the goal and, for
	 * an accounting kind, the accounts reach their target), 1 while days remain, 0 when it is
	 * lost; bankrupt tells a lost mission that can be tried again (0) from a bankrupt one.
	 */
	byte computeMissionState(int[] offsets, int[] weights, int money, short day, byte kind, int step, short[] status) {
		// The accounts in status are summed for the accounting check. With 5 days, day 3 gives 3 +
		// 1 < 5, so the mission goes on, while day 4 ends it as lost. Negative money loses at once
		// and sets bankrupt to 1.
		int[] p = missionParams();
		int total = 0;
		for (int i = 0; i < status.length; i++) {
			total += status[i];
		}
		goalMet = money >= p[4] && (kind == 0 || total >= step);
		bankrupt = money < 0 ? 1 : 0;
		if (goalMet) {
			return 2;
		}
		return (byte)(money >= 0 && (p[6] == 64 || day + 1 < p[6]) ? 1 : 0);
	}

	/** The result a finished mission records: the money it ended with. */
	int computeMissionResult(byte day, int money, int[] table, int[] weights, int[] offsets) {
		return money;
	}

	/**
	 * Keeps the higher value; a negative index writes to the last slot.
	 */
	void updateRecord(int index, int value, int[] stops, int[] table, Vector list) {
		int i = index < 0 ? table.length - 1 : index;
		if (value > table[i]) {
			table[i] = value;
		}
	}

	void setDayResult(short[] result, byte district, byte day, byte car) {
		// District 2, day 3, car 1 give 131072 + 48 + 1 = 131121. Car ids must fit in 4 bits and
		// days in 12.
		dayResults.put(new Integer(district << 16 | day << 4 | car), result);
	}

	/**
	 * Sums the records of the given districts, days and cars (positions in the car list); slots 1,
	 * 5, 7 and 8 are averages.
	 */
	short[] computeStats(Hashtable table, int d0, int d1, int u0, int u1, int c0, int c1) {
		// c runs over list positions, and activeCars turns each into the car id of the key.
		// Missing records are skipped, the averages divide by the records found, and sums stay in
		// int until the final cast. With no records every slot is 0.
		int[] sum = new int[9];
		int n = 0;
		for (int d = d0; d <= d1; d++) {
			for (int u = u0; u <= u1; u++) {
				for (int c = c0; c <= c1 && c < activeCars.length; c++) {
					short[] r = (short[])table.get(new Integer(d << 16 | u << 4 | activeCars[c]));
					if (r != null) {
						for (int i = 0; i < 9; i++) {
							sum[i] += r[i];
						}
						n++;
					}
				}
			}
		}
		short[] stats = new short[9];
		for (int i = 0; i < 9; i++) {
			stats[i] = (short)(n > 0 && (i == 1 || i == 5 || i == 7 || i == 8) ? sum[i] / n : sum[i]);
		}
		return stats;
	}

	void loadInGameImage() {
		setBackground("/cover.png", 0, 0);
	}

	void setupLayout() {
		panelWidth = 204;
		panelLeft = 0;
	}

	/** The start of a game from the main menu: Start goes on from the furthest mission, New from the first. */
	void startGame(boolean start, short from) {
		// The tutorial runs only for a first game from mission 0, when no mission has been reached
		// before.
		setMissionFromList(start ? maxReached : 0, missionList, true, missionRecords);
		tutorialStep = (byte)(missionIndex == 0 && maxReached == 0 ? 0 : -1);
		messageText = tutorialStep == 0 ? tutorialTexts[0] : null;
		messageShown = false;
		awaitingPick = true;
		subState = 0;
		switchScreen((short)40, from);
	}

	// ---------------------------------------------------------------- saved settings and games

	private void readOptions() {
		// A missing store or record keeps the defaults; maxReached comes back from one signed
		// byte.
		byte[] rec = readFirst("TaxiTycoonOptions");
		if (rec != null) {
			musicEnabled = rec[0] != 0;
			soundEnabled = rec[1] != 0;
			maxReached = rec[2];
		}
	}

	void saveOptions() {
		writeStore("TaxiTycoonOptions", new byte[][] {{(byte)(musicEnabled ? 1 : 0), (byte)(soundEnabled ? 1 : 0), (byte)maxReached}});
	}

	/**
	 * Returns the first record the enumeration gives, or null when the store is missing, empty or
	 * cannot be read.
	 */
	private static byte[] readFirst(String name) {
		try {
			RecordStore rs = RecordStore.openRecordStore(name, false);
			byte[] rec = rs.getNumRecords() > 0 ? rs.enumerateRecords(null, null, false).nextRecord() : null;
			rs.closeRecordStore();
			return rec;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The store is deleted and written again, so it holds just these records; null only deletes
	 * it. Errors are ignored.
	 */
	private static void writeStore(String name, byte[][] records) {
		try {
			try {
				RecordStore.deleteRecordStore(name);
			} catch (Exception e) {
			}
			if (records == null) {
				return;
			}
			RecordStore rs = RecordStore.openRecordStore(name, true);
			for (int i = 0; i < records.length; i++) {
				rs.addRecord(records[i], 0, records[i].length);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Saves the game after a day or on the way back to the main menu: the options with maxReached,
	 * the campaign store always, the mission store while the mission is not finished. Records start with their kind: 0 the
	 * game, 1 a car, so FirstByteComparator reads the game first.
	 */
	void saveGame(int mission, boolean unfinished, short from, short[] status) {
		// Nothing is saved when coming from screen 1. The game record holds kind 0, the mission as
		// a byte, funds as an int, district, day, last result day and mission state, then five
		// (owned, account) pairs taken from status, which needs five entries. Each car record is
		// {1, id, model, tariff, route}.
		if (from == 1 || missionList == null) {
			return;
		}
		saveOptions();
		try {
			Vector recs = new Vector();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeByte(0);
			out.writeByte(mission);
			out.writeInt(funds);
			out.writeByte(currentDistrict);
			out.writeByte(dayIndex);
			out.writeByte(lastResultDay);
			out.writeByte(missionState);
			for (int d = 0; d < 5; d++) {
				out.writeBoolean(districtOwned[d]);
				out.writeShort(status[d]);
			}
			recs.addElement(bytes.toByteArray());
			for (byte id = 0; id < 5; id++) {
				byte[] car = getCarEntry(id);
				if (car != null) {
					recs.addElement(new byte[] {1, id, car[0], car[1], car[2]});
				}
			}
			byte[][] all = new byte[recs.size()][];
			recs.copyInto(all);
			writeStore("TaxiTycoonCompaign", all);
			// A finished mission deletes the mission store, so only the campaign store can be
			// loaded then.
			writeStore("TaxiTycoonMission", unfinished ? all : null);
		} catch (IOException e) {
		}
	}

	/** Reads a saved game back, from the mission store or the campaign store, and goes to the office. */
	void loadGame(boolean missionStore, short from) {
		try {
			// Fields are read in the order saveGame writes them, skipping the kind byte. The
			// mission index must be read before missionParams is called. The fleet is cleared
			// first, so only saved cars remain. A failure keeps what was read up to that point.
			RecordStore rs = RecordStore.openRecordStore(missionStore ? "TaxiTycoonMission" : "TaxiTycoonCompaign", false);
			RecordEnumeration e = rs.enumerateRecords(null, new FirstByteComparator(), false);
			carsByIndex = new Hashtable(5);
			while (e.hasNextElement()) {
				byte[] rec = e.nextRecord();
				if (rec[0] == 0) {
					DataInputStream in = new DataInputStream(new ByteArrayInputStream(rec, 1, rec.length - 1));
					missionIndex = in.readByte();
					int money = in.readInt();
					int[] p = missionParams();
					accountingKind = (byte)p[8];
					accountingTarget = p[9];
					currentDistrict = in.readByte();
					carouselDistrict = currentDistrict;
					dayIndex = in.readByte();
					lastResultDay = in.readByte();
					missionState = in.readByte();
					for (int d = 0; d < 5; d++) {
						districtOwned[d] = in.readBoolean();
						accounts[d] = in.readShort();
					}
					setFunds(money);
				} else {
					carsByIndex.put(new Byte(rec[1]), new byte[] {rec[2], rec[3], rec[4]});
				}
			}
			rs.closeRecordStore();
		} catch (Exception ex) {
		}
		// Sets the fields startTransition would set, aiming at the office, but does not enter
		// loading screen 6 itself.
		tutorialStep = -1;
		awaitingPick = true;
		subState = 0;
		transitionTo = 40;
		transitionFrom = from;
		screenChanged = true;
	}

	// ---------------------------------------------------------------- painting

	protected void paint(Graphics g) {
		// Clears the whole canvas each frame; before the resources load only screen 77's two marks
		// are drawn.
		g.setClip(0, 0, getWidth(), getHeight());
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		if (!resourcesLoaded) {
			// The sound prompt comes before the resources: two marks for the soft keys.
			if (screenId == 77) {
				g.setColor(0x00BE00);
				g.fillRect(4, 190, 20, 10);
				g.setColor(0xE61414);
				g.fillRect(152, 190, 20, 10);
			}
			return;
		}
		// The camera is in thousandths of a pixel; drawing works in whole pixels.
		int camX = cameraX / 1000, camY = cameraY / 1000;
		// Backgrounds come first; the loading screens 5 and 6 show textLoading alone and return.
		switch (screenId) {
		case 1:
		case 24:
			drawImage(g, background, backgroundX, backgroundY);
			drawImage(g, logoImage, 0, 0);
			break;
		case 3:
		case 4:
			if (tileMap != null && tileMap.indexData != null) {
				renderer.drawLayer(g, tileMap, camX, camY, 0, 0, 176, 204);
			}
			break;
		case 40:
			drawImage(g, cityImage, backgroundX, backgroundY);
			break;
		case 5:
		case 6:
			drawCentered(g, textLoading, 96);
			return;
		}
		switch (screenId) {
		case 3:
			paintGarage(g, camX, camY);
			break;
		case 4:
			// A white dot sits above a pedestrian whose slot 15 is set and whose slot 12 is not 1,
			// raised by slot 16 divided by 1000.
			for (int i = 0; pedestrians != null && i < pedestrians.length / 17; i++) {
				BattleTables.drawPedestrian(this, renderer, g, i, pedestrians, (short)camX, (short)camY);
				if (pedestrians[i * 17 + 15] != 0 && pedestrians[i * 17 + 12] != 1) {
					g.setColor(0xFFFFFF);
					g.fillArc(pedestrians[i * 17] / 1000 - camX - 3, pedestrians[i * 17 + 1] / 1000 - camY - 10 - pedestrians[i * 17 + 16] / 1000, 6, 6, 0, 360);
				}
			}
			for (byte i = 0; vehicles != null && i < vehicleCount; i++) {
				BattleTables.drawVehicleSprite(this, renderer, g, i, vehicles, (short)camX, (short)camY);
			}
			// The digit frames are passed only while flashing is on.
			BattleTables.drawHud(this, g, tipSamples, (byte)tipCount, flashing ? digitFrames : null, scoreText);
			break;
		case 24:
			paintMenus(g, 0);
			if (subState == 18) {
				drawPanel(g, textGoal(reachableMission(getMenuConfig((byte)1)[7] + 1, missionList, missionRecords)));
			} else if (subState == 27) {
				drawPanel(g, textCredits + "\n" + textVersion);
			}
			break;
		case 40:
			paintOffice(g);
			break;
		case 88:
			paintReport(g);
			break;
		}
		// A dialog is drawn over the screen, showing the tutorial text in sub-state 111; in a
		// Yes/No dialog the current choice is framed.
		if (inputState == 2) {
			drawPanel(g, subState == 111 ? messageText : dialogText);
			if (dialogKind == 2) {
				drawText(g, textYes, 30, 150, choice == 0);
				drawText(g, textNo, 120, 150, choice == 1);
			}
		}
		// The options overlay comes last so it covers everything, and on screen 4 the fare gauge
		// shows with it.
		if (menuState != 4 && optionsConfig != null) {
			if (screenId == 4) {
				BattleTables.drawFareGauge(this, g, payTable, (short)paySteps, true, elapsedTime);
			}
			drawPanelBox(g, 88, 102, dialogWidth, dialogHeight, elapsedTime, (byte)0, true, menuState);
			drawMenu(g, optionsConfig, optionsItems, optionsWidths, null, null, (byte)4);
		}
	}

	/**
	 * The route of the selected car is drawn highlighted; with no valid selection no route is.
	 */
	private void paintGarage(Graphics g, int camX, int camY) {
		int selected = selectedIndex >= 0 && selectedIndex < activeCars.length ? getCarEntry(activeCars[selectedIndex])[2] : -1;
		for (byte r = 0; routeTable != null && r < routeTable.length / 12; r++) {
			BattleTables.drawRoute(routeTable, g, r, camX, camY, r == selected);
		}
		for (int i = 0; carIconPositions != null && i < activeCars.length; i++) {
			int[] p = BattleTables.unpackPoint(carIconPositions[activeCars[i]]);
			renderer.drawFrame(g, carIconFrames[activeCars[i]], p[0] - camX, p[1] - camY);
		}
		if (highlightPos >= 0) {
			int[] p = BattleTables.unpackPoint(highlightPos);
			g.setColor(0xFFFFFF);
			// The highlight frame is the size of frame 223 plus one pixel all round.
			g.drawRect(p[0] - camX - 1, p[1] - camY - 1, sprites[223].right + 1, sprites[223].bottom + 1);
		}
		if (settingsPanelState == 2 || buyPanelState == 2) {
			g.setColor(0x1E3F70);
			g.fillRect(8, 16, 160, 150);
		}
		paintMenus(g, 0);
		if (buyPanelState == 2) {
			int model = -1;
			Object picked = getMenuContent((byte)1)[getMenuConfig((byte)1)[7]];
			for (int m = 0; m < 6; m++) {
				// Finds the model by identity with the picked row, which buildBuyPanel took from
				// modelLabels.
				if (modelLabels[m] == picked) {
					model = m;
				}
			}
			drawCentered(g, textCarPrice + modelStats[model * 8 + 7] + "  " + textCarSpeed + modelStats[model * 8 + 3], 120);
		}
	}

	/**
	 * Funds at the top left; sub-states 9 to 12 add the carousel district and whether it is owned.
	 */
	private void paintOffice(Graphics g) {
		drawText(g, scoreText, 4, 4, false);
		if (subState == 9 || subState == 10 || subState == 11 || subState == 12) {
			int d = carouselDistrict;
			drawCentered(g, (String)districtNames.get(new Byte((byte)d)), 60);
			drawCentered(g, districtOwned[d] ? textUnlocked : textDistrict + districtTable[4 * d + 3], 80);
		}
		paintMenus(g, 0);
		if (menuMode == 2) {
			// GAME_C opens this panel with the mission's goal and closes it again.
			drawPanel(g, textGoal(missionIndex));
		}
		switch (subState) {
		case 16:
			drawPanel(g, textGoal(((Integer)selectedMission).intValue()));
			break;
		case 17:
			// toggleState 1 adds the income line to the result panel.
			drawPanel(g, (missionState == 2 ? textLevelComplete : textLevelFailed) + "\n" + textFunds + funds
					+ (toggleState == 1 ? "\n" + textIncome + resultsTotal : ""));
			break;
		case 18:
			drawPanel(g, textCongratulations + "\n" + textGoal(missionIndex));
			break;
		}
	}

	/**
	 * Menus 0, 1 and 2 pick the district, day and car, and row 0 of each stands for all of them.
	 * The text lists passengers, income, expenses (slots 2 and 3 together) and score, plus the
	 * rating in sub-state 14.
	 */
	private void paintReport(Graphics g) {
		paintMenus(g, 0);
		int[] d = rowRange(0, 4), u = rowRange(1, dayIndex), c = rowRange(2, activeCars.length - 1);
		short[] stats = computeStats(dayResults, d[0], d[1], u[0], u[1], c[0], c[1]);
		String text = textPassenger + stats[0] + "\n" + textIncome + stats[4] + "\n" + textExpenses + (stats[2] + stats[3]) + "\n" + textScore + stats[6];
		if (subState == 14) {
			drawPanel(g, text + "\n" + textRating + stats[5] + "%");
		} else {
			int y = 130;
			String[] lines = wrapText(text, 1);
			for (int i = 0; i < lines.length; i++, y += fontHeights[1] + 1) {
				drawCentered(g, lines[i], y);
			}
		}
	}

	/** The range a report row selects: its title row stands for all of them. */
	private int[] rowRange(int row, int last) {
		int sel = getMenuConfig((byte)row)[7];
		return sel == 0 ? new int[] {0, last} : new int[] {sel - 1, sel - 1};
	}

	/**
	 * Level number, mission name, goal money and best recorded result of a mission.
	 */
	private String textGoal(int mission) {
		Object[] m = (Object[])missionList.elementAt(mission);
		int[] p = (int[])m[1];
		return textLevel + (mission + 1) + "\n" + m[0] + "\n" + textGoalFunds + p[4] + "\n" + textRecord + missionRecords[mission];
	}

	private void paintMenus(Graphics g, int from) {
		for (byte i = (byte)from; menuConfigs != null && i < menuConfigs.size(); i++) {
			BattleTables.drawMenuSection(this, g, i);
		}
	}

	/**
	 * The row pitch is the item size plus the gap, using cfg[3] for orientation 8 and cfg[2]
	 * otherwise. Items move up by the first visible row times the pitch, and a scroll bar appears
	 * only when there are more items than cfg[5] visible rows.
	 */
	void drawMenu(Graphics g, int[] cfg, Object[] content, short[] widths, Object[] alt, short[] icons, byte id) {
		int pitch = (cfg[8] == 8 ? cfg[3] : cfg[2]) + cfg[11];
		BattleTables.drawSelection(screenId, (short)sprites[297].bottom, (short)sprites[297].right, renderer, g, cfg);
		for (int i = 0; i < content.length; i++) {
			BattleTables.drawMenuItem(this, g, cfg, content, icons, widths, alt, i, cfg[14] - cfg[6] * pitch, i);
		}
		if (content.length > cfg[5]) {
			BattleTables.drawScrollBar(this, g, cfg, content);
		}
	}

	/**
	 * A 160 by 140 box at the screen centre; lines start at y 40 and advance by the style-1 line
	 * height plus 1.
	 */
	private void drawPanel(Graphics g, String text) {
		drawPanelBox(g, 88, 102, 160, 140, elapsedTime, (byte)0, false, menuState);
		if (text == null) {
			return;
		}
		String[] lines = wrapText(text, 1);
		int y = 40;
		for (int i = 0; i < lines.length; i++, y += fontHeights[1] + 1) {
			drawCentered(g, lines[i], y);
		}
	}

	/**
	 * Centres on x 88, half the width of 176; nothing is drawn for null or empty text or before
	 * the fonts load.
	 */
	private void drawCentered(Graphics g, String text, int y) {
		if (text != null && text.length() > 0 && fontHeights != null) {
			renderer.drawText(g, 88 - renderer.measureText(text, (byte)1) / 2, y, text, (byte)1);
		}
	}

	/**
	 * A marked text gets a frame 2 pixels wider than the text on every side.
	 */
	private void drawText(Graphics g, String text, int x, int y, boolean marked) {
		if (marked) {
			g.setColor(0xFFFFFF);
			g.drawRect(x - 2, y - 2, renderer.measureText(text, (byte)1) + 4, fontHeights[1] + 4);
		}
		renderer.drawText(g, x, y, text, (byte)1);
	}

	/**
	 * A null image is skipped, so a failed load only leaves its area black.
	 */
	private static void drawImage(Graphics g, Image img, int x, int y) {
		if (img != null) {
			g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}
}
