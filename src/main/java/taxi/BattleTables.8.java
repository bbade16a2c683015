package taxi;

import java.io.IOException;
import java.util.Hashtable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Static helpers that load text and sprite resources, switch screens and fill the game's lookup
 * tables; most methods take the GameCanvas to act on as an explicit self argument.
 */
public final class BattleTables {
    private static byte[] data;
    private static int frameCount;
    private Image backdrop;
    int offsetX;
    int offsetY;
    private static Hashtable cache;

    /**
     * Replaces every text key held by the game with its string from the text resource.
     */
    public static void loadTexts(GameCanvas self) {
        try {
            // The text resource is decoded as windows-1251, so its bytes must be stored in that
            // code page or non-Latin strings come out garbled; 4096 and 15360 are passed straight
            // on to the loader together with the path.
            loadSections("/txt.res", "windows-1251", 4096, 15360);
            // Each field holds a key into the loaded sections before this call and the resolved
            // string after it, so loadTexts must run only once, since a second pass would look up
            // the already resolved text as a key.
            self.textNewGame = getSection(self.textNewGame);
            self.textContinue = getSection(self.textContinue);
            self.textOptions = getSection(self.textOptions);
            self.textInstructions = getSection(self.textInstructions);
            self.textAbout = getSection(self.textAbout);
            self.textExit = getSection(self.textExit);
            self.textYes = getSection(self.textYes);
            self.textNo = getSection(self.textNo);
            self.textOk = getSection(self.textOk);
            self.textBack = getSection(self.textBack);
            self.textSelect = getSection(self.textSelect);
            self.textSoundOn = getSection(self.textSoundOn);
            self.textSoundOff = getSection(self.textSoundOff);
            self.textEnableSound = getSection(self.textEnableSound);
            self.textPauseTitle = getSection(self.textPauseTitle);
            self.textResume = getSection(self.textResume);
            self.textRestart = getSection(self.textRestart);
            self.textMainMenu = getSection(self.textMainMenu);
            self.textHelpIntro = getSection(self.textHelpIntro);
            self.textHelpControls = getSection(self.textHelpControls);
            self.textHelpGoal = getSection(self.textHelpGoal);
            self.textHelpMoney = getSection(self.textHelpMoney);
            self.textHelpCars = getSection(self.textHelpCars);
            self.textHelpDrivers = getSection(self.textHelpDrivers);
            self.textHelpRoutes = getSection(self.textHelpRoutes);
            self.textHelpFares = getSection(self.textHelpFares);
            self.textHelpFuel = getSection(self.textHelpFuel);
            self.textHelpRepairs = getSection(self.textHelpRepairs);
            self.textHelpRating = getSection(self.textHelpRating);
            self.textHelpDistricts = getSection(self.textHelpDistricts);
            self.textHelpPassengers = getSection(self.textHelpPassengers);
            self.textHelpTraffic = getSection(self.textHelpTraffic);
            self.textHelpWeather = getSection(self.textHelpWeather);
            self.textHelpNight = getSection(self.textHelpNight);
            self.textHelpTips = getSection(self.textHelpTips);
            self.textHelpScore = getSection(self.textHelpScore);
            self.textHelpEnd = getSection(self.textHelpEnd);
            self.textBuyCar = getSection(self.textBuyCar);
            self.textSellCar = getSection(self.textSellCar);
            self.textRepairCar = getSection(self.textRepairCar);
            self.textHireDriver = getSection(self.textHireDriver);
            self.textFireDriver = getSection(self.textFireDriver);
            self.textDriverName = getSection(self.textDriverName);
            self.textDriverSkill = getSection(self.textDriverSkill);
            self.textDriverSalary = getSection(self.textDriverSalary);
            self.textDriverMood = getSection(self.textDriverMood);
            self.textShiftStart = getSection(self.textShiftStart);
            self.textShiftEnd = getSection(self.textShiftEnd);
            self.textFuel = getSection(self.textFuel);
            self.textFuelPrice = getSection(self.textFuelPrice);
            self.textFuelEmpty = getSection(self.textFuelEmpty);
            self.textGarage = getSection(self.textGarage);
            self.textRepairCost = getSection(self.textRepairCost);
            self.textRepairDone = getSection(self.textRepairDone);
            self.textRepairNeeded = getSection(self.textRepairNeeded);
            self.textStatistics = getSection(self.textStatistics);
            self.textIncome = getSection(self.textIncome);
            self.textExpenses = getSection(self.textExpenses);
            self.textDay = getSection(self.textDay);
            self.textWeek = getSection(self.textWeek);
            self.textMonth = getSection(self.textMonth);
            self.textYear = getSection(self.textYear);
            self.textMorning = getSection(self.textMorning);
            self.textAfternoon = getSection(self.textAfternoon);
            self.textEvening = getSection(self.textEvening);
            self.textNight = getSection(self.textNight);
            self.textRushHour = getSection(self.textRushHour);
            self.textQuietHours = getSection(self.textQuietHours);
            self.textDistrict = getSection(self.textDistrict);
            self.textDistricts = getSection(self.textDistricts);
            self.textDistrictInfo = getSection(self.textDistrictInfo);
            self.textDowntown = getSection(self.textDowntown);
            self.textIndustrial = getSection(self.textIndustrial);
            self.textPlaying = getSection(self.textPlaying);
            self.textCountry = getSection(self.textCountry);
            self.textUniversity = getSection(self.textUniversity);
            self.textAirport = getSection(self.textAirport);
            self.textStation = getSection(self.textStation);
            self.textHarbour = getSection(self.textHarbour);
            self.textBank = getSection(self.textBank);
            self.textLoan = getSection(self.textLoan);
            self.textLevel = getSection(self.textLevel);
            self.textLevels = getSection(self.textLevels);
            self.textLevelComplete = getSection(self.textLevelComplete);
            self.textLevelFailed = getSection(self.textLevelFailed);
            self.textGameOver = getSection(self.textGameOver);
            self.textVictory = getSection(self.textVictory);
            self.textTimeUp = getSection(self.textTimeUp);
            self.textBankrupt = getSection(self.textBankrupt);
            self.textCongratulations = getSection(self.textCongratulations);
            self.textTryAgain = getSection(self.textTryAgain);
            self.textNextLevel = getSection(self.textNextLevel);
            self.textPreviousLevel = getSection(self.textPreviousLevel);
            self.textGoalFunds = getSection(self.textGoalFunds);
            self.textGoalRating = getSection(self.textGoalRating);
            self.textGoalTime = getSection(self.textGoalTime);
            self.textGoalCars = getSection(self.textGoalCars);
            self.textGoalRoutes = getSection(self.textGoalRoutes);
            self.textLocked = getSection(self.textLocked);
            self.textUnlocked = getSection(self.textUnlocked);
            self.textItem75 = getSection(self.textItem75);
            self.textItem76 = getSection(self.textItem76);
            self.textItem77 = getSection(self.textItem77);
            self.textItem78 = getSection(self.textItem78);
            self.textItem79 = getSection(self.textItem79);
            self.textLabelHeader = getSection(self.textLabelHeader);
            self.textLabelFooter = getSection(self.textLabelFooter);
            self.textLoading = getSection(self.textLoading);
            self.textSaving = getSection(self.textSaving);
            self.textSaved = getSection(self.textSaved);
            self.textLoadGame = getSection(self.textLoadGame);
            self.textSaveGame = getSection(self.textSaveGame);
            self.textDeleteSave = getSection(self.textDeleteSave);
            self.textEmptySlot = getSection(self.textEmptySlot);
            self.textOverwrite = getSection(self.textOverwrite);
            self.textConfirm = getSection(self.textConfirm);
            self.textCancel = getSection(self.textCancel);
            self.textCars = getSection(self.textCars);
            self.textCarModel = getSection(self.textCarModel);
            self.textCarSpeed = getSection(self.textCarSpeed);
            self.textCarComfort = getSection(self.textCarComfort);
            self.textCarCapacity = getSection(self.textCarCapacity);
            self.textCarPrice = getSection(self.textCarPrice);
            self.textCarCondition = getSection(self.textCarCondition);
            self.textCarMileage = getSection(self.textCarMileage);
            self.textCarAge = getSection(self.textCarAge);
            self.textCarValue = getSection(self.textCarValue);
            self.textCarList = getSection(self.textCarList);
            self.textFunds = getSection(self.textFunds);
            self.textRating = getSection(self.textRating);
            self.textTime = getSection(self.textTime);
            self.textScore = getSection(self.textScore);
            self.textRecord = getSection(self.textRecord);
            self.textPassenger = getSection(self.textPassenger);
            self.textDestination = getSection(self.textDestination);
            self.textPickup = getSection(self.textPickup);
            self.textDropoff = getSection(self.textDropoff);
            self.textFare = getSection(self.textFare);
            self.textTip = getSection(self.textTip);
            self.textComplaint = getSection(self.textComplaint);
            self.textWaiting = getSection(self.textWaiting);
            self.textMonday = getSection(self.textMonday);
            self.textTuesday = getSection(self.textTuesday);
            self.textWednesday = getSection(self.textWednesday);
            self.textThursday = getSection(self.textThursday);
            self.textFriday = getSection(self.textFriday);
            self.textSaturday = getSection(self.textSaturday);
            self.textSunday = getSection(self.textSunday);
            self.textHoliday = getSection(self.textHoliday);
            self.textNews = getSection(self.textNews);
            self.textEvent = getSection(self.textEvent);
            self.textAccident = getSection(self.textAccident);
            self.textTrafficJam = getSection(self.textTrafficJam);
            self.textRoadWorks = getSection(self.textRoadWorks);
            self.textStrike = getSection(self.textStrike);
            self.textFestival = getSection(self.textFestival);
            self.textConcert = getSection(self.textConcert);
            self.textMatch = getSection(self.textMatch);
            self.textHolidayRush = getSection(self.textHolidayRush);
            self.textAdvertising = getSection(self.textAdvertising);
            self.textAdvertCost = getSection(self.textAdvertCost);
            self.textAdvertEffect = getSection(self.textAdvertEffect);
            self.textRanking = getSection(self.textRanking);
            self.textPlayerName = getSection(self.textPlayerName);
            self.textEnterName = getSection(self.textEnterName);
            self.textHighScores = getSection(self.textHighScores);
            self.textBestTime = getSection(self.textBestTime);
            self.textBestIncome = getSection(self.textBestIncome);
            self.textBestRating = getSection(self.textBestRating);
            self.textSettings = getSection(self.textSettings);
            self.textVibration = getSection(self.textVibration);
            self.textLanguage = getSection(self.textLanguage);
            self.textDifficulty = getSection(self.textDifficulty);
            self.textQuitConfirm = getSection(self.textQuitConfirm);
            self.textEasy = getSection(self.textEasy);
            self.textNormal = getSection(self.textNormal);
            self.textHard = getSection(self.textHard);
            self.textExpert = getSection(self.textExpert);
            self.textVersion = getSection(self.textVersion);
            self.textCredits = getSection(self.textCredits);
            // The loaded sections are dropped once every field has been resolved, so getSection
            // cannot be used after this point without loading again.
            clearSections();
            return;
        } catch (IOException e) {
            // A missing or unreadable text resource is fatal, because every menu and label depends
            // on these strings; the IOException is not kept as the cause.
            throw new IllegalStateException("Can't read txt resource");
        }
    }

