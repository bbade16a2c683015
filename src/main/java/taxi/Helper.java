package taxi;
import javax.microedition.lcdui.Graphics;

// Static helpers for route drawing, the gauge and slot layout, HUD sliding and the stepping of
// vehicles along road segments.
public final class Helper {
    private static byte[] bytes;
    private static int offset;
    private static int length;
    int first;
    int second;

    
    public static void drawRoute(int routeTable[], Graphics g, byte routeIndex, int scrollX, int scrollY, boolean highlight) {
        byte route = routeIndex;
        int data[]  = routeTable;
        // Routes occupy 12 ints each: an edge count followed by up to 11 packed points; the last
        // point links back to the first, closing the outline.
        int base = route * 12;
        int nedges = data[base + 0];
        base++;
        for(byte i= 0 ; i < nedges; i++) {
            int[] points1 = unpackPoint(data[base+i]);
            int[] points2;
            if(i < nedges -1 ) points2 = unpackPoint(data[base+i+1]);
            else points2 = unpackPoint(data[base]);
            g.setColor(highlight?1316070:15078420);
            int x1 = points1[0] - scrollX;
            int y1 = points1[1] - scrollY;
            int x2 = (points2[0] - scrollX);
            int y2 = (points2[1] - scrollY);
            // skip straight edges that lie wholly off screen
            if(y1 == y2 && (y1<0 || y1 > 204) ) continue;
            if(x1==x2 && (x1<0 || x1 > 176)) continue;
            if(x1>x2) {
                int tempx = x2;
                x2 = x1;
                x1 = tempx;
            }
            if(y1>y2) { 
                int tempy = y2;
                y2 = y1;
                y1 = tempy;
            }
            if(x1<0) x1 = 0;
            if(y1<0) y1 = 0;
            if(x2>176) x2 = 176;
            if(y2>204) y2 = 204;
            // Draws a 2-pixel-thick strip centred on the edge; edges are assumed horizontal or
            // vertical.
            g.fillRect(x1 - 1,y1-1,x2==x1?2:x2-x1,x2==x1?y2-y1+2:2);
        }
    }
    public static void drawFareGauge(Game m, Graphics g2, short gaugeValues[], short gaugeLevel, boolean interactive, long time) {
        int windowLeft = (176 - m.panelWidth) / 2;
        int windowTop = (204 - m.panelHeight) / 2;
        int mm[] = m.layoutPanel(g2, 88, 102, m.panelWidth, m.panelHeight, time,(byte)1,interactive,m.menuState);
        m.menuState = (byte)mm[0];
        m.selectedIndex=mm[1];
        if(m.menuState == 2) {
            int titleX = windowLeft + (m.panelWidth - m.helper.measureText(m.label,(byte)0))/2;
            int titleY = windowTop + m.clampedValue(m.panelHeight, 4L);
            m.helper.drawText(g2, titleX, titleY, m.label,(byte)0);

            int gaugeX= windowLeft + m.barLeft	;
            int gaugeY = windowTop + m.barTop + m.barSpacing;

            m.drawGaugeBar(g2, gaugeValues, gaugeX, gaugeY, gaugeLevel, 10, false);

            int rate100X = gaugeX - m.helper.measureText("100%",(byte)1) - 2;
            int rate100Y = gaugeY - m.barSpacing - m.fontHeights[1]/2;
            m.helper.drawText(g2, rate100X, rate100Y, "100%", (byte)1);
            int rate50X = gaugeX - m.helper.measureText("50%",(byte)1) - 2;
            int rate50Y = gaugeY - m.barSpacing/2 - m.fontHeights[1]/2;
            m.helper.drawText(g2, rate50X, rate50Y, "50%", (byte)1);
            int rate0X = gaugeX - m.helper.measureText("0%",(byte)1) - 2;
            int rate0Y = gaugeY - m.fontHeights[1]/2;
            m.helper.drawText(g2, rate0X, rate0Y, "0%", (byte)1);
            int lineX = gaugeX + m.gaugeX + m.gaugeWidth + 1;
            int lineY = gaugeY - m.gaugeOffsetY;
            m.helper.drawFrame(g2, 286, lineX, lineY);
        }
    }
    /**
     * Each slot's drawing offset depends on how many earlier slots share its stop, so the counts
     * are updated in slot order.
     */
    private static void initSlots(Game game,short frameTable[], int stopTable[], int stopBase, boolean selectedInclude, int slotCount) {
        game.slotCounts = new byte[slotCount];
        game.slotOffsets = new int[5];
        game.slotFrames = new short[game.slotOffsets.length];
        for(byte i=0;i<5;i++){
            byte[] slot= game.getSlotRecord(i);
            if (slot != null) {
                byte stopIndex = slot[2];
                    game.slotFrames[i] = frameTable[slot[0] * 8 + 6];
                // When selectedInclude is set, the selected slot is skipped here so it is not
                // counted and is placed after all others.
                if (!selectedInclude || i != game.selectedSlot) game.slotOffsets[i] = computeStopOffset(stopIndex, game.slotCounts, stopTable, stopBase);
                else continue;
                game.slotCounts[stopIndex]++;
            }
        }
        // the selected slot is placed last, without being counted
        if ( selectedInclude ) {
            byte[] slot = game.getSlotRecord(game.selectedSlot);
            byte stopIndex=slot[2];
            game.slotOffsets[game.selectedSlot] = computeStopOffset(stopIndex, game.slotCounts, stopTable, stopBase);
        }
        return ;
    }
    /**
     * Score rises with paused-style elapsed time scaled over 120000 ms; no change means no score
     * or text update.
     */
    private static short syncClock(Game game,int range,int previous) {
        int curime=(int)(game.elapsedTime - game.pauseStart);
        int value = game.clampedValue(range, game.ratioOf(curime,120000));
        if((value-previous) == 0 ) return (short)previous;
        game.score += value-previous;
        game.scoreText = game.formatNumber(game.score, 4, true);
        game.scoreTime = (int)game.elapsedTime;
        game.scoreDirty = true;
        game.scoreIndex=  0;
        for( byte i=0;i<game.digitSlots.length;i++) {
            // Each digit slot gets one of five frames from 251 upward.
            int digit = game.clampedValue(5, game.randomBoolean(true));
            game.digitFrames[i] = (short)(251 + digit);
            game.digitSlots[i] = game.digitFrames[i];
        }
        return (short)value;

    }
    private static void animateHud(Game g){
        // Each HUD part slides in thousandths of a pixel: toward 0 or the screen edge 176 when
        // opening, off by its sprite size when closing.
        int target = g.direction > 0 ? 0 : -g.sprites[156].value * 1000;
        boolean reachedA=false;
        if( g.posA != target ) {
            g.motion[0] = g.posA;
            g.motion[2] = g.direction;
            g.motion[3] = g.moveStart;
            g.motion[4] = g.savedA;
            g.motion[5] = 0;
            g.motion[6] = 0;
            g.stepMotion(g.motion, target, target, 0, 0,true, true);
            g.posA = g.motion[0];
            if( g.motion[6] == 4) {
                g.posA = target; reachedA=true;
            }
        }
        target = g.direction > 0 ? 0 : -g.sprites[246].value * 1000;
        boolean reachedB=false;
        if( g.posB != target ) {
            g.motion[0] = g.posB;
            // Speeds are scaled by sprite size over sprite 156's size so all parts arrive
            // together; a zero size for sprite 156 would divide by zero.
            g.motion[2] = g.direction * g.sprites[246].value / g.sprites[156].value;
            g.motion[3] = g.moveStart;
            g.motion[4] = g.savedB;
            g.stepMotion(g.motion, target, target, 0, 0,true, true);
            g.posB = g.motion[0];
            if( g.motion[6] == 4) {
                g.posB = target; reachedB=true;
            }
        }
        target = g.direction < 0 ? 176 :176-g.sprites[246].value;
        target = target * 1000;
        boolean reachedC=false;
        if( g.posC != target ) {
            g.motion[0] = g.posC;
            g.motion[2] = -g.direction * g.sprites[246].value / g.sprites[156].value;
            g.motion[3] = g.moveStart;
            g.motion[4] = g.savedC;
            g.stepMotion(g.motion, target, target, 0, 0,true, true);
            g.posC = g.motion[0];
            if( g.motion[6] == 4) {
                g.posC = target; reachedC=true;
            }
        }
        target = g.direction < 0 ? 176 :176-g.sprites[250].value;
        target = target * 1000;
        boolean reachedD=false;
        if( g.posD != target ) {
            g.motion[0] = g.posD;
            g.motion[2] = -g.direction * g.sprites[250].value / g.sprites[156].value;
            g.motion[3] = g.moveStart;
            g.motion[4] = g.savedD;
            g.stepMotion(g.motion, target, target, 0, 0,true, true);
            g.posD = g.motion[0];
            if( g.motion[6] == 4) {
                g.posD = target; reachedD=true;
            }
        }
        target = g.direction > 0 ? 0 : -g.sprites[248].limit * 1000;
        boolean reachedE=false;
        if( g.posE != target ) {
            g.motion[0] = g.posE;
            g.motion[2] = g.direction * g.sprites[248].limit / g.sprites[156].value;
            g.motion[3] = g.moveStart;
            g.motion[4] = g.savedE;
            g.stepMotion(g.motion, target, target, 0, 0,true, true);
            g.posE = g.motion[0];
            if( g.motion[6] == 4) {
                g.posE = target; reachedE=true;
            }
        }
        // done becomes true only after all five parts report motion state 4 on this call; any part
        // already at its target has a reached flag that stays false.
        if( reachedA == true && reachedB == true && reachedC == true && reachedE == true && reachedD == true) g.done=true;
        return ;
    }
    private static void advanceSegment(long gameTime,int[] vehicles,int[] routes,int routeIndex,int vehicleIndex){
        int route = 82*routeIndex;
        int segment = 17*vehicleIndex;
        vehicles[4 + segment] = vehicles[5+segment];
        // even vehicles run forward along the route, odd ones backward
        if((vehicleIndex&01) ==0 ){
            // Wraps the point index around the route: forward past the last point goes to 0,
            // backward below 0 goes to the last point (count minus one).
            vehicles[5+segment] = (vehicles[segment+5]+1)<routes[route]? vehicles[segment+5]+1:0;
        } else vehicles[5+segment] = (vehicles[segment+5]-1) >=0? vehicles[segment+5]-1:routes[route]-1;
        int ofst= 1+3*vehicles[4+segment];
        int current1=routes[route+ofst+0];
        int current2=routes[route+ofst+1];
        int start= routes[route+ofst+2];
        ofst=1+3*vehicles[5+segment];
        int end1=routes[route+ofst+0];
        int end2=routes[route+ofst+1];
        // Flag 2 marks a segment whose two ends are both flagged 1; any other segment clears slot
        // 12.
        if( start==routes[route+ofst+2] && start == 1) vehicles[segment+12]=2;
        else vehicles[segment+12]=0;
        setSegmentTarget(gameTime, vehicles, vehicleIndex, current1, current2, end1, end2, 0, false);
        return ;
    }
    private static void setSegmentTarget(long time, int[] vehicles, int vehicleIndex, int fromX, int fromY, int toX, int toY, int offset, boolean waiting) {
        int base = vehicleIndex * 17;
        boolean reverse = false;
        // Direction codes: 0 and 1 run along y (decreasing and increasing), 2 and 3 along x
        // (decreasing and increasing); the speed sign in slot 2 is flipped to match, keeping its
        // magnitude.
        if(fromY == toY) {
            if(fromX < toX) {
                vehicles[base + 10] = 3;
                if(vehicles[base + 2] < 0)
                    reverse = true;
            } else {
                vehicles[base + 10] = 2;
                if(vehicles[base + 2] > 0)
                    reverse = true;
            }
            // A nonzero offset shifts the start along the axis of travel only; coordinates are
            // kept in thousandths of a pixel.
            if(offset != 0)
                vehicles[base + 0] = (fromX + offset) * 1000;
            else
                vehicles[base + 0] = fromX * 1000;
            vehicles[base + 1] = fromY * 1000;
        } else {
            if(fromY < toY) {
                vehicles[base + 10] = 1;
                if(vehicles[base + 2] < 0)
                    reverse = true;
            } else {
                vehicles[base + 10] = 0;
                if(vehicles[base + 2] > 0)
                    reverse = true;
            }
            if(offset != 0)
                vehicles[base + 1] = (fromY + offset) * 1000;
            else
                vehicles[base + 1] = fromY * 1000;
            vehicles[base + 0] = fromX * 1000;
        }
        if(reverse)
            vehicles[base + 2] = -vehicles[base + 2];
        // Slots 7, 8 and 9 hold the time and position at segment start, the anchor from which
        // moveSegment measures distance; state 5 means waiting, 1 means moving.
        vehicles[base + 7] = (int)time;
        vehicles[base + 8] = vehicles[base + 0];
        vehicles[base + 9] = vehicles[base + 1];
        vehicles[base + 3] = waiting ? 5 : 1;
    }
    private static void stepSegment(Game game ,byte s_idx, int[] vehicleData, int[] idx){
        // This record uses a stride of 19, while the moveSegment and advanceSegment records use
        // 17.
        short idx_pos=(short)(19*s_idx);
        if(vehicleData[idx_pos+4] == 5) return ;
        int target1=-1,target2=-1;
        switch(vehicleData[idx_pos+10]){
            case 0:
            case 1:
                target1=vehicleData[idx_pos+1];
                target2=vehicleData[idx_pos+9];
                break;
            case 2:
            case 3:
                target1=vehicleData[idx_pos+0];
                target2=vehicleData[idx_pos+8];
                break;
            default:
                break;
        }
        // Stop point 20000 units (20 pixels) short of the target on the approach side; it
        // collapses to the target itself when that would be negative, past the target, or the
        // remaining distance is under 40 units.
        int stoptime=target2<vehicleData[idx_pos+5]?vehicleData[idx_pos+5]-20000:vehicleData[idx_pos+5]+20000;
        switch(vehicleData[idx_pos+10]){
            case 0:
            case 2:
                if(stoptime<0||stoptime<=vehicleData[idx_pos+5]||
                        abs(vehicleData[idx_pos+5]-vehicleData[idx_pos+8])<40) stoptime = vehicleData[idx_pos+5];
                break;
            case 1:
            case 3:
                if(stoptime<0||stoptime>=vehicleData[idx_pos+5]||
                        abs(vehicleData[idx_pos+5]-vehicleData[idx_pos+9])<40) stoptime = vehicleData[idx_pos +5];
                break;
        }
        game.motion[0]=target1;
        game.motion[1]=vehicleData[idx_pos+11];
        game.motion[2]=vehicleData[idx_pos+3];
        game.motion[3]=vehicleData[idx_pos+7];
        game.motion[4]=target2;
        game.motion[5]=vehicleData[idx_pos+2];
        game.motion[6]=vehicleData[idx_pos+4];
        game.stepMotion(game.motion, vehicleData[idx_pos+5], stoptime, 35, 6,true, false);
        // Copies back every field stepMotion may have changed; positions go back to the slots the
        // direction code chose, so motion[0] and motion[4] must match the axis picked above.
        vehicleData[idx_pos+3]=game.motion[2];
        vehicleData[idx_pos+11]= game.motion[1];
        vehicleData[idx_pos+7] = game.motion[3];
        vehicleData[idx_pos+2] = game.motion[5];
        vehicleData[idx_pos+4] = game.motion[6];
        switch(vehicleData[idx_pos+10]) {
            case 0:
            case 1:
                vehicleData[idx_pos + 1] = game.motion[0];
                vehicleData[idx_pos + 9] = game.motion[4];
                break;
            case 2:
            case 3:
                vehicleData[idx_pos + 0] = game.motion[0];
                vehicleData[idx_pos + 8] = game.motion[4];
                break;
            default:
                break;
        }
        // Mode 1 freezes the record once its motion completes (state 5, slot 11 zeroed); modes 6
        // and 7 stay put at the end; any other mode moves on to the next segment.
        if(vehicleData[idx_pos+12]==1) {
            if (vehicleData[idx_pos + 4] == 4) {
                vehicleData[idx_pos + 4] = 5;
                vehicleData[idx_pos + 11] = 0;
                return;
            }
        } else if(vehicleData[idx_pos+4]==4){
            int routeIndex=vehicleData[idx_pos+6];
            switch(vehicleData[idx_pos+12]){
                case 6:
                case 7:
                    return;
            }
            advanceVehicle(game, s_idx, routeIndex, vehicleData, idx, false);
            return;
        } 
    }
    private static void moveSegment(Game g, int vehicles[], int routes[], int i, int activeSlots[], boolean allowResume){
        int ii = 17*i;
        byte routeIndex = (byte)vehicles[ii+6];
        // state 5: waiting until the way ahead is clear
        if(vehicles[ii+3] == 5 ) {
            if( !allowResume || !isPathClear(vehicles, activeSlots, i) ) {
                // Keeps pushing the segment start time forward while waiting, so the time-based
                // position in the next step does not jump by the whole wait.
                vehicles[ii+7] = (int)g.elapsedTime;
                return ;
            } else vehicles[ii + 3] = 1;
        }
        int routeBase = 82*routeIndex;
        int jj = 1+ 3*vehicles[ii + 5];
        if(vehicles[ii+3] == 4) {
            advanceSegment(g.elapsedTime,vehicles,routes,routeIndex,i);
            int nextJj = 1+ 3*vehicles[ii + 5];
            // Two consecutive points flagged 1 form a guarded section; the vehicle enters it only
            // when isPathClear allows, otherwise it parks in state 5.
            if(routes[routeBase + jj + 2] == 1) {
                if(routes[routeBase+nextJj+2] == 1)
                    if(!isPathClear(vehicles, activeSlots, i)) {
                        vehicles[ii + 3] = 5;
                        return;
                    }
            }
        }
        int target1=-1,target2=-1;
        switch(vehicles[ii+10]) {
            case 0:
            case 1:
                target1 = vehicles[ii + 9];
                target2 = routes[routeBase+jj+1];
                break;
            case 2:
            case 3:
                target1 = vehicles[ii + 8];
                target2 = routes[routeBase+jj+0];
                break;
            default:
                break;
        }
        target2*=1000;
        // Position is linear in time from the anchor (slot 8 or 9) taken at the segment start, not
        // incremental, so a stale slot 7 time makes the vehicle jump; speed 1 over 500 ms moves
        // 500 units, half a pixel.
        int position = target1+vehicles[ii+2]*(int)(g.elapsedTime-vehicles[ii+7]);
        // Overshooting the segment end snaps to it and sets state 4, which on the next call
        // advances to the following segment.
        if(vehicles[ii+2]>0&&position>target2||vehicles[ii+2]<0&&position<target2) {
            position = target2;
            vehicles[ii+3]=4;
        }
        switch(vehicles[ii+10]){
            case 0:
            case 1:
                vehicles[ii+1]=position;
                break;
            case 2:
            case 3:
                vehicles[ii+0]=position;
                return ;
            default:
                break;
        }
        return ;
    }
    private static boolean isPathClear(int[] vehicles, int[] routeData, int i) {
        if(routeData==null) return true;
        int base=17*i;
        int a_0x = vehicles[base+0]/1000;
        int a_0y = vehicles[base+1]/1000;
        int a_10 = vehicles[base+10];
        // Other records are scanned at stride 19, and only those within 66 pixels (distance
        // squared compared to 66*66) are tested.
        for(int j=0;j<routeData.length-1;j+=19) {
            int routeData_0x=routeData[j+0]/1000;
            int routeData_0y=routeData[j+1]/1000;
            int routeData_10=routeData[j+10];
            if((routeData_0x-a_0x)*(routeData_0x-a_0x)
                    +(routeData_0y-a_0y)*(routeData_0y-a_0y)
                    <=66*66) {
                switch(a_10){
                    case 0:
                    case 1:
                        switch(routeData_10){
                            case 0:
                            case 1:
                                if(!isCrossingClear(a_0x,a_0y,routeData_0x,routeData_0y,
                                        routeData_10)) return false;
                                break;
                            default:
                                break;
                        }
                        // falls through
                    case 2:
                    case 3:
                        switch(routeData_10){
                            case 2:
                            case 3:
                                if(!isCrossingClear(a_0x,a_0y,routeData_0x,routeData_0y,
                                        routeData_10)) return false;
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                // Blocks when another vehicle lies up to 15 pixels ahead on the axis of travel,
                // unless it is moving away across more than 9 pixels sideways.
                switch(a_10){
                    case 0:
                        if(routeData_0y>a_0y||routeData_0y<a_0y-15) break;
                        if(routeData_10==2&&
                                routeData_0x+9<a_0x) break;
                        if(routeData_10==3&&
                                routeData_0x-9>a_0x) break;
                        return false; 
                    case 1:
                        if(routeData_0y<a_0y||routeData_0y>a_0y+15) break;
                        if(routeData_10==2&&
                                routeData_0x+9<a_0x) break;
                        if(routeData_10==3&&
                                routeData_0x-9>a_0x)  break;
                        return false;
                    case 2:
                        if(routeData_0x>a_0x||routeData_0x<a_0x-15) break;
                        if(routeData[j+10]==1&&
                                routeData_0y-9>a_0y) break;
                        if(routeData[j+10]==0&&
                                routeData_0y+9<a_0y) break;
                        return false;  
                    case 3: 
                        if(routeData_0x<a_0x||routeData_0x>a_0x+15) break;
                        if(routeData[j+10]==1&&
                                routeData_0y-9>a_0y) break;
                        if(routeData[j+10]==0&&
                                routeData_0y+9<a_0y) break;
                        return false;
                }
            }
        }
        return true;
    }
    private static void addSegmentPoint(int packed[], byte routeIndex, int x, int y, byte direction) {
        int idx = 82 * routeIndex;
        int point_count = packed[idx];
        // Point count is stored in the first cell of each 82-int route block, so a block holds at
        // most 27 points of three ints (x, y, flag); nothing here stops it from overflowing into
        // the next route.
        packed[idx] = (short)(point_count + 1);
        idx += 1 + 3 * point_count;
        packed[idx++] = x;
        packed[idx++] = y;
        packed[idx] = direction;
    }
    private static void releaseBuffers(Game _this) {
        _this.slotTable = null;
        _this.slotCounts = null;
        _this.routeData = null;
        _this.walkerData = null;
        _this.pathData = null;
        _this.segmentData = null;
        _this.slotOffsets = null;
        _this.slotFrames = null;
        _this.cabData = null;
        _this.scoreBuffer = null;
        _this.digitFrames= null;
        _this.digitSlots=null;
        _this.digitSlots=null;
        _this.digitFrames=null;
        _this.vehicleBuffer=null;
        _this.frameBuffer=null;
    }
    
    private static void startAnimation(Game g, boolean dir) {
        // Speed is 860 per millisecond in thousandths of a pixel; the saved positions and start
        // time form the anchor for animateHud.
        g.direction = dir ? 860 : -860;
        g.done=false;
        g.moveStart=(int)g.elapsedTime;
        g.savedA = g.posA;
        g.savedB = g.posB;
        g.savedC = g.posC;
        g.savedD = g.posD;
        g.savedE = g.posE;
        g.forward = dir;
        return ;
   }
}
