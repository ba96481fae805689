package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;

/**
 * The main game (GameScreen2) on the running MIDlet: each job of a player (new game, failing, continue,
 * tutorial, pause menu, the end of the game), then the rules they rest on (level records, goals, alarm,
 * gates and keys, enemy sight, score and saved progress). Play is driven by key presses; the rule tests
 * place the player or an actor through the harness where walking there would only cost time.
 */
public class GameTest {
	private final Emulator emu = new Emulator();
	private static final String G = "GameMidlet.screen.", P = G + "player.";

	@After
	public void close() {
		try {
			assertTrue("MicroEmulator logged " + emu.errors, emu.errors.isEmpty());
		} finally {
			emu.close();
		}
	}

	// ---- helpers

	private boolean inGame() { return emu.get("GameMidlet.screen").getClass().getSimpleName().equals("GameScreen2"); }
	private int state() { return emu.getInt(G + "state"); }
	private int i(String path) { return emu.getInt(path); }
	private boolean b(String path) { return (Boolean) emu.get(path); }
	private Object[] actors() { return (Object[]) emu.get(G + "actors"); }

	/** An actor's field (the frame thread sorts the actors, so tests hold actors, not indices). */
	private static Object f(Object actor, String field) throws Exception { return actor.getClass().getField(field).get(actor); }
	private static int fi(Object actor, String field) throws Exception { return ((Number) f(actor, field)).intValue(); }
	private static void set(Object actor, String field, Object v) throws Exception { actor.getClass().getField(field).set(actor, v); }

	private void waitState(int s) { emu.waitUntil("game state " + s, () -> inGame() && state() == s); }

	private boolean menuAt(int page) {
		return !inGame() && (Boolean) emu.get("MenuScreen.instance.initialized") && !b("MenuScreen.needsReload")
				&& i("MenuScreen.state") == 4 && i("MenuScreen.sequenceData[0]") == page;
	}

	private void waitPage(int page) { emu.waitUntil("menu page " + page, () -> menuAt(page)); }

	/** Fire through the first start (language, sound, legal ... transition) to the main menu. */
	private void toMainMenu() {
		long end = System.currentTimeMillis() + TIMEOUT;
		while (!menuAt(0)) {
			assertTrue("main menu not reached", System.currentTimeMillis() < end);
			Object s = emu.get("MenuScreen.state");
			if (s != null && (Boolean) emu.get("MenuScreen.instance.initialized") && !b("MenuScreen.needsReload")) emu.press(FIRE);
			else emu.frames(1);
		}
	}

	/** Starts the MIDlet and, from its first page, the level with this index as the menu's Continue does. */
	private void startLevel(int index) {
		emu.start();
		emu.waitUntil("the first page", () -> (Boolean) emu.get("MenuScreen.instance.initialized") && !b("MenuScreen.needsReload"));
		synchronized (emu.lock()) {
			emu.set("GameMidlet.level", index);
			emu.call("MenuScreen.instance.setState", 52);
		}
		toPlay();
	}

	/** From the level-start clock (skipped) through the briefing and any first message to play. */
	private void toPlay() {
		waitState(8);
		synchronized (emu.lock()) { emu.set(G + "countdown", 0); }
		waitState(6);
		while (state() == 6 || state() == 5) emu.press(FIRE);
		assertTrue("in play", state() == 0 || state() == 1);
	}

	/** Holds a key (answering message boxes on the way) until the condition holds or the player stops. */
	private void hold(int key, Callable<Boolean> until) throws Exception {
		emu.keyPressed(key);
		int lastX = -1, lastY = -1, still = 0;
		for (int f = 0; f < 300 && !until.call() && still < 3; f++) {
			emu.frames(1);
			if (state() == 5) emu.press(FIRE);
			int x = i(P + "x"), y = i(P + "y");
			still = x == lastX && y == lastY && state() == 0 ? still + 1 : 0;
			lastX = x;
			lastY = y;
		}
		emu.keyReleased(key);
		emu.frames(1);
	}

	private void hold(int key) throws Exception { hold(key, () -> false); }

	/** Puts an actor's top-left corner on a cell, facing dir (0 up, 1 left, 2 down, 3 right). */
	private void place(Object a, int col, int row, int dir) throws Exception {
		set(a, "x", col * 24);
		set(a, "y", row * 24);
		set(a, "dir", dir);
		if (a == emu.get(G + "player")) emu.set(G + "focusPos", new int[] { col * 24, row * 24 });
	}

