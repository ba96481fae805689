package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;

/**
 * The five minigames: each played from the training menu to a won and a lost box and back to the main menu with
 * real keys, the rules of each run frame by frame, and the data (every crates board solved, every copter map flown).
 */
public class MiniGameTest {
	private final Emulator emu = new Emulator();

	@After
	public void close() {
		try {
			assertTrue("MicroEmulator logged " + emu.errors, emu.errors.isEmpty());
		} finally {
			emu.close();
		}
	}

	// ---- reading and steering the minigame on screen ----

	private int i(String field) { return emu.getInt("GameMidlet.screen." + field); }
	private boolean b(String field) { return (Boolean) emu.get("GameMidlet.screen." + field); }
	private void set(String field, Object v) { emu.set("GameMidlet.screen." + field, v); }
	private String screen() {
		Object s = emu.get("GameMidlet.screen");
		return s == emu.get("MenuScreen.instance") ? "MenuScreen" : s.getClass().getSimpleName();
	}
	private int message() { return emu.getInt("GameMidlet.alertText"); }
	private int leftKey() { return emu.getInt("GameCanvas.leftSoftKey"); }

	/** One frame run by the test while it holds the frame thread off, the key (0: none) pressed for it. */
	private void tick(int key) {
		synchronized (emu.lock()) {
			if (key != 0) emu.keyPressed(key);
			emu.call("GameCanvas.latchMasks");
			emu.call("GameMidlet.screen.update");
			if (key != 0) emu.keyReleased(key);
		}
	}

	private void ticks(int n) { for (int k = 0; k < n; k++) tick(0); }

	/** Waits for a frame after which key() gives a key (0: not yet; read with the frame thread held off) and presses it for the next frame. */
	private void pressWhen(String what, Callable<Integer> key) {
		int[] k = { 0 };
		emu.waitUntil(what, () -> {
			synchronized (emu.lock()) {
				if ((k[0] = key.call()) != 0) emu.keyPressed(k[0]);
				return k[0] != 0;
			}
		});
		emu.frames(1);
		emu.keyReleased(k[0]);
		emu.frames(1);
	}

	/** Starts the MIDlet and puts a new minigame on screen as a level does (not from the menu); returns once it has loaded its images. */
	private void open(String minigame, String loadingFlag) throws Throwable {
		emu.start();
		emu.waitUntil("the menu", () -> (Boolean) emu.get("MenuScreen.instance.initialized"));
		show(minigame);
		emu.waitUntil(minigame + " loaded", () -> !b(loadingFlag));
	}

	/** A new minigame on screen (its images already loaded, or loading). */
	private void show(String minigame) throws Throwable {
		synchronized (emu.lock()) {
			Object s = MethodHandles.lookup().findConstructor(emu.loader().loadClass("unnamed." + minigame),
					MethodType.methodType(void.class)).invoke();
			emu.call("GameMidlet.setScreen", s, true);
		}
	}

	// ---- the menu ----

	private boolean at(int s) {
		return (Boolean) emu.get("MenuScreen.instance.initialized") && !(Boolean) emu.get("MenuScreen.needsReload")
				&& emu.getInt("MenuScreen.state") == s;
	}

	private boolean onPage(int page) { return at(4) && emu.getInt("MenuScreen.sequenceData[0]") == page; }

	private void waitPage(int page) { emu.waitUntil("menu page " + page, () -> onPage(page)); }

	/** Starts the MIDlet at twice the frame rate (a frame is 40 ms, not 80) and fires through the start-up to the main menu. */
	private void toMainMenu() {
		emu.start();
		emu.set("GameMidlet.frameMillis", 40);
		long end = System.currentTimeMillis() + TIMEOUT;
		while (!onPage(0)) {
			assertTrue("main menu not reached", System.currentTimeMillis() < end && !emu.isDestroyed());
			Object s = emu.get("MenuScreen.state");
			if (s != null && at(((Number) s).intValue())) emu.press(FIRE); else emu.frames(1);
		}
	}

