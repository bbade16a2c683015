package taxi;

import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class BattleTables {
    int offsetX;
    int offsetY;
    private Image backdrop;
    private Image background;
    private static int gameMode;
    private static int levelIndex;
    private static boolean initialized = false;
    private static Hashtable cache;
    private static byte[] data;
    // sine of 0..90 degrees in 10-degree steps, scaled by 1000
    private static final long[] easeTable = new long[]{0, 173, 342, 500, 643, 766, 866, 940, 985, 1000};
    // cosine of 0..90 degrees in 10-degree steps, scaled by 1000
    private static final long[] cosineTable = new long[]{1000, 985, 940, 866, 766, 643, 500, 342, 173, 0};

    private static void initBattleDefaults(GameCanvas canvas) {
        clearMenuVectors(canvas);
        // Only the indices set below are nonzero. Every other spacing entry stays 0.
        int[] columnSpacing = new int[33];
        Short[] rowHeight = new Short[5];
        Short[] altSpriteIds = new Short[rowHeight.length];
        short[] spriteOffsets = new short[rowHeight.length];
        rowHeight[0] = new Short((short)305);
        altSpriteIds[0] = new Short((short)306);
        rowHeight[1] = new Short((short)313);
        altSpriteIds[1] = new Short((short)307);
        rowHeight[4] = new Short((short)314);
        altSpriteIds[4] = new Short((short)308);
        rowHeight[2] = new Short((short)324);
        altSpriteIds[2] = new Short((short)323);
        rowHeight[3] = new Short((short)325);
        altSpriteIds[3] = new Short((short)326);
        columnSpacing[8] = 8;
        // ratioOf(204, 75) is used as the size of column 1. The 204 matches the height constant
        // used elsewhere in this file.
        columnSpacing[1] = canvas.ratioOf(204L, 75L);
        columnSpacing[4] = 204;
        columnSpacing[28] = 1;
        columnSpacing[29] = 1;
        columnSpacing[16] = 5;
        columnSpacing[31] = 1;
        layoutMenu(canvas, columnSpacing, rowHeight, spriteOffsets, null, altSpriteIds, true);
    }

    private static Vector createObjectList(GameCanvas canvas) {
        Vector object = new Vector();

        object.addElement(GameCanvas.newSprite(canvas.spriteN, 64, 64, 1, 0, 0, 1, 64, 5000, 0, 0));
        object.addElement(GameCanvas.newSprite(canvas.textMission1, 64, 7, 1, -3, -1, 1, 64, 500, 0, 0));
        object.addElement(GameCanvas.newSprite(canvas.spriteQ, 14 , 7, 0, 9, 450, 0, 6, 400, 0, 0));
        object.addElement(GameCanvas.newSprite(canvas.spriteR, 26 , 47, 3, 4, 1000, 1, 24, 900, 1, 60));
        object.addElement(GameCanvas.newSprite(canvas.spriteS, 15 , 29, 0, 5, 490, 0, 14, 390, 2, 5));
        object.addElement(GameCanvas.newSprite(canvas.spriteT, 15 , 31, 1, 4, 3000, 0, 14, 2000, 0, 0));
        object.addElement(GameCanvas.newSprite(canvas.spriteU, 64, 31, 2, 6, 0, 4, 64, 400, 4, 150));
        object.addElement(GameCanvas.newSprite(canvas.spriteV, 64, 64, 0, 7, 0, 1, 15, 500, 8, 300));
        return object;
    }
	
    /**
     * Fills weights and names for slot keys 0 to 4. Each weight array is sized 8 * blockCounts[k],
     * and the hard-coded indices must stay below that length or the store throws.
     */
    private static void initLookupTables(GameCanvas canvas) {
        canvas.battleWeights = new Hashtable(5);
        canvas.battleNames = new Hashtable(5);
        byte[] i = null;
        i = new byte[8 * canvas.blockCounts[12]];
        i[5] = 15;
        i[4] = 25;
        i[6] = 50;
        i[2] = 10;
        i[12] = 50;
        i[10] = 20;
        i[13] = 10;
        i[11] = 10;
        i[14] = 10;
        i[21] = 30;
        i[20] = 10;
        i[22] = 45;
        i[19] = 15;
        i[26] = 29;
        i[28] = 15;
        i[30] = 35;
        i[27] = 20;
        i[25] = 1;
        canvas.battleWeights.put(new Byte((byte)3), i);
        String[] n = null;
        n = new String[4];
        n[0] = new StringBuffer().append(canvas.namePrefix).append(1).append(canvas.nameSuffix1).toString();
        n[1] = new StringBuffer().append(canvas.namePrefix).append(2).append(canvas.nameSuffix2).toString();
        n[2] = new StringBuffer().append(canvas.namePrefix).append(3).append(canvas.nameSuffix3).toString();
        n[3] = new StringBuffer().append(canvas.namePrefix).append(4).append(canvas.nameSuffix4).toString();
        canvas.battleNames.put(new Byte((byte)3), n);
        i = new byte[8 * canvas.blockCounts[16]];
        i[7] = 70;
        i[4] = 10;
        i[6] = 20;
        i[12] = 35;
        i[15] = 40;
        i[14] = 15;
        i[13] = 10;
        i[21] = 15;
        i[20] = 20;
        i[23] = 40;
        i[22] = 10;
        i[16] = 15;
        i[29] = 30;
        i[28] = 10;
        i[25] = 20;
        i[31] = 20;
        i[26] = 20;
        canvas.battleWeights.put(new Byte((byte)4), i);
        n = new String[4];
        n[0] = new StringBuffer().append(canvas.namePrefix).append(1).append(canvas.nameSuffixB1).toString();
        n[1] = new StringBuffer().append(canvas.namePrefix).append(2).append(canvas.nameSuffixB2).toString();
        n[2] = new StringBuffer().append(canvas.namePrefix).append(3).append(canvas.nameSuffixB3).toString();
        n[3] = new StringBuffer().append(canvas.namePrefix).append(4).append(canvas.nameSuffixB4).toString();
        canvas.battleNames.put(new Byte((byte)4), n);
        i = new byte[8 * canvas.blockCounts[0]];
        i[0] = 10;
        i[2] = 60;
        i[6] = 10;
        i[3] = 10;
        i[5] = 10;
        i[8] = 10;
        i[10] = 60;
        i[14] = 20;
        i[11] = 10;
        i[21] = 40;
        i[18] = 20;
        i[22] = 30;
        i[20] = 10;
        i[29] = 20;
        i[26] = 30;
        i[30] = 30;
        i[25] = 20;
        i[37] = 10;
        i[34] = 55;
        i[38] = 10;
        i[35] = 25;
        i[33] = 10;
        canvas.battleWeights.put(new Byte((byte)0), i);
        // Slot 0 gets five names. The other slots get four.
        n = new String[5];
        n[0] = new StringBuffer().append(canvas.namePrefix).append(1).append(canvas.nameSuffixE1).toString();
        n[1] = new StringBuffer().append(canvas.namePrefix).append(2).append(canvas.nameSuffixE2).toString();
        n[2] = new StringBuffer().append(canvas.namePrefix).append(3).append(canvas.nameSuffixE3).toString();
        n[3] = new StringBuffer().append(canvas.namePrefix).append(4).append(canvas.nameSuffixE4).toString();
        n[4] = new StringBuffer().append(canvas.namePrefix).append(5).append(canvas.nameSuffixE5).toString();
        canvas.battleNames.put(new Byte((byte)0), n);
        i = new byte[8 * canvas.blockCounts[8]];
        i[0] = 70;
        i[4] = 20;
        i[3] = 10;
        i[8] = 50;
        i[13] = 20;
        i[12] = 10;
        i[11] = 20;
        i[16] = 30;
        i[21] = 20;
        i[19] = 40;
        i[22] = 10;
        i[24] = 60;
        i[28] = 10;
        i[29] = 10;
        i[25] = 10;
        i[26] = 10;
        canvas.battleWeights.put(new Byte((byte)2), i);
        n = new String[4];
        n[0] = new StringBuffer().append(canvas.namePrefix).append(1).append(canvas.nameSuffixC1).toString();
        n[1] = new StringBuffer().append(canvas.namePrefix).append(2).append(canvas.nameSuffixC2).toString();
        n[2] = new StringBuffer().append(canvas.namePrefix).append(3).append(canvas.nameSuffixC3).toString();
        n[3] = new StringBuffer().append(canvas.namePrefix).append(4).append(canvas.nameSuffixC4).toString();
        canvas.battleNames.put(new Byte((byte)2), n);
        i = new byte[8 * canvas.blockCounts[4]];
        i[1] = 50;
        i[2] = 30;
        i[0] = 20;
        i[8] = 30;
        i[9] = 30;
        i[10] = 40;
        i[17] = 30;
        i[21] = 30;
        i[16] = 10;
        i[18] = 20;
        i[22] = 10;
        i[28] = 10;
        i[26] = 15;
        i[25] = 25;
        i[29] = 25;
        i[27] = 25;
        canvas.battleWeights.put(new Byte((byte)1), i);
        n = new String[4];
        n[0] = new StringBuffer().append(canvas.namePrefix).append(1).append(canvas.nameSuffixD1).toString();
        n[1] = new StringBuffer().append(canvas.namePrefix).append(2).append(canvas.nameSuffixD2).toString();
        n[2] = new StringBuffer().append(canvas.namePrefix).append(3).append(canvas.nameSuffixD3).toString();
        n[3] = new StringBuffer().append(canvas.namePrefix).append(4).append(canvas.nameSuffixD4).toString();
        canvas.battleNames.put(new Byte((byte)1), n);
    }

    private static void initUnitTable(GameCanvas canvas) {
        // 48 shorts hold six units of 8 stats each, written by the fillSlot calls below for units
        // 0 to 5.
        canvas.slotStats = new short[48];
        fillSlot((byte)0, (byte)30, (byte)12, (byte)100, (short)26, (short)12, (short)228, (short)100, canvas);
        fillSlot((byte)1, (byte)23, (byte)8, (byte)85, (short)22, (short)7, (short)226, (short)50, canvas);
        fillSlot((byte)2, (byte)33, (byte)10, (byte)100, (short)24, (short)11, (short)229, (short)200, canvas);
        fillSlot((byte)3, (byte)43, (byte)12, (byte)100, (short)25, (short)9, (short)230, (short)250, canvas);
        fillSlot((byte)4, (byte)57, (byte)15, (byte)70, (short)23, (short)10, (short)227, (short)300, canvas);
        fillSlot((byte)5, (byte)90, (byte)21, (byte)60, (short)27, (short)8, (short)231, (short)500, canvas);
        // The labels are built only once and are kept across re-initialisation.
        if (canvas.labelsByIndex == null) {
            canvas.labelsByIndex = new String[6];
            canvas.labelsByIndex[0] = canvas.labelA;
            canvas.labelsByIndex[5] = canvas.labelF;
            canvas.labelsByIndex[1] = canvas.labelB;
            canvas.labelsByIndex[4] = canvas.labelE;
            canvas.labelsByIndex[2] = canvas.labelC;
            canvas.labelsByIndex[3] = canvas.labelD;
        }

    }

    private static void initLevelTable(GameCanvas canvas) {
        // Eight steps, one for each skill index 0..7, which computeHitChances reads.
        canvas.levelSteps = new byte[8];
        canvas.levelSteps[0] = 10;
        canvas.levelSteps[1] = 25;
        canvas.levelSteps[2] = 35;
        canvas.levelSteps[3] = 50;
        canvas.levelSteps[4] = 60;
        canvas.levelSteps[5] = 65;
        canvas.levelSteps[6] = 70;
        canvas.levelSteps[7] = 85;
    }

    /**
     * Order matters here. The layout and sprite metrics must be read before the derived positions
     * are computed, and the tables must exist before the route list and missions are built. ready
     * is set last.
     */
    private static void initGameState(GameCanvas canvas) {
        canvas.loadInGameImage();
        canvas.shortTable = new short[10];
        canvas.setupLayout();
        canvas.randomSeed = System.currentTimeMillis();
        canvas.carSlotTable = new Hashtable();
        canvas.cashAmount = (short)GameCanvas.sprites[310].left;
        canvas.difficulty = 1;
        canvas.mode = 4;
        canvas.activeName = canvas.defaultUsername;
        canvas.toggles = new boolean[5];
        canvas.toggleStates = new boolean[canvas.toggles.length];
        canvas.carsByIndex = new Hashtable(5);
        canvas.worldOffset = 0;
        canvas.spawnX = (short)GameCanvas.sprites[241].left;
        canvas.spawnY = (short)GameCanvas.sprites[239].top;
        canvas.laneWidth = (short)GameCanvas.sprites[241].top;
        canvas.exitX = (short)GameCanvas.sprites[235].left;
        canvas.exitY = (short)GameCanvas.sprites[235].top;
        canvas.helper.measureText(canvas.textEnterName, (byte)0);
        canvas.fuelMin = (short)canvas.ratioOf(canvas.fuelBase, 30L);
        // fuelY depends on laneWidth, so laneWidth must be assigned before this line.
        canvas.fuelY = (short)(canvas.fuelLimit - 4 * canvas.laneWidth);
        canvas.fuelMax = (short)canvas.ratioOf(canvas.fuelBase, 55L);
        canvas.fuelIndex = 0;
        canvas.dayMargin = (short)canvas.ratioOf(canvas.dayTotal, 7L);
        canvas.dayRest = (short)(canvas.dayTotal - canvas.ratioOf(canvas.dayTotal, 7L) - canvas.helper.measureText(canvas.textToMainMenu, canvas.fuelIndex));
        canvas.boxX = (short)GameCanvas.sprites[317].left;
        canvas.boxY = (short)GameCanvas.sprites[317].top;
        canvas.boxH = (short)GameCanvas.sprites[318].top;
        canvas.boxX2 = (short)GameCanvas.sprites[319].left;
        canvas.boxW = (short)GameCanvas.sprites[319].top;
        canvas.boxR = (short)GameCanvas.sprites[321].left;
        canvas.boxY2 = (short)GameCanvas.sprites[321].top;
        canvas.speedA = (byte)GameCanvas.sprites[158].left;
        canvas.speedC = (byte)GameCanvas.sprites[159].top;
        canvas.speedB = (byte)GameCanvas.sprites[159].left;
        canvas.turnLimit = 30;
        canvas.fuelStart = (short)canvas.ratioOf(204L, 40L);
        canvas.gearIndex = 1;
        canvas.rentX = (short)canvas.ratioOf(canvas.rentBase, 60L);
        canvas.rentW = (short)canvas.ratioOf(canvas.rentBase, 28L);
        canvas.rentTotal = (short)(canvas.ratioOf(canvas.rentA, 22L) + canvas.rentBonus);
        canvas.loanX = (short)GameCanvas.sprites[286].left;
        canvas.loanY = (short)GameCanvas.sprites[286].top;
        canvas.slotIndex = 0;
        canvas.tipX = (short)canvas.helper.measureText(canvas.labelX, canvas.slotIndex);
        canvas.tipY = (short)canvas.helper.measureText(canvas.labelY, canvas.slotIndex);
        canvas.meterX = (short)canvas.ratioOf(canvas.priceBase, 15L);
        canvas.meterY = (short)(canvas.priceBase - canvas.ratioOf(canvas.priceBase, 15L) - canvas.tipY);
        canvas.menuIndex = 0;
        canvas.menuCount = 1;
        canvas.panelX = (short)canvas.ratioOf(176L, 85L);
        canvas.panelY = (short)canvas.ratioOf(204L, 30L);
        // buttonX depends on panelX, so panelX must be computed first.
        canvas.buttonX = (short)(canvas.panelX - canvas.ratioOf(canvas.panelX, 20L) - canvas.helper.measureText(canvas.textNo, canvas.menuIndex));
        canvas.buttonW = (short)canvas.ratioOf(canvas.panelX, 20L);
        canvas.yesX = (short)canvas.helper.measureText(canvas.textYes, canvas.menuIndex);
        canvas.noX = (short)canvas.helper.measureText(canvas.textNo, canvas.menuIndex);
        canvas.selectedIndex = -1;
        canvas.gameSpeed = 0;
        canvas.hudX = (short)(204 - GameCanvas.sprites[283].top);
        canvas.hudCol = (byte)GameCanvas.sprites[283].left;
        canvas.hudRow = (byte)GameCanvas.sprites[283].top;
        canvas.barW = (short)GameCanvas.sprites[304].top;
        canvas.barH = (short)GameCanvas.sprites[304].left;
        // Integer division. barH must be nonzero, or this throws.
        canvas.barCols = (byte)(176 / canvas.barH);
        canvas.lineH = (short)GameCanvas.sprites[287].top;
        canvas.scrollX = (short)(176 - GameCanvas.sprites[289].left);
        canvas.scrollY = (short)GameCanvas.sprites[287].left;
        canvas.scrollStep = (short)GameCanvas.sprites[288].left;
        canvas.barGap = (short)(204 - canvas.barW - canvas.lineH);
        canvas.gaugeX = (short)GameCanvas.sprites[297].left;
        canvas.gaugeY = (short)GameCanvas.sprites[297].top;
        canvas.iconCol = (byte)GameCanvas.sprites[206].left;
        canvas.iconRow = (byte)GameCanvas.sprites[206].top;
        canvas.listX = (short)GameCanvas.sprites[204].left;
        canvas.listY = (short)GameCanvas.sprites[204].top;
        canvas.rowX = (short)GameCanvas.sprites[208].left;
        canvas.rowY = (short)GameCanvas.sprites[208].top;
        canvas.textRow = (short)GameCanvas.sprites[316].top;
        canvas.rowCol = (byte)GameCanvas.sprites[191].left;
        canvas.rowRow = (byte)GameCanvas.sprites[191].top;
        canvas.cursorCol = (byte)GameCanvas.sprites[190].left;
        canvas.cursorRow = (byte)GameCanvas.sprites[190].top;
        canvas.markX = (byte)GameCanvas.sprites[315].left;
        canvas.markY = (byte)GameCanvas.sprites[315].top;
        canvas.footerX = (short)(canvas.panelX - 4 * canvas.laneWidth - 2 * canvas.iconCol);
        // scrollStep comes from a sprite metric and must be nonzero.
        canvas.pageCount = (byte)((canvas.scrollX - canvas.scrollY) / canvas.scrollStep);
        canvas.pageSizes = new int[7];
        initAllTables(canvas);
        canvas.routeVector = createObjectList(canvas);
        canvas.updateCamera();
        // The mission count follows the size of the route list, which is 8 entries as built.
        canvas.missionTable = canvas.buildMissions(canvas.routeVector.size());
        canvas.ready = true;
    }

    private static void initAllTables(GameCanvas canvas) {
        initUnitTable(canvas);
        initExtraTables(canvas);
        initLevelTable(canvas);
        // The tail times are allocated only once, so values already there survive a re-init.
        if (canvas.tailTimes == null) {
            canvas.tailTimes = new long[6];
        }

    }

    /**
     * Returns false only when both points are within 59 units of each other and the second point
     * lies less than 15 units beyond the first in the direction index picks (3, 2, 1 or 0). Any
     * other index, or a distance over 59, gives true.
     */
    private static boolean isPathClear(int x1, int y1, int x2, int y2, int index) {
        // 3481 is 59 squared
        if ((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1) <= 3481 && (index == 3 && x2 - 15 < x1 || index == 2 && x2 + 15 > x1 || index == 1 && y2 - 15 < y1 || index == 0 && y2 + 15 > y1)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns four ints: h[0] is a scaled chance out of 30, h[1] and h[2] are the two partial
     * ratios, and h[3] is 100 minus h[0] as a percentage of 30.
     */
    private static int[] computeHitChances(GameCanvas canvas, byte index, int threshold, int slotBits, int capacity) {
        int[] h = new int[4];
        long iter1000 = toFixed(30L);
        long accuracy = toFixed((long)canvas.levelSteps[index * 1 + 0]);
        long iter100 = toFixed(100L);
        // levelSteps[index] / 100, in fixed point. index must be 0..7, because levelSteps has 8
        // entries.
        long iter1000d100 = divFixed(accuracy, iter100);
        long hitChance = GameCanvas.mixFixed(iter1000d100, toFixed((long)(100 + calcSlotValue(canvas, slotBits))));
        long aFixed = mulFixed(hitChance, toFixed(20L));
        long maxChance = mulFixed(iter1000d100, toFixed(150L));
        long cFixed = toFixed((long)capacity);
        long bFixed = toFixed((long)threshold);
        long iter1d1000 = toFixed(1L);
        long acc;
        // If this ratio is below 1, it scales the accumulator down to its fourth power. When
        // aFixed reaches bFixed, h[1] stays 0.
        if (aFixed < bFixed) {
            acc = divFixed(aFixed, bFixed);

            for(int i = 0; i < 4; ++i) {
                iter1d1000 = mulFixed(iter1d1000, acc);
            }

            h[1] = canvas.scaleToPercent(fromFixed(mulFixed(acc, iter100)), 15, 0);
        }

        // Both branches multiply into the same accumulator. When both apply, h[0] uses the product
        // of the two fourth powers.
        if (cFixed < maxChance) {
            acc = divFixed(cFixed, maxChance);

            for(int i = 0; i < 4; ++i) {
                iter1d1000 = mulFixed(iter1d1000, acc);
            }

            h[2] = canvas.scaleToPercent(fromFixed(mulFixed(acc, iter100)), 15, 0);
        }

        // With no shortfall the accumulator stays at 1, so h[0] is 30.
        h[0] = fromFixed(mulFixed(iter1000, iter1d1000));
        h[3] = (int)(100L - GameCanvas.percentOf(h[0], 30));
        return h;
    }

    /**
     * Adds the values at bit positions 1 and 2 of bits and caps the sum at 30. Both -1 and 0 give
     * 0.
     */
    private static byte calcSlotValue(GameCanvas canvas, int bits) {
        if (bits != -1 && bits != 0) {
            byte first = (byte)(0 + GameCanvas.bitAt(bits, 1));
            byte total = (byte)(first + GameCanvas.bitAt(bits, 2));
            // Caps the sum at 30. Without the cap, the 100 + value used by the caller could rise
            // further.
            if (total > 30) {
                return 30;
            }

            return total;
        } else {
            return 0;
        }
    }

    /**
     * For each of the five opponents with a route, builds a nine-entry result, adds result[6] to
     * the total score, and records the result for the current slot, unit and opponent.
     */
    private static void applyBattleResult(GameCanvas canvas, byte unit, int mode, short[] data) {
        // Holds 8 weights per block for the current slot. The loop below reads entries at 8 *
        // matchup[2], so the table must have enough blocks for that index.
        byte[] shared = (byte[])canvas.battleWeights.get(new Byte(canvas.currentSlot));

        for(byte opponent = 0; opponent < 5; ++opponent) {
            byte[] matchup = canvas.routeFor(opponent);
            if (matchup != null) {
                short[] result = new short[9];
                // A route whose third entry is -1 skips the stat work. It still records an
                // all-zero result and adds zero to the score.
                if (matchup[2] != -1) {
                    // slotStats keeps 8 shorts per unit, so a unit index is multiplied by 8 to
                    // reach its block.
                    int offA = 8 * matchup[0];
                    int offB = 8 * matchup[2];
                    int scaledRate = canvas.scaleToPercent(canvas.slotStats[offA + 3] * 3, 25, 1);
                    result[1] += (short)scaledRate;
                    // Works in fixed point: (scaledRate / 100) * stat[1] * 1.5. For example, a
                    // rate of 40 with stat 20 gives 0.4 * 20 * 1.5 = 12.
                    result[2] += fromFixed(mulFixed(mulFixed(divFixed(toFixed(scaledRate), toFixed(100L)), toFixed((long)canvas.slotStats[offA + 1])), divFixed(toFixed(15L), toFixed(10L))));
                    result[3] += canvas.scaleToPercent(canvas.slotStats[offA + 0] * 3, 15, 0);
                    byte skillCount = 0;

                    for(byte skill = 0; skill < 8; ++skill) {
                        // Only skills with a positive weight add to the sums and to skillCount.
                        if (shared[offB + skill] > 0) {
                            int[] chances = computeHitChances(canvas, skill, GameCanvas.rentStepSizes[matchup[1]], canvas.worldOffset, canvas.slotStats[offA + 2]);
                            int contribution = canvas.scaleToPercent(canvas.ratioOf((long)scaledRate, (long)canvas.ratioOf((long)chances[0], (long)shared[offB + skill])), 25, 0);
                            result[0] += contribution;
                            result[4] += contribution * GameCanvas.rentStepSizes[matchup[1]];
                            ++skillCount;
                            result[7] += canvas.ratioOf((long)chances[1], (long)shared[offB + skill]);
                            result[8] += canvas.ratioOf((long)chances[2], (long)shared[offB + skill]);
                            result[5] += chances[3];
                        }
                    }

                    // skillCount is 0 when every weight in the opponent's block is zero or
                    // negative. In that case these integer divisions throw ArithmeticException.
                    result[7] = (short)(result[7] / skillCount);
                    result[8] = (short)(result[8] / skillCount);
                    result[5] = (short)(result[5] / skillCount);
                }

                // result[6] is the net: result[4] minus result[2] and result[3]. It is what gets
                // added to the score and to the data array.
                result[6] = (short)(result[4] - result[2] - result[3]);
                canvas.setScore(canvas.totalScore + result[6]);
                canvas.setMissionRecord(result, canvas.currentSlot, unit, opponent);
                // Modes 1 and 4 add the net to the entry for the current slot. Mode 8 adds it to
                // the entry for the opponent. Any other mode leaves data untouched.
                switch(mode) {
                    case 1:
                    case 4:
                        data[canvas.currentSlot] += result[6];
                        break;
                    case 8:
                        data[opponent] += result[6];
                }
            }
        }

    }

}
