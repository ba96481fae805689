package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * The rules the start-up and the menu rest on: the asset loader, the paged dialog, the saved data and
 * the page filter. They run on the live engine, with the frame thread held off by its lock while a
 * test calls in, on the quiet first page (the language list).
 */
public class StartRulesTest {
	private final Emulator emu = new Emulator();

	@After
	public void close() {
		try {
			assertTrue("MicroEmulator logged " + emu.errors, emu.errors.isEmpty());
		} finally {
			emu.close();
		}
	}

	private void startOnLanguageList() {
		emu.start();
		emu.waitUntil("the language list", () -> (Boolean) emu.get("MenuScreen.instance.initialized")
				&& !(Boolean) emu.get("MenuScreen.needsReload") && emu.getInt("MenuScreen.sequenceData[0]") == 4);
	}

	private short[] record(int index) { return (short[]) emu.call("GameMidlet.readSequence", "/seq.bin", index); }
	private boolean flag(String path) { return (Boolean) emu.get(path); }
	private boolean cached(short[] set) { return (Boolean) emu.call("GameMidlet.hasCachedSequence", set); }

	@Test
	public void loaderFinishesWithAssetsReadyCountsASetCachedOnlyOnceLoadedAndFailsOnAMissingImage() {
		startOnLanguageList();
		synchronized (emu.lock()) {
			short[] intro = record(26); // not loaded yet: the language list only has the legal set
			assertFalse(cached(intro));
			emu.call("GameMidlet.applySequence", intro);
			for (int i = 0; i < intro.length; i++) {
				assertTrue(flag("GameMidlet.loading"));
				assertFalse(flag("GameMidlet.assetsReady"));
				assertFalse("cached after " + i + " of " + intro.length + " images", cached(intro));
				emu.call("GameMidlet.tick");
			}
			assertFalse(flag("GameMidlet.loading"));
			assertTrue(flag("GameMidlet.assetsReady"));
			assertTrue(cached(intro));
			for (short image : intro)
				assertNotNull("image " + image, emu.get("GameMidlet.images[" + image + "]"));

			emu.call("GameMidlet.applySequence", new short[0]); // nothing queued: one tick, success
			emu.call("GameMidlet.tick");
			assertFalse(flag("GameMidlet.loading"));
			assertTrue(flag("GameMidlet.assetsReady"));

			((String[]) emu.get("ImagePaths.imagePaths"))[0] = "/no-such-image.png"; // this run only
			emu.call("GameMidlet.applySequence", new short[] { 0, 18 });
			emu.call("GameMidlet.tick");
			assertFalse(flag("GameMidlet.loading"));
			assertFalse(flag("GameMidlet.assetsReady"));
			assertNull(emu.get("GameMidlet.images[0]"));
		}
	}

	/** Presses fire, and runs body inside the one frame that sees it (again if the frame was missed). */
	private void inFrameWithFire(Runnable body) {
		for (int tries = 0;; tries++) {
			emu.keyPressed(FIRE);
			emu.frames(1);
			boolean ran = false;
			synchronized (emu.lock()) {
				if (((Number) emu.call("GameCanvas.isPressedNow", 16)).intValue() != 0) {
					body.run();
					ran = true;
				}
			}
			emu.keyReleased(FIRE);
			emu.frames(1);
			if (ran) return;
			assertTrue("no frame saw the fire key", tries < 3);
		}
	}

	private boolean dialogDone() { return (Boolean) emu.call("GameMidlet.isTransitionDone"); }
	private int dialogOffset() { return emu.getInt("GameMidlet.dialogOffset"); }

	@Test
	public void dialogPagesOnFireEndsAfterTheLastPageAndIgnoresTheKeyOfTheFrameThatOpensIt() {
		startOnLanguageList();
		emu.set("MenuScreen.inputLocked", true); // the language list leaves the keys to the dialog
		StringBuffer text = new StringBuffer("one\ntwo\nthree"); // one line a page: three pages
		inFrameWithFire(() -> {
			emu.call("GameMidlet.showDialog", 1, 8, text, -1);
			assertFalse(dialogDone());
			assertEquals(0, dialogOffset());
		});
		synchronized (emu.lock()) { // a frame without a key
			assertFalse(dialogDone());
			assertEquals(0, dialogOffset());
		}
		inFrameWithFire(() -> {
			assertFalse(dialogDone());
			assertEquals(4, dialogOffset());
		});
		inFrameWithFire(() -> {
			assertFalse(dialogDone());
			assertEquals(8, dialogOffset());
		});
		inFrameWithFire(() -> assertTrue(dialogDone()));
	}

	@Test
	public void savedDataComesBackAfterARestartAndThereIsNoPlayerNameUntilOneIsSaved() {
		emu.start();
		assertNull(emu.call("GameMidlet.loadPlayerName")); // empty store
		synchronized (emu.lock()) {
			emu.set("GameMidlet.lives", 1);
			emu.set("GameMidlet.level", 7);
			emu.set("GameMidlet.money", 4321);
			emu.set("GameMidlet.languageIndex", 3);
			emu.set("GameMidlet.soundChanged", false);
			((int[]) emu.get("GameMidlet.slotIds"))[0] = 900;
			((int[]) emu.get("GameMidlet.slotIds"))[4] = 15;
			((StringBuffer) emu.get("GameMidlet.saveNames[0]")).replace(0, 3, "ZED");
			emu.call("GameMidlet.saveProgress");
		}
		assertNull(emu.call("GameMidlet.loadPlayerName")); // a store with progress only

		emu.start();
		assertEquals(1, emu.getInt("GameMidlet.lives"));
		assertEquals(7, emu.getInt("GameMidlet.level"));
		assertEquals(4321, emu.getInt("GameMidlet.money"));
		assertEquals(3, emu.getInt("GameMidlet.languageIndex"));
		assertFalse(flag("GameMidlet.soundChanged"));
		assertFalse(flag("GameMidlet.sound.active"));
		assertEquals(900, emu.getInt("GameMidlet.slotIds[0]"));
		assertEquals(15, emu.getInt("GameMidlet.slotIds[4]"));
		assertEquals("ZED", emu.get("GameMidlet.saveNames[0]").toString());
		assertEquals("AAA", emu.get("GameMidlet.saveNames[1]").toString());
	}

	/** The text ids of a filtered page, after checking its entry count matches its length. */
	private List<Integer> filtered(int page) {
		short[] p = (short[]) emu.call("MenuScreen.filterSequence", record(page));
		assertEquals(7 + 4 * p[5], p.length);
		List<Integer> texts = new ArrayList<Integer>();
		for (int i = 0; i < p[5]; i++) {
			assertEquals("condition left on entry " + i, 0, p[7 + 4 * i + 3]);
			texts.add((int) p[7 + 4 * i]);
		}
		return texts;
	}

	@Test
	public void filterShowsContinueOnlyWithASavedLevelAndMoreGamesOnlyWithAnAddress() {
		startOnLanguageList();
		synchronized (emu.lock()) {
			emu.set("GameMidlet.level", 0);
			assertFalse(filtered(0).contains(11));
			emu.set("GameMidlet.level", 4);
			assertEquals(11, (int) filtered(0).get(0));

			emu.set("GameMidlet.optionsInfo", null);
			assertFalse(filtered(1).contains(61));
			emu.set("GameMidlet.optionsInfo", "http://games.example.com/more");
			assertTrue(filtered(1).contains(61));
			emu.set("GameMidlet.level", 0);
			emu.set("GameMidlet.optionsInfo", null);
		}
	}
}