	private Object player() { return emu.get(G + "player"); }
	private void setState(Object actor, int s) { emu.call(G + "setActorState", actor, s); }

	/** The first actor with the flag (active: a guard, not a marked target). */
	private Object find(String flag) throws Exception {
		for (Object a : actors()) if ((Boolean) f(a, flag) && !(flag.equals("active") && (Boolean) f(a, "marked"))) return a;
		throw new AssertionError("no " + flag + " actor");
	}

	/** Waits for the pause menu (page 7) over the game in state s, ready for keys. */
	private void waitPauseMenu(int s) {
		emu.waitUntil("the pause menu", () -> b("GameMidlet.paused") && !b("GameMidlet.pauseMenuPending") && state() == s
				&& i("MenuScreen.sequenceData[0]") == 7);
	}

	/** Stops every guard but the one given (null: all). */
	private void only(Object guard) throws Exception {
		for (Object a : actors()) if ((Boolean) f(a, "active") || a == guard) set(a, "active", a == guard);
	}

	// ---- the jobs

	@Test
	public void newGameBriefsPlaysWinsTheFirstLevelShowsTheResultsAndGoesOn() throws Exception {
		emu.start();
		toMainMenu();
		emu.press(FIRE); // New game (no Continue yet)
		waitState(8); // the level-start clock
		emu.waitUntil("the clock", () -> emu.get("GameMidlet.textBuffer").toString().startsWith("07:59:5"));
		emu.waitUntil("the briefing", () -> state() == 6);
		assertEquals(111, i(G + "msgEntries[0]"));
		emu.press(FIRE);
		waitState(0);
		assertEquals(3, i("GameMidlet.lives"));
		assertEquals(5, i("GameScreen2.lives"));
		emu.set("GameMidlet.frameMillis", 40); // frames twice as fast, to walk quicker
		hold(RIGHT, () -> state() == 6667); // past the health pack and Chloe's message to the office
		waitState(6667);
		assertEquals(104, i("GameMidlet.alertText"));
		assertEquals(1, i(P + "counters[0]")); // the health pack was picked up
		assertTrue(b(G + "triggerDone[0]"));
		synchronized (emu.lock()) {
			emu.set("GameMidlet.money", 9900);
			emu.set("GameMidlet.lives", 7);
			emu.set("GameScreen2.lives", 4); // the health the results show counts, not the tries
			emu.set("GameScreen2.alarm", 40);
			emu.set(G + "subclockMin", new int[] { 0, 1, 30 });
		}
		emu.press(FIRE);
		waitState(7);
		int limit = i("GameScreen2.timeLimit"), score = (limit - 90) * 1000 / limit + 4 * 100 + 10 * 60;
		assertEquals(180, limit);
		assertEquals(score, i("GameScreen2.score"));
		assertEquals(9900 + score, i("GameMidlet.money"));
		assertEquals("a try for every 10000 points", 8, i("GameMidlet.lives"));
		assertEquals(1, i("GameMidlet.level"));
		emu.press(FIRE);
		waitState(8); // level 2 starts
		assertEquals(1, i("GameScreen2.levelNo"));
		assertEquals(113, i(G + "msgEntries[0]"));

		emu.start(); // the progress is saved
		toMainMenu();
		assertEquals(1, i("GameMidlet.level"));
		assertEquals(9900 + score, i("GameMidlet.money"));
		assertEquals(8, i("GameMidlet.lives"));
	}

	@Test
	public void aFailedLevelIsRetriedWithATryLessThenContinueCostsOrEndsTheGame() throws Exception {
		startLevel(0);
		synchronized (emu.lock()) { emu.set(G + "subclockMin", new int[] { 0, 59, 0 }); } // the time runs out
		waitState(6668);
		assertEquals(22, i("GameMidlet.alertText"));
		emu.press(FIRE);
		waitState(8);
		assertEquals(2, i("GameMidlet.lives"));
		assertEquals(0, i("GameScreen2.levelNo"));
		toPlay();
		synchronized (emu.lock()) { setState(player(), 2); } // shot down
		waitState(6668);
		assertEquals(81, i("GameMidlet.alertText"));
		synchronized (emu.lock()) {
			emu.set("GameMidlet.lives", 0);
			emu.set("GameMidlet.money", 7000);
		}
		emu.press(FIRE);
		waitState(9); // continue?
		emu.press(SOFT_LEFT); // yes: three tries for 2500 points
		waitState(8);
		assertEquals(3, i("GameMidlet.lives"));
		assertEquals(4500, i("GameMidlet.money"));
		toPlay();
		synchronized (emu.lock()) {
			emu.set("GameMidlet.lives", 0);
			emu.set("GameScreen2.alarm", 100);
		}
		waitState(6668);
		assertEquals(91, i("GameMidlet.alertText"));
		emu.press(FIRE);
		waitState(9);
		emu.press(SOFT_RIGHT); // no: the game ends, the score makes the empty table
		waitState(11);
		assertEquals(0, i("GameMidlet.level"));
		assertEquals(4500, i("GameMidlet.slotIds[0]"));
	}