	/** Main menu -> Training -> its entry -> the instructions (state 79, text help) -> the minigame, loaded. */
	private void play(int entry, int help, String minigame, String loadingFlag) {
		emu.press(DOWN, FIRE);
		waitPage(5);
		for (int k = 0; k < entry; k++) emu.press(DOWN);
		emu.press(FIRE);
		emu.waitUntil("the instructions", () -> at(79));
		assertEquals(help, emu.getInt("GameMidlet.helpTextId"));
		for (int k = 0; k < 10 && screen().equals("MenuScreen"); k++) emu.press(SOFT_RIGHT); // Next
		assertEquals(minigame, screen());
		emu.waitUntil(minigame + " loaded", () -> !b(loadingFlag));
	}

	/** The won (6667) or lost (6668) box with its text and the OK key; fire confirms it and the main menu is back. */
	private void result(int state, int text) {
		emu.waitUntil("result " + state, () -> i("state") == state && leftKey() == 3);
		assertEquals(text, message());
		emu.press(FIRE);
		waitPage(0);
		assertEquals("MenuScreen", screen());
	}

	// ---- from the training menu ----

	@Test
	public void spinlockFromTheMenuIsWonByStoppingEachBallOnItsMarkerAndLostByThreeMisses() throws Throwable {
		toMainMenu();
		play(1, 178, "GameScreen", "showingIntro");
		assertEquals(264, leftKey());
		for (int ring = 2; ring >= 0; ring--) {
			int r = ring;
			assertEquals(ring, i("activeSlot"));
			pressWhen("ball on the marker of ring " + ring, () -> i("slotStates[" + r + "]") == 0
					&& i("cursor") == i("slotPositions[" + r + "]") ? FIRE : 0);
			emu.waitUntil("ring " + ring + " locked", () -> i("slotStates[" + r + "]") != 2);
			assertEquals(3, i("lives"));
		}
		result(6667, 21);

		play(1, 178, "GameScreen", "showingIntro");
		for (int lives = 3; lives > 0; lives--) {
			pressWhen("ball away from the marker", () -> i("slotStates[2]") == 0
					&& i("cursor") != i("slotPositions[2]") ? FIRE : 0);
			int left = lives - 1;
			emu.waitUntil(left + " lives", () -> i("lives") == left);
			assertEquals(2, i("activeSlot"));
		}
		result(6668, 20);
	}

	@Test
	public void copterFromTheMenuReachesTheGoalWhenFlownAndCrashesWhenLeftToFall() throws Throwable {
		toMainMenu();
		play(2, 177, "GameScreen3", "loading");
		emu.waitUntil("get ready over", () -> b("ended"));
		assertEquals(4, emu.getInt("GameCanvas.rightSoftKey"));
		synchronized (emu.lock()) { // the last columns of the map in front of the copter
			byte[][] map = (byte[][]) emu.get("GameMidlet.screen.map");
			set("tileOffsetX", 0);
			set("scrollDistance", i("maxScroll"));
			set("startX", 24 * (map[0].length - 4) - 24 - i("maxScroll"));
		}
		for (boolean held = false, hold; i("state") == 6666; held = hold) { // fire held while below row 5, as a player does
			emu.frames(1);
			synchronized (emu.lock()) {
				hold = i("state") == 6666 && i("baseY") > 176;
				if (hold && !held) emu.keyPressed(FIRE);
				if (held && !hold) emu.keyReleased(FIRE);
			}
		}
		result(6667, 88);

		play(2, 177, "GameScreen3", "loading");
		emu.waitUntil("the crash", () -> b("blocked"));
		result(6668, 89);
	}

	@Test
	public void surgeFromTheMenuLightsTheShownReceiverWhenRoutedAndFailsOnAnother() throws Throwable {
		toMainMenu();
		play(3, 175, "MapScreen", "loading");
		assertEquals(3, leftKey());
		int target = i("target"), depth = i("depth");
		for (int k = 0, node = 0; k < depth; k++) { // the switches on the way to the target, in order
			boolean down = (target >> (depth - 1 - k) & 1) != 0;
			while (i("selected") != node) emu.press(DOWN);
			if (b("flipped[" + node + "]") != down) emu.press(FIRE);
			assertEquals(down, b("flipped[" + node + "]"));
			node = 2 * node + (down ? 2 : 1);
		}
		emu.press(SOFT_LEFT);
		emu.waitUntil("the surge arrives", () -> i("state") != 6666);
		assertEquals(target, i("receiver"));
		result(6667, 21);

		play(3, 175, "MapScreen", "loading");
		emu.press(SOFT_LEFT); // the switches as dealt never lead to the target
		result(6668, 22);
	}

