package taxi;
import javax.microedition.lcdui.Graphics;

public final class BattleTables {
  private static byte[] data;
  private Rect[] sprites;
  
  private static boolean initialized = false;
  
  int count;

  public static void drawVehicle(final GameCanvas context,
                                 final BattleTables tables,
                                 final Graphics g, final int body,
                                 final int[] body_params,
                                 final short cam_dx, final short cam_dy) {
    // Each vehicle record takes 17 ints
    int i = body * 17;
    // A vehicle with state 1 in slot 12 is not drawn at all.
    if (body_params[i + 12] == 1) {
      return;
    }
    int x = body_params[i + 0] / 1000;
    int y = body_params[i + 1] / 1000;
    int frame = -1;
    // Frame by vehicle type (11) and direction (10)
    switch (body_params[i + 11]) {
      case 1:
        switch (body_params[i + 10]) {
          case 0:
            frame = 184;
            break;
          case 1:
            frame = 175;
            break;
          case 2:
            frame = 181;
            break;
          case 3:
            frame = 178;
            break;
          default:
            break;
        }
        break;
      case 2:
        switch (body_params[i + 10]) {
          case 0:
            frame = 185;
            break;
          case 1:
            frame = 176;
            break;
          case 2:
            frame = 182;
            break;
          case 3:
            frame = 179;
            break;
          default:
            break;
        }
        break;
      case 3:
        switch (body_params[i + 10]) {
          case 0:
            frame = 186;
            break;
          case 1:
            frame = 177;
            break;
          case 2:
            frame = 183;
            break;
          case 3:
            frame = 180;
            break;
          default:
            break;
        }
        break;
      default:
        break;
    }
    // A type other than 1 to 3, or a direction other than 0 to 3, leaves frame at -1, and indexing
    // sprites with it throws ArrayIndexOutOfBoundsException.
    Rect sprite = GameCanvas.sprites[frame];
    // Positions are stored scaled by 1000, so dividing by 1000 gives pixels. The visibility test
    // joins its four edge checks with "or", so almost every vehicle passes it; view width 176 and
    // height 204 are the numbers used here.
    if ((x + sprite.right > cam_dx)
        || (x < cam_dx + 176)
        || (y + sprite.bottom > cam_dy)
        || (y < cam_dy + 204)) {
        // The frame is drawn centred on the vehicle position: half the sprite size is taken off
        // each axis.
        tables.drawFrame(g, frame, x - cam_dx - (sprite.right / 2), y - cam_dy
            - (sprite.bottom / 2));
        // State 3 also draws the marker frame 159, shifted by the context's mark offsets rather
        // than centred.
        if (body_params[i + 12] == 3) {
          tables.drawFrame(g, 159, x - cam_dx - context.markOffsetX, y - cam_dy
              - context.markOffsetY);
        }
    }
  }

