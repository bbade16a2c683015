package taxi;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleTables
{
  private static byte[] data;
  private Rect[] sprites;
  int offsetX;
  int offsetY;

  private static void initWalker(long time, int base, int[] walkers, int[] routes)
  {
    // Route records are 12 ints wide: slot 0 holds the point count and the points start at slot 1,
    // so this reads the current waypoint (base + 6) of the walker's route (base + 17).
    int[] node = unpackPoint(routes[12 * walkers[(base + 17)] + 1 + walkers[(base + 6)]]);
    switch (walkers[(base + 10)]) {
    case 0:
    case 1:
      // For vertical directions 0 and 1 the goal is the node's y, otherwise its x; both are kept
      // scaled by 1000 like the positions.
      walkers[(base + 5)] = (node[1] * 1000);
      // Direction 0 and 2 step by -24, the others by +24, so the sign of slot 3 follows the
      // walking direction.
      if (walkers[(base + 10)] == 0) walkers[(base + 3)] = -24; else
        walkers[(base + 3)] = 24;
      break;
    case 2:
    case 3:
      walkers[(base + 5)] = (node[0] * 1000);
      if (walkers[(base + 10)] == 2) walkers[(base + 3)] = -24; else
        walkers[(base + 3)] = 24;
      break;
    }
    walkers[(base + 4)] = 0;
    walkers[(base + 7)] = (int)time;
    walkers[(base + 2)] = walkers[(base + 11)];

    // The current position (slots 0 and 1) is saved into slots 8 and 9 as the start of the new
    // leg.
    walkers[(base + 8)] = walkers[(base + 0)];
    walkers[(base + 9)] = walkers[(base + 1)];
  }

  private static void steerAlongRoad(GameCanvas game, int base, int[] walkers, int[] routes, int[] out)
  {
    // Positions are stored times 1000; dividing gives pixels, and the 20 px probe below is applied
    // in pixel units.
    int x = walkers[(base + 0)] / 1000;
    int y = walkers[(base + 1)] / 1000;
    // look 20 px ahead in the walking direction
    switch (walkers[(base + 10)]) {
    case 0:
      y -= 20;
      break;
    case 1:
      y += 20;
      break;
    case 2:
      x -= 20;
      break;
    case 3:
      x += 20;
      break;
    }
    int j = 0;
    int road = 0;
    // Road blocks in routes here are 82 ints wide: a count at j, then count triples of x, y and
    // kind starting at j + 1.
    while (j < routes.length) {
      for (int i = 0; i < routes[j]; i++) {
        // The last point pairs with point 0, so every road is walked as a closed loop.
        int next = i != routes[j] - 1 ? i + 1 : 0;
        int p1 = j + 1 + i * 3;
        int p2 = j + 1 + next * 3;
        int kind = routes[(p1 + 2)];

        // A segment whose both ends have kind 1 is skipped; any other pair is a candidate.
        if ((kind != routes[(p2 + 2)]) || (kind != 1))
        {
          int x1 = routes[(p1 + 0)];
          int y1 = routes[(p1 + 1)];
          int x2 = routes[(p2 + 0)];
          int y2 = routes[(p2 + 1)];

          int dist = 0;
          int snapX = 0;
          int snapY = 0;
          int dest = walkers[(base + 5)] / 1000;

          switch (walkers[(base + 10)]) {
          case 0:
          case 1:
            // The probe point must lie within the vertical segment's y span, and the goal must be
            // on the far side of one end in the walking direction, so segments behind the walker
            // are ignored.
            if ((x1 == x2) && ((y >= y1) || (y >= y2)) && ((y <= y1) || (y <= y2))
              && (walkers[(base + 10)] == 1 ? (dest >= y1) || (dest >= y2) : (dest <= y1) || (dest <= y2)))
            {
              dist = x - x1;
              snapY = y;
              snapX = x1;
              break;
            }
            // The continue moves to the next segment of the inner loop, not past the switch.
            continue;
          case 2:
          case 3:
            if ((y1 == y2) && ((x >= x1) || (x >= x2)) && ((x <= x1) || (x <= x2))
              && (walkers[(base + 10)] == 3 ? (dest >= x1) || (dest >= x2) : (dest <= x1) || (dest <= x2)))
            {
              dist = y - y1;
              snapX = x;
              snapY = y1;
              break;
            }
            continue;
          }
          if (dist < 0) dist = -dist;
          // Only a segment within 15 px of the probe is joined; for example x = 100 and x1 = 112
          // gives dist 12 and a snap.
          if (dist <= 15) {
            walkers[(base + 5)] = ((y1 == y2 ? snapX : snapY) * 1000);
            walkers[(base + 12)] = 7;
            // Output records are 17 ints per walker, indexed by the value in slot 15.
            int slot = walkers[(base + 15)] * 17;
            out[(slot + 6)] = road;

            // Even start values head for the segment's second point and odd ones for its first, so
            // the stored next index is either next or i.
            if ((walkers[(base + 15)] & 0x1) == 0) {
              setSegmentTarget(game.elapsedTime, out, walkers[(base + 15)], snapX, snapY, x2, y2, 0, true);
              out[(slot + 5)] = next;
              return;
            }
            setSegmentTarget(game.elapsedTime, out, walkers[(base + 15)], snapX, snapY, x1, y1, 0, true);
            out[(slot + 5)] = i;
            return;
          }
        }
      }
      j += 82;
      road++;
    }
  }

  public static boolean hasCrossed(int origin, int target, int prev, int speed, int dir, int turn, boolean forward)
  {
    // Coordinates here are scaled by 1000, so 400 means within 0.4 px of the target counts as
    // arrived whatever the direction.
    if ((target >= origin - 400) && (target <= origin + 400)) return true;
    // Each side is passed when the heading or turn points away from the target: a non-zero turn
    // sign decides alone, otherwise the sign of dir and which side prev lies on decide. Going
    // backward flips only the turn test, not the dir test.
    if (((origin <= target) && (forward ? turn != 0 ? turn < 0 : (dir > 0) && (prev < target)
      : turn != 0 ? turn > 0 : (dir > 0) && (prev < target)))
      || ((origin >= target) && (forward ? turn != 0 ? turn > 0 : (dir < 0) && (prev > target)
      : turn != 0 ? turn < 0 : (dir < 0) && (prev > target))))
      return true;
    // Going forward with speed and dir of opposite signs counts as crossed, so a walker moving
    // away from its own heading never waits for the target.
    return forward && speed * dir < 0;
  }

  private static void loadMap(GameCanvas game, byte mission, boolean fresh, boolean newGame, boolean clearCars, int anchorX, int anchorY, int panelWidth, boolean wide)
  {
    try
    {
      game.set1Image = null;
      game.set1Image = Image.createImage("/set1.png");
    } catch (IOException e) {
    }
    // The slot table is built from missionData before missionData is cleared further down, so this
    // order must stay.
    game.slotTable = buildSlotTable(game.missionData, game.weights);

    game.anchorX = (short)anchorX;
    game.panelWidth = (short)panelWidth;
    // The panel is centred on a 176 px wide screen; a 150 px panel gives panelX 13.
    game.panelX = (short)((176 - game.panelWidth) / 2);
    game.anchorY = (short)anchorY;

    // Mission records are 4 ints: mode, map number and packed map size.
    int mapNo = game.missionData[(mission * 4 + 1)];
    game.mapMode = (byte)game.missionData[(mission * 4 + 0)];

    int[] dims = unpackPoint(game.missionData[(mission * 4 + 2)]);

    game.targetX = (dims[0] * 1000);
    game.targetY = (dims[1] * 1000);

    if (!newGame) {
      initSlots(game, game.slotPlan, game.slotTable, dims[0], fresh, game.mapMode);
    } else {
      game.trackInfo = buildTrack(mission);

      // HUD parts start off screen by their own width or height, stored times 1000 to match the
      // slide positions drawHud reads.
      game.leftMeter = (-game.sprites[156].right * 1000);
      game.rightMeter = (-game.sprites[246].right * 1000);

      // 176000 is the screen width times 1000, so the slider starts just past the right edge and
      // drawHud hides it.
      game.sliderX = (game.sliderPos = 176000);
      game.bottomBar = (-game.sprites[248].bottom * 1000);

      game.sliderVel = 0;
      game.leftCount = 0;
      game.hitsA = (game.hitsB = 0);

      game.showLeft = (game.showRight = game.showBottom = false);

      game.scoreSlots = new short[4];
      game.scoreSlotValues = 
        new short[game.scoreSlots.length];

      game.selectedSlot = (game.cursor = 0);
      game.scoreValue = 0;
      game.scoreText = GameCanvas.formatNumber(game.scoreValue, 4, true);

      game.initCarBars(60, (short)100, (short)0, false, (byte)2, -1);

      game.pendingBytes = new byte[7];
      game.hasOptions = false;
      game.pendingBuffer = null;
      game.slotPlan = null;
    }

    game.activeCars = activeIndices(game);

    if (clearCars) {
      game.carStats = null;
      game.carCosts = null;
      game.carObjects = null;
      game.carList = null;
    }

    game.routeCache = null;
    game.waypointCache = null;
    game.walkerCache = null;
    game.missionData = null;
    game.spawnCache = null;
    game.tileCache = null;
    game.menuCache = null;

    game.tileMap = new Sprite(game.set1Image, game.set1Sprites, wide ? 200 : game.panelWidth, 
      wide ? 240 : game.anchorY);

    game.helper.setSize(dims[0], dims[1]);

    game.helper.loadLayers("/map" + mapNo + ".map", game.tileMap);

    game.helper.renderLayers(game.tileMap, 0, 0, panelWidth, anchorY);

    game.pathX = (game.pathY = game.cameraY = game.cameraX = game.lastX = game.lastY = game.dirtyX = game.dirtyY = 0);
    game.dirty = true;

    game.speedA = (game.speedB = game.speedC = 4);
  }

  public static byte[] activeIndices(GameCanvas game)
  {
    // The array is sized by carsByIndex but filled only for ids 0 to 4 that have an entry, so
    // trailing slots stay 0 if the two counts differ.
    byte[] a = new byte[game.carsByIndex.size()];
    int j = 0;
    for (byte i = 0; i < 5; i = (byte)(i + 1)) {
      if (game.getCarEntry(i) != null) {
        a[(j++)] = i;
      }
    }
    return a;
  }

  private static int[] buildWalkers(GameCanvas game, int[] routes, byte[] walkerIds)
  {
    // Seven extra walkers follow the given ids; each walker takes 19 ints.
    game.walkerCount = (byte)(walkerIds.length + 7);

    int[] walkers = new int[game.walkerCount * 19];
    int randomRoad = 0;
    // Route records are 12 ints, so routes.length / 12 is the route count used to cycle extra
    // walkers over the roads.
    int roadCount = routes.length / 6 / 2;
    for (int i = 0; i < game.walkerCount; i++) {
      walkers[(19 * i + 12)] = 0;
      walkers[(19 * i + 14)] = ((int)game.elapsedTime + game.baseTime);

      walkers[(19 * i + 18)] = -1;

      int rnd = 0; int routeNo = 0;
      if (i < walkerIds.length) {
        walkers[(19 * i + 16)] = 0;
        routeNo = game.getCarEntry(walkerIds[i])[2];
      }
      else {
        while ((rnd = game.randomRange(game.randomBoolean(true), 5L)) == 0);
        walkers[(19 * i + 16)] = rnd;

        routeNo = randomRoad++;
        if (randomRoad >= roadCount) {
          randomRoad = 0;
        }
      }
      walkers[(19 * i + 17)] = routeNo;
      advanceWaypoint(game, (byte)i, game.randomRange(routes[(12 * routeNo)] - 1, game.randomBoolean(true)), walkers, routes, true);
    }

    return walkers;
  }

  public static int computeStopOffset(byte idx, byte[] stops, int[] routes, int limit)
  {
    int[] startPt = unpackPoint(routes[(12 * idx + 1)]);
    int[] endPt = unpackPoint(routes[(12 * idx + 1 + 1)]);

    int w = GameCanvas.sprites[223].right;
    int h = GameCanvas.sprites[223].bottom;

    boolean rightward = false; int dy = 1;

    int x = 0;
    int y = startPt[1];

    if (startPt[0] < endPt[0])
    {
      rightward = true;
      x = startPt[0] + stops[idx] * w;
    }
    else
    {
      rightward = false;
      x = startPt[0] - stops[idx] * w;
    }

    // wrap onto further rows when the stop runs past the edge
    if (((rightward) && (x + w > limit)) || ((!rightward) && (x - w < 0))) {
      int i = stops[idx] + 1;

      // max is how many w-wide stops fit between the start and the edge; the loop wraps the index
      // by max per extra row.
      int max = (rightward ? limit - startPt[0] : startPt[0]) / w;

      while (startPt[0] + i * w > limit) {
        if (i < max)
          break;
        dy++;
        i -= max;
      }

      x = (rightward ? startPt[0] + (i - 1) * w : startPt[0] - startPt[0] + 
        (i - 1) * w);
    }
    // Each row lifts the stop by one sprite height; with no wrap dy stays 1, so the stop sits one
    // row above the road.
    y -= dy * h;

    return packPoint(x, y);
  }

  private static int[] buildTrackPoints(int[] track, byte kind)
  {
    // The array holds the 12-int route records for this track kind: a point count followed by
    // packed points.
    int[] points = new int[12 * track[(4 * kind + 0)]];

    switch (kind) {
    case 0:
      points[0] = 6;
      points[1] = packPoint(36, 239);
      points[2] = packPoint(79, 239);
      points[3] = packPoint(79, 175);
      points[4] = packPoint(128, 175);
      points[5] = packPoint(128, 116);
      points[6] = packPoint(36, 116);

      points[12] = 6;
      points[13] = packPoint(163, 240);
      points[14] = packPoint(262, 240);
      points[15] = packPoint(262, 124);
      points[16] = packPoint(204, 124);
      points[17] = packPoint(204, 195);
      points[18] = packPoint(163, 195);

      points[24] = 4;
      points[25] = packPoint(124, 198);
      points[26] = packPoint(208, 198);
      points[27] = packPoint(208, 53);
      points[28] = packPoint(124, 53);

      points[36] = 8;
      points[37] = packPoint(36, 119);
      points[38] = packPoint(128, 119);
      points[39] = packPoint(128, 55);
      points[40] = packPoint(167, 55);
      points[41] = packPoint(167, 10);
      points[42] = packPoint(60, 10);
      points[43] = packPoint(60, 52);
      points[44] = packPoint(36, 52);

      points[48] = 8;
      points[49] = packPoint(207, 53);
      points[50] = packPoint(124, 53);
      points[51] = packPoint(124, 200);
      points[52] = packPoint(164, 200);
      points[53] = packPoint(164, 238);
      points[54] = packPoint(262, 238);
      points[55] = packPoint(262, 125);
      points[56] = packPoint(207, 125);

      break;
    case 1:
      points[0] = 4;
      points[1] = packPoint(28, 223);
      points[2] = packPoint(120, 223);
      points[3] = packPoint(120, 44);
      points[4] = packPoint(28, 44);

      points[12] = 4;
      points[13] = packPoint(187, 223);
      points[14] = packPoint(272, 223);
      points[15] = packPoint(272, 44);
      points[16] = packPoint(187, 44);

      points[24] = 6;
      points[25] = packPoint(192, 134);
      points[26] = packPoint(272, 134);
      points[27] = packPoint(272, 44);
      points[28] = packPoint(115, 44);
      points[29] = packPoint(115, 224);
      points[30] = packPoint(192, 224);

      points[36] = 6;
      points[37] = packPoint(31, 134);
      points[38] = packPoint(119, 134);
      points[39] = packPoint(119, 47);
      points[40] = packPoint(188, 47);
      points[41] = packPoint(188, 224);
      points[42] = packPoint(31, 224);

      break;
    case 2:
      points[0] = 6;
      points[1] = packPoint(59, 247);
      points[2] = packPoint(254, 247);
      points[3] = packPoint(254, 171);
      points[4] = packPoint(168, 171);
      points[5] = packPoint(168, 28);
      points[6] = packPoint(59, 28);

      points[12] = 4;
      points[13] = packPoint(60, 175);
      points[14] = packPoint(168, 175);
      points[15] = packPoint(168, 28);
      points[16] = packPoint(60, 28);

      points[24] = 6;
      points[25] = packPoint(4, 120);
      points[26] = packPoint(63, 120);
      points[27] = packPoint(63, 103);
      points[28] = packPoint(168, 103);
      points[29] = packPoint(168, 28);
      points[30] = packPoint(4, 28);

      points[36] = 6;
      points[37] = packPoint(64, 103);
      points[38] = packPoint(163, 103);
      points[39] = packPoint(163, 174);
      points[40] = packPoint(251, 174);
      points[41] = packPoint(251, 243);
      points[42] = packPoint(64, 243);

      break;
    case 3:
      points[0] = 6;
      points[1] = packPoint(27, 231);
      points[2] = packPoint(207, 231);
      points[3] = packPoint(207, 163);
      points[4] = packPoint(104, 163);
      points[5] = packPoint(104, 20);
      points[6] = packPoint(27, 20);

      points[12] = 8;
      points[13] = packPoint(100, 87);
      points[14] = packPoint(202, 87);
      points[15] = packPoint(202, 143);
      points[16] = packPoint(271, 143);
      points[17] = packPoint(271, 61);
      points[18] = packPoint(207, 61);
      points[19] = packPoint(207, 19);
      points[20] = packPoint(100, 19);

      points[24] = 4;
      points[25] = packPoint(99, 166);
      points[26] = packPoint(208, 166);
      points[27] = packPoint(208, 20);
      points[28] = packPoint(99, 20);

      points[36] = 8;
      points[37] = packPoint(32, 23);
      points[38] = packPoint(100, 23);
      points[39] = packPoint(100, 166);
      points[40] = packPoint(207, 166);
      points[41] = packPoint(207, 142);
      points[42] = packPoint(266, 142);
      points[43] = packPoint(266, 227);
      points[44] = packPoint(32, 227);

      break;
    case 4:
      points[0] = 6;
      points[1] = packPoint(123, 183);
      points[2] = packPoint(163, 183);
      points[3] = packPoint(163, 230);
      points[4] = packPoint(239, 230);

      points[5] = packPoint(239, 131);
      points[6] = packPoint(123, 131);

      points[12] = 6;
      points[13] = packPoint(12, 135);
      points[14] = packPoint(239, 135);
      points[15] = packPoint(239, 3);
      points[16] = packPoint(68, 3);
      points[17] = packPoint(68, 19);
      points[18] = packPoint(12, 19);

      points[24] = 6;
      points[25] = packPoint(123, 136);
      points[26] = packPoint(239, 136);
      points[27] = packPoint(239, 52);
      points[28] = packPoint(172, 52);
      points[29] = packPoint(172, 83);
      points[30] = packPoint(123, 83);

      points[36] = 8;
      points[37] = packPoint(128, 88);
      points[38] = packPoint(175, 88);
      points[39] = packPoint(175, 56);
      points[40] = packPoint(233, 56);
      points[41] = packPoint(233, 228);
      points[42] = packPoint(167, 228);
      points[43] = packPoint(167, 180);
      points[44] = packPoint(128, 180);
    }

    return points;
  }

  private static void setWalkerStart(long time, int[] walkers, int base, byte start) {
    walkers[(base + 15)] = start;
    walkers[(base + 14)] = ((int)time);
  }

  private static int findNearbyNode(long time, int[] walkers, int base, int[] routes, int minGap)
  {
    int x = walkers[(base + 0)] / 1000;
    int y = walkers[(base + 1)] / 1000;
    switch (walkers[(base + 10)]) {
    case 0:
      y -= 20;
      break;
    case 1:
      y += 20;
      break;
    case 2:
      x -= 20;
      break;
    case 3:
      x += 20;
      break;
    }
    int destX = walkers[(base + 5)] / 1000;
    int j = 0;
    int c = 0;
    while (j < routes.length) {
      // Records here are 17 ints; kinds 1 and 3 never match, and kind 2 matches only when its slot
      // 3 is 5.
      check: switch (routes[(j + 12)]) {
      case 1:
      case 3:
        break;
      case 2:
        if (routes[(j + 3)] != 5)
          break;
        // falls through
      default:
        // A node is skipped until minGap has passed since the time in its slot 13.
        if (time - routes[(j + 13)] >= minGap) {
          int fromX = routes[(j + 0)] / 1000;
          int fromY = routes[(j + 1)] / 1000;
          switch (walkers[(base + 10)]) {
          case 0:
            if ((y < fromY) || (destX > fromY)) break check; break;
          case 1:
            if ((y > fromY) || (destX < fromY)) break check; break;
          case 2:
            if ((x < fromX) || (destX > fromX)) break check; break;
          case 3:
            if ((x > fromX) || (destX < fromX)) break check; break;
          }

          // 225 is 15 squared, so only nodes within 15 px of the probe point are returned.
          if ((fromX - x) * (fromX - x) + (fromY - y) * (fromY - y) < 225) {
            return c;
          }
        }
        break;
      }
      j += 17;

      c++;
    }

    return -1;
  }

  public static void drawHud(GameCanvas game, Graphics g, byte[] bars, byte selected, short[] digits, String label)
  {
    int x = 0; int y = 0;
    // Each HUD part is drawn only while some of it is on screen, found from its scaled position
    // plus its size.
    if ((x = game.leftMeter / 1000) + game.sprites[156].right > 0) {
      y = 204 - game.sprites[156].bottom;
      game.helper.drawFrame(g, 156, x, y);

      int cx = x + 33;
      int cy = y + 33;
      game.helper.drawFrame(g, 193, cx - game.sprites[193].right / 2, cy);
      String str = "" + game.activeCars.length;
      int textW = game.helper.measureText(str, (byte)3);
      game.helper.drawText(g, cx - textW, cy + game.sprites[193].bottom + 1, str, (byte)3);

      game.drawCounter(g, x + 25, y + 21, game.countValue);

      int gx = x + 9;
      int gy = y + 30;
      game.helper.drawFrame(g, 194, gx - game.sprites[194].right / 2, gy);
      g.setColor(0);
      int lineY = gy + game.sprites[194].bottom / 2;
      g.drawLine(gx, lineY, gx + game.lineDx, lineY - game.lineDy);

      // The frame blinks at half a second on and off, except while menuState is 4.
      if ((game.menuState != 4) && (
        (game.elapsedTime + game.pauseOffset) % 1000L < 500L))
        game.helper.drawFrame(g, 189, x + 67, y + 38);
    }
    if ((x = game.rightMeter / 1000) + game.sprites[246].right > 0) {
      game.helper.drawFrame(g, 246, x, 0);
      x += 16;
      String str = "" + game.leftCount;
      game.helper.drawText(g, x, 5, str, (byte)3);
    }
    if ((x = game.sliderX / 1000) < 176) {
      game.helper.drawFrame(g, 247, x, 0);
      x += 29;
      String str = "" + (game.hitsB + game.hitsA);
      game.helper.drawText(g, x, 5, str, (byte)3);
    }

    y = 204 - game.sprites[250].bottom;
    if ((x = game.sliderPos / 1000) < 176) {
      game.helper.drawFrame(g, 250, x, y);
      x += 7;
      if (digits == null) {
        y += 9;
        game.helper.drawText(g, x, y, label, (byte)3);
      } else {
        int w = game.sprites[251].right;
        // A leading '-' in the label is drawn on its own before the digit frames.
        if (label.indexOf('-') == 0) game.helper.drawText(g, x, y + 9, "-", (byte)3);
        y += 7;
        x += w;
        for (byte i = 0; i < digits.length; i = (byte)(i + 1)) {
          game.helper.drawFrame(g, digits[i], x, y);
          x += w;
        }
      }
    }
    x = 88 - game.sprites[248].right / 2;

    if ((y = game.bottomBar / 1000) + game.sprites[248].bottom > 0) {
      game.helper.drawFrame(g, 248, x, y);
      x += 8; y += 12;

      if (selected >= bars.length) {
        System.out.println("found");
      }
      for (byte i = 0; i < bars.length; i = (byte)(i + 1)) {
        if (bars[i] > 0) {
          // Bar heights are chosen at random from the range given by 7 and the bar value on every
          // frame, so the bars flicker.
          short h = (short)game.randomRange(7L, bars[i]);
          g.setColor(48640);
          g.fillRect(x + i * 3, y - h, 3, h);
          g.setColor(23040);
          g.drawLine(x + (i + 1) * 3 - 1, y - h, x + (i + 1) * 3 - 1, y);
        }
      }
    }
  }
}