    /**
     * Switches from fromScreen to toScreen, first tearing down what the old screen held and then
     * setting up the new one; a call with equal screens does nothing.
     */
    public static void changeState(GameCanvas self, short toScreen, short fromScreen) {
        System.gc(); // for old devices
        // The switch goes ahead if routeCount is non-zero, or else only if checkMove agrees; when
        // checkMove refuses, no state at all is changed.
        if(toScreen != fromScreen && (self.routeCount != 0 || checkMove(self, self.pendingTarget, fromScreen, toScreen, (short)-1, (byte)-1))) {
            self.paused = false;
            self.transitionStep = 0;
            self.previousSlot = self.selectedSlot;
            self.frameTimer = 5;
            self.helpVisible = false;
            GameCanvas.stopMusic();
            // Cleanup for the screen being left runs before setup for the new one, so a screen
            // that is entered again (such as 3 or 4 after releaseBuffers) rebuilds its tables from
            // scratch.
            switch(fromScreen) {
                case 0x01:
                case 0x28:
                    self.setBackground(null, 0, 0);
                    break;
                case 0x03:
                case 0x04:
                    releaseBuffers(self);
                    // The lookup tables are rebuilt right after the buffers are released, so
                    // leaving screen 3 or 4 always leaves fresh tables behind.
                    initAllTables(self);
                    break;
                case 0x18:
                    self.logoImage = null;
                    break;
                case 0x58:
                    self.savedMenuA = null;
                    self.savedMenuB = null;
                    // The saved menus are cleared before restoreMenu runs; restoreMenu only
                    // receives resumeScreen.
                    self.restoreMenu(self.resumeScreen);
                    break;
                default:
                    break;
            }
            switch(toScreen) {
                case 0x01:
                    self.splashStart = System.currentTimeMillis();
                    self.frameTimer = 1;
                    self.splashShown = true;
                    self.setBackground("/cover.png", 0, 0);
                    break;
                case 0x03:
                    // Unless the switch comes from screen 5, this only starts a transition and
                    // returns early, so screenId and enterScreen are not updated here; the final
                    // setup happens on a later call that passes fromScreen 5.
                    if (fromScreen != 0x05) {
                        self.setBackground(null, 0, 0);
                        self.isHidden = false;
                        self.startTransition((short)3, fromScreen);
                        return;
                    }
                    break;
                case 0x04:
                    if(fromScreen != 0x05) {
                        self.setBackground(null, 0, 0);
                        self.startTransition((short)4, fromScreen);
                        return;
                    }
                    self.isHidden = false;
                    self.frameTimer = 1;
                    self.setViewOffset(new int[] {
                        0, 0
                    }, false);
                    break;
                case 0x05:
                case 0x06:
                    self.isHidden = true;
                    self.frameTimer = 1;
                    break;
                case 24:
                    // The logo file name is built from the MIDlet-Vendor application property, so
                    // the resource must be named after the vendor; a missing logo is ignored and
                    // logoImage simply stays unset.
                    String logoPath = "/"+((MIDlet)self.midlet).getAppProperty("MIDlet-Vendor")+".png";
                    try {
                        self.logoImage = Image.createImage(logoPath);
                    } catch(IOException ioex) {}
                    if(fromScreen != 0x01 && fromScreen != 0x05) {
                        self.startTransition((short)24, fromScreen);
                        return;
                    }
                    // The game is restored unless the switch comes from the splash screen, or from
                    // screen 0x28 while subState is 0xf.
                    if(fromScreen != 0x01 && (fromScreen != 0x28 || self.subState != 0xf)) {
                        self.restoreGame(self.routeCount, !self.routeFlag, self.pendingY, self.routeSeed);
                    }
                    self.frameTimer = 1;
                    self.isHidden = true;
                    self.resetState();
                    self.subState = 0;
                    // When coming from the splash screen the cover image is already set as
                    // background by case 1, so it is not loaded a second time.
                    if(fromScreen != 0x01)
                        self.setBackground("/cover.png", 0, 0);
                    self.coverStep = 4;
                    self.pendingTarget = -1;
                    break;
                case 40:
                    if (fromScreen != 0x05) {
                        self.startTransition((short)40, fromScreen);
                        return;
                    }
                    break;
                case 77:
                    self.frameTimer = 1;
                    self.prepareView();
                    self.gameTimer = 3;
                    self.isHidden = true;
                    break;
                case 88:
                    self.isHidden = false;
                    self.listOffset = 0;
                    scrollList(self, self.listOffset, self.selectedSlot);
                    self.listCursor = 0;
                    self.openDialog((short)88, (byte)13, (byte)3, (byte)-1);
                    break;
                default:
                    break;
            }
            // These checks use fromScreen, not toScreen, so screens entered from 5 or 0x18 are
            // shown even if the case above hid them.
            if(fromScreen == 0x05 || fromScreen == 0x18) {
                self.isHidden = false;
                self.coverTimer = 4;
            }
            self.dirty = true;
            self.screenId = toScreen;
            self.enterScreen(self.screenId, self.subState);
            // Screens 5 and 6 are switched to without the onScreenShown call.
            if(self.screenId != 0x06 && self.screenId != 0x05)
                self.onScreenShown(toScreen);
            System.gc();
            return;
        }
    }