  private static int[] generateRoutes(final GameCanvas context,
                                      final int[] map_data,
                                      final byte autos_per_way) {
    byte ways_count = 0;
    int i = 0;
    // Calculate map way count (82 ints per way)
    for (; i < map_data.length; i += 82) {
      ways_count++;
    }
    // Each way holds autos_per_way vehicles of 17 ints each. ways_count is a byte, so more than
    // 127 ways wraps negative and makes this size invalid.
    int[] result = new int[autos_per_way * 17 * ways_count];
    byte auto;
    byte p1 = -1;
    byte p2;
    for (byte way = 0; way < ways_count; way++, p1 = -1) {
      for (auto = 0; auto < autos_per_way; auto++) {
        i = (short)(way * autos_per_way * 17 + auto * 17);
        // Vehicle types cycle 3, 2, 1, so neighbouring vehicles on a way get different sprites.
        result[i + 11] = 3 - auto % 3;
        // Pick a segment whose ends are not both flagged
        for (;;) {
          // The first vehicle of a way picks a random start point. Later vehicles take the next
          // point, wrapping to 0. p1 resets to -1 for each way.
          if (p1 == -1) {
            p1 = (byte) context.randomInRange((long)(map_data[way * 82] - 1), context.randomBoolean(true));
          } else if (( ++p1 ) >= map_data[way * 82]) {
            p1 = 0;
          }
          p2 = (byte) ( p1 + 1 );
          if (p2 >= map_data[way * 82]) {
            p2 = 0;
          }
          // The loop ends once at least one end of the segment p1 to p2 is not flagged 1. If every
          // point of a way is flagged, it never ends.
          if ((map_data[way * 82 + 1 + p1 * 3 + 2] != 1)
              || (map_data[way * 82 + 1 + p2 * 3 + 2] != 1)) {
            break;
          }
        }
        // Odd vehicles swap the ends with an XOR swap, so they drive the segment in the opposite
        // direction.
        if ((auto & 1) == 1) {
          p1 ^= p2;
          p2 ^= p1;
          p1 ^= p2;
        }
        int p1x = map_data[way * 82 + 1 + p1 * 3 + 0];
        int p1y = map_data[way * 82 + 1 + p1 * 3 + 1];
        int p2x = map_data[way * 82 + 1 + p2 * 3 + 0];
        int p2y = map_data[way * 82 + 1 + p2 * 3 + 1];
        int transition_direction;
        // Segments must be axis-aligned. The random offset along the segment is taken from the
        // signed length on the axis that changes.
        if (p1x == p2x) {
          transition_direction = context.randomInRange((long)(p2y - p1y), context.randomBoolean(true));
        } else if (p1y == p2y) {
          transition_direction = context.randomInRange((long)(p2x - p1x), context.randomBoolean(true));
        } else {
          throw new IllegalStateException("Wrong way points: p1=" + p1
                                          + ", p2=" + p2 + "; way=" + way);
        }
        result[i + 2] = context.scaleToPercent(8, 25, 0);
        result[i + 4] = p1;
        result[i + 5] = p2;
        result[i + 12] = 0;
        result[i + 6] = way;
        setSegmentTarget(context.elapsedTime, result,
                         way * autos_per_way + auto, p1x, p1y, p2x, p2y,
                         transition_direction , true);
      }
    }
    return result;
  }