	@Test
	public void codeCrackFromTheMenuOpensOnFiveLitDigitsAndTimesOutAfterAMinute() throws Throwable {
		toMainMenu();
		play(4, 179, "SequenceScreen", "initPending");
		for (int k = 0; k < 5; k++) {
			int matched = k;
			pressWhen("digit " + k + " lit", () -> i("matchedCount") == matched && !b("awaitingInput") && i("idleTicks") < 10
					? '0' + i("targetDigits[" + matched + "]") : 0);
			assertEquals(k + 1, i("matchedCount"));
		}
		result(6667, 21);

		play(4, 179, "SequenceScreen", "initPending");
		emu.set("SequenceScreen.timeParts", new int[] { 0, 1, 0 }); // 60 s gone
		result(6668, 22);
	}

	@Test
	public void cratesFromTheMenuAreWonByPushingEveryCrateHomeAndLostWhenTheTimeRunsOut() throws Throwable {
		toMainMenu();
		play(5, 176, "Board", "firstRun");
		assertEquals(87, leftKey());
		assertTrue(i("levelIndex") < 10);
		set("levelIndex", 3);
		emu.press(SOFT_LEFT); // Reset: board 3 afresh
		for (char m : solution(3).toCharArray()) emu.press(MOVES["ULDR".indexOf(m)]);
		result(6667, 223);

		play(5, 176, "Board", "firstRun");
		set("counters", new int[] { 0, 3, 0 }); // 180 s gone
		result(6668, 22);
	}

	/** The pause page of a minigame (8: resume, instructions, sound, quit) over it. */
	private void waitPause() {
		emu.waitUntil("the pause page", () -> (Boolean) emu.get("GameMidlet.paused") && !(Boolean) emu.get("GameMidlet.pauseMenuPending")
				&& emu.getInt("MenuScreen.sequenceData[0]") == 8);
	}

	private void choose(int entry) {
		while (emu.getInt("MenuScreen.cursor") != entry) emu.press(DOWN);
		emu.press(FIRE);
	}

	@Test
	public void theRightSoftKeyPausesAMinigameWhoseClockStopsTheInstructionsShowItsHelpAndQuitLeavesForTheMainMenu()
			throws Throwable {
		toMainMenu();
		play(4, 179, "SequenceScreen", "initPending");
		emu.press(SOFT_RIGHT);
		waitPause();
		assertEquals("SequenceScreen", screen());
		int gone = emu.getInt("SequenceScreen.timeParts[2]");
		Thread.sleep(2500);
		choose(1);
		emu.waitUntil("the help", () -> (Boolean) emu.get("MenuScreen.messageShown"));
		assertEquals(emu.get("BitmapFont.strings[179]"), emu.get("MenuScreen.textBuffer").toString());
		emu.press(SOFT_RIGHT);
		emu.waitUntil("the help closed", () -> !(Boolean) emu.get("MenuScreen.messageShown"));
		choose(0);
		emu.waitUntil("resumed", () -> !(Boolean) emu.get("GameMidlet.paused"));
		emu.frames(3);
		assertEquals(6666, i("state"));
		assertTrue("the clock ran in the pause", emu.getInt("SequenceScreen.timeParts[2]") <= gone + 1);

		emu.press(SOFT_RIGHT);
		waitPause();
		choose(3);
		waitPage(0);
		assertEquals("MenuScreen", screen());
		assertFalse((Boolean) emu.get("GameMidlet.paused"));
	}

	// ---- the rules ----

	private static final int[] MOVES = { UP, LEFT, DOWN, RIGHT }; // Board's directions 0..3

	private static String solution(int board) throws Throwable {
		for (String line : Files.readAllLines(Paths.get(String.format("src/main/data/sb/%02d.txt", board))))
			if (line.contains("solution")) return line.substring(line.lastIndexOf(' ') + 1);
		throw new AssertionError("no solution for board " + board);
	}