    /**
     * Derives the limits for a level from the stats array; indices 2 to 5, 7 and 8 are read, so
     * computeStats must return at least 9 entries. vx and vy are each passed twice.
     */
    private static void setupLevel(GameCanvas self, Hashtable randomNumbers, int vx, int vy, int id) {
        short[] stats = self.computeStats(randomNumbers, vx, vx, vy, vy, 0, id);
        self.fundsLimit = self.percentOf(3000L, stats[5]);
        self.ratingValue = (short)(100 - stats[5]);
        // With 2 cars in carsByIndex this is ratioOf(3, 5); five or more cars give a zero or
        // negative numerator.
        self.dropTarget = (byte)GameCanvas.ratioOf(5-self.carsByIndex.size(), 5);
        self.startTotal = stats[4];
        self.fareCut = (short)(-stats[2] - stats[3]);
        self.timeLimit = (short)(stats[8] + stats[7]);
        // A non-positive sum of stats[7] and stats[8] stores -1 and returns before ratioOf, which
        // keeps ratioOf away from a zero divisor.
        if(self.timeLimit <= 0) {
            self.timeLimit = -1;
            return;
        }
        // timeLimit is then reused as the share of stats[8] in that sum, for example stats[8]=30
        // and stats[7]=10 give ratioOf(30, 40).
        self.timeLimit = (short)GameCanvas.ratioOf(stats[8], self.timeLimit);
    }

