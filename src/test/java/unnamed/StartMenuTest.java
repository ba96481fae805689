package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/** The start-up flow and the main menu's jobs, played through keys on the running MIDlet. */
public class StartMenuTest {
	private final Emulator emu = new Emulator();

	@After
	public void close() {
		try {
			assertTrue("MicroEmulator logged " + emu.errors, emu.errors.isEmpty());
		} finally {
			emu.close();
		}
	}

	/** The menu runs state s and takes keys: initialized, no asset set loading. */
	private boolean at(int s) throws Exception {
		return (Boolean) emu.get("MenuScreen.instance.initialized") && !(Boolean) emu.get("MenuScreen.needsReload")
				&& emu.getInt("MenuScreen.state") == s;
	}

	private boolean onPage(int page) throws Exception {
		return at(4) && emu.getInt("MenuScreen.sequenceData[0]") == page;
	}

	private void waitState(int s) { emu.waitUntil("menu state " + s, () -> at(s)); }
	private void waitPage(int page) { emu.waitUntil("menu page " + page, () -> onPage(page)); }

	private int entryText(int i) { return emu.getInt("MenuScreen.sequenceData[" + (7 + 4 * i) + "]"); }
	private int count() { return emu.getInt("MenuScreen.sequenceData[5]"); }
	private String string(int id) { return (String) emu.get("BitmapFont.strings[" + id + "]"); }

	/** Fire at every start-up step (first language, sound on, legal ... transition) until page 0. */
	private void toMainMenu() throws Exception {
		long end = System.currentTimeMillis() + TIMEOUT;
		while (!onPage(0)) {
			assertTrue("main menu not reached", System.currentTimeMillis() < end && !emu.isDestroyed());
			Object s = emu.get("MenuScreen.state");
			if (s != null && at(((Number) s).intValue())) emu.press(FIRE); else emu.frames(1);
		}
	}

	@Test
	public void firstStartGoesLanguageSoundLegalSplashIntroTitleTransitionMainMenuAndARestartKeepsTheLanguage()
			throws Exception {
		emu.start();
		waitPage(4);
		assertEquals(0, emu.getInt("GameMidlet.languageIndex"));
		String english = string(27);
		emu.press(DOWN, FIRE); // Français
		waitPage(3);
		assertEquals(2, emu.getInt("GameMidlet.languageIndex"));
		String french = string(27);
		assertNotEquals(english, french);
		for (int s : new int[] { 69, 1, 2, 3, 12 }) { // legal, splash, intro, title, transition
			emu.press(FIRE);
			waitState(s);
		}
		emu.press(FIRE);
		waitPage(0);
		assertEquals(-1, emu.getInt("MenuScreen.stackTop"));

		emu.start(); // same record store: no language list, the sound question in French
		waitPage(3);
		assertEquals(2, emu.getInt("GameMidlet.languageIndex"));
		assertEquals(french, string(27));
	}

	@Test
	public void menuCursorWrapsAndPagesStackAndGoBack() throws Exception {
		emu.start();
		toMainMenu();
		assertEquals(7, count()); // no Continue (level 0), no operator entries
		assertEquals(0, emu.getInt("MenuScreen.cursor"));
		emu.press(UP);
		assertEquals(6, emu.getInt("MenuScreen.cursor"));
		emu.press(DOWN);
		assertEquals(0, emu.getInt("MenuScreen.cursor"));

		emu.press(DOWN, DOWN, FIRE); // Options
		waitPage(1);
		emu.press(DOWN, FIRE); // Language
		waitPage(4);
		assertEquals(1, emu.getInt("MenuScreen.stackTop"));
		assertEquals(0, emu.getInt("MenuScreen.screenStack[0]"));
		assertEquals(1, emu.getInt("MenuScreen.screenStack[1]"));
		emu.press(SOFT_RIGHT);
		waitPage(1);
		assertEquals(0, emu.getInt("MenuScreen.stackTop"));
		emu.press(SOFT_RIGHT);
		waitPage(0);
		assertEquals(-1, emu.getInt("MenuScreen.stackTop"));
	}