	private static byte[][] grid(int[][] cells) {
		byte[][] g = new byte[cells.length][];
		for (int r = 0; r < g.length; r++) {
			g[r] = new byte[cells[r].length];
			for (int c = 0; c < g[r].length; c++) g[r][c] = (byte) cells[r][c];
		}
		return g;
	}

	private int cell(int r, int c) { return ((byte[][]) emu.get("GameMidlet.screen.grid"))[r][c] & 0xFF; }

	private void board(int[][] cells) {
		set("grid", grid(cells));
		for (int r = 0; r < cells.length; r++)
			for (int c = 0; c < cells[r].length; c++)
				if ((cells[r][c] & 16) != 0) { set("playerRow", r); set("playerCol", c); }
	}

	@Test
	public void cratesArePushedOneAtATimeIntoFreeCellsTheBoardIsWonWhenNoGoalIsEmptyAndALiveLaserUnderACrateLoses()
			throws Throwable {
		open("Board", "firstRun");
		synchronized (emu.lock()) {
			board(new int[][] { // player (1,1), crate (1,2), goal (1,4), crates (3,2) (3,3)
					{ 0, 0, 0, 0, 0, 0 }, { 0, 18, 10, 2, 1, 0 }, { 0, 2, 2, 2, 2, 0 }, { 0, 2, 10, 10, 2, 0 }, { 0, 0, 0, 0, 0, 0 } });
			tick(UP); // a wall
			assertEquals(18, cell(1, 1));
			tick(DOWN);
			tick(DOWN);
			tick(RIGHT); // a crate against a crate
			assertEquals(18, cell(3, 1));
			assertEquals(10, cell(3, 2));
			tick(UP);
			tick(RIGHT);
			tick(DOWN); // a crate against the wall
			assertEquals(18, cell(2, 2));
			assertEquals(10, cell(3, 2));
			tick(LEFT);
			tick(UP);
			tick(RIGHT); // pushed one cell; the player follows
			assertEquals(2, cell(1, 1));
			assertEquals(18, cell(1, 2));
			assertEquals(10, cell(1, 3));
			assertEquals(6666, i("state"));
			tick(RIGHT); // onto the goal: none is left empty
			assertEquals(9, cell(1, 4));
			assertEquals(6667, i("state"));
			assertEquals(223, message());
			assertEquals(3, leftKey());

			show("Board");
			tick(0); // its images are there
			board(new int[][] { { 0, 0, 0, 0, 0 }, { 0, 18, 10, 34, 0 }, { 0, 2, 2, 1, 0 }, { 0, 0, 0, 0, 0 } });
			tick(0); // the laser switches on
			assertEquals(98, cell(1, 3));
			tick(RIGHT);
			tick(0);
			assertEquals(6668, i("state"));
			assertEquals(22, message());

			show("Board");
			tick(0);
			int index = i("levelIndex");
			tick(UP);
			tick(LEFT);
			tick(SOFT_LEFT); // Reset: the board as stored
			assertTrue(Arrays.deepEquals((byte[][]) emu.call("GameMidlet.loadByteGrid", "/sb.bin", index),
					(byte[][]) emu.get("GameMidlet.screen.grid")));
			set("counters", new int[] { 0, 3, 1 }); // 181 s
			tick(0);
			assertEquals(6668, i("state"));
			assertEquals(22, message());
		}
	}