	@Test
	public void continueShowsOnlyWithSavedProgressAndStartsAtTheSavedLevel() throws Exception {
		emu.start();
		toMainMenu();
		assertEquals(12, i("MenuScreen.sequenceData[7]")); // first entry: New game
		synchronized (emu.lock()) {
			emu.set("GameMidlet.level", 3);
			emu.set("GameMidlet.money", 4000);
			emu.call("GameMidlet.saveProgress");
		}
		emu.start();
		toMainMenu();
		assertEquals(11, i("MenuScreen.sequenceData[7]")); // Continue
		emu.press(FIRE);
		waitState(8);
		assertEquals(3, i("GameScreen2.levelNo"));
		assertEquals(118, i(G + "msgEntries[0]")); // level 4's briefing
		assertEquals(4000, i("GameMidlet.money"));
	}

	@Test
	public void tutorialPlaysFromTheTrainingPageWithoutTriesAndEndsInTheMenu() throws Exception {
		emu.start();
		toMainMenu();
		emu.press(DOWN, FIRE); // Training
		waitPage(5);
		emu.press(FIRE); // Tutorial: no level-start clock
		waitState(6);
		assertTrue(b("MenuScreen.leaving"));
		assertEquals(107, i(G + "msgEntries[0]"));
		emu.press(FIRE);
		emu.waitUntil("Chloe's welcome", () -> state() == 5);
		emu.press(FIRE);
		waitState(0);
		emu.set("GameMidlet.frameMillis", 40); // frames twice as fast, to walk the drill quicker
		assertEquals(6, i("GameScreen2.stage")); // pistol first
		emu.press(SOFT_LEFT); // Tools: the takedown (no decoy owned)
		assertEquals(8, i("GameScreen2.stage"));
		hold(RIGHT, () -> i(G + "interactType") == 57); // up behind the guard
		emu.press(FIRE);
		emu.waitUntil("the guard down and his key taken", () -> i(P + "counters[1]") == 1);
		assertTrue(b(G + "goalDone[0]"));
		hold(LEFT);
		hold(DOWN); // Chloe's message at the yellow door
		assertEquals(47, i(G + "interactType"));
		emu.press(FIRE);
		assertEquals(0, i(P + "counters[1]"));
		hold(DOWN);
		hold(RIGHT, () -> state() == 6667);
		waitState(6667);
		emu.press(FIRE);
		waitState(7);
		emu.press(FIRE);
		waitPage(0);
		assertEquals(0, i("GameMidlet.money"));
		assertEquals(0, i("GameMidlet.level"));
	}

	@Test
	public void pauseMenuResumesShowsEquipmentAndBriefingAndQuitsAfterItsQuestion() throws Exception {
		startLevel(0);
		emu.press(SOFT_RIGHT);
		waitPauseMenu(0);
		emu.frames(2);
		emu.press(FIRE); // Resume
		emu.waitUntil("play", () -> !b("GameMidlet.paused") && state() == 0);
		assertEquals(4, emu.call("GameCanvas.getSoftKey", 1)); // Menu again

		emu.call("com.ixtatec._24II._24II.app.pauseApp"); // a call comes in
		waitPauseMenu(0);
		emu.press(DOWN, FIRE); // Equipment
		waitState(2);
		emu.frames(2);
		emu.press(SOFT_LEFT); // back to the pause menu
		waitPauseMenu(0);
		emu.press(DOWN, DOWN, FIRE); // Briefing
		waitState(6);
		emu.press(FIRE);
		waitPauseMenu(0);
		emu.press(UP, FIRE); // Quit, the last entry
		waitState(12);
		emu.press(SOFT_RIGHT); // No
		waitPauseMenu(0);
		emu.press(UP, FIRE);
		waitState(12);
		emu.press(SOFT_LEFT); // Yes
		waitPage(0);
		assertFalse(b("GameMidlet.paused"));
	}