    private static void initLookupTables2(GameCanvas self) {
        // prices
        self.priceTable = new int[20];
        self.priceTable[13] = 2;
        self.priceTable[12] = 4;
        self.priceTable[14] = packPoint(288, 256);
        self.priceTable[15] = 0x320;
        self.priceTable[1] = 3;
        self.priceTable[0] = 5;
        self.priceTable[2] = packPoint(272, 256);
        self.priceTable[3] = 0x190;
        self.priceTable[17] = 5;
        self.priceTable[16] = 4;
        self.priceTable[18] = packPoint(272, 256);
        self.priceTable[19] = 0x2BC;
        self.priceTable[9] = 4;
        self.priceTable[8] = 4;
        self.priceTable[10] = packPoint(272, 256);
        self.priceTable[11] = 0x1F4;
        self.priceTable[5] = 1;
        self.priceTable[4] = 4;
        self.priceTable[6] = packPoint(288, 240);
        self.priceTable[7] = 0xc8;
        // district names
        self.nameByType = new Hashtable(5);
        self.nameByType.put(new Byte((byte) 3), self.textDowntown);
        self.nameByType.put(new Byte((byte) 0), self.textIndustrial);
        self.nameByType.put(new Byte((byte) 4), self.textPlaying);
        self.nameByType.put(new Byte((byte) 2), self.textUniversity);
        self.nameByType.put(new Byte((byte) 1), self.textCountry);
        // Items 76 and 77 go into indices 2 and 1, not in their numeric order.
        self.labelTable = new String[5];
        self.labelTable[0] = self.textItem75;
        self.labelTable[2] = self.textItem76;
        self.labelTable[1] = self.textItem77;
        self.labelTable[3] = self.textItem78;
        self.labelTable[4] = self.textItem79;
        // initLookupTables runs last, after priceTable, nameByType and labelTable are all filled.
        initLookupTables(self);
    }

