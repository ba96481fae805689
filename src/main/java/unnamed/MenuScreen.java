/*
 * Runs the game's menu front end as one state machine: a timed splash, an animated intro, a
 * transition screen, and then table-driven menus read from /seq.bin. update advances the current
 * state once per tick and paint draws it. setState performs the one-off setup for a state and may
 * chain into another state, as 70 does into 69 and 73 through 78 do into 79. Menu pages are short
 * arrays loaded by loadSequence into the static sequenceData. Selecting an entry runs
 * dispatchCommand with that entry's command type and parameter. Back navigation uses a small stack
 * of sequence indices (screenStack/stackTop), which the load, dispatch and input methods all
 * share.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Almost all menu state is static, so loadSequence, moveCursor and the draw helpers work without
 * an instance. The constructor stores the most recent instance in instance, which dispatchCommand
 * later passes back to GameMidlet.setScreen.
 */
public class MenuScreen implements Screen {
	/**
	 * Start time for the timed states 1, 3 and 69. setState records it and clears timerStarted;
	 * update then takes a fresh reading on the first tick, so time spent before that tick is not
	 * counted toward the 2000 or 8000 ms limits.
	 */
	private long stateStartMillis = 0;
	private boolean timerStarted = false;
	/**
	 * Index of the highlighted entry, counted from the first entry of sequenceData and not from
	 * the visible window.
	 */
	public static int cursor;
	/**
	 * First entry drawn by drawSequenceEntries; at most 12 entries from here on are visible.
	 */
	public static int scrollOffset;
	/**
	 * Current menu page after filterSequence: [0] sequence index to reload when returning, [1]
	 * screen type, [2] title string id, [3] and [4] soft key ids, [5] entry count, [6] initial
	 * cursor, then four shorts per entry from index 7: text id, command type, command parameter
	 * and condition.
	 */
	public static short[] sequenceData;
	public static int titleId;
	/**
	 * Set once handleInput has installed the page's soft keys. loadSequence clears it so the next
	 * handleInput installs the keys for the new page.
	 */
	public static boolean textReady = false;
	/**
	 * Back stack of sequence indices with room for five; stackTop is -1 when it is empty, and
	 * every push must be matched by a pop to stay within the five slots.
	 */
	public static int[] screenStack = new int[5];
	public static int stackTop = -1;
	/**
	 * Pairs per intro frame: flags for drawIcons at even indices and the frame's duration in ticks
	 * at odd ones; its length divided by two is the frame count.
	 */
	public static int[] frameTable;
	/**
	 * Set when a screen switch away from this menu has begun. setState clears it on every call,
	 * which is why state 21 waits for another path to set it again.
	 */
	public static boolean leaving = false;
	/**
	 * frameIndex and frameTimer are shared by the intro (state 2), the blinking title (state 3)
	 * and the transition (state 12); each state gives them its own meaning.
	 */
	public static int frameIndex = 0;
	public static int frameTimer = 0;
	public static int state;
	/**
	 * Soft keys saved by returnFrom while a game loads and restored by dispatchCommand command 4.
	 */
	private static int savedKey0 = -1;
	private static int savedKey1 = -1;
	/**
	 * Three shorts per drawIcons bit: image index, x offset and y offset. It is loaded in state 2
	 * and set to null in state 4, so drawIcons must only run in states 2 and 3.
	 */
	public static short[] spriteTable;
	/**
	 * paint draws the background only when redrawNeeded is set, and drawBackground draws only when
	 * needsPaint is set as well. Menu changes set both flags, and drawSequenceEntries clears both
	 * after a full redraw.
	 */
	public static boolean redrawNeeded = true;
	public static boolean needsPaint = false;
	public static StringBuffer numberBuffer = new StringBuffer(10);
	public static StringBuffer tapBuffer = new StringBuffer(5);
	public static int keyRepeatTimer = -1;

	/**
	 * Characters cycled by repeated presses of digit keys 0 to 9. The row index is the digit, and
	 * each row ends with that digit itself, which input mode 1 picks directly.
	 */
	private static final char[][] multiTapKeys = new char[][] {
		{'_', '0'},
		{'1'},
		{'A', 'B', 'C', 'a', 'b', 'c', '\u00c0', '\u00c1', '\u00c2', '\u00c4', '\u00c7', '\u00e0', '\u00e1', '\u00e2', '\u00e4', '\u00e7', '2'},
		{'D', 'E', 'F', 'd', 'e', 'f', '\u00c8', '\u00c9', '\u00ca', '\u00cb', '\u00e8', '\u00e9', '\u00ea', '\u00eb', '3'},
		{'G', 'H', 'I', 'g', 'h', 'i', '\u00cc', '\u00cd', '\u00ce', '\u00cf', '\u00ec', '\u00ed', '\u00ee', '\u00ef', '4'},
		{'J', 'K', 'L', 'j', 'k', 'l', '5'},
		{'M', 'N', 'O', 'm', 'n', 'o', '\u00d1', '\u00d2', '\u00d3', '\u00d4', '\u00d6', '\u00f1', '\u00f2', '\u00f3', '\u00f4', '\u00f6', '6'},
		{'P', 'Q', 'R', 'S', 'p', 'q', 'r', 's', '\u00df', '7'},
		{'T', 'U', 'V', 't', 'u', 'v', '\u00d9', '\u00da', '\u00db', '\u00dc', '\u00f9', '\u00fa', '\u00fb', '\u00fc', '8'},
		{'W', 'X', 'Y', 'Z', 'w', 'x', 'y', 'z', '9'},
	};

	/**
	 * The same key layout without accented letters, chosen by appendChar when inputMode is 2.
	 */
	private static final char[][] multiTapKeysSmall = new char[][] {
		{'_', '0'},
		{'1'},
		{'A', 'B', 'C', 'a', 'b', 'c', '2'},
		{'D', 'E', 'F', 'd', 'e', 'f', '3'},
		{'G', 'H', 'I', 'g', 'h', 'i', '4'},
		{'J', 'K', 'L', 'j', 'k', 'l', '5'},
		{'M', 'N', 'O', 'm', 'n', 'o', '6'},
		{'P', 'Q', 'R', 'S', 'p', 'q', 'r', 's', '7'},
		{'T', 'U', 'V', 't', 'u', 'v', '8'},
		{'W', 'X', 'Y', 'Z', 'w', 'x', 'y', 'z', '9'},
	};

	/**
	 * Set on entering state 2 so that paint starts sound 0 exactly once, on the first intro frame
	 * it draws.
	 */
	private boolean introPending = false;

	public static boolean pauseRequested;
	/**
	 * highlightOn flips every sixth drawOptionList call, which gives the selected row and the
	 * typing cursor their blink.
	 */
	private static boolean highlightOn = false;
	private static int blinkCounter = 0;
	/**
	 * While set, returnFrom waits for the dialog from command 6 to finish or for its key before
	 * restoring the page's soft keys, and drawMenu draws the message instead of the options.
	 */
	private static boolean messageShown = false;
	/**
	 * Set by filterSequence when a type 4, 5 or 6 entry applies, and read by type 9 entries that
	 * come after it.
	 */
	public static int sequenceVariant;
	public static int pendingChoice;

	/**
	 * When set, handleInput and handleTextInput ignore every key that moves, selects, goes back or
	 * deletes.
	 */
	public static boolean inputLocked = false;


	public static MenuScreen instance;
	/**
	 * While set, update only calls GameMidlet.tick and paint only draws the overlay. Each path
	 * that applies a sequence set which is not yet cached sets it again.
	 */
	public static boolean needsReload = true;
	public static boolean firstLaunch = true;

	/**
	 * Runs on the first update. It applies sequence 28 when the operator is active and 27
	 * otherwise, resets to the root menu, and then picks the first page shown.
	 */
	public final void initialize() {
		int libId;
		if (RequestThread.operatorActive) {
			libId = 28;
		} else {
			libId = 27;
		}

		short[] lib = GameMidlet.readSequence("/seq.bin", libId);
		GameMidlet.applySequence(lib);
		if (!RequestThread.operatorActive) {
			GameMidlet.sequenceDirty = true;
		}

		// setState(4) empties the back stack and loads sequence 0, so each branch below starts
		// from the root page.
		setState(4);

		if (firstLaunch) {
			firstLaunch = false;
			if (RequestThread.operatorActive) {
				// With no player name, a RequestThread with code 13 is started and no page is
				// loaded here. That path requires this object to be a MainMenuScreen, or the
				// cast throws.
				if (RequestThread.hasNoPlayerName()) {
					((MainMenuScreen) this).showLoadingMessage();
					(new RequestThread(13, null, null, 0)).start();
				} else {
					setState(4);
					loadSequence(17);
				}
			} else if (RequestThread.operatorActive) {
				loadSequence(3);
			} else if (GameMidlet.languageIndex == 0) {
				loadSequence(4);
			} else {
				loadSequence(3);
			}
		} else {
			// Later initializations go through restartSequence, which reloads the root page and
			// plays sound 1 if nothing is playing.
			restartSequence();
		}
	}

	public MenuScreen() {
		instance = this;
	}