	@Test
	public void afterTheLastLevelTheStoryAndTheNameEntryPutTheScoreInTheTable() throws Exception {
		emu.start();
		toMainMenu();
		synchronized (emu.lock()) {
			emu.set("GameMidlet.level", 19);
			emu.set("GameMidlet.money", 60000);
			emu.call("MenuScreen.instance.setState", 52);
		}
		toPlay();
		assertEquals(19, i("GameScreen2.levelNo"));
		synchronized (emu.lock()) { // every objective of level 20 done
			boolean[] done = (boolean[]) emu.get(G + "goalDone");
			for (int n = 0; n < done.length; n++) done[n] = true;
		}
		waitState(6667);
		emu.press(FIRE);
		waitState(7);
		emu.press(FIRE);
		waitState(14); // the final story
		assertEquals(155, i(G + "msgEntries[0]"));
		emu.press(FIRE, FIRE);
		waitState(13);
		int total = i("GameMidlet.money");
		assertTrue(total > 60000);
		assertEquals(0, i(G + "saveSlot")); // the best score so far
		emu.press(FIRE);
		waitState(11);
		emu.press('5', '2', '2'); // multi-tap: J, A then B on the same key
		emu.frames(12); // the key's time runs out
		emu.press('2');
		emu.frames(2);
		emu.press(FIRE);
		waitPage(0);
		assertEquals(0, i("GameMidlet.level"));

		emu.start(); // the table is kept
		toMainMenu();
		assertEquals(total, i("GameMidlet.slotIds[0]"));
		assertEquals("JBA", emu.get("GameMidlet.saveNames[0]").toString());
		emu.press(DOWN, DOWN, DOWN, FIRE); // High scores
		waitPage(9);
	}

	// ---- the rules

	@Test
	public void everyLevelRecordParsesIntoAPlayableLevel() throws Exception {
		startLevel(0);
		for (int n = -1; n < 20; n++) {
			synchronized (emu.lock()) {
				emu.set("MenuScreen.leaving", n < 0);
				emu.call(G + "loadLevel", Math.max(n, 0));
				int[] lv = n < 0 ? new int[] { 0, 1, 2, 35 } : ((int[][]) emu.get("GameCanvas.levelTable"))[n];
				String at = "level " + (n + 1) + ": ";
				short[] rec = (short[]) emu.call("GameMidlet.readSequence", "/seq.bin", lv[3]);
				int m = rec[0], k = 1 + 2 * m + 2, g = rec[k], t = rec[k + 1 + 4 * g], u = rec[k + 2 + 4 * (g + t)];
				assertEquals(at + "record length", k + 3 + 4 * (g + t) + 2 * u, rec.length);
				assertTrue(at + "pages", m >= 1 && g >= 1);
				for (int p = 0; p < m; p++) assertNotEquals(at + "page text", "", emu.get("BitmapFont.strings[" + rec[2 + 2 * p] + "]"));
				byte[][] tiles = (byte[][]) emu.get(G + "levelTiles"), objs = (byte[][]) emu.get(G + "levelObjects");
				int rows = tiles.length, cols = tiles[0].length, starts = 0;
				byte[][] items = (byte[][]) emu.get(G + "levelItems");
				assertTrue(at + "sizes", items.length == rows && objs.length == rows && items[0].length == cols && objs[0].length == cols);
				for (int r = 0; r < rows; r++)
					for (int c = 0; c < cols; c++) {
						int tile = tiles[r][c], obj = (objs[r][c] & 0xFF) - 152;
						assertTrue(at + "tile", tile >= 0);
						if (r == 0 || c == 0 || r == rows - 1 || c == cols - 1) assertTrue(at + "border", tile > 66);
						if (obj >= 53 && obj <= 56) starts++;
						if (obj >= 43 && obj <= 48) assertTrue(at + "gate in a wall", tile < 66 && tiles[r][c - 1] > 66 && tiles[r][c + 1] > 66);
					}
				assertEquals(at + "player starts", 1, starts);
				int stage = i("GameScreen2.stage");
				assertTrue(at + "a tool", stage >= 5 && stage <= 8 && i(P + "counters[" + stage + "]") > 0);
				for (int q = 0; q < g; q++) {
					int type = i(G + "itemTarget[" + q + "]"), c = i(G + "goalCol[" + q + "]"), r = i(G + "goalRow[" + q + "]");
					assertTrue(at + "goal type", type >= 1 && type <= 6 && i(G + "goalAlt[" + q + "]") < q);
					if (type == 1 || type == 6) assertTrue(at + "goal inside", c > 0 && r >= 0 && c < cols && r < rows);
					if (type == 6) assertTrue(at + "hack goal on a terminal", (objs[r][c] & 0xFF) - 152 >= 58);
					if (type == 2) assertNotEquals(at + "camera label", "", emu.get("BitmapFont.strings[" + c + "]"));
				}
				for (int q = 0; q < t; q++) {
					assertTrue(at + "trigger", i(G + "triggerCol[" + q + "]") < cols && i(G + "triggerRow[" + q + "]") < rows);
					assertNotEquals(at + "trigger text", "", emu.get("BitmapFont.strings[" + i(G + "triggerText[" + q + "]") + "]"));
				}
			}
		}
	}

