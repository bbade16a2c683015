package taxi;
import javax.microedition.lcdui.Image;

public final class GameUtils {
	
	private static byte[] data;
	private Sprite[] sprites;
	private static int frameCounter;
	private static int frameCount;
	private static int gameMode;
	private Image background;
	private static final long[] easeTable = new long[] { 0L, 173L, 342L, 500L, 643L, 766L, 866L, 940L, 985L, 1000L };
	int offsetX;
	int offsetY;
	
	/**
	 * Handle key pressed
	 */
	private static void handleKey(Game game, int keyCode, int phase) {
		// A positive action while the pause menu is open (menuState is neither 4 nor hidden) is
		// handled here and never reaches the game screens. Only menuState 2 reacts to it. Every
		// other state ignores the key.
		if(phase > 0 && game.menuState != 4 && !game.isHidden) {
			if(game.menuState == 2) {
				int[] items = game.subMenuItems;
				Object[] subMenuValues = game.subMenuValues;
				switch(phase) {
				case 1:
					game.adjustSubMenu(items, subMenuValues, -1, 4);
					return;
				case 6:
					game.adjustSubMenu(items, subMenuValues, 1, 4);
					return;
				case 8: {
					int selected = game.subMenuItems[7];
					boolean changed = false;
					switch(selected) {
					case 2:
						// Music toggles are ignored if they come within 1000 ms of the last one,
						// so a held or repeated key cannot start and stop music in rapid
						// succession.
						if(System.currentTimeMillis() - game.lastToggleTime < 1000L) {
							return;
						}

						if(game.musicEnabled) {
							// Music counts as off only if stopMusic reports success. When
							// re-enabled, the stored slot for the current screen decides whether
							// it stays on.
							game.musicEnabled = !Game.stopMusic();
						} else {
							game.musicEnabled = true;
							if(game.findSaveSlot(game.screenId) != null) {
								game.musicEnabled = game.loadSaveSlot(game.screenId);
							}
						}

						changed = true;
						game.lastToggleTime = System.currentTimeMillis();
						break;
					case 3:
						game.soundEnabled = !game.soundEnabled;
						changed = true;
						break;
					default:
						break;
					}

					if(changed) {
						// Rebuilding the pause menu resets the selection, so the selected row is
						// saved first and restored afterwards. This keeps the cursor on the
						// toggled entry.
						showPauseMenu(game, game.musicEnabled, game.soundEnabled, false, game.subMenuItems[6], game.subMenuItems[7]);
						game.subMenuItems[7] = selected;
						return;
					}
					break;
				}
				// Clears the selection (index 7 = -1) before the menu is closed below.
				case 275963:
					items[7] = -1;
					break;
				default:
					return;
				}

				// Timestamps the closing transition with the pause offset included, so the game
				// clock does not jump by the time spent paused.
				game.stateStartTime = (int)(game.elapsedTime + game.pauseOffset);
				game.menuState = 3;
			}

			return;
		}

		switch(phase) {
		case 1:
			if(game.menuMode != 1 && game.menuMode != 5) {
				if(game.menuMode == 2) {
					game.setPanelOpen(false);
				}

				return;
			}

			if(game.inputState == 2) {
				game.moveCursor(false);
				return;
			}

			switch(game.screenId) {
			case 3:
				switch(game.subState) {
				case 2:
					// Only steps down while the counter is below 2. Action 6 below mirrors this
					// and only steps back while it is above 6.
					if(game.dialogState == 2 && game.stepCounter((byte)1, -1) < 2) {
						game.stepCounter((byte)1, 1);
					}
					break;
				case 7:
					if(game.tutorialState == 2) {
						game.dispatchAction((byte)-1, (byte)-1, game.encodeEvent(game.eventParam));
						game.updateHelpText(game.screenId, game.subState, game.eventParam);
					}
					break;
				default:
					break;
				}
				break;
			case 4:
				// Camera values are stored scaled by 1000, so they are divided before moving. For
				// example, cameraX 52000 becomes 52. Action 1 jumps to the top edge and keeps the
				// current x.
				game.moveTo(new int[]{game.cameraX / 1000, 0}, false);
				break;
			case 24:
				if(game.subState == 0) {
					game.stepCounter((byte)0, -1);
				}
				break;
			case 40:
				switch(game.subState) {
				case 8:
					game.stepCounter((byte)0, -1);
					break;
				case 9:
					game.scrollTo(-1);
					break;
				case 15:
					game.moveSelection(1);
					break;
				case 16:
					game.updateBuyPanel(false);
					break;
				default:
					break;
				}
				break;
			case 88:
				switch(game.subState) {
				case 13:
					game.toggleEntry(false);
					return;
				case 14:
					game.setInfoPanel(false);
					break;
				default:
					break;
				}
				return;
			default:
				break;
			}
			break;
		case 2:
			if(game.inputState == 2) {
				game.toggleExtra();
				return;
			}

			if(game.menuMode != 1 && game.menuMode != 5) {
				return;
			}

			switch(game.screenId) {
			case 3:
				switch(game.subState) {
				case 1:
					// stepCounter returns the new counter value. Subtracting 1 turns it into a
					// zero-based selectedItem, which is then used to index routeIds.
					game.selectedItem = (byte)(game.stepCounter((byte)0, -1) - 1);
					game.dispatchAction((byte)3, (byte)-1, (byte)-1);
					break;
				case 2:
					if(game.dialogState == 2) {
						switch(game.getRecordState((byte)1)[7]) {
						case 2: {
							Object[] row = game.getRecordRow((byte)1);
							game.pendingFare = game.getRouteInfo((int)game.routeIds[game.selectedItem])[2];
							row[2] = game.buildTextRow(game.textRoute, -1, game.routeIds[game.selectedItem], game.textStyle);
							game.dispatchAction((byte)-1, (byte)-1, (byte)3);
							break;
						}
						case 4: {
							Object[] row;
							(row = game.getRecordRow((byte)1))[4] = game.buildTariffRow(game.textTariff, -1, game.routeIds[game.selectedItem]);
							game.drawnFlag = false;
							break;
						}
						default:
							break;
						}
					}
					break;
				case 7:
					if(game.tutorialState == 2) {
						if(game.eventParam == 6) {
							game.selectOption(-1);
						} else {
							game.toggleFlag();
						}
					}
					break;
				default:
					break;
				}
				break;
			case 4:
				game.moveTo(new int[]{0, game.cameraY / 1000}, false);
				break;
			case 24:
				if(game.subState == 18) {
					game.selectedRoute = game.calcRoute(game.stepCounter((byte)1, -1) + 1, game.routeVector, game.missionTable);
				}
				break;
			case 40:
				switch(game.subState) {
				case 9:
					game.scrollTo(-1);
					break;
				case 15:
					game.moveSelection(2);
					break;
				case 16:
					if(game.canSelect) {
						game.showRoute(game.stepCounter((byte)1, -1), game.routeVector, true, game.missionTable);
					}
					break;
				case 17:
					if(4 == game.keyboardMode) {
						game.toggleState = (byte)(game.toggleState == 0?1:0);
					}
					break;
				case 18:
					game.selectedRoute = game.calcRoute(game.stepCounter((byte)1, -1) + 1, game.routeVector, game.missionTable);
					break;
				default:
					break;
				}
				break;
			case 88:
				switch(game.subState) {
				case 13:
					game.scrollList(game.listIndex, -1);
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
			break;
		case 5:
			if(game.inputState == 2) {
				game.toggleExtra();
				return;
			}

			if(game.menuMode != 1 && game.menuMode != 5) {
				return;
			}

			switch(game.screenId) {
			case 3:
				switch(game.subState) {
				case 1:
					game.selectedItem = (byte)(game.stepCounter((byte)0, 1) - 1);
					game.dispatchAction((byte)3, (byte)-1, (byte)-1);
					break;
				case 2:
					if(game.dialogState == 2) {
						switch(game.getRecordState((byte)1)[7]) {
						case 2: {
							Object[] row = game.getRecordRow((byte)1);
							game.pendingFare = game.getRouteInfo((int)game.routeIds[game.selectedItem])[2];
							row[2] = game.buildTextRow(game.textRoute, 1, game.routeIds[game.selectedItem], game.textStyle);
							game.dispatchAction((byte)-1, (byte)-1, (byte)3);
							break;
						}
						case 4: {
							Object[] row;
							(row = game.getRecordRow((byte)1))[4] = game.buildTariffRow(game.textTariff, 1, game.routeIds[game.selectedItem]);
							game.drawnFlag = false;
							break;
						}
						default:
							break;
						}
					}
					break;
				case 7:
					if(game.tutorialState == 2) {
						if(game.eventParam == 6) {
							game.selectOption(1);
						} else {
							game.toggleFlag();
						}
					}
					break;
				default:
					break;
				}
				break;
			case 4:
				// Jumps to the right limit, derived from helper.left minus 176, and keeps the
				// current y.
				game.moveTo(new int[]{game.helper.left - 176, game.cameraY / 1000}, false);
				break;
			case 24:
				if(game.subState == 18) {
					game.selectedRoute = game.calcRoute(game.stepCounter((byte)1, 1) + 1, game.routeVector, game.missionTable);
				}
				break;
			case 40:
				switch(game.subState) {
				case 9:
					game.scrollTo(1);
					break;
				case 15:
					game.moveSelection(5);
					break;
				case 16:
					if(game.canSelect) {
						game.showRoute(game.stepCounter((byte)1, 1), game.routeVector, true, game.missionTable);
					}
					break;
				case 17:
					if(game.keyboardMode == 4) {
						game.toggleState = (byte)(game.toggleState == 0?1:0);
					}
					break;
				case 18:
					game.selectedRoute = game.calcRoute(game.stepCounter((byte)1, 1) + 1, game.routeVector, game.missionTable);
					break;
				default:
					break;
				}
				break;
			case 88:
				switch(game.subState) {
				case 13:
					game.scrollList(game.listIndex, 1);
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
			break;
		case 6:
			if(game.menuMode != 1 && game.menuMode != 5) {
				if(game.menuMode == 2) {
					game.setPanelOpen(true);
				}

				return;
			}

			if(game.inputState == 2) {
				game.moveCursor(true);
				return;
			}

			switch(game.screenId) {
			case 3:
				switch(game.subState) {
				case 2:
					if(game.dialogState == 2 && game.stepCounter((byte)1, 1) > 6) {
						game.stepCounter((byte)1, -1);
					}
					break;
				case 7:
					if(game.tutorialState == 2) {
						game.dispatchAction((byte)-1, (byte)-1, game.encodeEvent(game.eventParam));
						game.updateHelpText(game.screenId, game.subState, game.eventParam);
					}
					break;
				default:
					break;
				}
				break;
			case 4:
				// Jumps to the bottom limit, derived from helper.top minus 204, and keeps the
				// current x.
				game.moveTo(new int[]{game.cameraX / 1000, game.helper.top - 204}, false);
				break;
			case 24:
				if(game.subState == 0) {
					game.stepCounter((byte)0, 1);
				}
				break;
			case 40:
				switch(game.subState) {
				case 8:
					game.stepCounter((byte)0, 1);
					break;
				case 9:
					game.scrollTo(1);
					break;
				case 15:
					game.moveSelection(6);
					break;
				case 16:
					game.updateBuyPanel(true);
					break;
				default:
					break;
				}
				break;
			case 88:
				switch(game.subState) {
				case 13:
					game.toggleEntry(true);
					return;
				case 14:
					game.setInfoPanel(true);
					break;
				default:
					break;
				}
				return;
			default:
				break;
			}
			break;
		case 8:
			// Confirm acts only in inputState 4 or 2 and only in menuMode 1 or 5.
			if(game.inputState != 4 && game.inputState != 2) {
				return;
			}

			if(game.menuMode != 1 && game.menuMode != 5) {
				return;
			}

			// Sub-state 111 is the blocked-tutorial message. Confirming it dismisses it on any
			// screen.
			if(game.subState == 111) {
				game.dispatchAction(game.subState, (byte)2, (byte)-1);
				break;
			}

			switch(game.screenId) {
			case 3:
				switch(game.subState) {
				case 1:
					handleMenuAction(game, (byte)0);
					break;
				case 2:
					if(game.dialogState == 2) {
						handleMenuAction(game, (byte)1);
					}
					break;
				case 4:
				case 12:
				case 24:
					game.dispatchAction((byte)-1, (byte)2, (byte)-1);
					break;
				case 6:
					switch(game.eventParam) {
					case 5:
						game.dispatchAction((byte)-1, (byte)2, (byte)-1);
						break;
					default:
						break;
					}
					break;
				case 7:
					if(game.eventParam == 7 && game.tutorialState == 2) {
						game.dispatchAction((byte)-1, (byte)2, (byte)-1);
					}
					break;
				case 22:
					handleMenuAction(game, (byte)2);
					break;
				default:
					break;
				}
				break;
			case 4:
				// skipNext, toggled by action 11 on this screen, swallows exactly one confirm.
				if(game.skipNext) {
					game.skipNext = false;
					break;
				}

				if(game.cameraMode == 4 && game.isReachable(game.pathStart, (byte)2, true)) {
					game.nextScreen = 88;
					game.inMenu = true;
				}
				break;
			case 24:
				if(game.subState == 0) {
					handleMenuAction(game, (byte)0);
				} else {
					game.dispatchAction(game.subState, (byte)2, (byte)-1);
				}
				break;
			case 40:
				switch(game.subState) {
				case 8:
					handleMenuAction(game, (byte)0);
					break;
				case 9:
					game.selectOption(game.pendingDelta);
					break;
				case 10:
				case 11:
				case 12:
				case 16:
				case 17:
				case 18:
				case 25:
				case 26:
					game.dispatchAction(game.subState, (byte)2, (byte)-1);
					break;
				case 15:
					if(!game.nameComplete) {
						// index of the chosen character across all keyboard rows
						int charIndex = game.charBase;

						for(int row = 0; row < game.charCount; ++row) {
							charIndex += game.keyboardRows[row].length;
						}

						// Names are limited to 6 characters. Once the sixth character is added,
						// nameComplete switches the next confirm to submitting the name.
						if(game.playerName.length() < 6) {
							game.playerName = new StringBuffer().append(game.playerName).append(game.inputText.charAt(charIndex)).toString();
						}

						if(game.playerName.length() == 6) {
							game.nameComplete = true;
						}
						break;
					}

					// An empty name is never submitted.
					if(game.playerName.length() > 0) {
						game.pendingName = game.playerName;
						game.dispatchAction((byte)15, (byte)2, (byte)-1);
					}
					break;
				default:
					break;
				}
				break;
			case 88:
				game.pendingDialog = null;
				game.showScreen((short)40);
				break;
			default:
				break;
			}
			break;
		case 11:
			if(game.menuMode != 1) {
				if(game.menuMode == 2) {
					game.startAnimationFlag(false);
					break;
				}

				if(game.menuMode == 5) {
					game.startAnimationFlag(true);
				}
				break;
			}

			switch(game.screenId) {
			case 4:
				game.skipNext = !game.skipNext;
				break;
			case 77:
				game.musicEnabled = true;
				game.showScreen((short)1);
				break;
			default:
				break;
			}
			break;
		case 12:
			if(game.menuMode != 1 && game.menuMode != 5) {
				return;
			}

			switch(game.screenId) {
			case 4:
				setAnimating(game, !game.animating);
				break;
			case 40:
				switch(game.subState) {
				case 8:
					if(game.subPage == 1) {
						game.dispatchAction((byte)8, (byte)2, (byte)-1);
					} else {
						game.dispatchAction((byte)8, (byte)1, (byte)-1);
					}
					break;
				case 9:
					game.dispatchAction((byte)8, (byte)1, (byte)-1);
					break;
				case 15:
					// Deletes the last character. On an empty name it does nothing. It does not
					// clear nameComplete.
					if(game.playerName.length() > 0) {
						game.playerName = game.playerName.substring(0, game.playerName.length() - 1);
					}
					break;
				default:
					break;
				}
				break;
			case 77:
				game.musicEnabled = false;
				game.showScreen((short)1);
				break;
			case 88:
				if(Game.isModeAvailable(game.mapMode)) {
					if(game.subState == 14) {
						game.dispatchAction((byte)13, (byte)3, (byte)-1);
					} else {
						game.dispatchAction((byte)14, (byte)0, (byte)-1);
					}
				}
				break;
			default:
				break;
			}
			break;
		case 275963:
			// The pause menu opens only from normal play (menuState 4), when not hidden, and never
			// on screen 24.
			if(!game.isHidden && game.menuState == 4 && game.screenId != 24) {
				showPauseMenu(game, game.musicEnabled, game.soundEnabled, true, 0, 0);
			}
			break;
		default:
			break;
		}

		// Runs only when no game action was given (phase 0 or below). The raw key code is mapped
		// to an action and handleKey is called again, so each key behaves like its action. Codes
		// 20/53 give 8, 21/42 give 11, 22/35 give 12, 48 gives 275963, 50 gives 1, 52 gives 2, 54
		// gives 5 and 56 gives 6. Any other code is ignored.
		if(phase <= 0) {
			// no game action: map the raw key code to one
			switch(keyCode) {
			case 20:
			case 53:
				handleKey(game, keyCode, 8);
				return;
			case 21:
			case 42:
				handleKey(game, keyCode, 11);
				return;
			case 22:
			case 35:
				handleKey(game, keyCode, 12);
				return;
			case 48:
				handleKey(game, keyCode, 275963);
				return;
			case 50:
				handleKey(game, keyCode, 1);
				return;
			case 52:
				handleKey(game, keyCode, 2);
				return;
			// This is the only case that falls out of the switch. It reaches the call below, which
			// uses action 5.
			case 54:
				break;
			case 56:
				handleKey(game, keyCode, 6);
				return;
			default:
				return;
			}

			handleKey(game, keyCode, 5);
			return;
		}
	}
	
	/**
	 * Returns whether the transition is allowed at the given step; a blocked
	 * transition switches to sub-state 111 and prepends the message prefix once.
	 */
	public static boolean isTutorialActionAllowed(Game game, byte step, short fromScreen, short toScreen, short fromSub, byte toSub) {
		// The tutorial step decides which screen and sub-state transitions are allowed. Some
		// allowed transitions advance the step through advanceTutorial, and the result is then
		// re-checked recursively against the new step using the same transition.
		boolean blocked = false;
		// Transitions into sub-state 111 (the block message itself) are always allowed, so showing
		// the message cannot be blocked in turn. The rules apply only in gameState 8, in gameState
		// 5 with subState 8, or when the target is not screen 24 or 6.
		if(toSub != 111 && (game.gameState == 8 || game.gameState == 5 && game.subState == 8 || toScreen != 24 && toScreen != 6)) {
			switch(step) {
			case 0:
				if(toSub != 10 && fromSub != 10 && toSub != 16 && fromSub != 112) {
					if(fromScreen == 40 && toScreen == 3) {
						if(game.pendingDelta != 3) {
							blocked = true;
							break;
						}
						game.advanceTutorial(1);
						break;
					}

					if(fromScreen == 40 && (fromSub != 111 && toSub == 9 || toSub != 9)) {
						blocked = true;
					}
				}
				break;
			case 1:
				if(fromSub != 3 && toSub != 3) {
					if(fromScreen == 3 && (fromSub != 111 && toSub == 1 || fromSub == 1 && toSub != 2)) {
						blocked = true;
						break;
					}

					if(fromScreen == 3 && toScreen != 3) {
						blocked = true;
						break;
					}

					if(fromScreen == 3 && fromSub != 111 && toSub == 2) {
						return isTutorialActionAllowed(game, game.advanceTutorial(2), (short)3, (short)3, (short)1, (byte)2);
					}
				}
				break;
			case 2:
				if(fromSub != 3 && toSub != 3 && toSub != -1) {
					if(fromScreen == 3 && fromSub == 2 && toSub == 1) {
						if(game.getRouteInfo(0)[2] == 1 && game.getRouteInfo(0)[1] == 1) {
							return isTutorialActionAllowed(game, game.advanceTutorial(3), game.screenId, game.screenId, (short)2, (byte)7);
						}
						blocked = true;
						break;
					}

					if(fromScreen == 3 && fromSub != 111 && toSub == 2 || toSub != 2) {
						blocked = true;
					}
				}
				break;
			case 3:
				if(fromSub != 3 && toSub != fromSub && toSub != -1) {
					if(fromScreen == 3 && (fromSub != 1 && toSub == 7 || toSub == 5 || toSub == 2)) {
						blocked = true;
						break;
					}

					if(fromScreen == 3 && fromSub == 7 && toSub == 3) {
						byte lastIndex;
						// lastIndex is the size of carsByIndex minus 1. The step advances only
						// with exactly two cars and either a nonzero cityCount or that route's
						// info[0] equal to 2. Otherwise, with two cars, car 0 is reassigned and
						// the move is blocked.
						if((lastIndex = (byte)(game.carsByIndex.size() - 1)) == 1 && (game.cityCount != 0 || game.getRouteInfo((int)lastIndex)[0] == 2)) {
							return isTutorialActionAllowed(game, game.advanceTutorial(4), game.screenId, game.screenId, (short)2, (byte)7);
						}

						if(lastIndex == 1) {
							game.assignCar((byte)0, lastIndex, game.carTypeId, game.carSkinId, game.carLevel);
						}

						blocked = true;
					}
				}
				break;
			case 4:
				if(toSub == 5) {
					game.advanceTutorial(5);
					break;
				}

				if(toSub != 3 && fromSub != 3 && toSub != -1) {
					if(fromScreen == 3 && fromSub != toSub && fromSub != 1) {
						blocked = true;
						break;
					}

					if(game.getRecordState((byte)0)[7] != 0) {
						blocked = true;
					}
				}
				break;
			case 5:
				if(fromScreen == 40 && toScreen == 9) {
					game.advanceTutorial(6);
					break;
				}

				if(fromScreen == 40 && (fromSub != 111 && toSub == 9 || toSub != 8 && toSub != 9)) {
					blocked = true;
				}
				break;
			case 6:
				if(fromScreen == 4 && toScreen == 88) {
					game.advanceTutorial(7);
					break;
				}

				if(fromScreen == 9 && toScreen == 4 && toSub != 111) {
					game.dispatchAction((byte)111, (byte)1, (byte)-1);
				}
				break;
			case 7:
				if(fromScreen == 88 && toScreen == 40) {
					game.advanceTutorial(8);
					break;
				}

				if(fromScreen == 88 && fromSub != 111 && fromSub != 13 && fromSub != 14) {
					blocked = true;
				}
				break;
			case 8:
				if(fromScreen == 40 && toScreen == 24) {
					// Advancing to step 9 still reports the move as blocked.
					game.advanceTutorial(9);
					blocked = true;
					break;
				}

				if(fromScreen == 40 && (fromSub != 111 && toSub == 9 || toSub != 8 && toSub != 9)) {
					blocked = true;
				}
				break;
			default:
				break;
			}

			// Any blocked move shows sub-state 111. The message prefix is added only on the first
			// block, guarded by messageShown, so repeated blocks do not stack it.
			if(blocked) {
				game.dispatchAction((byte)111, (byte)1, (byte)-1);
				if(!game.messageShown) {
					game.messageShown = true;
					game.messageText = new StringBuffer().append(game.messagePrefix).append(game.messageText).toString();
				}

				return false;
			}

			return true;
		}
		return true;
	}
}