	@Test
	public void everyCratesBoardIsSolvedByItsRecordedSolutionAndNoCrateRestsOnALaser() throws Throwable {
		open("Board", "firstRun");
		synchronized (emu.lock()) {
			for (int n = 0; n < 20; n++) {
				show("Board");
				tick(0);
				byte[][] g = (byte[][]) emu.call("GameMidlet.loadByteGrid", "/sb.bin", n);
				assertTrue("board " + n + " fits the screen", g.length <= 10 && g[0].length <= 10);
				set("levelIndex", n);
				tick(SOFT_LEFT);
				int onLaser = 0;
				for (char m : solution(n).toCharArray()) {
					assertEquals("board " + n, 6666, i("state"));
					emu.call("GameMidlet.screen.move", "ULDR".indexOf(m));
					boolean crateOnLaser = false;
					for (byte[] row : (byte[][]) emu.get("GameMidlet.screen.grid"))
						for (byte v : row) crateOnLaser |= (v & 0x28) == 0x28;
					onLaser = crateOnLaser ? onLaser + 1 : 0;
					assertTrue("board " + n + ": a crate left on a laser", onLaser < 2 && (n >= 10 || onLaser == 0));
				}
				assertEquals("board " + n + " won", 6667, i("state"));
			}
		}
	}

	private void copter(int[][] cells) {
		set("map", grid(cells));
		set("maxScroll", (cells[0].length - 10) * 24);
		set("ended", true);
	}

	/** A 10-row map of cols columns: rows 0 and 9 solid, the rest empty, then value v at the given rows of column c. */
	private static int[][] map(int cols, int c, int v, int... rows) {
		int[][] m = new int[10][cols];
		Arrays.fill(m[0], 1);
		Arrays.fill(m[9], 1);
		for (int r : rows) m[r][c] = v;
		return m;
	}

	@Test
	public void copterClimbsWhileFireIsHeldFallsOtherwiseCrashesOnBlocksAndWallsAndWinsOnTheGoal() throws Throwable {
		open("GameScreen3", "loading");
		synchronized (emu.lock()) {
			int blink = 0;
			for (; blink < 40 && !b("ended"); blink++) tick(0); // GET READY blinks five times
			assertTrue(b("ended") && blink <= 31);
			copter(map(40, 0, 0));
			int y = i("baseY");
			emu.keyPressed(FIRE);
			ticks(3);
			assertEquals(y - 1 - 2 - 3, i("baseY"));
			emu.keyReleased(FIRE);
			ticks(2);
			assertEquals(y - 6 + 1 + 2, i("baseY"));
			assertEquals(30, i("scrollDistance"));

			for (int v : new int[] { 1, 14, 15 }) { // a block, a wall, the goal in column 3, rows 3-7
				show("GameScreen3");
				copter(map(40, 3, v, 3, 4, 5, 6, 7));
				for (int k = 0; k < 4; k++) {
					tick(0);
					assertEquals(6666, i("state"));
					assertFalse(b("blocked"));
				}
				tick(0);
				if (v == 15) {
					assertEquals(6667, i("state"));
					assertEquals(88, message());
				} else {
					assertTrue(b("blocked"));
					ticks(5); // the explosion
					assertEquals(6668, i("state"));
					assertEquals(89, message());
				}
				assertEquals(3, leftKey());
			}
		}
	}

	/** The pixel rows [top, bottom) of the free run of column c nearest y (the first one when none is nearer). */
	private static int[] run(byte[][] m, int c, int row0, int y) {
		int[] best = null;
		for (int r = 0, d = 1 << 30; r < m.length; r++) {
			if (m[r][c] == 1 || m[r][c] == 14) continue;
			int top = row0 + 24 * r;
			while (r < m.length && m[r][c] != 1 && m[r][c] != 14) r++;
			int bottom = row0 + 24 * r, e = y >= top && y < bottom ? 0 : Math.min(Math.abs(y - top), Math.abs(y - bottom));
			if (e < d) { d = e; best = new int[] { top, bottom }; }
		}
		return best;
	}