	@Test
	public void goalsCompleteInTheirOrderAndTheLastOneWinsTheLevel() throws Exception {
		startLevel(2); // level 3: every guard down, then the north-east corner
		Object[] all;
		synchronized (emu.lock()) {
			all = actors();
			place(player(), 12, 1, 0);
		}
		emu.frames(3);
		assertFalse("the corner counts only after the guards", b(G + "goalDone[1]"));
		int guards = 0;
		for (Object a : all) {
			if (a == player()) continue;
			synchronized (emu.lock()) { setState(a, 3); }
			if (++guards == 1) {
				assertEquals(106, i("GameScreen2.messageText"));
				assertEquals("2", emu.get("GameMidlet.font.macros[1]").toString());
			}
		}
		assertEquals(3, guards);
		assertTrue(b(G + "goalDone[0]"));
		waitState(6667);
		assertEquals(104, i("GameMidlet.alertText"));

		startLevel(18); // level 19: the hostage out, the leader down, then back to the start
		Object hostage = find("talker");
		synchronized (emu.lock()) { setState(find("marked"), 3); }
		assertTrue(b(G + "goalDone[1]"));
		emu.frames(3);
		assertTrue("standing on the start cell, after the leader", b(G + "goalDone[2]"));
		assertFalse(b(G + "goalDone[0]"));
		synchronized (emu.lock()) { // the freed hostage one step from the exit
			place(hostage, 3, 7, 2);
			setState(hostage, 0);
		}
		waitState(6667);
		assertEquals(-1, fi(hostage, "state"));
	}

	@Test
	public void theSightOfAnEscortLevelPansFromTheMapEdgeAndTheWitnessDownFailsIt() throws Exception {
		startLevel(4); // level 5: the witness (the player) starts in column 1, watched through the sight
		assertEquals(1, state());
		int x = i(G + "focusPos[0]");
		emu.keyPressed(RIGHT);
		emu.frames(6);
		emu.keyReleased(RIGHT);
		assertTrue("the sight pans right", i(G + "focusPos[0]") > x);
		synchronized (emu.lock()) { setState(player(), 3); }
		waitState(6668);
		assertEquals(80, i("GameMidlet.alertText"));
	}

	@Test
	public void aCameraThatSeesThePlayerRaisesTheAlarmAndAFullAlarmFailsTheLevel() throws Exception {
		startLevel(3); // level 4: a camera over the west room
		synchronized (emu.lock()) {
			only(null);
			place(player(), 2, 2, 0);
		}
		emu.waitUntil("the camera's alarm", 10000, () -> i("GameScreen2.alarm") == 20);
		assertTrue(b(G + "alerted[0]"));
		assertEquals(0, state());
		synchronized (emu.lock()) {
			emu.set("GameScreen2.alarm", 80);
			((int[]) emu.get(G + "guardPhase"))[0] = 2; // looking down the column the player stands in
			((boolean[]) emu.get(G + "alerted"))[0] = false;
		}
		waitState(6668);
		assertEquals(100, i("GameScreen2.alarm"));
		assertEquals(91, i("GameMidlet.alertText"));
	}