  private static void steerVehicle(final GameCanvas context, final byte body,
                                   final int[] body_data,
                                   final int[] body_params,
                                   final int[] map_data) {
    // Each body record takes 19 ints
    int i = 19 * body;
    int dir = body_data[i + 10];
    int x = body_data[i + 0] / 1000;
    int y = body_data[i + 1] / 1000;
    // Start of the current way's points
    int cw = 12 * body_data[i + 17] + 1;
    // Waypoints in this layout are packed, one int per point; the way holds 12 ints, a count and
    // then the points.
    int[] p1 = unpackPoint(map_data[cw + body_data[i + 6]]);
    p1[0] *= 1000;
    p1[1] *= 1000;
    boolean stuck = false;
    int spd = 4900;
    int cut_range_square;
    for (byte j = 0; j < context.bodyCount; j++) {
      if (j != body) {
        int k = j * 19;
        int ox = body_data[k + 0] / 1000;
        int oy = body_data[k + 1] / 1000;
        byte other_car_dir = (byte) body_data[k + 10];
        cut_range_square = (x - ox) * (x - ox) + (y - oy) * (y - oy);
        // Only bodies within 70 pixels (70 squared is 4900) are checked. They must also be closer
        // than the nearest blocker found so far.
        if ((cut_range_square > 4900) || (cut_range_square > spd)) {
          continue;
        }
        if (dir == body_data[k + 10]) {
          // Same-direction bodies count only within 38 pixels (38 squared is 1444). They must also
          // be within 2 pixels in the same lane and ahead in the direction of travel.
          if (cut_range_square > 1444) {
            continue;
          }
          boolean blocks = false;
          switch (dir) {
            case 0:
            case 1:
              if ((x <= ox + 2) && (x >= ox - 2)) {
                if (((dir == 0) && (y > oy))
                          || ((dir == 1) && (y < oy))) {
                  blocks = tryTurn(body, dir, k, body_data, map_data);
                }
              }
              break;
            case 2:
            case 3:
              if ((y <= oy + 2) && (y >= oy - 2)) {
                if (((dir == 2) && (x > ox))
                           || ((dir == 3) && (x < ox))) {
                  blocks = tryTurn(body, dir, k, body_data, map_data);
                }
              }
              break;
            default:
              break;
          }
          // spd ends as the squared distance to the nearest blocker that tryTurn accepted.
          if (blocks && (cut_range_square < spd)) {
              spd = cut_range_square;
              stuck = true;
          }
        } else {
          // Half the body's own side-view sprite width sets how wide a crossing counts as
          // overlapping. Type 0 to 5 must match the frames in drawVehicleSprite.
          int half_car_side = 0;
          switch (body_data[i + 16]) {
            case 0:
              half_car_side = GameCanvas.sprites[170].right;
              break;
            case 1:
              half_car_side = GameCanvas.sprites[269].right;
              break;
            case 2:
              half_car_side = GameCanvas.sprites[271].right;
              break;
            case 3:
              half_car_side = GameCanvas.sprites[267].right;
              break;
            case 4:
              half_car_side = GameCanvas.sprites[268].right;
              break;
            case 5:
              half_car_side = GameCanvas.sprites[270].right;
              break;
            default:
              break;
          }
          half_car_side /= 2;
          switch (dir) {
            case 0:
              if ((other_car_dir == 2) && (x - half_car_side < ox)
                  && (y - half_car_side > oy)) {
                if (tryTurn(body, dir, k, body_data, map_data)) {
                  if (cut_range_square < spd) {
                    spd = cut_range_square;
                    stuck = true;
                  }
                }
              }
              break;
            case 1:
              if ((other_car_dir == 3) && (x + half_car_side > ox)
                  && (y + half_car_side < oy)) {
                if (tryTurn(body, dir, k, body_data, map_data)) {
                  if (cut_range_square < spd) {
                    spd = cut_range_square;
                    stuck = true;
                  }
                }
              }
              break;
            case 2:
              if ((other_car_dir == 1) && (y + half_car_side > oy)
                  && (x - half_car_side > ox)) {
                if (tryTurn(body, dir, k, body_data, map_data)) {
                  if (cut_range_square < spd) {
                    spd = cut_range_square;
                    stuck = true;
                  }
                }
              }
              break;
            case 3:
              if ((other_car_dir == 0) && (y - half_car_side < oy)
                  && (x + half_car_side < ox)) {
                if (tryTurn(body, dir, k, body_data, map_data)) {
                  if (cut_range_square < spd) {
                    spd = cut_range_square;
                    stuck = true;
                  }
                }
              }
              break;
            default:
              break;
          }
        }
      }
    }
    // Nothing blocks the body any more: restore its previous state
    if (!stuck && (body_data[i + 12] == 1)) {
      body_data[i + 12] = body_data[i + 13];
      switch (dir) {
        case 0:
          // From Down to Up
        case 1:
          // From Up to Down:
          body_data[i + 5] = (unpackPoint(map_data[cw
                                    + body_data[i + 6]]))[1]
                                   * 1000;
          break;
        case 2:
          // From Right to Left
        case 3:
          // From Left to Right:
          body_data[i + 5] = (unpackPoint(map_data[cw
                                    + body_data[i + 6]]))[0]
                                   * 1000;
          break;
        default:
          break;
      }
      initWalker(context.elapsedTime, i, body_data, map_data);
    }
    // Entering the blocked state saves the current state in slot 13. States 6 and 7 are saved as 4
    // and 5.
    if (stuck && (body_data[i + 12] != 1)) {
      body_data[i + 13] = body_data[i + 12];
      body_data[i + 12] = 1;
      switch (body_data[i + 13]) {
        // From state 6 the linked vehicle, whose index is in slot 15, is made drawable again and
        // flagged in slot 3. The method then returns without further changes.
        case 6:
          body_data[i + 13] = 4;
          int man = body_data[i + 15] * 17;
          body_params[man + 12] = 0;
          body_params[man + 3] = 1;
          return;
        case 7:
          body_data[i + 13] = 5;
          break;
        default:
          break;
      }
    }
  }