	// Clears the condition field of entries that apply and drops the rest
	private static short[] filterSequence(short[] data) {
		// data is changed in place. Kept entries get their condition set to 0, so the second pass
		// can copy exactly the entries whose condition is 0. Entries whose condition is already 0
		// are always kept.
		short totalEntries = data[5];
		int validEntries = totalEntries;
		int entryPos = 7;

		for(int i = 0; i < totalEntries; ++i) {
			short type = data[entryPos + 3];
			if (type != 0) {
				boolean keep = false;
				// A type 9 entry is always kept, and its command parameter is rewritten to 22 or
				// 14 depending on sequenceVariant. A type 4, 5 or 6 entry earlier in the same pass
				// may have set that variable.
				if (type == 9) {
					if (sequenceVariant == 21) {
						data[entryPos + 2] = 22;
					} else {
						data[entryPos + 2] = 14;
					}
					keep = true;
				}

				if (type == 1 && GameMidlet.level != 0) {
					keep = true;
				}

				if (type == 10 && !RequestThread.operatorActive) {
					keep = true;
				}

				// Types 2 to 7 are tested in this chain, while 1, 9 and 10 are tested by the
				// separate ifs above. Any nonzero condition that matches no test leaves keep
				// false, and the entry is dropped.
				if (type == 2 && GameMidlet.level == 0) {
					keep = true;
				} else if (type == 3 && RequestThread.operatorActive && !RequestThread.guestMode) {
					keep = true;
				} else if (type == 4 && RequestThread.operatorActive && !RequestThread.guestMode && RequestThread.operatorId == 1) {
					sequenceVariant = 13;
					keep = true;
				} else if (type == 5 && RequestThread.operatorActive && !RequestThread.guestMode && RequestThread.operatorId == 2) {
					sequenceVariant = 20;
					keep = true;
				} else if (type == 6 && RequestThread.operatorActive && !RequestThread.guestMode && RequestThread.operatorId == 3) {
					sequenceVariant = 21;
					keep = true;
				} else if (type == 7 && GameMidlet.optionsInfo != null) {
					keep = true;
				}

				if (keep) {
					data[entryPos + 3] = 0;
				} else {
					--validEntries;
				}
			}

			entryPos += 4;
		}

		short[] result;
		// Example: with 3 entries and one dropped, validEntries is 2, so the result is 7 + 2*4 =
		// 15 shorts. The header is copied, its count is set to 2, and the two kept entries are
		// packed in their original order.
		if (validEntries != totalEntries) {
			result = new short[7 + validEntries * 4];
			System.arraycopy(data, 0, result, 0, 7);
			result[5] = (short)validEntries;
			entryPos = 7;
			int outPos = 7;

			for(int i = 0; i < totalEntries; ++i) {
				short type = data[entryPos + 3];
				if (type == 0) {
					System.arraycopy(data, entryPos, result, outPos, 4);
					outPos += 4;
				}

				entryPos += 4;
			}
		} else {
			// When nothing was dropped, the same array is returned, with any condition fields
			// already cleared.
			result = data;
		}

		return result;
	}

	/**
	 * Reads page index from /seq.bin, filters its entries and applies per-operator and sound
	 * tweaks. It then resets the cursor, scroll and soft-key state and opens a dialog for screen
	 * types 1 and 2. It does not touch screenStack; callers push or pop around it.
	 */
	public static void loadSequence(int index) {
		short[] raw = GameMidlet.readSequence("/seq.bin", index);
		sequenceData = filterSequence(raw);
		if (RequestThread.operatorActive && !RequestThread.guestMode) {
			if (index == 14 && RequestThread.operatorId == 2) {
				cursor = 5;
			}

			// Page 19 gets title string 247 or 248 for operators 2 and 3.
			if (index == 19) {
				switch(RequestThread.operatorId) {
					case 2:
						sequenceData[2] = 247;
						break;
					case 3:
						sequenceData[2] = 248;
				}
			}
		}

		int i;
		// An entry whose text id is 2 gets text id 2 while sound is active and 1 while it is not,
		// the same mapping that dispatchCommand command 2 writes when sound is toggled.
		if (SoundPlayer.enabled) {
			short optionCount = sequenceData[5];

			for(i = 0; i < optionCount; ++i) {
				if (sequenceData[7 + i * 4 + 0] == 2) {
					sequenceData[7 + i * 4 + 0] = (short)(GameMidlet.sound.active ? 2 : 1);
				}
			}
		}

		cursor = sequenceData[6];
		// For pages 2, 6, 7 and 8, the stored initial cursor is moved up by one, with a floor of
		// 0. These cases then fall through to the common reset below.
		switch(index) {
			case 2:
			case 6:
			case 7:
			case 8:
				--cursor;
				if (cursor < 0) {
					cursor = 0;
				}
			case 3:
			case 4:
			case 5:
			default:
				scrollOffset = 0;
				titleId = sequenceData[2];
				GameCanvas.clearSoftKeys();
				textReady = false;
				needsPaint = true;
				redrawNeeded = true;
				// Screen type 4 switches the text style to 6 here, and drawSequenceEntries also
				// uses style 6 for that type's title.
				if (sequenceData[1] == 4) {
					GameMidlet.font.maxLines = 6;
				}

				// Screen type 1 shows the first entry's text in a dialog and marks the soft keys
				// as installed. handleInput then pops back to the previous page once the dialog's
				// transition is done.
				if (sequenceData[1] == 1) {
					textReady = true;
					textBuffer.setLength(0);
					textBuffer.append(BitmapFont.getString(sequenceData[7]));
					GameMidlet.showDialog(9, 12, textBuffer, 0);
				} else if (sequenceData[1] == 2) {
					textBuffer.setLength(0);
					textBuffer.append(BitmapFont.getString(titleId));
					GameMidlet.showDialog(9, 8, textBuffer, sequenceData[4]);
				}
		}

	}

	/**
	 * Requests a full background repaint on return, except in states 1, 2, 12, 69 and 79. Those
	 * states draw their own screens, and state 12 relies on redrawNeeded staying false.
	 */
	public final void onShow() {
		if (state != 2 && state != 69 && state != 1 && state != 12 && state != 79) {
			redrawNeeded = true;
			needsPaint = true;
		}

	}

	public final int getState() {
		return state;
	}

	/**
	 * Every call resets leaving, sets GameMidlet.inTransition and clears the soft keys before the
	 * per-state setup. Most cases clear inTransition again at once, but 33, 75 and the unlisted
	 * states leave it set.
	 */
	public final void setState(int newState) {
		state = newState;
		leaving = false;
		GameMidlet.inTransition = true;
		GameCanvas.clearSoftKeys();
		short[] seq;
		int optionIndex;
		switch(newState) {
			case 1:
				timerStarted = false;
				GameMidlet.inTransition = false;
				stateStartMillis = GameCanvas2.elapsedMillis();
				break;
			case 2:
				GameMidlet.inTransition = false;
				// The intro sequence set 26 is applied only when not already cached. If it has to
				// be applied, needsReload makes update tick the loading before state 2 animates.
				// Sprite and frame tables come from pages 25 and 24.
				seq = GameMidlet.readSequence("/seq.bin", 26);
				if (!GameMidlet.hasCachedSequence(seq)) {
					GameMidlet.clearCache();
					GameMidlet.applySequence(seq);
					needsReload = true;
				}

				spriteTable = GameMidlet.readSequence("/seq.bin", 25);
				frameTable = GameMidlet.readIntSequence("/seq.bin", 24);
				introPending = true;
				break;
			case 3:
				GameMidlet.inTransition = false;
				timerStarted = false;
				stateStartMillis = GameCanvas2.elapsedMillis();
				if (SoundPlayer.enabled) {
					GameMidlet.sound.playOnce(1);
				}
				break;
			// Returns to the root menu: drops the intro sprites, empties the back stack and loads
			// page 0.
			case 4:
				GameMidlet.inTransition = false;
				spriteTable = null;
				stackTop = -1;
				loadSequence(0);
				break;
			case 5:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 22:
			case 23:
			case 24:
			case 25:
			case 26:
			case 27:
			case 28:
			case 29:
			case 30:
			case 31:
			case 32:
			case 34:
			case 35:
			case 36:
			case 37:
			case 38:
			case 39:
			case 40:
			case 41:
			case 42:
			case 43:
			case 44:
			case 45:
			case 46:
			case 47:
			case 48:
			case 49:
			case 50:
			case 51:
			case 53:
			case 54:
			case 55:
			case 56:
			case 57:
			case 58:
			case 59:
			case 60:
			case 61:
			case 62:
			case 63:
			case 64:
			case 65:
			case 66:
			case 67:
			case 68:
			case 72:
			default:
				break;
			case 6:
				GameMidlet.inTransition = false;
				GameMidlet.closeGame();
				break;
			// Restarts the transition counter. Clearing redrawNeeded stops paint from drawing the
			// menu background over drawTransition's own frames.
			case 12:
				frameTimer = 0;
				GameMidlet.inTransition = false;
				redrawNeeded = false;
				break;
			// Starts a new game from index 0 with level and money cleared, then
			// replaces this screen with a new GameScreen2.
			case 33:
				GameMidlet.lives = 3;
				GameScreen2.levelNo = 0;
				GameMidlet.level = 0;
				GameMidlet.money = 0;
				GameMidlet.lives = 3;
				GameMidlet.saveProgress();
				GameMidlet.setScreen(new GameScreen2(), true);
				GameMidlet.resume();
				break;
			// Continues a game from the stored level instead of from 0.
			case 52:
				GameMidlet.inTransition = false;
				leaving = false;
				GameMidlet.switchPending = false;
				GameScreen2.levelNo = GameMidlet.level;
				GameMidlet.setScreen(new GameScreen2(), true);
				GameMidlet.resume();
				break;
			case 69:
				timerStarted = false;
				stateStartMillis = GameCanvas2.elapsedMillis();
				GameMidlet.inTransition = false;
				seq = GameMidlet.readSequence("/seq.bin", 27);
				if (!GameMidlet.hasCachedSequence(seq)) {
					GameMidlet.clearCache();
					GameMidlet.applySequence(seq);
					needsReload = true;
				}
				break;
			// The highlighted entry's text id decides the choice: 23 turns sound on and plays
			// sound 4, and any other id turns it off. The screen then moves on to state 69.
			case 70:
				GameMidlet.inTransition = false;
				optionIndex = 7 + cursor * 4;
				short optionKey = sequenceData[optionIndex + 0];
				if (SoundPlayer.enabled) {
					GameMidlet.sound.setActive(optionKey == 23);
					if (optionKey == 23) {
						GameMidlet.sound.playOnce(4);
					}
				}

				setState(69);
				redrawNeeded = true;
				break;
			// Loads the language file chosen by the highlighted entry's text id, 5 to 9; any other
			// id leaves the language unchanged.
			case 71:
				GameMidlet.inTransition = false;
				optionIndex = 7 + cursor * 4 + 0;
				switch(sequenceData[optionIndex]) {
					case 5:
						GameMidlet.font.loadStrings("/en.dat");
						GameMidlet.languageIndex = 1;
						break;
					case 6:
						GameMidlet.font.loadStrings("/fr.dat");
						GameMidlet.languageIndex = 2;
						break;
					case 7:
						GameMidlet.font.loadStrings("/it.dat");
						GameMidlet.languageIndex = 3;
						break;
					case 8:
						GameMidlet.font.loadStrings("/de.dat");
						GameMidlet.languageIndex = 4;
						break;
					case 9:
						GameMidlet.font.loadStrings("/es.dat");
						GameMidlet.languageIndex = 5;
				}

				// The state is set directly because setState(4) would empty the back stack and
				// load page 0. Instead the previous page is popped, or page 3 is loaded when the
				// stack is empty.
				state = 4;
				GameMidlet.saveProgress();
				if (stackTop >= 0) {
					loadSequence(screenStack[stackTop]);
					--stackTop;
				} else {
					loadSequence(3);
				}
				break;
			// States 73, 74, 76, 77 and 78 stop sound, record which string and target screen to
			// use in helpTextId, and continue into state 79, which shows that string. State 79's
			// update later maps helpTextId to the screen it creates.
			case 73:
				if (SoundPlayer.enabled) {
					GameMidlet.sound.stop();
				}

				GameMidlet.helpTextId = 175;
				setState(79);
				break;
			case 74:
				if (SoundPlayer.enabled) {
					GameMidlet.sound.stop();
				}

				GameMidlet.helpTextId = 178;
				setState(79);
				break;
			// Unlike its neighbours, state 75 shows no dialog: it switches to a new GameScreen2
			// right away, with leaving and switchPending set.
			case 75:
				if (SoundPlayer.enabled) {
					GameMidlet.sound.stop();
				}

				leaving = true;
				GameMidlet.helpTextId = 180;
				GameMidlet.switchPending = true;
				GameScreen2.levelNo = 0;
				GameMidlet.setScreen(new GameScreen2(), true);
				break;
			case 76:
				if (SoundPlayer.enabled) {
					GameMidlet.sound.stop();
				}

				GameMidlet.helpTextId = 179;
				setState(79);
				break;
			case 77:
				if (SoundPlayer.enabled) {
					GameMidlet.sound.stop();
				}

				GameMidlet.helpTextId = 177;
				setState(79);
				break;
			case 78:
				if (SoundPlayer.enabled) {
					GameMidlet.sound.stop();
				}

				GameMidlet.helpTextId = 176;
				setState(79);
				break;
			case 79:
				GameMidlet.inTransition = false;
				textBuffer.setLength(0);
				textBuffer.append(BitmapFont.getString(GameMidlet.helpTextId));
				// The dialog text is the string whose id is stored in helpTextId. update keeps the
				// same value to choose the screen to open.
				GameMidlet.showDialog(10, GameMidlet.screenWidth >> 3, textBuffer, 49);
		}

	}