    /**
     * Reads a sprite atlas made of a header string, a little-endian count of images, and for each
     * image a file name followed by a count of rectangles of five little-endian ints each (index,
     * x, y, width, height).
     */
    public static Hashtable loadSprites(BattleTables self, String path) {
        java.util.Hashtable images = null;
        try {
            // On IOException the map built so far is returned, so the caller may get a partial map
            // but never null.
            images = new java.util.Hashtable();
            byte[] arr = readResourceBytes(path, 4096, 15360);
            java.io.DataInputStream dis = new java.io.DataInputStream(new java.io.ByteArrayInputStream(arr));
            self.readString(dis); // header name, unused
            int size = readIntLe(dis);
            // The loops test != rather than <, so a negative count read from the file never ends
            // the loop until reading fails.
            for(int i=0; i!=size; i++) {
                java.util.Hashtable hh = new java.util.Hashtable();
                String filename = self.readString(dis);
                int count = readIntLe(dis);
                for(int p = 0; p!=count; p++) {
                    int idx = readIntLe(dis); // idx of element
                    int x = readIntLe(dis); // x
                    int y = readIntLe(dis); // y
                    int w = readIntLe(dis); // width
                    int h = readIntLe(dis); // height
                    // Index keys are cut to short, so lookups must use Short keys and two indices
                    // that are equal in their low 16 bits overwrite each other.
                    hh.put(new Short((short) idx), new Rect(x, y, w, h));
                }
                // The key drops the last four characters of the stored name and adds a leading "/"
                // and ".png", so "car.bmp" becomes "/car.png"; a name shorter than four characters
                // throws StringIndexOutOfBoundsException, which this catch does not handle.
                images.put("/"+filename.substring(0, filename.length()-4)+".png", hh);
            }
        } catch (IOException e) {
            System.err.println(e.toString());
        }
        return images;
    }

}