	@Test
	public void everyCopterMapIsFlownToItsGoal() throws Throwable {
		open("GameScreen3", "loading");
		synchronized (emu.lock()) {
			for (int n = 0; n < 5; n++) {
				show("GameScreen3");
				byte[][] m = (byte[][]) emu.call("GameMidlet.loadByteGrid", "/cp.bin", n);
				assertEquals(10, m.length);
				set("map", m);
				set("maxScroll", (m[0].length - 10) * 24);
				set("ended", true);
				int row0 = (320 - (48 + 24 * m.length) >> 1) + 40;
				boolean held = false;
				while (i("state") == 6666 && !b("blocked")) {
					int y = i("baseY"), x = (i("startX") + i("scrollDistance") + 24) / 24, lo = -1000, hi = 1000;
					for (int c = x; c < Math.min(x + 3, m[0].length); c++) { // the free run nearest the copter, 3 columns on
						int[] run = run(m, c, row0, y + 8);
						lo = Math.max(lo, run[0]);
						hi = Math.min(hi, run[1]);
					}
					if (lo >= hi) { // none goes through: the first free run of the next column
						int[] run = run(m, Math.min(x + 1, m[0].length - 1), row0, -1000);
						lo = run[0];
						hi = run[1];
					}
					int fall = b("climbing") ? 1 : Math.min(i("speed") + 1, 8); // the next step when fire is up
					boolean hold = y + fall > (lo + hi) / 2 - 8; // aim the copter's middle at the run's middle
					if (hold != held) { if (hold) emu.keyPressed(FIRE); else emu.keyReleased(FIRE); }
					held = hold;
					tick(0);
				}
				emu.call("GameCanvas.clearMasks"); // fire up for the next map
				assertEquals("map " + n + " flown", 6667, i("state"));
			}
		}
	}

	@Test
	public void codeCrackTakesTheLitDigitsInOrderAndStartsANewCodeOnAWrongDigitOrFifteenIdleFrames() throws Throwable {
		open("SequenceScreen", "initPending");
		synchronized (emu.lock()) {
			set("targetDigits", new int[] { 1, 2, 3, 4, 5 });
			tick('1');
			assertEquals(1, i("matchedCount"));
			tick('7'); // wrong: a new code
			assertEquals(0, i("matchedCount"));

			set("targetDigits", new int[] { 1, 2, 3, 4, 5 });
			tick('1');
			ticks(14);
			assertEquals(1, i("matchedCount"));
			tick(0); // the 15th frame without the next digit
			assertEquals(0, i("matchedCount"));

			int[] code = { 0, 9, 0, 5, 5 };
			set("targetDigits", code);
			for (int k = 0; k < 5; k++) {
				assertEquals(6666, i("state"));
				tick('0' + code[k]);
				assertEquals(k + 1, i("matchedCount"));
			}
			assertEquals(6667, i("state"));
			assertEquals(21, message());
			ticks(47); // the keypad blinks, then OK
			assertEquals(-1, leftKey());
			tick(0);
			assertEquals(3, leftKey());

			show("SequenceScreen");
			tick(0); // its images are there
			emu.set("SequenceScreen.timeParts", new int[] { 0, 0, 58 });
			tick(0);
			assertEquals("00:02", emu.get("GameMidlet.textBuffer").toString());
			emu.set("SequenceScreen.timeParts", new int[] { 0, 1, 1 });
			tick(0);
			assertEquals(6668, i("state"));
			assertEquals(22, message());
		}
	}

	@Test
	public void spinlockLocksARingWhenStoppedOnTheMarkerAndCostsALifeOtherwise() throws Throwable {
		open("GameScreen", "showingIntro");
		synchronized (emu.lock()) {
			assertEquals(3, i("lives"));
			assertEquals(0, i("cursor") % 2);
			int p = i("slotPositions[2]"), c = i("cursor");
			ticks(2); // difficulty 0: the ball and the marker step every second frame, opposite ways
			assertEquals((p + 1) % 20, i("slotPositions[2]"));
			assertEquals((c + 19) % 20, i("cursor"));
			for (int k = 0; k < 40 && i("cursor") != i("slotPositions[2]"); k++) tick(0);
			tick(FIRE); // on the marker
			assertEquals(2, i("slotStates[2]"));
			ticks(11);
			assertEquals(1, i("slotStates[2]"));
			assertEquals(1, i("activeSlot"));
			assertEquals(3, i("lives"));

			while (i("cursor") == i("slotPositions[1]")) tick(0);
			tick(FIRE); // away from the marker
			ticks(11);
			assertEquals(0, i("slotStates[1]"));
			assertEquals(1, i("activeSlot"));
			assertEquals(2, i("lives"));
			assertEquals(i("slotPositions[1]") % 2, i("cursor") % 2);

			emu.set("GameScreen.difficulty", 2); // past level 10: a step every frame
			show("GameScreen");
			tick(0); // its images are there
			p = i("slotPositions[2]");
			tick(0);
			assertEquals(p + 1, i("slotPositions[2]"));
		}
	}