	public void update() {
		if (!initialized) {
			initialize();
			initialized = true;
		}

		GameMidlet.repaintNeeded = true;
		// While a sequence set is loading, update only ticks GameMidlet. When the loader is no
		// longer busy, a successful load ends the loading; after a failure, control goes to
		// GameMidlet.closeGame.
		if (needsReload) {
			GameMidlet.tick();
			if (!GameMidlet.loading) {
				if (GameMidlet.assetsReady) {
					needsReload = false;
					// In these states the soft keys are not reset, because those states either
					// never call handleInput or install their own keys.
					if (state != 2 && state != 69 && state != 12 && state != 45) {
						textReady = false;
					}
				} else {
					GameMidlet.closeGame();
				}
			}

		} else if (GameMidlet.paused) {
			returnFrom(this);
		} else {
			int optionCount;
			switch(state) {
				case 1:
					if (!timerStarted) {
						timerStarted = true;
						stateStartMillis = GameCanvas2.elapsedMillis();
					}

					// The splash ends on key 16 or after 2000 ms, whichever comes first.
					if (GameCanvas.isPressedNow(16) != 0 || GameCanvas2.elapsedMillis() - stateStartMillis >= 2000L) {
						setState(2);
					}
					break;
				case 2:
					// Each frame's duration is read when the frame is entered. Example: with
					// durations 3 and 5, frame 1 lasts 3 ticks, then frame 2 loads 5. Once
					// frameIndex reaches length/2 the table is dropped and state 3 begins. Key 16
					// skips straight there.
					if (GameCanvas.isPressedNow(16) == 0) {
						if (frameTimer <= 0) {
							++frameIndex;
							if (frameIndex >= frameTable.length >> 1) {
								frameTable = null;
								setState(3);
							} else {
								optionCount = frameTable[(frameIndex << 1) + 1];
								frameTimer = optionCount;
							}
						} else {
							--frameTimer;
						}
					} else {
						if (SoundPlayer.enabled) {
							GameMidlet.sound.stop();
						}

						frameTable = null;
						setState(3);
					}

					GameMidlet.repaintNeeded = true;
					break;
				case 3:
					if (!timerStarted) {
						timerStarted = true;
						stateStartMillis = GameCanvas2.elapsedMillis();
					}

					// After 8000 ms without input, the title screen returns to the root menu
					// through restartSequence.
					if (GameCanvas2.elapsedMillis() - stateStartMillis >= 8000L) {
						restartSequence();
					}

					// frameIndex alternates between 0 and 1, with a new frame every 6 ticks:
					// frameTimer is set to 5 and counts down to 0.
					if (frameTimer <= 0) {
						frameIndex = frameIndex + 1 & 1;
						optionCount = 5;
					} else {
						optionCount = frameTimer - 1;
					}

					frameTimer = optionCount;
					if (GameCanvas.isPressedNow(16) != 0) {
						// restartSequence enters state 4 first, so setState(12) here overrides it
						// and the transition plays before the menu is shown.
						restartSequence();
						setState(12);
					}
					break;
				case 4:
					handleInput();
					break;
				case 12:
					// The transition runs for 100 ticks, or until key 16 is pressed, and then
					// enters the root menu. repaintNeeded is cleared on counting ticks;
					// drawTransition requests repaints itself.
					if (frameTimer < 100) {
						++frameTimer;
						GameMidlet.repaintNeeded = false;
					} else {
						setState(4);
					}

					if (GameCanvas.isPressedNow(16) != 0) {
						setState(4);
					}
					break;
				case 21:
					if (SoundPlayer.enabled && GameMidlet.sound != null) {
						GameMidlet.sound.stop();
					}

					// Waits until another path sets leaving, then shows page 6 without going
					// through setState, which would clear leaving again.
					if (leaving) {
						state = 4;
						loadSequence(6);
						redrawNeeded = true;
					}
					break;
				case 69:
					if (!timerStarted) {
						timerStarted = true;
						stateStartMillis = GameCanvas2.elapsedMillis();
					}

					if (GameCanvas.isPressedNow(16) != 0 || GameCanvas2.elapsedMillis() - stateStartMillis >= 2000L) {
						setState(1);
					}
					break;
				case 73:
				case 74:
				case 75:
				case 76:
					setState(79);
					break;
				case 79:
					boolean transitionComplete = GameMidlet.isTransitionDone();
					// On the dialog key or the end of its transition, the screen named by
					// helpTextId is created. 178 and 179 are handled by the first switch; the
					// second switch returns for them and creates the screens for 175 to 177.
					if (GameCanvas.isPressedNow(262144) != 0 || transitionComplete) {
						GameMidlet.inTransition = true;
						leaving = true;
						GameMidlet.switchPending = true;
						Screen newScreen;
						switch(GameMidlet.helpTextId) {
							case 178:
								newScreen = new GameScreen();
								GameMidlet.setScreen(newScreen, true);
								break;
							case 179:
								newScreen = new SequenceScreen();
								GameMidlet.setScreen(newScreen, true);
						}

						switch(GameMidlet.helpTextId) {
							case 175:
								newScreen = new MapScreen();
								break;
							case 176:
								newScreen = new Board();
								break;
							case 177:
								newScreen = new GameScreen3();
								break;
							default:
								return;
						}

						GameMidlet.setScreen(newScreen, true);
					}
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
				case 10:
				case 11:
				case 13:
				case 14:
				case 15:
				case 16:
				case 17:
				case 18:
				case 19:
				case 20:
				case 22:
				case 23:
				case 24:
				case 25:
				case 26:
				case 27:
				case 28:
				case 29:
				case 30:
				case 31:
				case 32:
				case 34:
				case 35:
				case 36:
				case 37:
				case 38:
				case 39:
				case 40:
				case 41:
				case 42:
				case 43:
				case 44:
				case 45:
				case 46:
				case 47:
				case 48:
				case 49:
				case 50:
				case 51:
				case 53:
				case 54:
				case 55:
				case 56:
				case 57:
				case 58:
				case 59:
				case 60:
				case 61:
				case 62:
				case 63:
				case 64:
				case 65:
				case 66:
				case 67:
				case 68:
				case 70:
				case 71:
				case 72:
				case 77:
				case 78:
				default:
			}
		}
	}