	@Test
	public void soundOptionFlipsItsLabelAndIsSavedAcrossARestart() throws Exception {
		emu.start();
		toMainMenu(); // answered "yes" to the sound question
		emu.press(DOWN, DOWN, FIRE);
		waitPage(1);
		assertEquals(2, entryText(0));
		emu.press(FIRE);
		assertEquals(1, entryText(0));
		assertFalse((Boolean) emu.get("GameMidlet.sound.active"));
		emu.press(FIRE);
		assertEquals(2, entryText(0));
		assertTrue((Boolean) emu.get("GameMidlet.sound.active"));
		emu.press(FIRE);
		assertEquals(1, entryText(0));

		emu.start(); // before the sound question is answered, the saved choice holds
		waitPage(3);
		assertFalse((Boolean) emu.get("GameMidlet.soundEnabled"));
		assertFalse((Boolean) emu.get("GameMidlet.sound.active"));
	}

	@Test
	public void languageOptionChangesTheTexts() throws Exception {
		emu.start();
		toMainMenu();
		String english = string(10);
		emu.press(DOWN, DOWN, FIRE);
		waitPage(1);
		assertEquals("no more-games entry without MIDlet-Info-URL", 3, count());
		emu.press(DOWN, FIRE);
		waitPage(4);
		emu.press(DOWN, DOWN, DOWN, FIRE); // Deutsch: back to the options
		waitPage(1);
		assertEquals(4, emu.getInt("GameMidlet.languageIndex"));
		String german = string(10);
		assertNotEquals(english, german);
	}

	@Test
	public void highScoreHelpAndAboutPagesOpenAndReturn() throws Exception {
		emu.start();
		toMainMenu();
		emu.press(DOWN, DOWN, DOWN, FIRE); // High scores
		waitPage(9);
		assertEquals(3, emu.getInt("MenuScreen.sequenceData[1]"));
		emu.frames(2); // the table is painted
		emu.press(SOFT_RIGHT);
		waitPage(0);

		emu.press(DOWN, DOWN, DOWN, DOWN, FIRE); // Help
		waitPage(2);
		assertEquals(4, emu.getInt("MenuScreen.sequenceData[1]"));
		emu.frames(2);
		emu.press(FIRE); // its Back entry
		waitPage(0);

		emu.press(DOWN, DOWN, DOWN, DOWN, DOWN, FIRE); // About: a message page
		waitPage(10);
		assertEquals(1, emu.getInt("MenuScreen.sequenceData[1]"));
		for (int i = 0; i < 10 && !onPage(0); i++)
			emu.press(FIRE); // pages the message, then the page pops itself
		waitPage(0);
		assertEquals(-1, emu.getInt("MenuScreen.stackTop"));
	}

	@Test
	public void quitEntryYesDestroysTheMidlet() throws Exception {
		emu.start();
		toMainMenu();
		emu.press(UP, FIRE); // Exit, the last entry
		waitPage(11);
		assertEquals(2, emu.getInt("MenuScreen.sequenceData[1]"));
		emu.keyPressed(SOFT_LEFT); // Yes: the frame that takes it is the last one
		emu.awaitDestroyed();
	}

	@Test
	public void moreGamesEntryShowsWithTheInfoUrlAndOpensIt() throws Exception {
		String url = "http://games.example.com/more";
		emu.property("MIDlet-Info-URL", url).start();
		toMainMenu();
		emu.press(DOWN, DOWN, FIRE);
		waitPage(1);
		assertEquals(4, count());
		assertEquals(61, entryText(3));
		emu.press(UP, FIRE); // the last entry
		emu.waitUntil("a platform request", () -> !emu.platformRequests.isEmpty());
		assertEquals(Arrays.asList(url), emu.platformRequests);
		assertFalse(emu.isDestroyed());
	}
}