	@Test
	public void surgeFollowsTheSwitchesToAReceiverAndTheSwitchesLockOnceItIsReleased() throws Throwable {
		open("MapScreen", "loading");
		synchronized (emu.lock()) {
			assertEquals(3, ((boolean[]) emu.get("GameMidlet.screen.flipped")).length);
			assertNotEquals(i("target"), emu.call("GameMidlet.screen.route"));
			set("flipped", new boolean[] { false, false, true });
			assertEquals(0, emu.call("GameMidlet.screen.route")); // up, up
			set("flipped", new boolean[] { false, true, false });
			assertEquals(1, emu.call("GameMidlet.screen.route")); // up, down
			set("flipped", new boolean[] { true, true, false });
			assertEquals(2, emu.call("GameMidlet.screen.route")); // down, up

			tick(DOWN);
			tick(DOWN);
			assertEquals(2, i("selected"));
			tick(FIRE);
			assertEquals(3, emu.call("GameMidlet.screen.route")); // down, down
			tick(DOWN);
			assertEquals(0, i("selected"));
			tick(UP);
			assertEquals(2, i("selected"));
			set("target", 3);
			tick(SOFT_LEFT);
			assertTrue(b("released"));
			tick(FIRE); // locked
			assertTrue(b("flipped[2]"));
			for (int k = 0; k < 100 && i("state") == 6666; k++) tick(0);
			assertEquals(6667, i("state"));
			assertEquals(3, i("receiver"));
			assertEquals(21, message());

			emu.set("MapScreen.mode", 2); // past level 10: three levels of switches, eight receivers
			show("MapScreen");
			tick(0); // its images are there
			assertEquals(7, ((boolean[]) emu.get("GameMidlet.screen.flipped")).length);
			set("flipped", new boolean[] { true, false, true, false, false, true, false });
			assertEquals(6, emu.call("GameMidlet.screen.route")); // down, down, up
			set("target", 5);
			tick(SOFT_LEFT);
			for (int k = 0; k < 100 && i("state") == 6666; k++) tick(0);
			assertEquals(6668, i("state"));
			assertEquals(22, message());

			show("MapScreen");
			tick(0); // its images are there
			set("counters", new int[] { 0, 1, 1 });
			tick(0);
			assertEquals(6668, i("state"));
			assertEquals(22, message());
		}
	}

	// ---- from a level ----

	private int gs(String field) { return emu.getInt("GameMidlet.screen." + field); }
	private int mini(String field) { return emu.getInt("GameScreen2.currentScreen." + field); }

	/** Walks the player with a held arrow key until cond holds (fire pages a message a trigger shows on the way). */
	private void walk(int key, Callable<Boolean> cond) throws Exception {
		emu.keyPressed(key);
		for (long end = System.currentTimeMillis() + TIMEOUT; !cond.call(); emu.frames(1)) {
			assertTrue("walked too long", System.currentTimeMillis() < end);
			if (gs("state") == 5) { emu.keyReleased(key); emu.press(FIRE); emu.keyPressed(key); }
		}
		emu.keyReleased(key);
		emu.frames(2);
	}

	/** Facing a gate without its key: yes on the panel starts the gate's minigame inside the level (state 3). */
	private void useGate(int type, String minigame, String loadingFlag) throws Exception {
		emu.waitUntil("facing gate " + type, () -> gs("interactType") == type && gs("state") == 0);
		emu.press(FIRE);
		emu.waitUntil("the yes/no panel", () -> gs("state") == 4);
		emu.press(UP, FIRE);
		emu.waitUntil(minigame, () -> gs("state") == 3 && emu.get("GameScreen2.currentScreen").getClass().getSimpleName().equals(minigame));
		emu.waitUntil(minigame + " loaded", () -> !(Boolean) emu.get("GameScreen2.currentScreen." + loadingFlag));
		assertEquals("the panel's narrow text width is gone", 240, emu.getInt("GameMidlet.font.maxWidth"));
	}