	/**
	 * Runs a menu command: type chooses the action and param is its argument, both usually taken
	 * from the selected entry of sequenceData.
	 */
	public void dispatchCommand(int type, int param) {
		switch(type) {
			// Opens page param. The current page is pushed first, except on a type 2 page, where
			// the previous entry is popped instead so the dialog page is not returned to.
			case 0:
				if (sequenceData[1] != 2) {
					++stackTop;
					screenStack[stackTop] = sequenceData[0];
				} else {
					--stackTop;
				}

				loadSequence(param);
				break;
			case 1:
				setState(param);
				break;
			// Toggles sound and rewrites the highlighted entry's text id to 2 (on) or 1 (off) so
			// the label matches, then forces a full redraw.
			case 2:
				if (SoundPlayer.enabled && GameMidlet.sound != null) {
					int optionIndex = 7 + cursor * 4 + 0;
					if (GameMidlet.sound.active) {
						GameMidlet.sound.stop();
						GameMidlet.sound.setActive(false);
						sequenceData[optionIndex] = 1;
					} else {
						GameMidlet.sound.setActive(true);
						GameMidlet.sound.playOnce(4);
						sequenceData[optionIndex] = 2;
					}

					GameMidlet.soundEnabled = GameMidlet.sound.active;
					GameMidlet.saveProgress();
					needsPaint = true;
					redrawNeeded = true;
				}
				break;
			// Requires GameMidlet.screen to be a GameScreen2; restart is called on it directly.
			case 3:
				((GameScreen2)GameMidlet.screen).restart();
				break;
			// Resumes the current screen and restores the soft keys saved by returnFrom. Outside a
			// game, and when not leaving, the previous page is popped only while stackTop is above
			// 0; otherwise the root menu is rebuilt.
			case 4:
				GameMidlet.resume();
				int gameState;
				if (GameMidlet.screen instanceof GameScreen2) {
					gameState = ((GameScreen2)GameMidlet.screen).state;
					switch(gameState) {
						case 5:
						case 15:
							GameMidlet.openMenu();
						default:
					}
				}

				GameCanvas.setSoftKey(savedKey0, 0);
				GameCanvas.setSoftKey(savedKey1, 1);
				if (!(GameMidlet.screen instanceof GameScreen2) && !leaving) {
					if (stackTop > 0) {
						loadSequence(screenStack[stackTop]);
						--stackTop;
					} else {
						restartSequence();
					}
				}

				GameMidlet.screen.onShow();
				break;
			// From a menu, the current page is pushed and the root is rebuilt. While leaving, the
			// menu sequence set 28 is also re-applied and this instance is set as the screen
			// again. Inside a game, the game's state is saved and it moves to state 12.
			case 5:
				if (!(GameMidlet.screen instanceof GameScreen2) && !leaving) {
					setState(4);
					++stackTop;
					screenStack[stackTop] = sequenceData[0];
					restartSequence();
					GameMidlet.resume();
				} else if (leaving) {
					setState(4);
					++stackTop;
					screenStack[stackTop] = sequenceData[0];
					restartSequence();
					GameMidlet.resume();
					GameMidlet.clearCache();
					GameCanvas.clearSoftKeys();
					short[] seq = GameMidlet.readSequence("/seq.bin", 28);
					GameMidlet.applySequence(seq);
					needsReload = true;
					GameMidlet.setScreen(instance, false);
				} else {
					((GameScreen2)GameMidlet.screen).returnState = ((GameScreen2)GameMidlet.screen).state;
					((GameScreen2)GameMidlet.screen).setState(12);
				}
				break;
			// Shows the string stored in helpTextId as a dialog. returnFrom waits on messageShown
			// until the dialog ends.
			case 6:
				messageShown = true;
				textBuffer.setLength(0);
				textBuffer.append(BitmapFont.getString(GameMidlet.helpTextId));
				GameMidlet.showDialog(10, GameMidlet.screenWidth >> 3, textBuffer, 0);
				break;
			// Inside a game, saves the game's current state and switches it to state 6.
			case 7:
				((GameScreen2)GameMidlet.screen).returnState = ((GameScreen2)GameMidlet.screen).state;
				((GameScreen2)GameMidlet.screen).setState(6);
				break;
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			default:
				break;
			// When openUrl returns 2, page 12 is opened as if by command 0; otherwise the
			// engine's pauseGame() runs (it stops the sound).
			case 20:
				if (GameCanvas.openUrl(GameMidlet.optionsInfo) == 2) {
					dispatchCommand(0, 12);
				} else {
					((GameMidlet)GameCanvas.instance).pauseGame();
				}
				break;
			// Back: pops the previous page while stackTop is above 0, otherwise rebuilds the root
			// menu.
			case 21:
				if (stackTop > 0) {
					loadSequence(screenStack[stackTop]);
					--stackTop;
				} else {
					restartSequence();
				}
				break;
			// Sets the highlighted entry's label to 267 when the operator is active and 268
			// otherwise, and stores the same test in GameMidlet.soundOn.
			case 22:
				int optionIndex = 7 + cursor * 4 + 0;
				if (RequestThread.operatorActive) {
					sequenceData[optionIndex] = 267;
				} else {
					GameMidlet.sound.playOnce(4);
					sequenceData[optionIndex] = 268;
				}

				GameMidlet.soundOn = RequestThread.operatorActive;
				GameMidlet.saveProgress();
				needsPaint = true;
				redrawNeeded = true;
		}

	}

	/**
	 * Per-tick input for menu pages. Soft keys are installed once per loaded page. Every key is
	 * ignored while inputLocked is set, and each key mask below is checked separately on the same
	 * tick.
	 */
	public final void handleInput() {
		if (!textReady) {
			textReady = true;
			GameCanvas.clearSoftKeys();
			GameCanvas.setSoftKey(sequenceData[3], 0);
			GameCanvas.setSoftKey(sequenceData[4], 1);
		}

		GameMidlet.repaintNeeded = false;
		short screenType = sequenceData[1];
		if (screenType == 1) {
			if (GameMidlet.isTransitionDone()) {
				// A type 1 page is a message. When its dialog ends, the previous page is popped,
				// which requires something to be on the stack.
				loadSequence(screenStack[stackTop]);
				--stackTop;
			}

		} else {
			// Up and down move the cursor only on list pages, screen types 0 and 4.
			if (GameCanvas.isPressedNow(1) != 0 && !inputLocked && (screenType == 0 || screenType == 4)) {
				moveCursor(UP);
			}

			if (GameCanvas.isPressedNow(2) != 0 && !inputLocked && (screenType == 0 || screenType == 4)) {
				moveCursor(DOWN);
			}

			// On a type 2 page, this key runs the second entry's command (indices 12 and 13) and
			// returns, so the checks below are skipped.
			if (GameCanvas.isPressedNow(131072) != 0 && !inputLocked) {
				if (GameCanvas.getSoftKey(0) == 262) {
					restartSequence();
				} else if (screenType == 2) {
					dispatchCommand(sequenceData[12], sequenceData[13]);
					return;
				}
			}

			// Key 16, or key 131072 while the first soft key shows 3, runs the highlighted entry's
			// command. Example: with cursor 2, the command type is read from index 7 + 8 + 1 = 16
			// and the parameter from index 17.
			if (GameCanvas.isPressedNow(16) != 0 && !inputLocked || GameCanvas.isPressedNow(131072) != 0 && !inputLocked && GameCanvas.getSoftKey(0) == 3) {
				if (GameCanvas.getSoftKey(0) == 262) {
					restartSequence();
				} else {
					int optionIndex = 7 + cursor * 4;
					dispatchCommand(sequenceData[optionIndex + 1], sequenceData[optionIndex + 2]);
				}
			}

			// The second soft key decides the action: 0 pops the previous page when the stack is
			// not empty, and 24 on a type 2 page runs the first entry's command (indices 8 and 9).
			if (GameCanvas.isPressedNow(262144) != 0 && !inputLocked) {
				switch(GameCanvas.getSoftKey(1)) {
					case 0:
						if (stackTop >= 0) {
							loadSequence(screenStack[stackTop]);
							--stackTop;
						}
						break;
					case 24:
						if (screenType == 2) {
							dispatchCommand(sequenceData[8], sequenceData[9]);
						}
				}
			}

		}
	}

	public boolean initialized = false;

	public final boolean isFinished() {
		return false;
	}

	/**
	 * Keeps GameMidlet.slotIds in descending order. The new id goes in front of the first smaller
	 * value, and lower entries and their names shift down one slot. Example: for {50, 30, 10} and
	 * id 40, the index is 1 and the result is {50, 40, 30} with an empty name at 1. An id not
	 * above any entry returns -1.
	 */
	public static int findOrInsertSlot(int id) {
		int insertIndex = GameMidlet.slotIds.length;

		int j;
		// Scanning from the end leaves insertIndex at the smallest index whose value is below id;
		// an equal value stays ahead of the new one.
		for(j = GameMidlet.slotIds.length - 1; j >= 0; --j) {
			if (id > GameMidlet.slotIds[j]) {
				insertIndex = j;
			}
		}

		if (insertIndex > GameMidlet.slotIds.length - 1) {
			return -1;
		} else {
			for(j = GameMidlet.slotIds.length - 1; j > insertIndex; --j) {
				GameMidlet.slotIds[j] = GameMidlet.slotIds[j - 1];
				GameMidlet.saveNames[j].setLength(0);
				GameMidlet.saveNames[j].append(GameMidlet.saveNames[j - 1].toString());
			}

			GameMidlet.slotIds[insertIndex] = id;
			GameMidlet.saveNames[insertIndex].setLength(0);
			GameMidlet.saveProgress();
			return insertIndex;
		}
	}