  /**
   * This sets a stop target 18 pixels (18000 scaled) behind the obstacle, but never past the
   * body's current position. It returns false when that point would lie beyond the waypoint, so
   * the obstacle does not block.
   */
  private static boolean tryTurn(final int me, final int my_dir,
                                 final int obstacle, final int[] body_data,
                                 final int[] map_data) {
    int other_max = -1;
    int i = 19 * me;
    // Current target waypoint
    int[] cw = unpackPoint(map_data[12 * body_data[i + 17] + 1
                                    + body_data[i + 6]]);
    switch (my_dir) {
      case 0:
        other_max = body_data[obstacle + 1] + 18000;
        if (other_max <= cw[1] * 1000) {
          other_max = -1;
        } else {
          if (other_max > body_data[i + 1]) {
            other_max = body_data[i + 1];
          }
        }
        break;
      case 1:
        other_max = body_data[obstacle + 1] - 18000;
        if (other_max >= cw[1] * 1000) {
          other_max = -1;
        } else {
          if (other_max < body_data[i + 1]) {
            other_max = body_data[i + 1];
          }
        }
        break;
      case 2:
        other_max = body_data[obstacle + 0] + 18000;
        if (other_max <= cw[0] * 1000) {
          other_max = -1;
        } else {
          if (other_max > body_data[i + 0]) {
            other_max = body_data[i + 0];
          }
        }
        break;
      case 3:
        other_max = body_data[obstacle + 0] - 18000;
        if (other_max >= cw[0] * 1000) {
          other_max = -1;
        } else {
          if (other_max < body_data[i + 0]) {
            other_max = body_data[i + 0];
          }
        }
        break;
      default:
        break;
    }
    // -1 doubles as "no stop". A real stop coordinate of exactly -1 would be taken as no stop.
    if (other_max != -1) {
      body_data[i + 5] = other_max;
      return true;
    }
    return false;
  }

  public static void drawVehicleSprite(final GameCanvas context,
                                       final BattleTables tables,
                                       final Graphics g, final byte body,
                                       final int[] body_params,
                                       final short cam_dx, final short cam_dy) {
    Rect sprite = null;
    int frame = -1;
    int type = body_params[body * 19 + 16];
    // Frame by direction (10) and body type (16)
    switch (body_params[body * 19 + 10]) {
      case 0:
        switch (type) {
          case 0:
            frame = 171;
            break;
          case 1:
            frame = 278;
            break;
          case 2:
            frame = 276;
            break;
          case 3:
            frame = 272;
            break;
          case 4:
            frame = 274;
            break;
          case 5:
            frame = 280;
            break;
          default:
            break;
        }
        break;
      case 1:
        switch (type) {
          case 0:
            frame = 172;
            break;
          case 1:
            frame = 277;
            break;
          case 2:
            frame = 279;
            break;
          case 3:
            frame = 275;
            break;
          case 4:
            frame = 273;
            break;
          case 5:
            frame = 281;
            break;
          default:
            break;
        }
        break;
      case 2:
        switch (type) {
          case 0:
            frame = 170;
            break;
          case 1:
            frame = 269;
            break;
          case 2:
            frame = 271;
            break;
          case 3:
            frame = 267;
            break;
          case 4:
            frame = 268;
            break;
          case 5:
            frame = 270;
            break;
          default:
            break;
        }
        break;
      case 3:
        switch (type) {
          case 0:
            frame = 169;
            break;
          case 1:
            frame = 263;
            break;
          case 2:
            frame = 265;
            break;
          case 3:
            frame = 266;
            break;
          case 4:
            frame = 262;
            break;
          case 5:
            frame = 264;
            break;
          default:
            break;
        }
        break;
      default:
        break;
    }
    // An unknown direction or type leaves frame at -1 and indexing sprites with it throws. Here
    // the centring is done before the visibility test.
    sprite = GameCanvas.sprites[frame];
    short x = (short)(body_params[body * 19
                                  + 0] / 1000 - sprite.right / 2);
    short y = (short)(body_params[body * 19
                                  + 1] / 1000 - sprite.bottom / 2);
    if ((x + sprite.right > cam_dx) || (x < cam_dx + 176)
        || (y + sprite.bottom > cam_dy) || (y < cam_dx + 204)) {
      tables.drawFrame(g, frame, x - cam_dx, y - cam_dy);
      // A value of -1 in slot 18 means no badge. Any other value is drawn as a frame, raised by
      // badgeOffsetY.
      if (body_params[body * 19 + 18] != -1) {
        tables.drawFrame(g, body_params[body * 19
                      + 18], x - cam_dx, y - cam_dy - context.badgeOffsetY);
      }
    }
  }

