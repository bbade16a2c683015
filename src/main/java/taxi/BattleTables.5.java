package taxi;

/**
 * Static tick logic for the game screens; every method works through the GameCanvas passed in and
 * keeps no per-call state of its own.
 */
public final class BattleTables {
    private static byte[] data;
    private static int frameCounter;
    private static int levelIndex;
    private static final long[] cosineTable = new long[] { 1000, 985, 940, 866, 766, 643, 500, 342, 173, 0 };
    int offsetX;
    int offsetY;
    
    /** Advances the game state machine by one tick for the current screen. */
    public static void updateState(GameCanvas canvas) {
        // An open overlay of kind 4 is closed on this tick and nothing else runs, so the screen
        // switch below waits for the next tick.
        if (canvas.overlayOpen && canvas.overlayKind == 4) {
            // Slot 7 of subMenuItems holds the picked index, and a negative value means nothing
            // was picked. The entry is compared by reference against textMainMenu, so it only
            // matches when the menu was built from that exact String object.
            if (canvas.subMenuItems[7] >= 0 && canvas.subMenuObjects[canvas.subMenuItems[7]] == canvas.textMainMenu) {
                canvas.showScreen((short)24);
            }
            canvas.overlayOpen = false;
            // The submenu arrays are cleared together, so later code must not read any of them
            // until the overlay is rebuilt.
            canvas.subMenuItems = null;
            canvas.subMenuObjects = null;
            canvas.subMenuExtra = null;
        } 
        else {
            // These three checks gate each confirm handler below; an inputState of 4 together with
            // an eventType of 2 appears throughout this method as the accept condition.
            if (canvas.subState == 111 && canvas.eventType == 2 && canvas.inputState == 4) {
                switch (canvas.menuIndex) {
                    case 0:
                        canvas.dispatchAction((byte)9, (byte)-1, (byte)-1);
                        break;
                    case 1:
                        canvas.dispatchAction((byte)1, (byte)-1, (byte)-1);
                        break;
                    case 2:
                        canvas.dispatchAction((byte)2, (byte)1, (byte)-1);
                        break;
                    // Menu entries 3 and 4 share one action on purpose.
                    case 3:
                    case 4:
                        canvas.dispatchAction((byte)3, (byte)-1, (byte)-1);
                        break;
                    case 5:
                        canvas.dispatchAction((byte)9, (byte)-1, (byte)-1);
                        break;
                    case 6:
                        canvas.dispatchAction((byte)0, (byte)-1, (byte)-1);
                        break;
                    case 7:
                        canvas.dispatchAction((byte)13, (byte)3, (byte)-1);
                        break;
                    case 8:
                        canvas.dispatchAction((byte)9, (byte)-1, (byte)-1);
                        break;
                    // Before entry 9 saves the options, maxReached is raised to at least 1, so the
                    // saved options never record less than one reached mission.
                    case 9:
                        if (canvas.maxReached < 1) {
                            canvas.maxReached = 1;
                        }
                        canvas.saveOptions();
                        canvas.showScreen((short)24);
                }
            }
            // This runs on every tick for every screen. A pendingMode of 3 or 4 keeps toggling the
            // camera until some other code changes pendingMode.
            switch (canvas.pendingMode) {
                case 3:
                    canvas.moveCameraToggle(true);
                    break;
                case 4:
                    canvas.moveCameraToggle(false);
            }
            switch (canvas.screenId) {
                case 1:
                    if (canvas.screenChanged) {
                        canvas.loadResources();
                        canvas.screenChanged = false;
                    }
                    // The splash screen holds for at least 2500 ms, counted from lastTick, then
                    // moves on to screen 24.
                    if (System.currentTimeMillis() - canvas.lastTick > 2500) {
                        canvas.switchScreen((short)24, (short)1);
                    }
                    break;
                case 3:
                    if (!canvas.cameraReady) {
                        canvas.updateCamera();
                    }
                    canvas.drawnFlag = false;
                    // Handlers in this block reset the menu before the per-subState switch below
                    // runs, so a subState of 2 or 7 runs both this block and its own case on the
                    // same tick.
                    if (canvas.eventType == 2) {
                        switch (canvas.subState) {
                            case 2:
                            case 6:
                            case 7:
                                canvas.changeMenu((byte)0, 0);
                                canvas.waitingInput = false;
                                break;
                            case 12:
                            case 24:
                                canvas.drawnFlag = false;
                                break;
                            case 22:
                                canvas.changeMenu((byte)2, 0);
                                canvas.waitingInput = false;
                        }
                    }
                    switch (canvas.subState) {
                        case 1:
                            if (canvas.pendingMode == 5) {
                                canvas.drawnFlag = false;
                            }
                            break;
                        case 2: {
                            int[] menuState = canvas.selectHelpText((byte)1);
                            // Field 16 of the menu state looks like a status code; only the value
                            // 2 keeps pendingRefresh as it is.
                            if (menuState[16] != 2) {
                                canvas.pendingRefresh = false;
                            }
                            switch (canvas.eventParam) {
                                case 3:
                                    // Byte 2 of the walker record selects a row in walkerTable,
                                    // which is laid out in strides of 12 ints. Walker 3, for
                                    // example, starts at index 36 and its first point is at index
                                    // 37.
                                    byte walker = canvas.getWalkerRecord(canvas.order[canvas.selectedIndex])[2];
                                    canvas.showItemText(unpackPoint(canvas.walkerTable[walker * 12 + 1]), true);
                                    // Two slots are cleared and refreshed here, the walker's and
                                    // the selected one; they may be the same slot, in which case
                                    // it is refreshed twice.
                                    canvas.stateArr[walker] = 0;
                                    canvas.refreshSlot(canvas.stateArr, walker, canvas.positions, canvas.walkerTable);
                                    canvas.stateArr[canvas.selectedSlot] = 0;
                                    canvas.refreshSlot(canvas.stateArr, canvas.selectedSlot, canvas.positions, canvas.walkerTable);
                                    canvas.dispatchAction((byte)-1, (byte)-1, (byte)4);
                                    break;
                                case 4:
                                    if (canvas.eventType == 2 && canvas.jobKind == 4) {
                                        // Index 1 is removed from all three parallel vectors so
                                        // they stay the same length; this needs at least two
                                        // entries in each.
                                        canvas.carList.removeElementAt(1);
                                        canvas.carObjects.removeElementAt(1);
                                        canvas.carCosts.removeElementAt(1);
                                        canvas.dispatchAction((byte)1, (byte)-1, (byte)-1);
                                    }
                                    break;
                                case 5:
                                    if (canvas.eventType == 2 && canvas.inputState == 4) {
                                        canvas.dispatchAction((byte)1, (byte)-1, (byte)-1);
                                    }
                                    break;
                                case 14:
                                    if (canvas.eventType == 2 && canvas.jobKind == 4) {
                                        canvas.dispatchAction((byte)24, (byte)1, (byte)-1);
                                    }
                            }
                            break;
                        }
                        case 3:
                            // The drawing is guarded by range, but the dispatch after it still
                            // runs when no car is selected.
                            if (canvas.selectedIndex < canvas.carsByIndex.size() && canvas.selectedIndex >= 0) {
                                canvas.drawCarIcon(canvas.positions[canvas.order[canvas.selectedIndex]], GameCanvas.sprites[223].paletteData, GameCanvas.sprites[223].image);
                            }
                            canvas.dispatchAction((byte)1, (byte)-1, (byte)-1);
                            break;
                        case 4:
                            if (canvas.eventType == 2 && canvas.inputState == 4) {
                                if (canvas.choice == 0) {
                                    canvas.dispatchAction((byte)5, (byte)-1, (byte)-1);
                                } else {
                                    canvas.dispatchAction((byte)1, (byte)-1, (byte)-1);
                                }
                            }
                            break;
                        case 5:
                            canvas.showScreen((short)40);
                            canvas.dispatchAction((byte)9, (byte)-1, (byte)-1);
                            break;
                        case 6:
                            switch (canvas.eventParam) {
                                case 4:
                                    switch (canvas.jobKind) {
                                        case 2:
                                            canvas.dispatchAction((byte)-1, (byte)2, (byte)-1);
                                            canvas.drawnFlag = false;
                                            break;
                                        case 4:
                                            canvas.dispatchAction((byte)-1, (byte)1, (byte)5);
                                            canvas.showDialog(canvas.textSell, (byte)2, true);
                                    }
                                    break;
                                case 5:
                                    switch (canvas.eventType) {
                                        case 2:
                                            if (canvas.inputState == 4) {
                                                if (canvas.choice == 1) {
                                                    canvas.dispatchAction((byte)2, (byte)1, (byte)-1);
                                                } else {
                                                    if (canvas.fareKind == 8) {
                                                        // With a fareKind of 8, the chosen car's status is
                                                        // cleared before the selection moves.
                                                        canvas.carStatus[canvas.order[canvas.selectedIndex]] = 0;
                                                    }
                                                    canvas.selectedIndex = canvas.moveSelection((byte)0, canvas.selectedIndex, canvas.stateArr, canvas.routeSlots, canvas.routeCosts);
                                                    // The decrement offsets the index returned by
                                                    // moveSelection, presumably because the dispatched
                                                    // action steps the selection forward again.
                                                    --canvas.selectedIndex;
                                                    canvas.dispatchAction((byte)3, (byte)-1, (byte)-1);
                                                }
                                            } else if (canvas.inputState == 2) {
                                                canvas.drawnFlag = false;
                                            }
                                    }
                            }
                            break;
                        case 7:
                            if (canvas.eventType == 2) {
                                canvas.changeMenu((byte)0, 0);
                                if (canvas.fareState == 4) {
                                    if (canvas.fareIndex == 0) {
                                        int[] menuState = canvas.selectHelpText((byte)1);
                                        Object[] items = canvas.getMenuItems((byte)1);
                                        int carType = -1;
                                        // Slot 7 of the menu state is the picked item. The label
                                        // is matched by reference against each textCar string, so
                                        // a copy of the text with equal content would leave
                                        // carType at -1.
                                        String label = (String)items[menuState[7]];
                                        if (label == canvas.textCarA) {
                                            carType = 0;
                                        } else if (label == canvas.textCarB) {
                                            carType = 1;
                                        } else if (label == canvas.textCarC) {
                                            carType = 2;
                                        } else if (label == canvas.textCarD) {
                                            carType = 3;
                                        } else if (label == canvas.textCarE) {
                                            carType = 4;
                                        } else if (label == canvas.textCarF) {
                                            carType = 5;
                                        }
                                        // costTable uses a stride of 8 with the price at offset 7;
                                        // car 2, for example, has its price at index 23. If
                                        // carType stays -1 this reads index -1 and throws.
                                        if (canvas.totalScore < canvas.costTable[carType * 8 + 7]) {
                                            canvas.dispatchAction((byte)12, (byte)1, (byte)11);
                                            // This break leaves case 7 early, so the vector
                                            // removals below are skipped when the player cannot
                                            // pay.
                                            break;
                                        }
                                        canvas.selectedIndex = canvas.insertCar((byte)0, canvas.selectedIndex, carType, canvas.costTable, canvas.stateArr, 0, canvas.positions, canvas.walkerTable, canvas.routeSlots, canvas.routeCosts, true);
                                        // This has the same offset as the decrement after
                                        // moveSelection.
                                        --canvas.selectedIndex;
                                    }
                                    // Index 2 is removed before index 1, so the second removal
                                    // still points at the element that was originally at index 1.
                                    // Each vector needs at least three entries.
                                    canvas.carList.removeElementAt(2);
                                    canvas.carObjects.removeElementAt(2);
                                    canvas.carCosts.removeElementAt(2);
                                    canvas.carList.removeElementAt(1);
                                    canvas.carObjects.removeElementAt(1);
                                    canvas.carCosts.removeElementAt(1);
                                    canvas.dispatchAction((byte)3, (byte)-1, (byte)-1);
                                }
                            }
                            break;
                        case 12:
                            if (canvas.eventType == 2 && canvas.inputState == 4 && canvas.eventParam == 11) {
                                canvas.dispatchAction((byte)7, (byte)1, (byte)6);
                            }
                            break;
                        case 22:
                            // The animation advances at most once every 700 ms of elapsedTime.
                            if (canvas.jobKind == 4 && canvas.cameraReady && canvas.elapsedTime - canvas.lastStep > 700) {
                                byte walker = canvas.getWalkerRecord(canvas.selectedIndex)[2];
                                canvas.animFrame++;
                                // Offset 0 of the walker row holds the frame count, and the point
                                // data for each frame follows from offset 1. The frame index wraps
                                // to 0 when it reaches that count.
                                if (canvas.animFrame >= canvas.walkerTable[12 * walker + 0]) {
                                    canvas.animFrame = 0;
                                }
                                canvas.showItemText(unpackPoint(canvas.walkerTable[12 * walker + 1 + canvas.animFrame]), true);
                                canvas.lastStep = (int)canvas.elapsedTime;
                            }
                            break;
                        case 24:
                            if (canvas.eventType == 2 && canvas.inputState == 4) {
                                canvas.dispatchAction((byte)2, (byte)1, (byte)4);
                            }
                    }
                    canvas.dirty = true;
                    break;
                case 4:
                    if (canvas.quitRequested) {
                        canvas.resetSelection();
                        return;
                    }
                    // A battle lasts 120000 ms, measured from battleStart. The timeout fires only
                    // once because the timedOut flag latches.
                    if (canvas.elapsedTime - canvas.battleStart > 120000 && !canvas.timedOut) {
                        canvas.timedOut = true;
                        if (canvas.inputState == 4) {
                            canvas.showDialog(canvas.textTimeout, (byte)2, true);
                        }
                    }
                    if (!canvas.cameraReady) {
                        canvas.updateCamera();
                    }
                    if (!canvas.hudReady) {
                        animateHud(canvas);
                    }
                    if (!canvas.timedOut) {
                        updateCabs(canvas, canvas.demandLevel, canvas.demandBase, canvas.demandMax, canvas.demandOffset);
                        // Pay samples are taken on a 2000 ms grid. Sample n becomes due once more
                        // than (n+1)*2000 ms have passed, and sampling stops when payTable is
                        // full.
                        if (canvas.elapsedTime - canvas.battleStart - canvas.paySteps * 2000 > 2000 && canvas.paySteps < canvas.payTable.length) {
                            int percent;
                            // The percentage is capped at 100 before it is stored; there is no
                            // lower bound here.
                            if ((percent = canvas.scaleToPercent(canvas.demandLevel, 25, 0)) > 100) {
                                percent = 100;
                            }
                            canvas.setProgress((int)(++canvas.paySteps), (short)percent);
                        }
                        // Tip samples use a 17142 ms grid, and the count is capped by the length
                        // of tipSamples. Seven of these steps come to about 120000 ms, the length
                        // of the battle.
                        if (canvas.elapsedTime - canvas.battleStart - canvas.tipCount * 17142 > 17142 && canvas.tipCount < canvas.tipSamples.length) {
                            int percent;
                            if ((percent = canvas.scaleToPercent(canvas.demandLevel, 25, 0)) > 100) {
                                percent = 100;
                            }
                            // The sample is stored with a cast to byte, which is safe only because
                            // the percentage was capped at 100 above; no lower bound is applied.
                            canvas.tipSamples[canvas.tipCount] = (byte)percent;
                            ++canvas.tipCount;
                        }
                        if (canvas.elapsedTime - canvas.lastSampleTime > 5000) {
                            canvas.clockValue = syncClock(canvas, (int)canvas.clockBase, (int)canvas.clockValue);
                            // Once less than 5000 ms of the battle are left, the displayed target
                            // is fixed to clockBase plus clockStep.
                            if (120000 - (canvas.elapsedTime - canvas.battleStart) < 5000) {
                                canvas.timeTarget = (short)(canvas.clockBase + canvas.clockStep);
                                canvas.scoreText = GameCanvas.formatNumber(canvas.timeTarget, 4, true);
                            }
                            canvas.lastSampleTime = (int)canvas.elapsedTime;
                        }
                    }
                    if (canvas.flashing) {
                        // The flash runs for about 300 ms, and each tick it counts adds 25 ms to
                        // the threshold, so the number of flash ticks bounds it as well as the
                        // clock.
                        if (canvas.elapsedTime - canvas.flashStart - canvas.flashCount * 25 < 300) {
                            byte slot = 0;
                            while (slot < canvas.flashLevels.length) {
                                canvas.flashLevels[slot] += 1;
                                // Each level cycles through 4 steps above its base value and then
                                // wraps back to the base.
                                if (canvas.flashLevels[slot] - canvas.flashBase[slot] >= 4) {
                                    canvas.flashLevels[slot] = canvas.flashBase[slot];
                                }
                                // A level that reaches 260 or more is pulled back to 251.
                                if (canvas.flashLevels[slot] >= 260) {
                                    canvas.flashLevels[slot] = 251;
                                }
                                ++slot;
                            }
                            ++canvas.flashCount;
                        } else {
                            canvas.flashing = false;
                        }
                    }
                    canvas.dirty = true;
                    canvas.redrawPending = false;
                    break;
                case 5:
                    switch (canvas.menuAction) {
                        case 88:
                            canvas.updateMissions(canvas.missionIndex, !canvas.missionFlag, canvas.menuAction, canvas.carStatus);
                    }
                    switch (canvas.mainAction) {
                        case 3:
                            if (canvas.screenChanged) {
                                canvas.fareLevel = 0;
                                // The map's x position and width are both derived from fareLevel
                                // plus panelLeft; with a fareLevel of 0, the width is panelWidth
                                // minus panelLeft.
                                loadMap(canvas, canvas.carIndex, false, false, false, canvas.fareLevel + canvas.panelLeft, canvas.panelWidth - canvas.panelLeft - canvas.fareLevel, 176, true);
                                buildRecordMenu(canvas, canvas.order);
                                canvas.selectedIndex = -1;
                                canvas.pendingMode = 5;
                            } else {
                                canvas.applyBounds(new int[] { 0, 0 }, false);
                                canvas.drawGameHud();
                                canvas.dispatchAction((byte)1, (byte)-1, (byte)-1);
                            }
                            break;
                        case 4:
                            if (canvas.screenChanged) {
                                // The last slot index passed is size minus 1, so carsByIndex must
                                // not be empty at this point.
                                computeHitChances(canvas, canvas.carSlotTable, canvas.carIndex, canvas.slotIndex, (byte)(canvas.carsByIndex.size() - 1));
                                loadMap(canvas, canvas.carIndex, false, true, true, 0, 204, 176, true);
                            } else {
                                if (canvas.missionIndex > 0) {
                                    if (canvas.menuAction == 9) {
                                        canvas.updateMissions(canvas.missionIndex, !canvas.missionFlag, (short)4, canvas.carStatus);
                                    }
                                    if (canvas.routeMode == 2) {
                                        // The fare is added to the running total, and the
                                        // per-mission route is refreshed with it. When the last
                                        // mission is reached, the total is written to the extra
                                        // row at index -1.
                                        canvas.routeTotal += canvas.routeDelta = canvas.computeFare(canvas.slotIndex, canvas.totalScore, canvas.fareTable, canvas.fareWeights, canvas.fareOffsets);
                                        canvas.refreshRoutes(canvas.missionIndex, canvas.routeDelta, canvas.routeStops, canvas.missionTable, canvas.routeVector);
                                        if (canvas.missionIndex == canvas.routeVector.size() - 1) {
                                            canvas.refreshRoutes(-1, canvas.routeTotal, canvas.routeStops, canvas.missionTable, canvas.routeVector);
                                        }
                                    }
                                }
                                canvas.routeSeed = pickRouteSeed(canvas, canvas.routeSeeds, (byte)15);
                                canvas.routeAnchor = buildWalkers(canvas, canvas.walkerTable, canvas.order);
                                startAnimation(canvas, true);
                                // All battle timers are anchored to the same instant so that the
                                // interval checks in case 4 start from zero.
                                int now = (int)canvas.elapsedTime;
                                canvas.battleStart = now;
                                canvas.lastSampleTime = now;
                                canvas.phaseAnchor = now;
                                canvas.phaseStart = now;
                                canvas.flashStart = canvas.phaseStart;
                                canvas.drawGameHud();
                            }
                            break;
                        case 24:
                            if (canvas.menuAction == 1 && canvas.screenChanged) {
                                initGameState(canvas);
                            }
                            if (!canvas.screenChanged) {
                                canvas.drawGameHud();
                            }
                            break;
                        case 40:
                            if (canvas.screenChanged) {
                                initBattleDefaults(canvas);
                                canvas.playEffect((short)40, (byte)9);
                                canvas.fareLevel = canvas.cityOffset;
                                // The image is loaded from the resource path exactly as written in
                                // this call.
                                canvas.loadTextImage("/sity.png", canvas.cityImageName, canvas.fareLevel + canvas.cityOffsetBase);
                                canvas.setScore((int)canvas.totalScore);
                                canvas.selectedCar = canvas.carIndex;
                            } else {
                                canvas.drawGameHud();
                                if (canvas.subState == 0) {
                                    canvas.dispatchAction((byte)112, (byte)-1, (byte)-1);
                                } else {
                                    canvas.dispatchAction(canvas.subState, canvas.eventType, canvas.eventParam);
                                }
                                canvas.isHidden = false;
                            }
                            break;
                        case 77:
                            // Screen 77 returns without clearing screenChanged, so its handler
                            // keeps deferring until some other code clears the flag.
                            if (canvas.screenChanged) {
                                break;
                            }
                            switch (canvas.eventParam) {
                                case 56:
                                    canvas.loadGame(false, canvas.menuAction);
                                    return;
                                case 58:
                                    canvas.loadGame(true, canvas.menuAction);
                            }
                            // Every path of screen 77 returns here, which skips the screenChanged
                            // reset below.
                            return;
                    }
                    // This is reached only by the main actions other than 77, so on those screens
                    // the first tick after a switch runs the setup branch exactly once.
                    canvas.screenChanged = false;
                    break;
                case 6:
                    canvas.showScreen((short)5);
                    break;
                case 9:
                    // The result is applied before routeMode is recomputed, and slotIndexPrev
                    // keeps the slot that this result was applied to.
                    applyBattleResult(canvas, canvas.slotIndex, canvas.fareKind, canvas.carStatus);
                    canvas.routeMode = canvas.computeRouteMode(canvas.fareOffsets, canvas.fareWeights, canvas.totalScore, (short)canvas.slotIndex, canvas.fareKind, canvas.fareStep, canvas.carStatus);
                    canvas.slotIndexPrev = canvas.slotIndex;
                    canvas.showScreen((short)4);
                    break;
                case 24:
                    canvas.dirty = true;
                    switch (canvas.subState) {
                        case 0:
                            if (!canvas.menuBusy && canvas.menuKey == 4) {
                                int[] menuState = canvas.selectHelpText((byte)0);
                                // The picked item is matched by reference against the prompt
                                // texts; a pick that matches none of them is ignored.
                                Object picked = canvas.getMenuItems((byte)0)[menuState[7]];
                                if (picked == canvas.textOk) {
                                    canvas.answerPrompt(true, canvas.screenId);
                                } else if (picked == canvas.textNo) {
                                    canvas.answerPrompt(false, canvas.screenId);
                                } else if (picked == canvas.textExit) {
                                    canvas.shutdown();
                                } else if (picked == canvas.textLoad) {
                                    // The values 56 and 58 are read back by screen 77 to choose
                                    // between loading and saving.
                                    canvas.eventParam = 56;
                                    canvas.switchScreen((short)77, canvas.screenId);
                                } else if (picked == canvas.textSave) {
                                    canvas.eventParam = 58;
                                    canvas.switchScreen((short)77, canvas.screenId);
                                }
                            }
                            break;
                        case 18:
                            if (canvas.eventType == 2 && canvas.keyBack == 4) {
                                canvas.dispatchAction((byte)0, (byte)0, (byte)0);
                            }
                            break;
                        case 20:
                        case 21:
                            if (canvas.eventType == 2 && canvas.inputState == 4) {
                                if (canvas.choice == 0) {
                                    canvas.menuBusy = false;
                                }
                                canvas.subState = 0;
                            }
                            break;
                        case 23:
                            if ((canvas.eventType == 2) && (canvas.inputState == 4)) canvas.dispatchAction((byte)0, (byte)0, (byte)0);
                            break;
                        case 27:
                            if (canvas.eventType == 2 && canvas.lengthTimer == 4) {
                                canvas.dispatchAction((byte)0, (byte)0, (byte)0);
                            }
                    }
                    break;
                case 40:
                    if (canvas.eventType == 2) {
                        canvas.waitingInput = false;
                    }
                    switch (canvas.subState) {
                        case 8: {
                            int[] menuState = canvas.selectHelpText((byte)0);
                            switch (menuState[16]) {
                                case 3:
                                    if (canvas.dirMode == 4) {
                                        switch (canvas.eventType) {
                                            case 1:
                                                // The motion inputs are packed into fixed slots: 0
                                                // is the menu value times 1000, and 6 is dirMode.
                                                // adjustValues may change dirMode.
                                                menuState[16] = 2;
                                                break;
                                            case 2:
                                                canvas.dispatchAction((byte)9, (byte)-1, (byte)-1);
                                        }
                                    }
                                    canvas.motionValues[4] = canvas.savedA;
                                    canvas.motionValues[5] = canvas.savedB;
                                    canvas.motionValues[3] = canvas.savedC;
                                    canvas.motionValues[2] = canvas.savedD;
                                    canvas.motionValues[6] = canvas.dirMode;
                                    canvas.motionValues[0] = menuState[4] * 1000;
                                    canvas.motionValues[1] = canvas.savedE;
                                    canvas.adjustValues(canvas.motionValues, canvas.motionTarget, canvas.motionLimit, 0, 0, true, true);
                                    canvas.dirMode = (byte)canvas.motionValues[6];
                                    // A dirMode of 4 snaps to the target and leaves the saved
                                    // values as they are; any other mode keeps the new values and
                                    // saves them. A menu value of 3, for example, is passed in as
                                    // 3000.
                                    if (canvas.dirMode == 4) {
                                        menuState[4] = canvas.motionTarget / 1000;
                                    } else {
                                        menuState[4] = canvas.motionValues[0] / 1000;
                                        canvas.savedA = canvas.motionValues[4];
                                        canvas.savedB = canvas.motionValues[5];
                                        canvas.savedC = canvas.motionValues[3];
                                        canvas.savedD = canvas.motionValues[2];
                                        canvas.savedE = canvas.motionValues[1];
                                    }
                            }
                            break;
                        }
                        case 10:
                            switch (canvas.eventType) {
                                case 2:
                                    if (canvas.inputState == 4) {
                                        if (canvas.choice == 1) {
                                            canvas.dispatchAction((byte)9, (byte)-1, (byte)-1);
                                        } else {
                                            canvas.selectCar(canvas.selectedCar);
                                            canvas.showScreen((short)3);
                                        }
                                    }
                            }
                            break;
                        case 11:
                            switch (canvas.eventType) {
                                case 2:
                                    if (canvas.inputState == 4) {
                                        if (canvas.choice == 0) {
                                            // carPrices uses a stride of 4 with the price at
                                            // offset 3; car 2, for example, has its price at index
                                            // 11.
                                            int price = canvas.carPrices[4 * canvas.selectedCar + 3];
                                            if (canvas.totalScore < price) {
                                                canvas.showDialog(canvas.textInsufficient, (byte)1, true);
                                                canvas.dispatchAction((byte)12, (byte)1, (byte)-1);
                                            } else {
                                                canvas.carOwned[canvas.selectedCar] = true;
                                                // The car is marked as owned before the score is
                                                // lowered, and both happen only after the balance
                                                // check has passed.
                                                canvas.setScore(canvas.totalScore - price);
                                                canvas.selectCar(canvas.selectedCar);
                                                canvas.showScreen((short)3);
                                            }
                                        } else {
                                            canvas.dispatchAction((byte)9, (byte)-1, (byte)-1);
                                        }
                                    }
                            }
                            break;
                        case 12:
                            switch (canvas.eventType) {
                                case 2:
                                    if (canvas.inputState == 4) {
                                        canvas.dispatchAction((byte)9, (byte)-1, (byte)-1);
                                    }
                            }
                            break;
                        case 15:
                            if (canvas.eventType == 2 && canvas.keyMenu == 4) {
                                canvas.dispatchAction((byte)16, (byte)1, (byte)-1);
                            }
                            break;
                        case 16:
                            if (canvas.eventType == 2 && canvas.keyHelp == 4) {
                                if (canvas.eventParam == 10) {
                                    canvas.dispatchAction((byte)8, (byte)1, (byte)-1);
                                    canvas.eventParam = 0;
                                } else {
                                    canvas.dispatchAction((byte)9, (byte)-1, (byte)-1);
                                }
                            }
                            break;
                        case 17:
                            if (canvas.eventType == 2 && canvas.keyPay == 4) {
                                if (canvas.routeMode == 2) {
                                    canvas.dispatchAction((byte)18, (byte)1, (byte)-1);
                                } else if (canvas.payAvailable == 0) {
                                    canvas.dispatchAction((byte)16, (byte)1, (byte)-1);
                                } else {
                                    canvas.showScreen((short)24);
                                }
                            }
                            break;
                        case 18:
                            if (canvas.eventType == 2 && canvas.keyBack == 4) {
                                if (canvas.missionFlag) {
                                    // On the last mission the game ends instead of moving on.
                                    // maxReached is raised to the new mission index, but never
                                    // lowered.
                                    if (canvas.missionIndex + 1 == canvas.routeVector.size()) {
                                        canvas.dispatchAction((byte)25, (byte)1, (byte)-1);
                                    } else {
                                        ++canvas.missionIndex;
                                        if (canvas.missionIndex >= canvas.maxReached) {
                                            canvas.maxReached = canvas.missionIndex;
                                        }
                                        canvas.dispatchAction((byte)16, (byte)1, (byte)-1);
                                    }
                                } else {
                                    canvas.showScreen((short)24);
                                }
                            }
                            break;
                        case 25:
                            if (canvas.eventType == 2 && canvas.inputState == 4) {
                                canvas.showScreen((short)24);
                            }
                            break;
                        case 26:
                            if (canvas.eventType == 2 && canvas.inputState == 4) {
                                if (canvas.choice == 0) {
                                    canvas.setMissionFromList(canvas.missionIndex, canvas.routeVector, true, canvas.missionTable);
                                    canvas.selectOption((byte)0, false, 25);
                                    canvas.dispatchAction((byte)16, (byte)1, (byte)-1);
                                } else {
                                    canvas.dispatchAction((byte)8, (byte)1, (byte)-1);
                                }
                            }
                            break;
                        case 112:
                            if (canvas.routeMode == 1) {
                                canvas.dispatchAction((byte)9, (byte)-1, (byte)-1);
                            } else {
                                canvas.dispatchAction((byte)17, (byte)1, (byte)-1);
                            }
                    }
                    canvas.dirty = true;
                    break;
                case 77:
                    canvas.dirty = true;
                    break;
                case 88:
                    canvas.dirty = true;
                    switch (canvas.subState) {
                        case 13:
                            int mode = 3;
                            int[] firstState = canvas.selectHelpText((byte)0);
                            if (firstState[16] != 2) {
                                mode = 4;
                            }
                            int[] secondState;
                            if ((secondState = canvas.selectHelpText((byte)1))[16] != 2) {
                                mode = 4;
                            }
                            int[] thirdState;
                            if ((thirdState = canvas.selectHelpText((byte)2))[16] != 2) {
                                mode = 4;
                            }
                            // Mode becomes 4 if any of the three menus is not in status 2. The
                            // action is dispatched only when the eventType disagrees with that
                            // mode.
                            if (canvas.eventType == 3 && mode == 4 || canvas.eventType == 4 && mode == 3) {
                                canvas.dispatchAction((byte)13, (byte)mode, (byte)-1);
                            }
                    }
            }
            // Pending commands turn into a quit request that is handled at the start of screen 4
            // on a later tick.
            if (canvas.inputState == 4 && canvas.pendingCommand != -1) {
                canvas.quitRequested = true;
            }
        }
    }
}