	/**
	 * Draws according to state, but only the overlay while a sequence set loads. In state 4 the
	 * screen type of the current page decides the layout.
	 */
	public void paint(Graphics g) {
		if (needsReload) {
			GameMidlet.drawOverlay(g);
		} else {
			if (redrawNeeded) {
				drawBackground(g);
			}

			Image icon;
			int topY;
			int boxHeight;
			int boxY;
			int yOffset;
			Image guiImg;
			int halfHeight;
			switch(state) {
				case 1:
					// Splash: a white screen with image 10 centred and string 33 near the bottom.
					g.setColor(16777215);
					g.fillRect(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
					icon = GameMidlet.images[10];
					g.drawImage(icon, GameMidlet.screenWidth - icon.getWidth() >> 1, GameMidlet.screenHeight - icon.getHeight() >> 1, Graphics.TOP|Graphics.LEFT);

					topY = GameMidlet.font.getStringWidthById(33);
					GameMidlet.font.drawStringById(g, GameMidlet.screenWidth - topY >> 1, GameMidlet.screenHeight - GameMidlet.font.lineHeight - 2, 33);
					break;
				case 2:
					boxHeight = GameMidlet.images[18].getWidth();
					boxY = GameMidlet.images[18].getHeight();
					// the four corner pieces slide in at different speeds
					yOffset = (frameTable.length >> 1) - frameIndex;
					// yOffset is the number of frames left, and it doubles for each corner in
					// turn. Example: with 10 frames at frameIndex 7, the offsets are 3, 6, 12 and
					// 24 pixels, and all four corners reach their places on the last frame.
					g.setClip(-yOffset, 0, boxHeight >> 1, boxY >> 1);
					g.drawImage(GameMidlet.images[18], -yOffset, 0, Graphics.TOP|Graphics.LEFT);
					yOffset <<= 1;
					g.setClip(GameMidlet.screenWidth - (boxHeight >> 1), -yOffset, boxHeight >> 1, boxY >> 1);
					g.drawImage(GameMidlet.images[18], GameMidlet.screenWidth - boxHeight, -yOffset, Graphics.TOP|Graphics.LEFT);
					yOffset <<= 1;
					g.setClip(0, yOffset + GameMidlet.screenHeight - (boxY >> 1), boxHeight >> 1, boxY >> 1);
					g.drawImage(GameMidlet.images[18], 0, yOffset + GameMidlet.screenHeight - boxY, Graphics.TOP|Graphics.LEFT);
					yOffset <<= 1;
					g.setClip(yOffset + GameMidlet.screenWidth - (boxHeight >> 1), GameMidlet.screenHeight - (boxY >> 1), boxHeight >> 1, boxY >> 1);
					g.drawImage(GameMidlet.images[18], yOffset + GameMidlet.screenWidth - boxHeight, GameMidlet.screenHeight - boxY, Graphics.TOP|Graphics.LEFT);
					g.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
					g.setColor(0);
					g.fillRect(GameMidlet.screenWidth - 120 >> 1, GameMidlet.screenHeight - 60 >> 1, 120, 60);
					// Draws the sprites selected by the current frame's flags from frameTable.
					drawIcons(g, frameTable[frameIndex << 1]);
					boxY = GameMidlet.font.getStringWidthById(33);
					GameMidlet.font.drawStringById(g, GameMidlet.screenWidth - boxY >> 1, GameMidlet.screenHeight - (GameMidlet.font.lineHeight << 1), 33);
					boxHeight = GameMidlet.font.getStringWidthById(265);
					GameMidlet.font.drawStringById(g, GameMidlet.screenWidth - boxHeight >> 1, GameMidlet.screenHeight - GameMidlet.font.lineHeight, 265);
					// Plays the intro sound on the first painted frame only, not when the state is
					// entered.
					if (introPending) {
						introPending = false;
						if (SoundPlayer.enabled) {
							GameMidlet.sound.playOnce(0);
						}
					}
					break;
				case 3:
					// The title screen draws the four corners of image 18 already in place, then a
					// fixed set of drawIcons flags over a black box.
					g.setColor(0);
					g.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
					g.fillRect(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
					boxHeight = GameMidlet.images[18].getWidth();
					boxY = GameMidlet.images[18].getHeight();
					g.setClip(0, 0, boxHeight >> 1, boxY >> 1);
					g.drawImage(GameMidlet.images[18], 0, 0, Graphics.TOP|Graphics.LEFT);
					g.setClip(GameMidlet.screenWidth - (boxHeight >> 1), 0, boxHeight >> 1, boxY >> 1);
					g.drawImage(GameMidlet.images[18], GameMidlet.screenWidth - boxHeight, 0, Graphics.TOP|Graphics.LEFT);
					g.setClip(0, GameMidlet.screenHeight - (boxY >> 1), boxHeight >> 1, boxY >> 1);
					g.drawImage(GameMidlet.images[18], 0, GameMidlet.screenHeight - boxY, Graphics.TOP|Graphics.LEFT);
					g.setClip(GameMidlet.screenWidth - (boxHeight >> 1), GameMidlet.screenHeight - (boxY >> 1), boxHeight >> 1, boxY >> 1);
					g.drawImage(GameMidlet.images[18], GameMidlet.screenWidth - boxHeight, GameMidlet.screenHeight - boxY, Graphics.TOP|Graphics.LEFT);
					g.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
					g.setColor(0);
					g.fillRect(GameMidlet.screenWidth - 120 >> 1, GameMidlet.screenHeight - 60 >> 1, 120, 60);
					drawIcons(g, 536876893);
					g.setColor(0);
					g.fillRect(0, GameMidlet.screenHeight - (GameMidlet.font.lineHeight << 1), GameMidlet.screenWidth, GameMidlet.font.lineHeight);
					GameMidlet.font.getStringWidthById(15);
					GameMidlet.font.maxLines = 2;
					GameMidlet.font.drawStringById(g, GameMidlet.screenWidth >> 3, GameMidlet.screenHeight - (GameMidlet.font.lineHeight << 2), 15);
					boxY = GameMidlet.font.getStringWidthById(33);
					GameMidlet.font.drawStringById(g, GameMidlet.screenWidth - boxY >> 1, GameMidlet.screenHeight - (GameMidlet.font.lineHeight << 1), 33);
					boxHeight = GameMidlet.font.getStringWidthById(265);
					GameMidlet.font.drawStringById(g, GameMidlet.screenWidth - boxHeight >> 1, GameMidlet.screenHeight - GameMidlet.font.lineHeight, 265);
					break;
				case 4:
					switch(sequenceData[1]) {
						case 1:
							// A message page draws a framed panel sized to the current text style
							// and the overlay.
							fillGridPanel(g, 8, 55, GameMidlet.screenWidth - 16, GameMidlet.font.lineHeight * (GameMidlet.font.maxLines + 2));
							GameMidlet.drawOverlay(g, 63);
							break;
						case 2:
							topY = GameMidlet.font.getStringWidthById(titleId);
							// A title wider than the screen is not drawn; the overlay is shown in
							// its place.
							if (topY > GameMidlet.screenWidth) {
								GameMidlet.drawOverlay(g, 63);
							} else {
								GameMidlet.font.drawStringById(g, GameMidlet.screenWidth - topY >> 1, GameMidlet.screenHeight - GameMidlet.font.lineHeight >> 1, titleId);
							}
							break;
						case 3:
							// Type 3 lists the saved names and slot values from GameMidlet with
							// nothing selected.
							drawOptionList(g, false, toStringArray(GameMidlet.saveNames), GameMidlet.slotIds, -1, null);
							break;
						default:
							drawSequenceEntries(g, GameMidlet.font.lineHeight);
					}
					break;
				case 12:
					drawTransition(g);
					break;
				case 69:
					if (redrawNeeded) {
						g.setColor(16777215);
						g.fillRect(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
					}

					// Image 9 and image 8 below it are stacked and centred in the space above the
					// bottom text line.
					Image bgImg = GameMidlet.images[9];
					boxHeight = GameMidlet.screenHeight - GameMidlet.font.lineHeight;
					boxY = (boxHeight - bgImg.getHeight()) / 2;
					g.drawImage(bgImg, GameMidlet.screenWidth / 2, boxY, Graphics.TOP|Graphics.HCENTER);
					boxY += bgImg.getHeight();
					guiImg = GameMidlet.images[8];
					g.drawImage(guiImg, GameMidlet.screenWidth / 2, boxY, Graphics.TOP|Graphics.HCENTER);
					boxHeight = GameMidlet.font.getStringWidthById(33);
					GameMidlet.font.drawStringById(g, GameMidlet.screenWidth - boxHeight >> 1, GameMidlet.screenHeight - GameMidlet.font.lineHeight - 2, 33);
					break;
				case 79:
					// Frame and heading for the dialog opened by state 79; drawMenu uses the same
					// layout when messageShown is set.
					fillGridPanel(g, 12, 15, GameMidlet.screenWidth - 24, GameMidlet.screenHeight - 30 - GameMidlet.font.lineHeight);
					halfHeight = GameMidlet.font.getStringWidthById(47);
					GameMidlet.font.drawStringById(g, GameMidlet.screenWidth - halfHeight >> 1, 23, 47);
					GameMidlet.drawOverlay(g, 45);
			}

		}
	}

	/**
	 * Draws the menu backdrop only when needsPaint is set. Without image 17 the screen is filled
	 * with a solid colour. With image 12, a black top strip of its height is drawn, then image 17
	 * or the game background, image 11 along the bottom edge and image 7 near the top.
	 */
	public static void drawBackground(Graphics g) {
		if (needsPaint) {
			if (GameMidlet.images[17] == null) {
				g.setColor(4421339);
				g.fillRect(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
			}

			if (GameMidlet.images[12] != null) {
				int topMargin = GameMidlet.images[12].getHeight();
				g.setColor(0);
				g.fillRect(0, 0, GameMidlet.screenWidth, topMargin);
				if (GameMidlet.images[17] != null) {
					g.drawImage(GameMidlet.images[17], 0, topMargin, Graphics.TOP|Graphics.LEFT);
				} else {
					GameScreen2.drawBackground(g);
				}

				int controlsY = GameMidlet.screenHeight - GameMidlet.images[11].getHeight();
				g.drawImage(GameMidlet.images[11], 0, controlsY, Graphics.TOP|Graphics.LEFT);
				Image overlay = GameMidlet.images[7];
				g.drawImage(overlay, 0, 8, Graphics.TOP|Graphics.LEFT);
			}
		}
	}

	// Black panel with a frame drawn from the border tile image
	public static void fillGridPanel(Graphics g, int x, int y, int width, int height) {
		// Example with gridSize 8: width 100 gives (108/8)*8 = 104, always rounded up past the
		// width by at least one cell minus one pixel. Height 30 gives (37/8)*8 = 32, rounded up to
		// a whole cell.
		g.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
		int panelW = (width + gridSize) / gridSize * gridSize;
		int panelH = (height + gridSize - 1) / gridSize * gridSize;
		g.setColor(0);
		g.fillRect(x, y, panelW, panelH);
		if (GameMidlet.images[26] != null) {
			int cols = panelW / gridSize;
			int rows = panelH / gridSize + 1;
			int cellY = y - gridSize;

			// The border cells start half a cell left of x and one cell above y. Only cells in the
			// first or last row or column are drawn, so the panel interior stays black.
			for(int row = 0; row <= rows; ++row) {
				int cellX = x - (gridSize >> 1);

				for(int col = 0; col <= cols; ++col) {
					if (row == 0 || col == 0 || row == rows || col == cols) {
						// The border image is treated as three columns and three rows of cells.
						// Offsets 0, gridSize and 2*gridSize pick the corner, edge or far-corner
						// piece that shows through the one-cell clip.
						int clipW = col == cols ? gridSize << 1 : (col == 0 ? 0 : gridSize);
						int clipH = row == rows ? gridSize << 1 : (row == 0 ? 0 : gridSize);
						g.setClip(cellX, cellY, gridSize, gridSize);
						g.drawImage(GameMidlet.images[26], cellX - clipW, cellY - clipH, Graphics.TOP|Graphics.LEFT);
					}

					cellX += gridSize;
				}

				cellY += gridSize;
			}

			g.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
		}

	}

	public static StringBuffer textBuffer = new StringBuffer();
	public static int gridSize = 8;
	private static final int[] boundsBuffer = new int[4];

	/**
	 * Returns the outer rectangle that fillGridPanel's border covers for the same arguments.
	 * Example with gridSize 8, x 10, width 100: left 6, width 104 + 8 = 112. The result is one
	 * shared array, overwritten by the next call.
	 */
	public static int[] computeBounds(int x, int y, int width, int height) {
		int leftX = x - gridSize / 2;
		int topY = y - gridSize;
		int boxW = (width + gridSize) / gridSize * gridSize + gridSize;
		int boxH = (height + gridSize - 1) / gridSize * gridSize + gridSize * 2;
		boundsBuffer[0] = leftX;
		boundsBuffer[1] = topY;
		boundsBuffer[2] = boxW;
		boundsBuffer[3] = boxH;
		return boundsBuffer;
	}

	/**
	 * Converts each element with toString; every element must be non-null.
	 */
	public static String[] toStringArray(Object[] objects) {
		String[] strings = new String[objects.length];
		for(int i = 0; i < objects.length; ++i) {
			strings[i] = objects[i].toString();
		}

		return strings;
	}

	/**
	 * Draws a ranked list: position, a name cut to five characters and a value, inside a bordered
	 * panel. When hasSelection is false but a label and index are given, the player's own online
	 * entry is repeated under a heading below the list. An empty or null values array shows only the
	 * overlay.
	 */
	public static void drawOptionList(Graphics g, boolean hasSelection, String[] options, int[] values, int selectedIndex, String selectedLabel) {
		int screenWidth = GameMidlet.screenWidth;
		int lineHeight = GameMidlet.font.lineHeight;
		int usableHeight = GameMidlet.screenHeight - lineHeight;
		int panelWidth = screenWidth - 20;
		int listHeight = usableHeight - 40;
		g.setColor(0);
		g.fillRect(10, 20, panelWidth, listHeight);
		g.setColor(10066329);
		g.drawRect(9, 19, panelWidth + 1, listHeight + 1);
		if (values != null && values.length != 0) {
			int optionCount = options.length;
			// Two extra rows are reserved for that heading and the repeated row.
			int totalRows = !hasSelection && selectedLabel != null && selectedIndex != -1 ? optionCount + 2 : optionCount;
			// The top padding is up to 10 pixels and shrinks to 0 when the rows would not fit. Its
			// value is used above the rows and also taken off below.
			int topPad = Math.max(0, Math.min(10, listHeight - lineHeight * 2 - totalRows * lineHeight));
			int headerHeight = topPad + lineHeight * 2;
			int listTopY = 20 + headerHeight;
			int cellWidth = panelWidth - 10;
			int cellHeight = (listHeight - headerHeight - topPad) / totalRows;
			g.setColor(4473924);

			// Alternate rows, starting with the first, get a grey band behind them.
			for(int row = 0; row < optionCount; row += 2) {
				g.fillRect(20, listTopY + cellHeight * row, cellWidth, cellHeight);
			}

			StringBuffer indexStr = new StringBuffer();
			StringBuffer nameStr = new StringBuffer();
			StringBuffer numberStr = new StringBuffer();
			++blinkCounter;
			if (blinkCounter == 6) {
				blinkCounter = 0;
				highlightOn = !highlightOn;
			}

			int y = listTopY + (cellHeight - lineHeight) / 2;

			int numStrWidth;
			for(int i = 0; i < values.length; ++i) {
				nameStr.setLength(0);
				if (i == selectedIndex && highlightOn) {
					g.setColor(9043968);
					g.drawRect(20, y - (cellHeight - lineHeight) / 2, cellWidth - 1, cellHeight - 1);
				}

				if (hasSelection && i == selectedIndex) {
					nameStr.append(selectedLabel);
				} else {
					nameStr.append(options[i]);
				}

				// Example: a name of eight characters keeps its first five and gains "...", making
				// eight characters shown.
				if (nameStr.length() > 5) {
					nameStr.setLength(5);
					nameStr.append("...");
				}

				numberStr.setLength(0);
				numberStr.append(" - ");
				numberStr.append(values[i]);
				indexStr.setLength(0);
				indexStr.append(i + 1);
				GameMidlet.font.drawBuffer(g, 20, y, indexStr);
				numStrWidth = GameMidlet.font.measureWidth(numberStr);
				// The typing cursor covers the last character of the entry name, which sits just
				// left of the value text because names are right-aligned against it.
				if (hasSelection && i == selectedIndex && highlightOn) {
					// cursor block over the last typed character
					g.setColor(9043968);
					char lastChar = nameStr.length() == 0 ? ' ' : nameStr.charAt(nameStr.length() - 1);
					StringBuffer tmp = new StringBuffer().append(lastChar);
					int charWidth = GameMidlet.font.measureWidth(tmp);
					g.fillRect(20 + cellWidth - 10 - numStrWidth - charWidth, y, charWidth, GameMidlet.font.lineHeight);
				}

				GameMidlet.font.drawBuffer(g, 20 + cellWidth - 10 - numStrWidth - GameMidlet.font.measureWidth(nameStr), y, nameStr);
				GameMidlet.font.drawBuffer(g, 20 + cellWidth - 10 - numStrWidth, y, numberStr);
				y += cellHeight;
			}

			// The repeated row is the player's own entry (RequestThread.ownEntry), which may
			// rank below the rows shown.
			if (totalRows != optionCount) {
				nameStr.setLength(0);
				nameStr.append(selectedLabel);
				if (nameStr.length() > 5) {
					nameStr.setLength(5);
					nameStr.append("...");
				}

				numberStr.setLength(0);
				numberStr.append(" - ");
				numberStr.append(RequestThread.ownEntry.scores[RequestThread.ownEntry.ownIndex]);
				indexStr.setLength(0);
				indexStr.append(RequestThread.ownEntry.ownRank);
				GameMidlet.font.drawStringById(g, 20, y, 255);
				y += lineHeight;
				numStrWidth = GameMidlet.font.measureWidth(numberStr);
				GameMidlet.font.drawBuffer(g, 20, y, indexStr);
				GameMidlet.font.drawBuffer(g, 20 + cellWidth - 10 - numStrWidth - GameMidlet.font.measureWidth(nameStr), y, nameStr);
				GameMidlet.font.drawBuffer(g, 20 + cellWidth - 10 - numStrWidth, y, numberStr);
			}
		} else {
			GameMidlet.drawOverlay(g, 20 + lineHeight);
		}

		// String 266 heads the list when a selected row is repeated below it, 28 otherwise. Hint
		// 94 is added while a name is being typed.
		int titleId = !hasSelection && selectedLabel != null ? 266 : 28;
		GameMidlet.font.drawStringById(g, GameMidlet.screenWidth - GameMidlet.font.getStringWidthById(titleId) >> 1, 20, titleId);
		if (hasSelection) {
			int textWidth = GameMidlet.font.getStringWidthById(94);
			GameMidlet.font.drawStringById(g, GameMidlet.screenWidth - textWidth >> 1, 20 + lineHeight, 94);
		}

	}

	/**
	 * Draws a list page only when redrawNeeded is set, then clears both repaint flags, so list
	 * pages are repainted only after a change. The title sits higher for normal pages and lower,
	 * in style 6, for type 4 pages, and it pushes the entries down by three or six lines.
	 */
	public final void drawSequenceEntries(Graphics g, int lineHeight) {
		if (redrawNeeded) {
			GameMidlet.font.maxWidth = GameMidlet.screenWidth;
			int startX = 32;
			int yPos = 10;
			int padding = lineHeight * 3;
			if (titleId != -1) {
				if (sequenceData[1] != 4) {
					GameMidlet.font.maxLines = 2;
				} else {
					GameMidlet.font.maxLines = 6;
				}

				if (sequenceData[1] == 4) {
					yPos = 10 + padding;
				}

				GameMidlet.font.drawStringById(g, 32, yPos, titleId);
				if (sequenceData[1] == 4) {
					yPos += lineHeight * 6;
				} else {
					yPos += padding;
				}
			}

			GameMidlet.font.maxLines = 1;
			short itemCount = sequenceData[5];

			// Draws at most 12 entries, starting at scrollOffset, one line apart.
			for(int i = scrollOffset; i < itemCount && i < scrollOffset + 12; ++i) {
				short itemId = sequenceData[7 + i * 4 + 0];
				int itemWidth;
				// On the page titled 212, the first visible row shows label 261 followed by the
				// player name cut to five characters, and every row is centred instead of
				// left-aligned.
				if (titleId == 212 && i == scrollOffset) {
					nameBuffer.setLength(0);
					nameBuffer.append(RequestThread.playerName.toString());
					if (nameBuffer.length() > 5) {
						nameBuffer.setLength(5);
						nameBuffer.append("...");
					}

					itemWidth = GameMidlet.font.measureWidth(nameBuffer) + GameMidlet.font.getStringWidthById(261) + 4;
				} else {
					itemWidth = GameMidlet.font.getStringWidthById(itemId);
				}

				if (i == cursor) {
					// The selection bar runs from x 28 to the right edge, or starts centred on the
					// row on page 212.
					int bgX = 28;
					if (titleId == 212) {
						bgX = GameMidlet.screenWidth - (itemWidth + 8) >> 1;
					}

					g.setColor(0);
					g.fillRect(bgX, yPos, GameMidlet.screenWidth - bgX, GameMidlet.font.lineHeight + 1);
					g.setColor(13172736);
					g.drawRect(bgX, yPos, GameMidlet.screenWidth - bgX, GameMidlet.font.lineHeight);
				}

				if (titleId == 212) {
					if (i == scrollOffset) {
						int labelWidth = GameMidlet.font.getStringWidthById(261);
						GameMidlet.font.drawStringById(g, GameMidlet.screenWidth - itemWidth >> 1, yPos, 261);
						GameMidlet.font.drawBuffer(g, (GameMidlet.screenWidth - itemWidth >> 1) + labelWidth + 4, yPos, nameBuffer);
					} else {
						GameMidlet.font.drawStringById(g, GameMidlet.screenWidth - itemWidth >> 1, yPos, itemId);
					}
				} else {
					GameMidlet.font.drawStringById(g, startX, yPos, itemId);
				}

				yPos += lineHeight;
			}

			int arrowX = startX;
			if (GameMidlet.images[23] != null) {
				arrowX = startX - (GameMidlet.images[23].getWidth() + 10);
			}

			int listSpan = 12 * lineHeight;
			// When the list is longer than the window, a framed bar left of the entries holds the
			// up arrow (image 23) at the top and the down arrow (image 22) at the bottom, each
			// shown only when there is more in that direction.
			if (scrollOffset > 0 || itemCount > scrollOffset + 12) {
				g.setColor(0);
				g.fillRect(arrowX - 1, 10 + padding - 2, GameMidlet.images[23].getWidth() + 1, listSpan + 4);
				g.setColor(16777215);
				g.drawRect(arrowX - 1, 10 + padding - 2, GameMidlet.images[23].getWidth() + 1, listSpan + 4);
			}

			if (scrollOffset > 0) {
				g.drawImage(GameMidlet.images[23], arrowX, 10 + padding, Graphics.TOP | Graphics.LEFT);
			}

			if (itemCount > scrollOffset + 12) {
				g.drawImage(GameMidlet.images[22], arrowX, 10 + padding + listSpan - GameMidlet.images[22].getHeight(), Graphics.TOP | Graphics.LEFT);
			}

			redrawNeeded = false;
			needsPaint = false;
		}
	}

	public static final int UP = 1;
	public static final int DOWN = 2;

	/**
	 * Moves the cursor with wrap-around and keeps it inside the 12-row window. Example with 15
	 * entries: up from 0 goes to 14 and sets scrollOffset to 3; down from 14 wraps to 0 and resets
	 * scrollOffset to 0.
	 */
	public static void moveCursor(int direction) {
		short itemCount = sequenceData[5];
		if (direction == UP) {
			--cursor;
			if (cursor < 0) {
				cursor = itemCount - 1;
				if (cursor >= 12) {
					scrollOffset = cursor - 11;
				}
			} else if (cursor < scrollOffset) {
				--scrollOffset;
			}
		} else if (direction == DOWN) {
			++cursor;
			if (cursor >= itemCount) {
				cursor = 0;
				scrollOffset = cursor;
			}

			if (cursor >= scrollOffset + 12) {
				++scrollOffset;
			}
		}

		needsPaint = true;
		redrawNeeded = true;
		GameMidlet.fullRedraw = true;
	}

	/**
	 * Draws two centred lines, string 18 or 19 above messageId, in a framed box sized to the wider
	 * line. The box is raised by GameFlags.stage from the screen centre.
	 */
	public static void drawTitleBox(Graphics g, int titleId, int messageId) {
		int titleIdToUse = titleId == 6667 ? 18 : 19;
		int widthTitle = GameMidlet.font.getStringWidthById(titleIdToUse);
		int widthMessage = GameMidlet.font.getStringWidthById(messageId);
		int boxWidth = Math.max(widthTitle, widthMessage) + 16;
		int boxX = (GameMidlet.screenWidth - boxWidth) / 2;
		int boxHeight = GameMidlet.font.lineHeight * 2 + 16;
		int boxY = (GameMidlet.screenHeight - boxHeight) / 2 - GameFlags.stage;
		fillGridPanel(g, boxX, boxY, boxWidth, boxHeight);
		GameMidlet.font.drawStringById(g, (GameMidlet.screenWidth - widthTitle) / 2, boxY + 8, titleIdToUse);
		GameMidlet.font.drawStringById(g, (GameMidlet.screenWidth - widthMessage) / 2, boxY + 8 + GameMidlet.font.lineHeight, messageId);
	}

	/**
	 * Returns to the root menu. Intro set 26 is cached, and menu set 28 is applied only if it is
	 * not cached yet, in which case needsReload makes update finish loading it before input
	 * resumes.
	 */
	public final void restartSequence() {
		short[] introLib = GameMidlet.readSequence("/seq.bin", 26);
		short[] menuLib = GameMidlet.readSequence("/seq.bin", 28);
		GameMidlet.cacheSequence(introLib);
		setState(4);
		if (!GameMidlet.hasCachedSequence(menuLib)) {
			GameMidlet.clearCache();
			GameCanvas.clearSoftKeys();
			GameMidlet.applySequence(menuLib);
			GameMidlet.sequenceDirty = true;
			needsReload = true;
		}

		if (SoundPlayer.enabled && !GameMidlet.sound.playing) {
			GameMidlet.sound.playOnce(1);
		}

	}

	// Each set bit draws the sprite described by three entries of the sprite table
	public static void drawIcons(Graphics g, int flags) {
		// The offset advances by three per bit whether or not the bit is set, so bit n always uses
		// entries 3n to 3n+2 and spriteTable needs at least 87 entries.
		int srcOffset = 0;

		for(int bit = 0; bit < 29; ++bit) {
			int mask = 1 << bit;
			if ((flags & mask) == mask) {
				g.drawImage(GameMidlet.images[spriteTable[srcOffset]], spriteTable[srcOffset + 1] + 52, spriteTable[srcOffset + 2] + 117, Graphics.TOP|Graphics.LEFT);
			}

			srcOffset += 3;
		}

		// Bit 29 draws string 35 at a fixed position instead of a sprite.
		if ((flags & 536870912) == 536870912) {
			GameMidlet.font.drawStringById(g, 152, 142, 35);
		}

	}

	/**
	 * In-game menu overlay, skipped while a game loads. It shows either the pending message or
	 * heading 45, the hint when not leaving, and the page's entries centred with a bar on the
	 * cursor row.
	 */
	public static void drawMenu(Graphics g) {
		if (!GameMidlet.pauseMenuPending) {
			g.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
			GameScreen2.drawBackground(g);
			if (messageShown) {
				fillGridPanel(g, 12, 15, GameMidlet.screenWidth - 24, GameMidlet.screenHeight - 30 - GameMidlet.font.lineHeight);
				int msgWidth = GameMidlet.font.getStringWidthById(47);
				GameMidlet.font.drawStringById(g, GameMidlet.screenWidth - msgWidth >> 1, 23, 47);
				GameMidlet.drawOverlay(g, 45);
			} else {
				fillGridPanel(g, 12, 15, GameMidlet.screenWidth - 24, GameMidlet.screenHeight - 30 - GameMidlet.font.lineHeight);
				short optionCount = sequenceData[5];
				// Vertically centres the heading, the hint and the entries. Example: screen height
				// 208, line height 16 and 4 entries give (208 - 96) / 2 = 56, and the bar for
				// cursor 1 starts at 56 + 48 - 2 = 102.
				int topMargin = GameMidlet.screenHeight - (optionCount + 2) * GameMidlet.font.lineHeight >> 1;
				GameMidlet.font.drawStringById(g, GameMidlet.screenWidth - GameMidlet.font.getStringWidthById(45) >> 1, topMargin, 45);
				if (!leaving) {
					GameMidlet.font.drawBuffer(g, GameMidlet.screenWidth - GameMidlet.font.measureWidth(GameMidlet.textBuffer) >> 1, topMargin + 1 * GameMidlet.font.lineHeight, GameMidlet.textBuffer);
				}

				g.setColor(10354688);
				g.fillRect(GameMidlet.screenWidth - 140 >> 1, topMargin + (cursor + 2) * GameMidlet.font.lineHeight - 2, 140, GameMidlet.font.lineHeight);

				for(int i = 0; i < optionCount; ++i) {
					short optionId = sequenceData[7 + i * 4 + 0];
					int optionWidth = GameMidlet.font.getStringWidthById(optionId);
					GameMidlet.font.drawStringById(g, GameMidlet.screenWidth - optionWidth >> 1, topMargin + (i + 2) * GameMidlet.font.lineHeight, optionId);
				}

			}
		}
	}

	/**
	 * Per-tick handler used while GameMidlet.paused is set. The first tick during a game load
	 * saves the soft keys and picks page 7 or 8, depending on whether the previous screen was this
	 * menu or a game not in state 3. After that it waits out a shown message or runs normal menu
	 * input.
	 */
	public final void returnFrom(Screen previousScreen) {
		if (GameMidlet.pauseMenuPending) {
			savedKey0 = GameCanvas.getSoftKey(0);
			savedKey1 = GameCanvas.getSoftKey(1);
			GameCanvas.clearSoftKeys();
			GameMidlet.screen.onShow();
			int screenId;
			if (previousScreen instanceof MenuScreen) {
				screenId = 7;
			} else if (previousScreen instanceof GameScreen2 && previousScreen.getState() != 3) {
				screenId = 7;
			} else {
				screenId = 8;
			}

			loadSequence(screenId);
			GameMidlet.pauseMenuPending = false;
			GameMidlet.fullRedraw = true;
		} else if (messageShown) {
			boolean transitionComplete = GameMidlet.isTransitionDone();
			if (GameCanvas.isPressedNow(262144) != 0 || transitionComplete) {
				messageShown = false;
				GameCanvas.clearSoftKeys();
				GameCanvas.setSoftKey(sequenceData[3], 0);
				GameCanvas.setSoftKey(sequenceData[4], 1);
				GameMidlet.fullRedraw = true;
			}

		} else {
			handleInput();
		}
	}

	private static void drawTransition(Graphics g) {
		switch(frameTimer) {
			case 0:
				GameMidlet.repaintNeeded = true;
				return;
			case 3:
				drawBackground(g);
				g.setColor(0);

				for(int y = 0; y < GameMidlet.screenHeight; y += 2) {
					g.fillRect(0, y, GameMidlet.screenWidth, 1);
				}
				break;
			case 6:
				drawBackground(g);
				g.setColor(0);

				for(int y = 0; y < GameMidlet.screenHeight; y += 4) {
					g.fillRect(0, y, GameMidlet.screenWidth, 1);
				}
				break;
			case 9:
				drawBackground(g);
			case 1:
			case 2:
			case 4:
			case 5:
			case 7:
			case 8:
			default:
				// Example on a screen 176 wide: maxWidth 171, startX 11, width span 160. At frame
				// 14 the rectangle is 4*160/16 = 40 wide, starting at x 131, and it reaches full
				// height at frame 18.
				if (frameTimer > 10) {
					if (frameTimer <= 18) {
						drawBackground(g);
						int maxWidth = GameMidlet.screenWidth - (GameMidlet.screenWidth >> 5);
						int startX = GameMidlet.screenWidth >> 4;
						int currentWidth = maxWidth - startX;
						int pi = (frameTimer - 10) * currentWidth >> 4;
						int shrinkRight = maxWidth - pi;
						int maxHeight = GameMidlet.font.lineHeight * 7 - 30;
						int pi2 = (frameTimer - 10) * maxHeight >> 3;
						g.setColor(16767592);
						g.drawRect(shrinkRight, 30, pi, pi2);
					} else {
						drawBackground(g);
						fillGridPanel(g, GameMidlet.screenWidth >> 5, 30, GameMidlet.screenWidth - (GameMidlet.screenWidth >> 4), GameMidlet.font.lineHeight << 3);
						int padX = (GameMidlet.screenWidth >> 5) + 2;
						int baseY = 38;
						if (frameTimer > 20) {
							GameMidlet.font.drawStringById(g, padX, baseY, 227);
						}

						baseY += GameMidlet.font.lineHeight;
						if (frameTimer > 30) {
							GameMidlet.font.drawStringById(g, padX, baseY, 228);
						}

						baseY += GameMidlet.font.lineHeight;
						if (frameTimer > 40) {
							GameMidlet.font.drawStringById(g, padX, baseY, 229);
						}

						baseY += GameMidlet.font.lineHeight;
						if (frameTimer > 50) {
							GameMidlet.font.drawStringById(g, padX, baseY, 230);
						}

						baseY += GameMidlet.font.lineHeight;
						if (frameTimer > 60) {
							// blinks until frame 80, steady afterwards
							if (frameTimer < 80) {
								if (frameTimer % 10 > 5) {
									GameMidlet.font.drawStringById(g, padX, baseY, 231);
								}
							} else if (frameTimer > 80) {
								GameMidlet.font.drawStringById(g, padX, baseY, 231);
							}
						}

						baseY += GameMidlet.font.lineHeight;
						if (frameTimer > 80) {
							GameMidlet.font.drawStringById(g, padX, baseY, 232);
						}

						baseY += GameMidlet.font.lineHeight;
						if (frameTimer > 90) {
							GameMidlet.font.drawStringById(g, padX, baseY, 233);
						}
					}
				}
		}

	}

	/**
	 * Edits buf from key presses. The delete key removes the last character; key 262144 also
	 * deletes outside state 83. Both delete keys and key 8388608 reset lastChar, so the next digit
	 * starts a new character instead of cycling the last one.
	 */
	public static void handleTextInput(StringBuffer buf) {
		if (GameCanvas.isPressedNow(4194304) != 0 && !inputLocked || state != 83 && GameCanvas.isPressedNow(262144) != 0 && !inputLocked) {
			if (buf.length() >= 1) {
				buf.setLength(buf.length() - 1);
			}

			lastChar = -1;
		}

		if (GameCanvas.isPressedNow(8388608) != 0) {
			lastChar = -1;
		}

		int keyCode = GameCanvas.getDigitKey();
		if (keyCode != -1) {
			boolean isRepeat = false;
			// Input mode 1 skips repeat tracking, so every press appends the key's digit.
			if (inputMode != 1) {
				if (keyCode == lastChar) {
					isRepeat = true;
				}

				keyRepeatTimer = 10;
				GameCanvas2.elapsedMillis();
				lastChar = keyCode;
			}

			appendChar(buf, keyCode, isRepeat);
		}

	}

	/**
	 * lastChar holds the digit last pressed and charCursor its position in that key's row; both
	 * are shared with appendChar. maxChars limits the buffer length, and inputMode selects the
	 * full, digit-only (1) or small (2) key layout.
	 */
	public static int lastChar = -1;
	public static int charCursor = -1;
	public static int maxChars = 3;
	public static int inputMode = 0;
	public StringBuffer nameBuffer = new StringBuffer();

	// Multi-tap entry: repeated presses of a key cycle through its characters
	public static void appendChar(StringBuffer buf, int keyCode, boolean isRepeat) {
		char appendChar = 0;
		char[][] keyMap = inputMode == 2 ? multiTapKeysSmall : multiTapKeys;
		// keyCode must be a digit 0 to 9, because it indexes the key rows directly.
		char[] keyChars = keyMap[keyCode];
		if (inputMode == 1) {
			charCursor = keyChars.length - 1;
		} else if (isRepeat) {
			// Example with the full layout: pressing 2 appends 'A', and pressing 2 again replaces
			// it with 'B'. After the seventeenth character, '2', the next repeat wraps back to
			// 'A'.
			++charCursor;
			if (charCursor >= keyChars.length) {
				charCursor = 0;
			}
		} else {
			charCursor = 0;
		}

		appendChar = keyChars[charCursor];
		if (isRepeat && buf.length() >= 1) {
			buf.setCharAt(buf.length() - 1, appendChar);
		} else {
			if (buf.length() < maxChars) {
				buf.append(appendChar);
			} else {
				// When the buffer is full, the character is dropped and lastChar is reset so that
				// pressing the same key again is not taken as a repeat.
				lastChar = -1;
			}
		}

	}

	/**
	 * Returns 4 only when the operator is inactive and language index 0 is in use, and 3 in every
	 * other case.
	 */
	public static int getMenuVariant() {
		boolean isPlayer = false;
		if (!RequestThread.operatorActive) {
			isPlayer = true;
		}

		if (isPlayer) {
			return GameMidlet.languageIndex == 0 ? 4 : 3;
		} else {
			return 3;
		}
	}
}