	@Test
	public void aGateOfLevelTwoOpensOnAWonSpinlockWithoutTheLevelClockRunningAndALostCopterRaisesTheAlarm() throws Throwable {
		// ... and the crate terminal, faced, starts the crates, whose loss takes the player down
		toMainMenu();
		emu.set("GameMidlet.level", 1); // progress saved at level 2: the menu shows Continue
		emu.press(DOWN, FIRE);
		waitPage(5);
		emu.press(SOFT_RIGHT);
		waitPage(0);
		while (emu.getInt("MenuScreen.cursor") != 0) emu.press(UP);
		assertEquals(11, emu.getInt("MenuScreen.sequenceData[7]"));
		emu.press(FIRE); // Continue
		emu.waitUntil("level 2", () -> screen().equals("GameScreen2") && gs("state") == 8);
		assertEquals(1, emu.getInt("GameScreen2.levelNo"));
		for (long end = System.currentTimeMillis() + TIMEOUT; gs("state") != 0; emu.frames(1)) {
			assertTrue("level 2 not started: state " + gs("state"), System.currentTimeMillis() < end);
			if (gs("state") == 6 || gs("state") == 5) emu.press(FIRE); // the briefing pages, a message
		}
		walk(RIGHT, () -> gs("player.x") >= 48);
		walk(UP, () -> gs("interactType") == 44); // the red gate above
		int gate = 0;
		while (gs("gateCol[" + gate + "]") != 2 || gs("gateRow[" + gate + "]") != 3) gate++;
		assertEquals(0, gs("gateAnim[" + gate + "]"));
		useGate(44, "GameScreen", "showingIntro");
		assertEquals(178, emu.getInt("GameMidlet.helpTextId"));
		assertEquals(0, emu.getInt("GameScreen.difficulty")); // levels up to 10
		int clock = gs("subclockMin[1]") * 60 + gs("subclockMin[2]");
		for (int ring = 2; ring >= 0; ring--) {
			int r = ring;
			pressWhen("ball on the marker", () -> mini("slotStates[" + r + "]") == 0
					&& mini("cursor") == mini("slotPositions[" + r + "]") ? FIRE : 0);
			emu.waitUntil("ring " + ring + " locked", () -> mini("slotStates[" + r + "]") != 2);
		}
		emu.waitUntil("the won box", () -> mini("state") == 6667 && leftKey() == 3);
		emu.press(FIRE);
		emu.waitUntil("back in the level", () -> gs("state") == 0);
		assertTrue("the gate opens", gs("gateAnim[" + gate + "]") > 0);
		emu.frames(10);
		assertTrue("the level clock ran in the minigame", gs("subclockMin[1]") * 60 + gs("subclockMin[2]") <= clock + 1);

		int alarm = emu.getInt("GameScreen2.alarm");
		walk(DOWN, () -> gs("player.y") >= 96);
		walk(RIGHT, () -> gs("player.x") >= 96);
		walk(UP, () -> gs("interactType") == 45); // the green gate
		useGate(45, "GameScreen3", "loading");
		emu.waitUntil("the crash", () -> mini("state") == 6668 && leftKey() == 3);
		assertEquals(89, message());
		emu.press(FIRE);
		emu.waitUntil("back in the level", () -> gs("state") == 0);
		assertTrue("the alarm rises", emu.getInt("GameScreen2.alarm") >= alarm + 20);

		walk(DOWN, () -> gs("player.y") >= 144);
		walk(RIGHT, () -> gs("state") == 3); // facing the crate terminal at (14,6)
		assertEquals(-2, gs("interactType"));
		emu.waitUntil("Board loaded", () -> !(Boolean) emu.get("GameScreen2.currentScreen.firstRun"));
		emu.set("GameScreen2.currentScreen.counters", new int[] { 0, 3, 0 }); // 180 s gone
		emu.waitUntil("the lost box", () -> mini("state") == 6668 && leftKey() == 3);
		emu.press(FIRE);
		emu.waitUntil("the player down: level failed", () -> gs("state") == 6668);
		assertEquals(81, message());
		assertEquals(0, gs("levelObjects[6][14]"));
	}
}