	@Test
	public void aGateOpensWithItsKeyAndWithoutOneOffersItsBypass() throws Exception {
		startLevel(2); // level 3: the red door at column 4, row 3; its key on a patrol
		Object carrier = null;
		synchronized (emu.lock()) {
			for (Object a : actors()) if (((int[]) f(a, "counters"))[3] == 1) carrier = a;
			only(null);
			place(player(), 4, 4, 0);
		}
		hold(UP);
		assertEquals(44, i(G + "interactType"));
		int y = i(P + "y");
		assertTrue("stopped by the closed door", y > 72);
		emu.press(FIRE); // no key: the lock panel
		waitState(4);
		assertEquals(51, i(G + "panelText"));
		emu.press(DOWN, FIRE); // No
		waitState(0);
		hold(UP);
		assertEquals(y, i(P + "y"));

		synchronized (emu.lock()) {
			set(carrier, "active", true);
			setState(carrier, 3); // drops the red key where he falls
		}
		int last = i(G + "itemCount") - 1;
		assertEquals(3, i(G + "itemType[" + last + "]"));
		int col = i(G + "itemCol[" + last + "]"), row = i(G + "itemRow[" + last + "]");
		synchronized (emu.lock()) { place(player(), col, row, 2); }
		emu.waitUntil("the key taken", () -> i(P + "counters[3]") == 1);
		assertEquals(75, i("GameScreen2.messageText"));
		synchronized (emu.lock()) { place(player(), 4, 4, 0); }
		hold(UP);
		emu.press(FIRE); // the key opens the door
		assertEquals(0, i(P + "counters[3]"));
		assertTrue(i(G + "gateAnim[1]") > 0);
		hold(UP);
		assertTrue("through the door", i(P + "y") < 48);

		synchronized (emu.lock()) { place(player(), 8, 4, 0); } // the blue door, no key: bypass it
		hold(UP);
		emu.press(FIRE);
		waitState(4);
		emu.press(UP, FIRE); // Yes
		waitState(3);
		assertEquals("MapScreen", emu.get("GameScreen2.currentScreen").getClass().getSimpleName());
		assertEquals(0, i("MapScreen.mode"));

		startLevel(11); // level 12: past level 10 the spinlock terminal is the hard one
		synchronized (emu.lock()) {
			only(null);
			place(player(), 7, 9, 2);
		}
		hold(DOWN);
		assertEquals(58, i(G + "interactType"));
		emu.press(FIRE);
		waitState(3);
		assertEquals("GameScreen", emu.get("GameScreen2.currentScreen").getClass().getSimpleName());
		assertEquals(2, i("GameScreen.difficulty"));
	}

	@Test
	public void guardsSeeAheadNotBehindLoseThePlayerInCoverInvestigateThenChaseAndShoot() throws Exception {
		startLevel(6); // level 7: a hall with cover at (2,8) and (3,8)
		Object guard = find("active");
		synchronized (emu.lock()) {
			only(guard);
			place(guard, 5, 8, 1); // facing west along row 8
			place(player(), 6, 8, 1); // behind him
		}
		emu.frames(8);
		assertEquals("not seen from behind", 0, fi(guard, "state"));
		synchronized (emu.lock()) { place(player(), 3, 8, 3); } // in cover
		emu.frames(2);
		synchronized (emu.lock()) { place(guard, 5, 8, 1); } // two cells ahead of him
		emu.frames(8);
		assertEquals("cover shortens sight", 0, fi(guard, "state"));

		synchronized (emu.lock()) { // he hears a noise past the cover the player hides in
			place(guard, 5, 8, 1);
			emu.set(G + "callCooldown", 0);
			emu.call(G + "alertAt", 1 * 24, 8 * 24, 100);
		}
		assertEquals(16, fi(guard, "state"));
		emu.waitUntil("the guard gives up", 5000, () -> fi(guard, "state") == 13);
		assertEquals(0, i("GameScreen2.alarm"));

		synchronized (emu.lock()) {
			setState(guard, 0);
			place(guard, 6, 8, 1);
			place(player(), 4, 8, 3); // two cells ahead, in the open
		}
		emu.waitUntil("the guard investigates", () -> fi(guard, "state") == 16);
		assertEquals(0, i("GameScreen2.alarm"));
		emu.waitUntil("the guard gives chase", () -> fi(guard, "state") == 17 || fi(guard, "state") == 1);
		assertEquals(20, i("GameScreen2.alarm"));
		emu.waitUntil("the guard shoots", () -> i("GameScreen2.lives") < 5);
	}
}