  private static void advanceWaypoint(final GameCanvas context, final byte body,
                                      final int new_waypoint,
                                      final int[] body_data,
                                      final int[] map_data,
                                      final boolean original_car) {
    short i = (short)(19 * body);
    short cw = (short)(12 * body_data[i + 17]);
    int[] p1 = unpackPoint(map_data[cw + 1 + new_waypoint]);
    // The target becomes the point after new_waypoint, wrapping to 0 at the way's point count.
    int next_waypoint = new_waypoint + 1;
    if (next_waypoint >= map_data[cw]) {
      next_waypoint = 0;
    }
    int[] p2 = unpackPoint(map_data[cw + 1 + next_waypoint]);
    // Store new waypoint
    body_data[i + 6] = next_waypoint;
    boolean turn = false;
    boolean move_back = false;
    if (p1[1] == p2[1]) {
      // Horizontal
      body_data[i + 5] = p2[0] * 1000;
      if (original_car) {
        // Start at a random point of the segment
        p1[0] += context.randomInRange((long)(p2[0] - p1[0]), context.randomBoolean(true));
      }
      if (p1[0] < p2[0]) {
        body_data[i + 10] = 3;
        if (body_data[i + 11] < 0) {
          turn = true;
        }
      } else {
        body_data[i + 10] = 2;
        if (body_data[i + 11] > 0) {
          turn = true;
        }
        move_back = true;
      }
    } else {
      // Vertical
      body_data[i + 5] = p2[1] * 1000;
      if (original_car) {
        // Start at a random point of the segment
        p1[1] += context.randomInRange((long)(p2[1] - p1[1]), context.randomBoolean(true));
      }
      if (p1[1] < p2[1]) {
        body_data[i + 10] = 1;
        if (body_data[i + 11] < 0) {
          turn = true;
        }
      } else {
        body_data[i + 10] = 0;
        if (body_data[i + 11] > 0) {
          turn = true;
        }
        move_back = true;
      }
    }
    // Slot 11 is clamped to the range -6 to 6. Its sign is flipped when it does not match the new
    // heading: negative while moving toward larger coordinates means a turn.
    if ((body_data[i + 11] < 0) && (body_data[i + 11] < -6)) {
      body_data[i + 11] = -6;
    } else if ((body_data[i + 11] > 0) && (body_data[i + 11] > 6)) {
      body_data[i + 11] = 6;
    }
    if (turn) {
      body_data[i + 11] = -body_data[i + 11];
    }
    body_data[i + 2] = body_data[i + 11];
    body_data[i + 7] = (int) context.elapsedTime;
    // Moving toward smaller coordinates (directions 0 and 2) gets step -24; otherwise the step is
    // 24.
    body_data[i + 3] = move_back ? -24 : 24;
    body_data[i + 0] = p1[0] * 1000;
    body_data[i + 1] = p1[1] * 1000;
    // Slots 8 and 9 record the segment start together with the time in slot 7. Position is
    // presumably measured from that start.
    body_data[i + 8] = body_data[i + 0];
    body_data[i + 9] = body_data[i + 1];
    body_data[i + 4] = 0;
  }
}
